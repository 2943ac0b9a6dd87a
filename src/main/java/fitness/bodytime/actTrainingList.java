/*
 * Shows the saved workouts in a list and lets each be opened, edited or deleted, with an ad banner
 * below. The list copies the application's training entries from index 1 on, so list position p
 * maps to training ID p + 1; startTraining, editTraining and the delete path all add that offset.
 * Deleting goes through a confirm dialog over a blurred snapshot of the list. The pending position
 * is kept in iClicked between the request and the Yes button.
 */
package fitness.bodytime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class actTrainingList extends Activity {

    private ListView listWorkout;

    /**
     * List position awaiting delete confirmation; -1 when none is pending.
     */
    private int iClicked = -1;

    private adptWorkouts arrayAdapterWorkout;
    /**
     * Holds the same workout objects as the training model, but removals must be made in both
     * places.
     */
    private ArrayList<clsWorkout> arrayListWorkout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_training_list);

        ((appMain)getApplication()).Restart(this);

        listWorkout = (ListView) findViewById(R.id.listWorkout);

        // Copy all workouts except the default one (index 0) into the list
        arrayListWorkout = new ArrayList<clsWorkout>();

        // Starting at 1 skips slot 0, the workout that actTimer overwrites for a quick timer.
        for (int i = 1; i < ((appMain)getApplication()).mTraining.listTraining.size(); i++)
            arrayListWorkout.add(((appMain)getApplication()).mTraining.listTraining.get(i));

        // Create ArrayAdapter
        int[] degreeColors = getResources().getIntArray(R.array.pastelcolors);
        arrayAdapterWorkout = null;
        arrayAdapterWorkout = new adptWorkouts(this, arrayListWorkout, degreeColors);
        listWorkout.setAdapter(arrayAdapterWorkout);

        // Load ad and display it
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
    }

    public void startTraining(int tIndex) {
        Intent i = new Intent(getApplicationContext(), actViewTraining.class);
        // Adds 1 to turn the list position into the training ID, making up for the skipped slot 0;
        // e.g. position 0 opens ID 1.
        i.putExtra("TRAINING_ID", tIndex + 1);
        startActivity(i);
    }

    public void deleteTraining(int tIndex) {
        // The position is remembered because the dialog's Yes handler runs later and needs it.
        iClicked = tIndex;
        ShowYesNo("Soll '" + arrayListWorkout.get(tIndex).sWorkoutName + "' gelöscht werden?");
    }

    public void editTraining(int tIndex) {
        Intent i = new Intent(getApplicationContext(), actCreateTraining.class);
        i.putExtra("TRAINING_ID", tIndex+1);
        startActivity(i);
    }

    public void ShowYesNo(String txtDisplay) {

        View content   = findViewById(R.id.listContainer);
        final Dialog dlgQuick = new Dialog(this, R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgQuick.setContentView(R.layout.dialog_yes_no);

        // The blurred background is built now if the list is already laid out; otherwise it is
        // built after the first layout pass.
        if (content.getWidth() > 0) {
            Bitmap image = clsBlurBuilder.blur(content);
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
                // Delete the chosen workout
                ((appMain)getApplication()).mTraining.DeleteTraining(iClicked+1);
                // The local list is trimmed by position after the model deletes ID iClicked+1,
                // which keeps both aligned; e.g. position 2 deletes ID 3.
                arrayListWorkout.remove(iClicked);
                arrayAdapterWorkout.notifyDataSetChanged();
                ((appMain)getApplication()).Restart(((appMain)getApplication()).lastActivity);
                // Cleared so no stale position remains after the dialog closes.
                iClicked = -1;
                dlgQuick.dismiss();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iClicked = -1;
                dlgQuick.dismiss();
            }
        });

        dlgQuick.show();
    }
}
