/*
 * Builds the rows of a workout's exercise list: the name on a tinted label, the needed time in
 * whole seconds on a lighter panel, and an icon marking pause or work that the hasIcon flag can
 * hide.
 */
package fitness.bodytime;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class adptTraining extends ArrayAdapter<clsExercise> {

    Context context;
    int layoutResourceId = R.layout.listitem_training;
    ArrayList<clsExercise> data = null;
    boolean hasIcon;
    int[] colors;

    public adptTraining(Context context, ArrayList<clsExercise> data, int[] degreeColors, boolean hasIcon) {
        super(context, R.layout.listitem_training, data);
        this.context = context;
        this.data = data;
        this.colors = degreeColors;
        this.hasIcon = hasIcon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ExerciseHolder holder = null;

        // A row is inflated only when none is offered for reuse; its child views are cached in the
        // tag holder so later binds skip findViewById.
        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ExerciseHolder();

            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtTime = (TextView) row.findViewById(R.id.txtTime);
            holder.txtIcon = (TextView) row.findViewById(R.id.timeIcon);
            holder.rightLay = (RelativeLayout) row.findViewById(R.id.rightLay);
            row.setTag(holder);
        } else {
            holder = (ExerciseHolder) row.getTag();
        }
        clsExercise exercise = data.get(position);
        // colors is indexed by the absolute color value; alpha becomes 0x44 while the RGB is kept.
        int cCol = colors[Math.abs(exercise.iColor)];
        cCol = 0x44000000 + (0x00FFFFFF & cCol);

        holder.txtTitle.setText(exercise.sName);

        ((GradientDrawable) holder.txtTitle.getBackground()).setColor(cCol);

        // Swaps the alpha to 0x33 for the time panel so both parts share one hue: 0x44336699
        // becomes 0x33336699.
        cCol = 0x33000000 + (0x00FFFFFF & cCol);

        // Integer division drops the remainder, so 45999 shows as "45s".
        holder.txtTime.setText(Long.toString(exercise.lNeededTime/1000)+"s");
        ((GradientDrawable) holder.rightLay.getBackground()).setColor(cCol);

        // Color value 0 marks a pause row; every other value gets the work icon.
        if(exercise.iColor == 0){
            holder.txtIcon.setText(context.getString(R.string.icon_pause));
        }else{
            holder.txtIcon.setText(context.getString(R.string.icon_work));
        }

        // Visibility is set on both paths because row views are recycled.
        if(!hasIcon){
            holder.txtIcon.setVisibility(View.GONE);
        }else{
            holder.txtIcon.setVisibility(View.VISIBLE);
        }

        return row;
    }

    static class ExerciseHolder {
        public TextView txtTitle, txtTime, txtIcon;
        public RelativeLayout rightLay;
    }
}
