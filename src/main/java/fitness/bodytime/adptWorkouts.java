/*
 * Builds the rows of the workout list for actTrainingList: each row shows the workout name on a
 * color-tinted label, with delete and edit buttons only for workouts whose iIsOriginal is not 1.
 * Tapping the name starts that workout; the delete and edit taps call back into the activity with
 * the row position, and start the workout instead when the item is marked original.
 */
package fitness.bodytime;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class adptWorkouts extends ArrayAdapter<clsWorkout> {

    Context context;
    int layoutResourceId = R.layout.listitem_workout;
    ArrayList<clsWorkout> data = null;
    int[] colors;

    /**
     * The context is later cast to both Activity and actTrainingList, so the adapter works only
     * inside that activity.
     */
    public adptWorkouts(Context context, ArrayList<clsWorkout> data, int[] degreeColors) {
        super(context, R.layout.listitem_exercise, data);
        this.context = context;
        this.data = data;
        colors = degreeColors;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        WorkoutHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new WorkoutHolder();

            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtDelete = (TextView) row.findViewById(R.id.txtDelete);
            holder.txtEdit = (TextView) row.findViewById(R.id.txtEdit);
            row.setTag(holder);
        } else {
            holder = (WorkoutHolder) row.getTag();
        }

        clsWorkout workout = data.get(position);

        int iCurrColor = workout.iColor;

        // colors is indexed directly by iColor; alpha becomes 0x44 while the RGB is kept.
        int cCol = colors[iCurrColor];
        cCol = 0x44000000 + (0x00FFFFFF & cCol);

        holder.txtTitle.setText(workout.sWorkoutName);
        ((GradientDrawable) holder.txtTitle.getBackground()).setColor(cCol);

        // iIsOriginal 1 hides both buttons; any other value shows them with each width set to its
        // current height.
        if(workout.iIsOriginal == 1){
            holder.txtDelete.setVisibility(View.GONE);
            holder.txtEdit.setVisibility(View.GONE);
        }else{
            holder.txtDelete.setWidth(holder.txtDelete.getHeight());
            holder.txtDelete.setVisibility(View.VISIBLE);

            holder.txtEdit.setWidth(holder.txtEdit.getHeight());
            holder.txtEdit.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind so they carry the row's current position.
        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((actTrainingList)context).startTraining(position);
            }
        });

        // The item is read again at click time, so the check uses whatever workout sits at that
        // position then.
        holder.txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(data.get(position).iIsOriginal == 1){
                ((actTrainingList)context).startTraining(position);
            }else{
                ((actTrainingList)context).deleteTraining(position);
            }
            }
        });

        holder.txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(data.get(position).iIsOriginal == 1){
                    ((actTrainingList)context).startTraining(position);
                }else{
                    ((actTrainingList)context).editTraining(position);
                }

            }
        });

        return row;
    }

    static class WorkoutHolder {
        public TextView txtTitle, txtDelete, txtEdit;
    }
}
