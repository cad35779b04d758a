/*
 * Drives Main under Robolectric by clicking its buttons and dialogs, dispatching touch events and
 * feeding MyHandler hand-built MOVE_IMAGE messages. It then checks the views, layout margins,
 * toasts and the InterstitialAd log tag. Main's round runs on a worker thread that posts to the
 * main looper, so waitFor and idle pump that looper in real time until a condition holds or a span
 * passes. The fields hold the activity and its ball, hoop and layout views, and launch refreshes
 * them before each test. endTheRound then stops the round and quits the worker's looper.
 */
package com.valritor.imagemove;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private Main main;
    /**
     * Ball and hoop are placed by their RelativeLayout margins; tests compare those margins and
     * the left edges with relative's size.
     */
    private View ball, hoop, relative;

    @Before
    public void launch() {
        // setup() takes the activity through create, start, resume and visible, so layout has run
        // and the rules dialog is up when a test begins.
        main = Robolectric.buildActivity(Main.class).setup().get();
        ball = main.findViewById(R.id.image3);
        hoop = main.findViewById(R.id.image4);
        relative = main.findViewById(R.id.relative);
    }

    /**
     * Stops the round, so that its worker shows the result and loops, then quits that loop: a
     * worker left running would outlive the test and Robolectric's reset.
     */
    @After
    public void endTheRound() throws InterruptedException {
        main.findViewById(R.id.stop).performClick();
        // One 30-second budget covers every worker together, not each in turn.
        long end = System.currentTimeMillis() + 30_000;
        // getAllStackTraces is a snapshot of live threads; a worker started after this line is not
        // seen.
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            while (isWorker(worker) && worker.isAlive()) {
                assertTrue("worker still running", System.currentTimeMillis() < end);
                // The worker's looper is found by matching its thread, and quitting it ends the
                // loop on that thread.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper.getThread() == worker) {
                        looper.quit();
                    }
                }
                // The outer loop retries because the worker may only create its looper after an
                // earlier pass.
                worker.join(10);
            }
        }
    }

    @Test
    public void launchShowsRulesAndBothButtonsShowAToastAndTheAd() {
        // Each pair is a button label and the toast expected after it; the first label picks the
        // positive button, the other the negative.
        for (String[] choice : new String[][]{{"同意", "Go!Go!Go!低能籃球"}, {"取消", "取消也沒用，只能看廣告"}}) {
            AlertDialog rules = dialog();
            assertTrue(rules.isShowing());
            assertEquals("超級投籃機", shadowOf(rules).getTitle());
            assertTrue(shadowOf(rules).getMessage().toString().contains("規則就是沒有規則"));
            // Cleared just before the click, so the log count below counts only this click's
            // interstitial.
            ShadowLog.clear();
            click(rules, choice[0].equals("同意") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            assertEquals(choice[1], ShadowToast.getTextOfLatestToast());
            assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
            // Relaunching gives the next choice a fresh activity with its own rules dialog.
            launch();
        }
    }

    @Test
    public void startCountsDownAndTurnsAtTheEdges() {
        start();
        // Starting hides both start and reset, and the timer shows 60 until its first tick, then
        // one decimal place.
        assertFalse(shown(R.id.start) || shown(R.id.reset));
        assertEquals("60", text(R.id.tt1));
        waitFor(() -> "59.0".equals(text(R.id.tt1)));
        assertEquals("剩下：", text(R.id.tt2));
        // furthest keeps the largest left edge seen for each view; the wait ends once both have
        // moved back left of it, meaning each turned at the right edge.
        int[] furthest = new int[2];
        waitFor(() -> {
            furthest[0] = Math.max(furthest[0], ball.getLeft());
            furthest[1] = Math.max(furthest[1], hoop.getLeft());
            return ball.getLeft() < furthest[0] && hoop.getLeft() < furthest[1];
        });
        assertTrue(furthest[0] + ball.getWidth() <= relative.getWidth() + 5);
        // With the 5-pixel tolerance, the hoop's right edge may sit up to 25 pixels past the
        // layout's width, the ball's only 5.
        assertTrue(furthest[1] + hoop.getWidth() - 20 <= relative.getWidth() + 5);
    }

    @Test
    public void dragPutsTheBallUnderTheFingerAndTheFlickMovesIt() {
        start();
        touch(MotionEvent.ACTION_DOWN, 600, 1500);
        touch(MotionEvent.ACTION_MOVE, 500, 1400);
        // leftMargin follows the finger's x of 500, while topMargin sits 100 above the layout's
        // bottom rather than at y 1400.
        assertEquals(500, margins(ball).leftMargin);
        assertEquals(relative.getHeight() - 100, margins(ball).topMargin);
        touch(MotionEvent.ACTION_UP, 500, 1200);
        // Release is 200 above the last move; the flick must carry the ball left of 400 and more
        // than 200 above the bottom.
        waitFor(() -> margins(ball).leftMargin < 400 && margins(ball).topMargin < relative.getHeight() - 200);
    }

    @Test
    public void releaseSpeedsFollowTheSwipe() {
        // {downX, downY, upX, upY, decX, decY}
        int[][] swipes = {{300, 900, 200, 600, -10, 15}, {300, 600, 309, 900, 0, 15}, {300, 900, 405, 895, 10, 0}};
        // No round is started, so only the touch handling sets the speeds.
        for (int[] s : swipes) {
            touch(MotionEvent.ACTION_DOWN, s[0], s[1]);
            // Every down resets both speeds to -5 before the release sets them.
            assertEquals(-5, (int) ReflectionHelpers.getField(main, "decX"));
            assertEquals(-5, (int) ReflectionHelpers.getField(main, "decY"));
            touch(MotionEvent.ACTION_UP, s[2], s[3]);
            // Traced: dx -100, dy -300 gives -10,15; dx 9, dy 300 gives 0,15; dx 105, dy -5 gives
            // 10,0.
            assertEquals(s[4], (int) ReflectionHelpers.getField(main, "decX"));
            assertEquals(s[5], (int) ReflectionHelpers.getField(main, "decY"));
        }
    }

    @Test
    public void aScoreCountsAndParksTheBall() {
        start();
        // Fly the ball beside the hoop, at the hoop's speed, up through the scoring height.
        waitFor(() -> margins(hoop).leftMargin > 100 && margins(hoop).leftMargin < 500);
        int x = margins(hoop).leftMargin + 100;
        touch(MotionEvent.ACTION_DOWN, x - 50, 1500);
        touch(MotionEvent.ACTION_MOVE, x, 1500);
        touch(MotionEvent.ACTION_UP, x, 1200);
        waitFor(() -> Integer.parseInt(text(R.id.count)) > 0);
        // After a score the ball is parked at the layout's bottom-right corner.
        waitFor(() -> margins(ball).leftMargin == relative.getWidth() - ball.getWidth()
                && margins(ball).topMargin == relative.getHeight() - ball.getHeight());
        int score = Integer.parseInt(text(R.id.count));
        // 300 ms later it has not moved and the score has not grown, so a parked ball does not
        // score again.
        idle(300);
        assertEquals(relative.getWidth() - ball.getWidth(), margins(ball).leftMargin);
        assertEquals(score, Integer.parseInt(text(R.id.count)));
    }

    @Test
    public void scoringWindowBoundsAreExclusive() {
        // A handler built here handles messages at once, with no round running, so the count
        // reflects only these messages.
        MyHandler handler = new MyHandler(main);
        int line = relative.getHeight() - hoop.getHeight();
        // {punchedX, punchedY, scores}
        int[][] cases = {{100, 430, 1}, {80, 430, 0}, {81, 430, 1}, {119, 430, 1}, {120, 430, 0},
                {100, 400, 0}, {100, 401, 1}, {100, 459, 1}, {100, 460, 0}};
        int expected = 0;
        for (int[] c : cases) {
            // The ball sits punchedX right of the hoop's 200 and punchedY above line; 80 and 120
            // miss while 81 and 119 score, and 400 and 460 miss while 401 and 459 score.
            handler.handleMessage(move(200 + c[0], line - c[1], 200, 5, 30));
            expected += c[2];
            assertEquals("punched " + c[0] + "," + c[1], Integer.toString(expected), text(R.id.count));
        }
    }

    @Test
    public void hoopIsDrawnWhereTheHitTestPutsItInBothDirections() {
        MyHandler handler = new MyHandler(main);
        for (int gdecX : new int[]{5, -5}) {
            handler.handleMessage(move(0, 0, 300, gdecX, 30));
            // Idling lets a layout pass apply the new margins before getLeft is read.
            idle(20);
            // In both directions the hoop's left edge equals the gmoveX of 300 sent.
            assertEquals("gdecX " + gdecX, 300, hoop.getLeft());
        }
    }

    @Test
    public void timeOutShowsTheResultAndOkPutsTheBallTopLeft() {
        start();
        // No stop click here: with dtime set to 0.05 the round is left to reach its end and show
        // the result itself.
        main.dtime = 0.05;
        waitFor(MainTest::resultShowing);
        assertEquals("您才獲得0分耶", shadowOf(dialog()).getMessage());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Go!Go!Go!籃球".equals(ShadowToast.getTextOfLatestToast()));
        // 好吧 sends its message before the toast, so it waits on the main looper by now.
        shadowOf(getMainLooper()).idle();
        assertEquals("0.0", text(R.id.tt1));
        assertEquals(0, margins(ball).leftMargin);
        assertEquals(0, margins(ball).topMargin);
        // After OK, the worker thread ends by itself.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(MainTest::isWorker));
    }

    @Test
    public void stopEndsTheRoundShowsResetAndTheAd() {
        start();
        // The first tick proves the round is running before stop is clicked.
        waitFor(() -> "59.0".equals(text(R.id.tt1)));
        ShadowLog.clear();
        main.findViewById(R.id.stop).performClick();
        // Reset shows and the ad is logged synchronously within the click; the result dialog comes
        // later from the worker.
        assertTrue(shown(R.id.reset));
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        waitFor(MainTest::resultShowing);
    }

    @Test
    public void resetZeroesTheScoreWithTheNextMessageAndShowsStart() {
        start();
        main.findViewById(R.id.stop).performClick();
        waitFor(MainTest::resultShowing);
        // Main's own handler is used so that reset's effect on it can be observed.
        MyHandler handler = ReflectionHelpers.getField(main, "handler");
        // The same placement as punched 100,430 with hoop x 200, so it scores 1.
        handler.handleMessage(move(300, relative.getHeight() - hoop.getHeight() - 430, 200, 5, 30));
        assertEquals("1", text(R.id.count));
        main.findViewById(R.id.reset).performClick();
        assertTrue(shown(R.id.start));
        // Reset shows start but leaves the count alone; it only becomes 0 when the next message is
        // handled.
        assertEquals("1", text(R.id.count));
        handler.handleMessage(move(0, 0, 300, 5, 30));
        assertEquals("0", text(R.id.count));
    }

    @Test
    public void settingsIsInTheOptionsMenuAndHandled() {
        RoboMenu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        // clickMenuItem returning true means the activity handled Settings.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
    }

    @Test
    public void alertAndOnFinishShowTheRulesAgain() {
        // The launch dialog is dismissed first, so dialog() then returns the newly shown one.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        main.alert();
        assertTrue(dialog().isShowing());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        main.onFinish();
        assertTrue(dialog().isShowing());
    }

    @Test
    public void aLoadedInterstitialIsShownOnce() {
        ShadowLog.clear();
        main.displayInterstitial();
        main.displayInterstitial();
        // The first call uses up the loaded ad, and nothing reloads it before the second, which
        // logs nothing.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    private void start() {
        main.findViewById(R.id.start).performClick();
    }

    /**
     * Fills the five Bundle keys that MyHandler reads: ball x and y, hoop x, hoop step and time.
     */
    private static Message move(int moveX, int moveY, int gmoveX, int gdecX, int time) {
        Message msg = new Message();
        msg.what = Main.MOVE_IMAGE;
        Bundle bundle = new Bundle();
        bundle.putInt("moveX", moveX);
        bundle.putInt("moveY", moveY);
        bundle.putInt("gmoveX", gmoveX);
        bundle.putInt("gdecX", gdecX);
        bundle.putInt("time", time);
        msg.setData(bundle);
        return msg;
    }

    private static AlertDialog dialog() {
        // The latest dialog Robolectric saw, which may already be dismissed, so callers check
        // isShowing where it matters.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Main's worker is an anonymous Thread subclass inside Main. */
    private static boolean isWorker(Thread thread) {
        // Matches Main itself and its nested and anonymous classes, whose names all start with
        // Main's name.
        return thread.getClass().getName().startsWith(Main.class.getName());
    }

    private static boolean resultShowing() {
        // The result dialog is told apart from the rules dialog by its title.
        return dialog().isShowing() && "還太嫩了".equals(shadowOf(dialog()).getTitle().toString());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the button's handler posted.
        shadowOf(getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static RelativeLayout.LayoutParams margins(View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Keeps the main looper running until the condition holds; the limit is generous. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass gives the worker real time to post and the looper time to handle it.
            idle(1);
        }
    }

    private static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while always runs at least one pass, even for 0 ms; each pass advances the looper
        // clock by 1 ms and sleeps 1 ms of real time.
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
