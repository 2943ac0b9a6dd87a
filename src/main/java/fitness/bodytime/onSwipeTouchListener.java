package fitness.bodytime;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a fling on the view into onSwipeTop, onSwipeRight, onSwipeLeft or onSwipeBottom. A touch
 * that is no swipe is left to the view, so a plain tap still reaches its click listener.
 */
public class onSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private GestureDetector gestureDetector;
    private boolean bSwiped;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(v.getContext(), new GestureListener());
        }
        bSwiped = false;
        gestureDetector.onTouchEvent(event);
        if (bSwiped) {
            // The view saw the start of the gesture; cancelling it keeps the swipe from clicking.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            v.onTouchEvent(cancel);
            cancel.recycle();
        }
        return bSwiped;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    bSwiped = diffX > 0 ? onSwipeRight() : onSwipeLeft();
                }
            } else if (Math.abs(diffY) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
                bSwiped = diffY > 0 ? onSwipeBottom() : onSwipeTop();
            }
            return bSwiped;
        }
    }

    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }
}
