/*
 * Plays a space-separated script of steps against Main under Robolectric and prints one line of
 * screen state after each step, then draws the window to a PNG. A step is a dialog button, a
 * button clicked by its id name, a three-point swipe, a wait, or the settings menu. Each step is
 * followed by 100 ms of looper time before the print. print reads the score, timer, visible
 * buttons, ball and hoop positions and any showing dialog, plus a toast only if it is new since
 * the last print, which the toasts field tracks.
 */
package com.valritor.imagemove;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Launcher, not a test: Robolectric is the app's host here. It starts Main as Android would,
 * plays the steps in -Dsteps, prints one line of what the screen shows after each step and writes
 * target/screen.png. Run with: mvn test -Dtest=Play -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

    private Main main;
    /**
     * How many toasts have already been printed, so each toast is reported once.
     */
    private int toasts;

    @Test
    public void play() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        print("launch");
        // The default script runs when no -Dsteps is given.
        String steps = System.getProperty("steps",
                "ok start swipe:125,1500,175,1200 wait:1500 stop wait:300 ok reset menu");
        // Steps are split on whitespace; a step is a name with an optional argument after a colon.
        for (String step : steps.trim().split("\\s+")) {
            String[] parts = step.split(":");
            switch (parts[0]) {
                case "ok":
                case "cancel":
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(parts[0].equals("ok")
                            ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                    break;
                case "start":
                case "stop":
                case "reset":
                    // The step name is looked up as an id, so start, stop and reset map to
                    // R.id.start, R.id.stop and R.id.reset.
                    main.findViewById(main.getResources().getIdentifier(parts[0], "id", main.getPackageName()))
                            .performClick();
                    break;
                case "swipe":
                    // For example, swipe:125,1500,175,1200 puts the finger down at 125,1500, then
                    // moves and lifts it at 175,1200.
                    String[] p = parts[1].split(",");
                    float x1 = Float.parseFloat(p[0]), y1 = Float.parseFloat(p[1]);
                    float x2 = Float.parseFloat(p[2]), y2 = Float.parseFloat(p[3]);
                    touch(MotionEvent.ACTION_DOWN, x1, y1);
                    touch(MotionEvent.ACTION_MOVE, x2, y2);
                    touch(MotionEvent.ACTION_UP, x2, y2);
                    break;
                case "wait":
                    run(Long.parseLong(parts[1]));
                    break;
                case "menu":
                    shadowOf(main).clickMenuItem(R.id.action_settings);
                    break;
                default:
                    // An unknown step fails the run rather than being skipped.
                    throw new IllegalArgumentException("unknown step " + step);
            }
            // Gives updates posted by the step time to land before the line is printed.
            run(100);
            print(step);
        }
        // Only the activity's window is drawn; dialogs live in windows of their own.
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void touch(int action, float x, float y) {
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Keeps the main looper running for ms of real time, so MyHandler's messages are handled. */
    private void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(1);
        }
    }

    private void print(String step) {
        // The step is padded to 24 columns; tt2 and tt1 are printed together, as label then
        // remaining time.
        StringBuilder line = new StringBuilder(String.format("%-24s score %s, time %s%s, buttons", step,
                text(R.id.count), text(R.id.tt2), text(R.id.tt1)));
        for (int id : new int[]{R.id.start, R.id.stop, R.id.reset}) {
            TextView button = (TextView) main.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                line.append(' ').append(button.getText());
            }
        }
        View ball = main.findViewById(R.id.image3), hoop = main.findViewById(R.id.image4);
        line.append(String.format(", ball %d,%d, hoop %d,%d", ball.getLeft(), ball.getTop(), hoop.getLeft(), hoop.getTop()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it is printed only while showing.
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            line.append(", dialog ").append(shown.getTitle()).append(": ").append(shown.getMessage());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            line.append(", toast ").append(ShadowToast.getTextOfLatestToast());
        }
        // Newlines, for example in dialog messages, become spaces so each step stays on one line.
        System.out.println(line.toString().replace('\n', ' '));
    }

    private CharSequence text(int id) {
        return ((TextView) main.findViewById(id)).getText();
    }
}
