/*
 * Runs the on-screen countdown for a chosen workout and hosts a collapsible music player beneath
 * it. onCreate selects or configures the workout in the shared application object, restores
 * elapsed time from it, builds the timer graph and wires touch, swipe and button handlers.
 * StartTimer then toggles a Handler loop whose runnable reads the remaining exercise and workout
 * times and redraws the graph and labels. Start and pause moments are mirrored into the
 * application's lTimerStartTime and lTimerDeltaTime, so a recreated activity resumes from the same
 * elapsed time unless new intent extras reset both to zero. Leaving the screen, through onPause
 * (unless background running is on) or the confirm dialog, pauses music and stops the loop.
 */
package fitness.bodytime;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class actTimer extends Activity{
    private viewTimerGraph 	mTimerGraph;
    private ImageButton 	btnStart, btnUp, btnDown;
    private LinearLayout 	layoutPlayer;
    private LinearLayout 	layoutPlayerBar;
    private RelativeLayout 	layoutCanvas;
    private TextView		txtCurrTime, txtRemaining, timeStampField;
    private ImageView 		imgTutorial;
    /**
     * Read from the run_background preference; when true, onPause leaves both the timer and the
     * music running.
     */
    private boolean 		runInBackground;

    /**
     * Wall-clock millisecond value that elapsed time is measured from; StartTimer shifts it back
     * by deltaTime so that resuming continues where the pause left off.
     */
    private long 	startTime = 0L;
    /**
     * Elapsed milliseconds at the last pause, restored from the application object in onCreate.
     */
    private long 	deltaTime = 0L;
    /**
     * True while timerRunnable is scheduled; StartTimer flips it, and onPause and the dialog's Yes
     * button use it to stop a running timer.
     */
    private boolean bRunning = false;
    /**
     * Elapsed milliseconds handed to the graph; set from deltaTime in onCreate and recomputed on
     * every tick.
     */
    private long	cMillis = 0;

    // Mediaplayer
    private boolean bPlayerVisible = false;
    private Spinner 	playlistSpinner;
    private ImageButton btnPlay, btnPause, btnNext, btnPrev;
    private TextView     songName, startTimeField, endTimeField;
    private SeekBar seekbar;

    /**
     * Created during activity construction, so it is bound to the main thread's looper and the
     * runnable may update views directly.
     */
    Handler timerHandler = new Handler();
    /**
     * One tick of the timer: computes elapsed time, asks the training model for the remaining
     * exercise and workout time, and refreshes the graph and both labels.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Elapsed time since the shifted start, e.g. startTime 95000 and a current time of
            // 100000 give 5000.
            cMillis = System.currentTimeMillis() - startTime;
            long lExeTime = ((appMain) getApplication()).mTraining.GetExeRemaining();
            long lRemTime = ((appMain) getApplication()).mTraining.GetWorkoutRemaining();

            mTimerGraph.UpdateGraphics(cMillis, lExeTime);

            // Below 4 the exercise time turns red as a final-countdown cue; otherwise it is drawn
            // in grey.
            if (lExeTime < 4)
                txtCurrTime.setTextColor(Color.RED);
            else
                txtCurrTime.setTextColor(Color.rgb(100, 100, 100));

            txtCurrTime.setText(TimeToString(lExeTime));
            txtRemaining.setText(TimeToString(lRemTime));

            // The unit label follows the TimeToString format: plain seconds below 60,
            // minutes:seconds from 60 on.
            if (lExeTime < 60)
                timeStampField.setText("Sekunden");
            else
                timeStampField.setText("Minuten");

            // Reposted with no delay, so the loop runs as often as the message queue allows until
            // StartTimer removes the callback.
            timerHandler.postDelayed(this, 0);
        }
    };


    /**
     * Treats lTime as seconds: below 60 only the seconds are shown, e.g. 45 gives "45"; from 60 on
     * it gives minutes and zero-padded seconds, e.g. 125 gives "2:05" and 600 gives "10:00".
     */
    public String TimeToString(long lTime) {
        String displayExe = "";

        String minutes = Long.toString(lTime / 60);
        String seconds = Long.toString(lTime % 60);

        if (lTime < 60) {
            displayExe = seconds;
        } else {
            // Only the seconds are padded; minutes are never padded.
            if (seconds.length() < 2)
                seconds = "0" + seconds;

            displayExe = minutes + ":" + seconds;
        }

        return displayExe;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_timer);

        // Get resources
        layoutCanvas = (RelativeLayout) findViewById(R.id.relTimerCanvas);
        txtCurrTime	 = (TextView) 	findViewById(R.id.textCurrentTime);
        txtRemaining	= (TextView) 	findViewById(R.id.textRemaining);
        timeStampField	= (TextView) 	findViewById(R.id.textTimeStamp);
        btnStart	= (ImageButton) findViewById(R.id.btnStart);
        btnUp 	= (ImageButton) findViewById(R.id.btnUp);
        btnDown = (ImageButton) findViewById(R.id.btnDown);
        layoutPlayer		= (LinearLayout) findViewById(R.id.panelMediaplayer);
        layoutPlayerBar 	= (LinearLayout) findViewById(R.id.panelMediaplayerUp);

        // Mediaplayer
        playlistSpinner		= (Spinner) findViewById(R.id.playlistSpinner);
        seekbar				= (SeekBar) findViewById(R.id.seekBar);
        btnPlay 			= (ImageButton) findViewById(R.id.btnPlay);
        btnPause 		= (ImageButton) findViewById(R.id.btnPause);
        btnNext	 		= (ImageButton) findViewById(R.id.btnNext);
        btnPrev 		= (ImageButton) findViewById(R.id.btnBack);
        songName 		= (TextView) findViewById(R.id.txtSong);
        startTimeField 	= (TextView) findViewById(R.id.txtStartTime);
        endTimeField 	= (TextView) findViewById(R.id.txtEndTime);
        imgTutorial		= (ImageView) findViewById(R.id.imageTutorial);

        ((appMain) getApplication()).StartUp(this);

        // Retrive training ID from calling intent
        Bundle extras = getIntent().getExtras();

        // Extras are present when the screen is opened with a chosen training; without them the
        // previously chosen workout and stored times are kept.
        if (extras != null) {
            int chosenTraining = extras.getInt("TRAINING_ID");

            // An ID of zero or less means a quick timer: workout slot 0 is overwritten with the
            // passed values instead of a saved workout being loaded.
            if (chosenTraining <= 0)
            {
                // Slot 0 must hold at least two entries. The first gets the work time and the
                // second the break time; the extras hold seconds and are stored as milliseconds,
                // e.g. WORK_TIME 30 becomes 30000.
                clsWorkout ncW = ((appMain) getApplication()).mTraining.listTraining.get(0);

                (ncW.listTraining.get(0)).lNeededTime = extras.getInt("WORK_TIME") * 1000L;
                (ncW.listTraining.get(1)).lNeededTime = extras.getInt("BREAK_TIME") * 1000L;

                ncW.lCoolDown  = extras.getInt("COOLDOWN") * 1000L;
                ncW.lNumRounds = extras.getInt("ROUNDS");
                // Recomputes the round duration from the values just set, before the workout is
                // chosen.
                ncW.UpdateRoundTime();

                ((appMain) getApplication()).mTraining.ChooseTraining(0, 0);
            }
            else ((appMain) getApplication()).mTraining.ChooseTraining(chosenTraining, 0);

            ((appMain) getApplication()).lTimerDeltaTime = 0;
            ((appMain) getApplication()).lTimerStartTime = 0;
        }

        // Global time keeping
        deltaTime = ((appMain) getApplication()).lTimerDeltaTime;
        startTime = ((appMain) getApplication()).lTimerStartTime;
        cMillis = deltaTime;

        // Timer View
        layoutCanvas.removeAllViews();
        // Any earlier graph is dropped and a new one is bound to the current training model and
        // the round label.
        mTimerGraph = null;
        mTimerGraph = new viewTimerGraph(this, ((appMain) getApplication()).mTraining, ((TextView) findViewById(R.id.textRound)));
        layoutCanvas.addView(mTimerGraph);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartTimer();
            }
        });

        // Hide Player
        ViewTreeObserver vto = layoutPlayer.getViewTreeObserver();
        // Hides the panel only after its first layout, so it has been measured; showMediaplayer
        // later subtracts its height from the graph.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed first so the hide happens once and later layouts do not hide the panel
                // again.
                layoutPlayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                layoutPlayer.setVisibility(View.GONE);
            }
        });

        // Buttons to Show / Hide Player
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediaplayer();
            }
        });

        // Both buttons call the same toggle, so either one shows or hides the player depending on
        // bPlayerVisible.
        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediaplayer();
            }
        });

        // Touch over canvas
        mTimerGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                StartTimer();
            }
        });


        // Vertical swipes toggle the player; horizontal swipes are consumed with no action.
        mTimerGraph.setOnTouchListener(new onSwipeTouchListener(){

            @Override
            public boolean onSwipeTop() {
                showMediaplayer();
                return true;
            }
            @Override
            public boolean onSwipeRight() {
                return true;
            }
            @Override
            public boolean onSwipeLeft() {
                return true;
            }
            @Override
            public boolean onSwipeBottom() {
                showMediaplayer();
                return true;
            }
        });


        // Load Mediaplayer Settings
        startMediaplayer();

        // Get Preferences
        boolean hasTutorial 	= false;
        boolean hasSound		= true;

        SharedPreferences prefs = getSharedPreferences("BodyTimePrefFile", MODE_PRIVATE);
        if (prefs != null) {
            // tutorial_timer becomes true once the tutorial has been dismissed; hideTutorial
            // writes it.
            hasTutorial     = prefs.getBoolean("tutorial_timer", false);
            hasSound		= prefs.getBoolean("countdown_sound", true);
            runInBackground	= prefs.getBoolean("run_background", false);
        }

        // Set Preferences
        ((appMain) getApplication()).EnableSound(hasSound);

        // Tutorial overlay
        if (hasTutorial) {
            // Already seen, so the overlay is removed at once.
            imgTutorial.setVisibility(View.GONE);
        } else {
            // First visit: the graph is kept invisible so only the overlay shows, until
            // hideTutorial makes it visible again.
            mTimerGraph.setVisibility(View.INVISIBLE);
        }

        // Any touch on the tutorial overlay hides it
        imgTutorial.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Passes the event to the view's own handling before hiding; returning true
                // consumes it so it does not reach the views below.
                v.onTouchEvent(event);
                hideTutorial();
                return true;
            }
        });

        // Initial display of the remaining times
        long lExeTime 	= ((appMain) getApplication()).mTraining.GetExeRemaining();
        long lRemTime 	= ((appMain) getApplication()).mTraining.GetWorkoutRemaining();
        // Draws the restored state once without waiting for the timer loop, which only starts on
        // StartTimer.
        mTimerGraph.UpdateGraphics(cMillis, lExeTime);

        if (lExeTime < 4)
            txtCurrTime.setTextColor(Color.RED);
        else txtCurrTime.setTextColor(Color.rgb(100, 100, 100));

        txtCurrTime.setText(TimeToString(lExeTime));
        txtRemaining.setText(TimeToString(lRemTime));
    }

    /**
     * Acts only while the overlay is visible, so repeated touches write the preference just once.
     */
    public void hideTutorial() {
        if (imgTutorial.getVisibility() == View.VISIBLE) {
            imgTutorial.setVisibility(View.GONE);

            SharedPreferences prefs = getSharedPreferences("BodyTimePrefFile", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("tutorial_timer", true);
                    // commit writes synchronously; the stored flag makes onCreate skip the overlay
                    // on later visits.
                    editor.commit();
                }
            }

            mTimerGraph.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the player widgets to the application's LoadMediaPlayer, then wires each control to
     * the matching playback call on the application object.
     */
    public void startMediaplayer() {

        ((appMain) getApplication()).LoadMediaPlayer(playlistSpinner, songName, startTimeField, endTimeField, seekbar);

        // Click Buttons
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((appMain) getApplication()).play();
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((appMain) getApplication()).pause();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((appMain) getApplication()).playNextTrack();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((appMain) getApplication()).playPrevTrack();
            }
        });

       	seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

       	    public void onStartTrackingTouch(SeekBar seekBar){
       	    }

       	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            }

       	    // Seeks only when the drag ends, to the bar's final progress, not on every change.
       	    public void onStopTrackingTouch(SeekBar seekBar){
                ((appMain) getApplication()).seekTo(seekBar.getProgress());
            }
       	});
    }

    /**
     * Toggles the player panel and resizes the graph so the two share the canvas. When the panel
     * is shown, the graph shrinks by the panel's height, e.g. 1200 minus 400 gives 800. When it is
     * hidden, the graph gets its full iActualHeight back and the small bar returns.
     */
    public void showMediaplayer() {
        if (!bPlayerVisible) {
            layoutPlayerBar.setVisibility(View.INVISIBLE);
            layoutPlayer.setVisibility(View.VISIBLE);
            bPlayerVisible = true;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mTimerGraph.iActualWidth, mTimerGraph.iActualHeight - layoutPlayer.getHeight());
            mTimerGraph.setLayoutParams(params);
        } else {
            layoutPlayerBar.setVisibility(View.VISIBLE);
            layoutPlayer.setVisibility(View.GONE);
            bPlayerVisible = false;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mTimerGraph.iActualWidth, mTimerGraph.iActualHeight);
            mTimerGraph.setLayoutParams(params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Without background running, leaving the screen pauses music and, if the timer is
        // running, toggles it off so the elapsed time is saved in the application object.
        if (!runInBackground) {
            ((appMain) getApplication()).pause();
            if (bRunning)
                StartTimer();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open player; only with the player closed does it ask to stop the
        // workout.
        if (bPlayerVisible)
            showMediaplayer();
        else ShowYesNo("Soll das Workout gestoppt werden?");
    }

    /**
     * Shows a confirm dialog over a blurred snapshot of the screen; Yes ends the workout and
     * closes the activity, No only closes the dialog.
     */
    public void ShowYesNo(String txtDisplay) {

        View content   = findViewById(R.id.layMainDraw);
        final Dialog dlgQuick = new Dialog(this, R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgQuick.setContentView(R.layout.dialog_yes_no);

        // A zero width means layout has not run yet, so the blur waits for the first layout pass.
        if (content.getWidth() > 0) {
            Bitmap image = clsBlurBuilder.blur(content);
            // setBackground exists only from API 16 (Jelly Bean); older versions use the
            // deprecated setBackgroundDrawable.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                dlgQuick.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(),image));
            } else {
                dlgQuick.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(),image));
            }
        } else {
            ViewTreeObserver vto = content.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    Bitmap image = clsBlurBuilder.blur(content);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        dlgQuick.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(),image));
                    } else {
                        dlgQuick.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(),image));
                    }
                }
            });

        }

        Button b1 = (Button) dlgQuick.findViewById(R.id.btnYes);
        Button b2 = (Button) dlgQuick.findViewById(R.id.btnNo);

        ((TextView) dlgQuick.findViewById(R.id.txtDialog)).setText(txtDisplay);

        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((appMain) getApplication()).pause();
                // Stops a running timer first so the elapsed time is stored before the activity
                // finishes.
                if (bRunning)
                    StartTimer();
                dlgQuick.dismiss();
                actTimer.this.finish();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlgQuick.dismiss();
            }
        });

        dlgQuick.show();
    }

    // Toggles the timer between running and paused
    private void StartTimer() {
        // Resuming: the start is set back by deltaTime. For example, 5000 ms elapsed at a current
        // time of 100000 gives startTime 95000, so the next tick shows 5000 elapsed again.
        if (!bRunning) {
            startTime = System.currentTimeMillis() - deltaTime;
            ((appMain) getApplication()).lTimerStartTime = startTime;
            ((appMain) getApplication()).mTraining.StartTraining();
            timerHandler.postDelayed(timerRunnable, 0);
            btnStart.setImageResource(R.drawable.pause);
            bRunning = true;
            Toast.makeText(getApplicationContext(),"Timer Gestartet!", Toast.LENGTH_SHORT).show();
        } else
        {
            // Pausing: elapsed time is saved locally and in the application object so a new
            // instance can resume from it.
            deltaTime = System.currentTimeMillis() - startTime;
            ((appMain) getApplication()).lTimerDeltaTime = deltaTime;
            ((appMain) getApplication()).mTraining.StartTraining();
            // Removes the pending runnable, which ends the repost loop.
            timerHandler.removeCallbacks(timerRunnable);
            btnStart.setImageResource(R.drawable.play);
            bRunning = false;
            Toast.makeText(getApplicationContext(),"Timer Angehalten!", Toast.LENGTH_SHORT).show();
        }
    }

}
