/*
 * Runs a ball-throwing game. A worker thread started by the start button moves the ball and hoop
 * every 10 ms, packs their positions into a Message, and hands it to MyHandler, which moves the
 * views on the UI thread and keeps the score. Touch events set the ball's velocity: dragging
 * places the ball near the bottom under the finger, and lifting the finger turns the drag into
 * decX and decY. After each step the thread reads the score text, and when the score has risen it
 * parks the ball in a corner. When isMove is cleared, by the stop button or by the countdown
 * running out, the loop ends and the same thread shows a result dialog on its own Looper.
 */
package com.valritor.imagemove;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Main extends ActionBarActivity {

    /**
     * Equal to MOVE_IMAGE, so the message sent from the result dialog goes through MyHandler's
     * position branch, and every key it lacks reads as 0.
     */
    public static final int MOVE_IMAGE1 = 1;
    public static final int MOVE_IMAGE = 1;
    int acount, lastCount;
    private AlertDialog alertDialog;
    private AlertDialog alertDialog1;
    /**
     * Run flag for the worker loop. It is written from the UI thread and the dialog thread and
     * read by the loop, hence volatile.
     */
    private volatile boolean isMove;
    /**
     * Ball position and per-step velocity in pixels. The worker thread and onTouchEvent on the UI
     * thread both write them.
     */
    private volatile int moveY;
    private volatile int decY = 5;
    private volatile int moveX;
    private volatile int decX = 5;
    /**
     * Hoop's horizontal position and step, changed only inside the worker loop.
     */
    private int gmoveX;
    private int gdecX = 5;
    private RelativeLayout relative, relative2;
    private Handler handler;
    private ImageView ball;
    private ImageView hoop;
    private ImageView image3;
    private Button stop, start, reset;
    private TextView count, tt1;
    int time = 120;
    /**
     * Countdown for a round. Start sets it to 60 and each step subtracts 0.01, so a round lasts
     * about 6000 steps of at least 10 ms each.
     */
    double dtime = 6000;
    private InterstitialAd interstitial;

    float upX, upY;
    float downX, downY;
    float touchY, touchX;
    int currentCount, itime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        hoop = (ImageView) findViewById(R.id.image4);
        ball = (ImageView) findViewById(R.id.image3);
        // Created here on the UI thread, so the handler is bound to the main Looper and
        // handleMessage runs there even though the worker thread sends the messages.
        handler = new MyHandler(this);
        relative = (RelativeLayout) findViewById(R.id.relative);
        start = (Button) findViewById(R.id.start);
        stop = (Button) findViewById(R.id.stop);
        reset = (Button) findViewById(R.id.reset);
        count = (TextView) findViewById(R.id.count);
        tt1 = (TextView) findViewById(R.id.tt1);

        interstitial = new InterstitialAd(Main.this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder()

                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("0123456789ABCDEF")
                .build();

        // The ad is requested once. displayInterstitial shows it only after loading has finished.
        interstitial.loadAd(adRequest);

        // Intro dialog shown at launch; both of its buttons try to show the ad.
        alertDialog = getAlertDialog("超級投籃機", "同意後請點擊Go！\n1.規則說明如下\n2.規則就是沒有規則\n3.射籃高手不是你！");
        alertDialog.show();
        alertDialog1 = new AlertDialog.Builder(Main.this)
                .create();


        stop.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // 在操作時取消執行緒使得顯示不會發生改變
                isMove = false;
                // The reset button's listener is attached by MyHandler; pressing it zeroes the
                // score and brings start back.
                reset.setVisibility(View.VISIBLE);

                displayInterstitial();


            }


        });

        start.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Hiding start keeps a second worker from being started while this round runs.
                reset.setVisibility(View.INVISIBLE);
                start.setVisibility(View.INVISIBLE);
                tt1.setText(Integer.toString(60));
                dtime = 60;

                isMove = true;
                new Thread() {

                    @Override
                    public void run() {
                        while (isMove) {
                            dtime = dtime - 0.01;

                            // Score before this step, compared with currentCount after the sleep
                            // to tell whether the handler counted a hit in between.
                            lastCount = Integer.valueOf(count.getText().toString());

                            // Advance the ball and hoop by one step before the edge checks, so a
                            // bounce takes effect from the next step.
                            moveY = moveY + decY;
                            moveX = moveX + decX;
                            gmoveX = gmoveX + gdecX;
                            // 當向左或者右移動到極限值時，改變移動方向
                            if (moveX + ball.getWidth() >= relative
                                    .getWidth() || moveX < 0) {
                                decX = -decX;
                            }
                            if (moveY + ball.getHeight() >= relative
                                    .getHeight() || moveY < 0) {
                                decY = -decY;
                            }
                            // The hoop turns 20 px early on the right. With a 1080 px layout and a
                            // 200 px hoop it reverses once gmoveX reaches 900.
                            if (gmoveX + hoop.getWidth() - 20 >= relative
                                    .getWidth() || gmoveX < 0) {
                                gdecX = -gdecX;
                            }

                            // Truncated for display, e.g. 59.995 becomes 59.
                            itime = (int) dtime;

                            // A new Message and Bundle each step, so every message carries its own
                            // copy of the positions.
                            Message msg = new Message();
                            msg.what = MOVE_IMAGE;
                            Bundle bundle = new Bundle();
                            bundle.putInt("gdecX", gdecX);

                            bundle.putInt("moveX", moveX);
                            bundle.putInt("moveY", moveY);
                            bundle.putInt("gmoveX", gmoveX);
                            bundle.putInt("downX", (int) downX);
                            bundle.putInt("downY", (int) downY);
                            bundle.putInt("time", itime);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                            try {
                                if (dtime < 0) {


                                    // Clearing the flag here lets this iteration finish its sleep
                                    // and score check before the while test ends the loop.
                                    isMove = false;


                                }

                                Thread.sleep(10);
                                // Read after the sleep, which gives the UI thread time to handle
                                // the message and update the score text.
                                currentCount = Integer.valueOf(count.getText().toString());

                                // A point was scored: park the ball in the corner and stop it
                                if (currentCount > lastCount) {

                                    moveX = relative.getWidth() - ball.getWidth();
                                    moveY = relative.getHeight() - ball.getHeight();
                                    decY = 0;
                                    decX = 0;


                                }
                            } catch (final InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        // The worker needs its own Looper before it can build a dialog; loop()
                        // then blocks so the dialog's button callbacks run on this thread, until
                        // 好吧 quits it and the thread ends.
                        Looper.prepare();
                        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                        builder.setTitle("還太嫩了");
                        // Shows the score as last read inside the loop.
                        builder.setMessage("您才獲得" + currentCount + "分耶");
                        builder.setCancelable(false);
                        builder.setPositiveButton("好吧",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Sends zeros so MyHandler moves the ball to the top-left
                                        // and sets the shown time to 0.
                                        Message msg1 = new Message();
                                        msg1.what = MOVE_IMAGE1;
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("timeReset", 0);
                                        bundle.putInt("moveY", 0);
                                        msg1.setData(bundle);
                                        handler.sendMessage(msg1);
                                        isMove = true;
                                        Toast.makeText(Main.this, "Go!Go!Go!籃球", Toast.LENGTH_SHORT).show();

                                        dialog.cancel();
                                        // Ends Looper.loop() below, so run returns and the thread
                                        // finishes.
                                        Looper.myLooper().quit();
                                    }
                                });
                        AlertDialog alert11 = builder.create();
                        alert11.show();

                        Looper.loop();
                    }
                }.start();
            }
        });

    }

    /**
     * Both of these simply re-show the intro dialog.
     */
    public void onFinish() {
        alertDialog.show();
    }

    public void alert() {
        alertDialog.show();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float touchX = event.getX();
        // Every touch event first sets the velocity to -5 on both axes; only ACTION_UP replaces it
        // with a value derived from the drag.
        decY = -5;
        decX = -5;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // While dragging, the ball follows the finger's x and sits 100 px above the
                // layout's bottom. The right and bottom margins fill the rest of the layout so the
                // ball keeps its size.
                moveX = (int) touchX;
                moveY = relative.getHeight() - 100;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(moveX, moveY, relative.getWidth()
                                - (moveX + ball.getWidth()),
                        relative.getHeight() - (moveY + ball.getHeight()));
                ball.setLayoutParams(lp);

                break;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();

                // Integer division turns the drag into a velocity. A 200 px leftward drag gives
                // decX -20, and any horizontal drag under 10 px gives 0.
                float diffX = downX - upX;
                float diffY = downY - upY;
                // decY is |diffY| / 20 whatever the vertical direction, so it is never negative; a
                // 300 px vertical drag gives 15.
                double negDiffY = -Math.abs(diffY);
                decX = -(int) diffX / 10;
                decY = -(int) negDiffY / 20;

        }

        // Consumes every touch so the whole gesture keeps arriving here.
        return true;

    }

    /**
     * Builds a two-button dialog whose buttons both try to show the ad and then a toast; the
     * builder's default behaviour closes the dialog.
     */
    private AlertDialog getAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);

        builder.setTitle(title);

        builder.setMessage(message);

        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                displayInterstitial();
                Toast.makeText(Main.this, "Go!Go!Go!低能籃球", Toast.LENGTH_SHORT).show();

            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                displayInterstitial();
                Toast.makeText(Main.this, "取消也沒用，只能看廣告", Toast.LENGTH_SHORT).show();

            }
        });

        return builder.create();
    }

    /**
     * Does nothing until the ad has loaded.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
