package fitness.bodytime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.time.Duration;

/** Helpers shared by the tests. */
final class TestSupport {

    private TestSupport() {
    }

    /** Tells appMain's sound pool that its sounds loaded, as the device's decoder would. */
    static ShadowSoundPool loadSounds(appMain app) throws Exception {
        Field sounds = appMain.class.getDeclaredField("mSounds");
        sounds.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) sounds.get(app));
        pool.notifyResourceLoaded(R.raw.nr1, true);
        return pool;
    }

    /**
     * Advances the clock in 100 ms steps and runs the tasks then due one at a time: the timer
     * screen's redraw posts itself again at once, so the looper never idles.
     */
    static void advance(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long done = 0; done < millis; done += 100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            for (int i = 0; i < 4 && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
                looper.runOneTask();
            }
        }
    }

    /** Types a value into the picker's type-in dialog, opened by a tap on the picker. */
    static void typeIn(viewHorizontalPicker picker, String value) {
        tap(picker);
        Dialog typeIn = ShadowDialog.getLatestDialog();
        ((EditText) typeIn.findViewById(R.id.editTime)).setText(value);
        typeIn.findViewById(R.id.btnYes).performClick();
    }

    /** Writes the app's own workout file. */
    static void writeOwnFile(Context context, String content) throws Exception {
        try (OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput("EignesTraining.xml", 0))) {
            out.write(content);
        }
    }

    /** A touch down and up at the view's point (x, y). */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The text of the activity's text view. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A tap in the middle of the view. */
    static void tap(View view) {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }
}
