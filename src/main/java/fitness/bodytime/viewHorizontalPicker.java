package fitness.bodytime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Horizontal value picker. It shows the values in a row around the selected one; a horizontal
 * drag moves the selection by one value per item width, and a tap on the selected value calls the
 * OnItemClicked listener.
 */
public class viewHorizontalPicker extends View {

    public interface OnItemClicked {
        void onItemClicked(int index);
    }

    private static final int VISIBLE_ITEMS = 5;

    private String[] values = new String[0];
    private int selectedItem = 0;
    private OnItemClicked itemClickedListener;

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private int downItem;
    private boolean bMoved;

    public viewHorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansLight.ttf"));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
    }

    public void setValues(String[] newValues) {
        values = newValues;
        setSelectedItem(selectedItem);
    }

    /**
     * Indices outside the values are moved to the nearest end.
     */
    public void setSelectedItem(int index) {
        selectedItem = Math.max(0, Math.min(index, values.length - 1));
        invalidate();
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public int getNumValues() {
        return values.length;
    }

    public void setOnItemClickedListener(OnItemClicked listener) {
        itemClickedListener = listener;
    }

    private float getItemWidth() {
        return (float) getWidth() / VISIBLE_ITEMS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float baseY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        for (int offset = -VISIBLE_ITEMS / 2; offset <= VISIBLE_ITEMS / 2; offset++) {
            int index = selectedItem + offset;
            if (index >= 0 && index < values.length) {
                // The selected value is dark, its neighbours grey.
                textPaint.setColor(offset == 0 ? Color.rgb(40, 40, 40) : Color.rgb(160, 160, 160));
                canvas.drawText(values[index], centerX + offset * getItemWidth(), baseY, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A scrolling parent must leave the horizontal drag to the picker.
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = x;
                downItem = selectedItem;
                bMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    bMoved = true;
                }
                if (bMoved && getItemWidth() > 0) {
                    // Dragging to the left brings the higher values into the middle.
                    setSelectedItem(downItem + Math.round((downX - x) / getItemWidth()));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!bMoved && Math.abs(x - getWidth() / 2f) <= getItemWidth() / 2
                        && itemClickedListener != null) {
                    itemClickedListener.onItemClicked(selectedItem);
                }
                break;
        }
        return true;
    }
}
