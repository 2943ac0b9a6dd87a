/*
 * Opens the main menu as the launcher would, and checks that the application has loaded the
 * predefined workouts by then.
 */
package fitness.bodytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainMenuWithPredefinedWorkouts() {
        actMainMenu menu = Robolectric.setupActivity(actMainMenu.class);
        appMain app = (appMain) menu.getApplication();

        assertEquals("Schnelles Workout", ((Button) menu.findViewById(R.id.btnQuick)).getText().toString());
        assertTrue(app.mTraining.listTraining.size() > 1);
        // Entry 0 holds two units; the list screen leaves it out and numbers the predefined
        // workouts from 1.
        assertEquals(2, app.mTraining.listTraining.get(0).listTraining.size());
        assertTrue(app.mTraining.DoesItExist("Beine und Po"));
    }
}
