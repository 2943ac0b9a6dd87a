/*
 * A RelativeLayout that, on any layout pass where its bounds changed, queues a requestLayout so
 * that one more layout pass runs after the current one has finished.
 */
package fitness.bodytime;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class cstmRelativeLayout extends RelativeLayout {
    public cstmRelativeLayout(Context context) {
        super(context);
    }

    public cstmRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public cstmRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * new Handler() binds to the Looper of the thread that builds the view, so the view must be
     * constructed on a thread with a Looper, normally the UI thread.
     */
    private Handler mHandler = new Handler();


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // after a size change, request another layout pass once this one is done
        if (changed) {
            mHandler.post(new Runnable() {
                public void run() {
                    requestLayout();
                }
            });
        }

        super.onLayout(changed, left, top, right, bottom);
    }
}
