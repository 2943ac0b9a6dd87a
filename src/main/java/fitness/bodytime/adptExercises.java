/*
 * Builds the rows of an exercise list: each row shows the exercise name on a tinted background
 * picked from the color array, and rows with a negative color value are styled as centered
 * headings without an icon. Tapping a row's icon stores an index on the workout-selection fragment
 * found at construction and asks that fragment to show its exercise dialog.
 */
package fitness.bodytime;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class adptExercises extends ArrayAdapter<clsExercise> {

    Context context;
    fragWorkoutSelection frag;
    int layoutResourceId = R.layout.listitem_exercise;
    ArrayList<clsExercise> data = null;
    int[] colors;

    public adptExercises(Context context, ArrayList<clsExercise> data, int[] degreeColors) {
        super(context, R.layout.listitem_exercise, data);
        this.context = context;
        // Looked up once by tag, so the fragment must already be added when the adapter is made,
        // and the context must be a FragmentActivity.
        frag = (fragWorkoutSelection) ((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag("FRAG_WORKOUT_SELECT");
        this.data = data;
        this.colors = degreeColors;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ExerciseHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ExerciseHolder();

            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.viewIcon = (TextView) row.findViewById(R.id.viewIcon);
            holder.layBack = (LinearLayout) row.findViewById(R.id.layBack);
            row.setTag(holder);
        } else {
            holder = (ExerciseHolder) row.getTag();
        }

        clsExercise exercise = data.get(position);

        holder.txtTitle.setText(exercise.sName);
 
        // The sign of iColor only chooses the style below and its absolute value picks the color;
        // the mask keeps the RGB and sets alpha 0x44, so 0xFF336699 becomes 0x44336699.
        int cCol = colors[Math.abs(exercise.iColor)];
        cCol = 0x44000000 + (0x00FFFFFF & cCol);
 
        ( (GradientDrawable) holder.layBack.getBackground()).setColor(cCol);

        // Both branches set every style property because a recycled row may still carry the other
        // style.
        if(exercise.iColor < 0){
            holder.txtTitle.setAllCaps(true);
            holder.txtTitle.setTypeface(null, Typeface.BOLD_ITALIC);
            holder.txtTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            holder.viewIcon.setVisibility(View.GONE);
        }else{
            holder.txtTitle.setAllCaps(false);
            holder.txtTitle.setTypeface(null, Typeface.NORMAL);
            holder.txtTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            holder.viewIcon.setVisibility(View.VISIBLE);

        }

        // A row titled "Pause" stores index 0; any other row stores its position plus one, so
        // position 2 gives 3. The listener is set again on every bind so it captures the row's
        // current position.
        if(holder.txtTitle.getText().toString().equals("Pause")) {
            holder.viewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frag.iDoubleClickIndex = 0;
                    frag.showExerciseDialog();
                }
            });

        }else{
            holder.viewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frag.iDoubleClickIndex = position+1;
                    frag.showExerciseDialog();
                }
            });
        }
        return row;
    }

    static class ExerciseHolder {
        public TextView txtTitle, viewIcon;
        public LinearLayout layBack;
    }
}
