/*
 * Shows one chosen workout (name, description, cooldown, round count, total time and exercise
 * list) and starts the timer screen for it. onCreate reads the workout index from the intent,
 * selects that training in the application's training object, fetches its image tables, binds the
 * views and fills them through populate. Tapping an exercise opens showExerciseDialog, which pages
 * through that exercise's tutorial images, using two index fields as state shared with the
 * dialog's button listener. A tutorial overlay shows until touched, and a stored preference keeps
 * it hidden afterwards.
 */
package fitness.bodytime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class actViewTraining extends Activity {

    //Layout
    private ListView listTraining;
    private Button btnStart;
    private TextView textCooldown, textTotal, textRounds, textDescription, textName;
    private ImageView imgTutorial;
    private ScrollView scrollMain;

    //Adapter
    private ArrayList<clsExercise> arrayListTraining;
    private adptTraining arrayAdapterTraining;

    //Var
    private int iCurrIndex, iDiaIndex=0,iDiaExe=0;
    /**
     * Flat table of image ids for all exercises; each entry indexes both exeDrawables and
     * exercise_text_array, so those two must stay aligned.
     */
    private int[] iBMPDraws;
    /**
     * One row per exercise: [0] is the start offset into iBMPDraws and [1] the number of
     * consecutive entries, so a row {4, 3} uses iBMPDraws[4], [5] and [6].
     */
    private int[][] iBMPMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_view_training);

        ((appMain) this.getApplication()).StartUp(this);

        // -1 survives only when the intent has no extras at all; a bundle without the key yields 0
        // from getInt.
        iCurrIndex = -1;

        //Bundle for Training Index
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            iCurrIndex = extras.getInt("TRAINING_ID");
        }

        // The return matters: without it the rest of onCreate would index the training list with a
        // negative value.
        if(iCurrIndex<0){
            Toast.makeText(getApplicationContext(), "Problem bei der Trainingswahl, bitte neu wählen", Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getApplicationContext(), actTrainingList.class);
            startActivity(i);
            finish();
            return;
        }else{
            ((appMain) this.getApplication()).mTraining.ChooseTraining(iCurrIndex, 0L);
        }

        //Get Bitmaps
        iBMPDraws = ((appMain) this.getApplication()).mTraining.getExeInts();
        // Both tables are read after ChooseTraining has selected this workout; showExerciseDialog
        // indexes them by exercise position.
        iBMPMap = ((appMain) this.getApplication()).mTraining.getExeBitmapMap();

        //XML
        btnStart = (Button) findViewById(R.id.btnStart);
        textCooldown =  (TextView) findViewById(R.id.textCooldown);
        textTotal =  (TextView) findViewById(R.id.textTotal);
        textRounds =  (TextView) findViewById(R.id.textRounds);
        textDescription =  (TextView) findViewById(R.id.textDescription);
        textName = (TextView) findViewById(R.id.textName);
        listTraining = (ListView) findViewById(R.id.listTraining);

        // Hands on the same TRAINING_ID extra, so the timer screen gets the index this screen was
        // opened with.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), "Lade Workout...", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getApplicationContext(), actTimer.class);
                i.putExtra("TRAINING_ID", iCurrIndex);
                startActivity(i);
            }
        });

        populate();
        //Scroll to TOP!
        scrollMain = (ScrollView) findViewById(R.id.scrollMain);
        // This listener is never removed, so after every layout pass, including the one caused by
        // resizing the list in populate, the view jumps back to the top.
        scrollMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollMain.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        //Tutorial
        imgTutorial = (ImageView) findViewById(R.id.imageTutorial);
        // The overlay shows until it is touched once and the flag below is stored.
        SharedPreferences pref1 = getSharedPreferences("BodyTimePrefFile", MODE_PRIVATE);
        boolean cTutorial = pref1.getBoolean("tutorial_list", false);

        if(cTutorial) {
            imgTutorial.setVisibility(View.GONE);
        }

        imgTutorial.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The event still reaches the view before it is hidden; returning true marks the
                // touch as handled.
                v.onTouchEvent(event);
                v.setVisibility(View.GONE);
                //WRITE
                SharedPreferences pref = getSharedPreferences("BodyTimePrefFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("tutorial_list", true);
                editor.commit();
                return true;
            }
        });
    }

    /**
     * Relies on onCreate having rejected a negative index before this reads the training list.
     */
    public void populate(){

        clsWorkout cWorkout = ((appMain) this.getApplication()).mTraining.listTraining.get(iCurrIndex);

        textCooldown.setText(cWorkout.ConvertHMS(cWorkout.lCoolDown));
        // Total is cooldown plus round time per round: cooldown 60, round time 120 and 3 rounds
        // give 60 + 120*3 = 420 before ConvertHMS formats it.
        textTotal.setText(cWorkout.ConvertHMS(cWorkout.lCoolDown + cWorkout.lRoundTime*cWorkout.lNumRounds));
        textRounds.setText(Long.toString(cWorkout.lNumRounds));
        textDescription.setText(cWorkout.sDescription);
        textName.setText(cWorkout.sWorkoutName);

        //LIST
        arrayListTraining = cWorkout.listTraining;
        int[] degreeColors = getResources().getIntArray(R.array.pastelcolors);
        arrayAdapterTraining = null;
        arrayAdapterTraining = new adptTraining(this, arrayListTraining, degreeColors,true);
        listTraining.setAdapter(arrayAdapterTraining);
        listTraining.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The row position doubles as the row index into iBMPMap, so list order must match
                // the map's row order.
                showExerciseDialog(position);
            }

        });
        // Runs after setAdapter because it measures rows through the adapter.
        setListViewHeightBasedOnChildren(listTraining);
    }

    /**
     * Sets the list height to the sum of all measured row heights plus the dividers between rows,
     * so every row shows at once: three rows of 100 pixels with divider height 2 give 300 + 2*2 =
     * 304. Does nothing when no adapter is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing the previous row back as the convert view lets one row view be reused for
            // every measurement.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Opens a full-screen dialog over a blurred image of the content view, showing the first image
     * and text of exercise cClicked, and lets its button page through the rest.
     */
    public void showExerciseDialog(int cClicked){

        final View content = findViewById(R.id.viewContainer);
        final Dialog dlgQuick = new Dialog(this, R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgQuick.setContentView(R.layout.dialog_exercise);

        // Blurring needs a laid-out view. Width 0 means no layout yet, so the blur waits for the
        // next layout pass. That listener removes itself, so it blurs once.
        if(content.getWidth()>0){
            Bitmap image = clsBlurBuilder.blur(content);
            // setBackground exists only from Jelly Bean on, so older versions use
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                dlgQuick.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(), image));
            }else{
                dlgQuick.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(), image));
            }
        }else {
            ViewTreeObserver vto = content.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    Bitmap image = clsBlurBuilder.blur(content);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        dlgQuick.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(), image));
                    }else{
                        dlgQuick.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(), image));
                    }
                }
            });
        }

        final Button b1 = (Button) dlgQuick.findViewById(R.id.btnDone);

        // Reset here because the button listener reads these shared fields and would otherwise
        // continue from the previous dialog's page.
        iDiaExe = cClicked;
        iDiaIndex = 0;

        //Load FIRST Bitmap
        int icInd = iBMPDraws[iBMPMap[iDiaExe][0]];
        ((ImageView) dlgQuick.findViewById(R.id.imgExe)).setImageDrawable(getResources().getDrawable(((appMain) this.getApplication()).mTraining.exeDrawables[icInd]));
        ((TextView) dlgQuick.findViewById(R.id.txtExe)).setText(getResources().getStringArray(R.array.exercise_text_array)[icInd]);

        //Button shows "next" if the exercise has multiple images, otherwise "done"
        if(iBMPMap[iDiaExe][1]>1){
            b1.setText("Weiter");
        }else{
            b1.setText("Fertig");
        }

        // For a map row {4, 3}: the first click sets iDiaIndex to 1 and shows iBMPDraws[5]; the
        // second sets 2, shows iBMPDraws[6] and, since 3 >= 3, relabels the button; the third
        // finds 3 < 3 false and dismisses.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if((iBMPMap[iDiaExe][1]>1) && ((iDiaIndex+1) < iBMPMap[iDiaExe][1])){ //We have more Bitmaps
                    iDiaIndex++;

                    //Get Next Bitmap
                    int icInd = iBMPDraws[iBMPMap[iDiaExe][0]+iDiaIndex];
                    ((ImageView) dlgQuick.findViewById(R.id.imgExe)).setImageDrawable(getResources().getDrawable(((appMain) getApplication()).mTraining.exeDrawables[icInd]));
                    ((TextView) dlgQuick.findViewById(R.id.txtExe)).setText(getResources().getStringArray(R.array.exercise_text_array)[icInd]); //Textfile

                    if((iDiaIndex+1)>=iBMPMap[iDiaExe][1]){ //Next Dialog will be last
                        b1.setText("Fertig");
                    }
                }else{ //END
                    dlgQuick.dismiss();
                }
            }
        });

        dlgQuick.show();
    }

}
