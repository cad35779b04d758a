/*
 * Applies the position snapshots sent by Main's worker thread to the views on the UI thread and
 * keeps the score. Each message rebuilds the ball's and hoop's layout params, copies the remaining
 * time, and checks whether the ball lies in a fixed window relative to the hoop; a hit increments
 * acount. The score and time are written to text views after every message, and Main's worker
 * reads the score text back to detect a hit.
 */
package com.valritor.imagemove;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyHandler extends Handler {

    private Activity activity;
    private ImageView ball;
    private ImageView hoop;
    private RelativeLayout relative;
    private TextView count, tt1, tt2;
    private Button start, reset;
    /**
     * Score. It changes only in handleMessage and the reset listener, both on the UI thread.
     */
    int acount = 0, punchedX;
    /**
     * Replaced by the first message's time value.
     */
    int timecount = 1800;


    public MyHandler(Activity activity) {
        this.activity = activity;

    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Views are looked up on every message, so the activity's layout must already be set when
        // messages start arriving.
        ball = (ImageView) activity.findViewById(R.id.image3);
        hoop = (ImageView) activity.findViewById(R.id.image4);
        relative = (RelativeLayout) activity.findViewById(R.id.relative);
        count = (TextView) activity.findViewById(R.id.count);
        tt1 = (TextView) activity.findViewById(R.id.tt1);
        tt2 = (TextView) activity.findViewById(R.id.tt2);
        start = (Button) activity.findViewById(R.id.start);
        reset = (Button) activity.findViewById(R.id.reset);
        // Reattached on every message, so reset has no listener from here until the first message
        // is handled.
        reset.setOnClickListener(resetacount);


        if (msg.what == Main.MOVE_IMAGE) {

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The ball is placed by its top-left margins only.
            lp.setMargins(msg.getData().getInt("moveX"),
                    msg.getData().getInt("moveY"),
                    0,
                    0);

            ball.setLayoutParams(lp);


            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The hoop is placed by its left margin while it moves right and from the right edge
            // while it moves left; its right margin is the space left over on its right, so it
            // keeps its own size either way.
            int hoopRightMargin = relative.getWidth() - (msg.getData().getInt("gmoveX") + hoop.getWidth());
            // A positive step means the hoop is moving right. With width 1080, gmoveX 300 and a
            // 200 px hoop, the right margin is 580, and right alignment puts its left edge at 1080
            // - 580 - 200 = 300, the same spot.
            if (msg.getData().getInt("gdecX") > 0) {

                lp1.setMargins(msg.getData().getInt("gmoveX"),
                        0,
                        hoopRightMargin,
                        0);
            } else {
                lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp1.setMargins(0,
                        0,
                        hoopRightMargin,
                        0);
            }
            hoop.setLayoutParams(lp1);


            // The dialog's reset message has no time key, so the shown time becomes 0.
            timecount = msg.getData().getInt("time");

            // punchedX is the gap between the ball's and hoop's left margins. punchedY measures
            // the ball's top from layout height minus hoop height. With height 1600 and a 200 px
            // hoop, a ball at y 960 gives 440; with the ball at x 400 and the hoop at 300,
            // punchedX is 100. Both fall inside the window.
            int punchedX = Math.abs(msg.getData().getInt("moveX") - msg.getData().getInt("gmoveX"));
            int punchedY = Math.abs(msg.getData().getInt("moveY") - (relative.getHeight() - hoop.getHeight()));

            // The ball counts as scored when it is within this window around the hoop
            if (80 < punchedX && punchedX < 120 && punchedY < 460 && punchedY > 400) {

                acount++;


                try {
                    lp.setMargins(relative.getWidth(),
                            relative.getHeight(),
                            relative.getWidth(),
                            relative.getHeight());

                    Thread.sleep(10);


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                msg.getData().getInt("timeReset");
                msg.getData().getInt("countReset");
            }
        }
        // Runs for every message, whatever its what value.
        count.setText(Integer.toString(acount));
        tt2.setText("剩下：");
        // The int is shown as a double, so 59 appears as "59.0".
        tt1.setText(Double.toString(timecount));

    }

    View.OnClickListener resetacount = new View.OnClickListener() {


        public void onClick(View v) {
            // Zeroes the score; the text shows it at the next message.
            acount = 0;
            start.setVisibility(View.VISIBLE);

        }

    };
}
