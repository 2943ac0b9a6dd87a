/*
 * Robolectric tests of the main menu: the settings dialog and the shared preferences it writes,
 * then the logo, the link and navigation buttons, and the logo's fade as the menu scrolls. Each
 * test starts its own menu activity and checks the results through dialogs, started intents,
 * stored flags and view properties.
 */
package fitness.bodytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private static CheckBox check(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void settingsAreStoredOnSetAndKeptOnCancel() {
        actMainMenu menu = Robolectric.setupActivity(actMainMenu.class);
        SharedPreferences prefs = menu.getSharedPreferences("BodyTimePrefFile", 0);
        // All four tutorial flags start as true, so the later checks show that the tutorial box
        // resets each of them.
        prefs.edit().putBoolean("tutorial_timer", true).putBoolean("tutorial_list", true)
                .putBoolean("tutorial_workout", true).putBoolean("tutorial_create", true).commit();

        menu.findViewById(R.id.btnSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // With no stored keys, the sound box starts checked and the background box unchecked.
        assertTrue(check(settings, R.id.checkSound).isChecked());
        assertFalse(check(settings, R.id.checkBackground).isChecked());
        check(settings, R.id.checkSound).setChecked(false);
        check(settings, R.id.checkBackground).setChecked(true);
        check(settings, R.id.checkTutorial).setChecked(true);
        settings.findViewById(R.id.btnSet).performClick();

        // Each default passed here is the opposite of the expected value, so a check passes only
        // on a value that was actually stored.
        assertFalse(prefs.getBoolean("countdown_sound", true));
        assertTrue(prefs.getBoolean("run_background", false));
        // Checking the tutorial box writes false under all four keys.
        for (String key : new String[] {"tutorial_workout", "tutorial_list", "tutorial_create", "tutorial_timer"}) {
            assertFalse(prefs.getBoolean(key, true));
        }
        // The screens that read the tutorial flags show their overlays again.
        actTimer timer = Robolectric.setupActivity(actTimer.class);
        assertEquals(View.VISIBLE, timer.findViewById(R.id.imageTutorial).getVisibility());

        menu.findViewById(R.id.btnSettings).performClick();
        settings = ShadowDialog.getLatestDialog();
        // Reopened, the dialog shows the values that Set stored.
        assertFalse(check(settings, R.id.checkSound).isChecked());
        assertTrue(check(settings, R.id.checkBackground).isChecked());
        check(settings, R.id.checkSound).setChecked(true);
        // Cancel closes the dialog without writing: the sound flag stays false although its box
        // was checked again.
        settings.findViewById(R.id.btnCancel).performClick();
        assertFalse(settings.isShowing());
        assertFalse(prefs.getBoolean("countdown_sound", true));
    }

    /**
     * A 320 by 320 dp screen leaves the menu taller than its scroll view, so it can scroll the
     * full 190 dp that the fade checks use.
     */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void logoLinksAndButtonsDoWhatTheySay() {
        actMainMenu menu = Robolectric.setupActivity(actMainMenu.class);

        menu.findViewById(R.id.imgLogo).performClick();
        Dialog imprint = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) imprint.findViewById(R.id.txtDialog)).getText().toString()
                .startsWith("Angaben gemäß § 5 TMG"));
        // Yes closes the imprint dialog.
        imprint.findViewById(R.id.btnYes).performClick();
        assertFalse(imprint.isShowing());

        // Each link button starts a view intent with the address at the same index.
        int[] links = {R.id.btnFacebook, R.id.btnInstagram, R.id.btnYoutube, R.id.btnInternet};
        String[] addresses = {"https://www.facebook.com/examplefitness", "https://instagram.com/example_trainer",
                "https://www.youtube.com/user/examplefitness", "https://join.fitness.example/"};
        for (int i = 0; i < links.length; i++) {
            menu.findViewById(links[i]).performClick();
            Intent browse = shadowOf(menu).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(addresses[i], browse.getDataString());
        }

        // Both navigation buttons start their screens.
        menu.findViewById(R.id.btnList).performClick();
        assertEquals(actTrainingList.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.btnNew).performClick();
        assertEquals(actCreateTraining.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // The logo fades as the menu scrolls: opacity 1 at the top, 0.25 halfway, 0 at 190 dp.
        ScrollView scroll = menu.findViewById(R.id.scrollMain);
        View logo = menu.findViewById(R.id.imgLogo);
        // The logo's height in pixels for this screen's density, cut to a whole number.
        int logoHeight = (int) actMainMenu.dipToPixels(menu, 190);
        // Opacities expected after scrolling by half, all and none of that height; the last step
        // shows that the fade goes back to full opacity at the top.
        float[] alphas = {0.25f, 0f, 1f};
        int[] scrolls = {logoHeight / 2, logoHeight, 0};
        for (int i = 0; i < scrolls.length; i++) {
            scroll.scrollTo(0, scrolls[i]);
            // A device's frame reports the scroll to the tree's listeners; the test does it itself.
            ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
            assertEquals(scrolls[i], scroll.getScrollY());
            // The 0.01 margin allows for the pixel height being cut to a whole number.
            assertEquals(alphas[i], logo.getAlpha(), 0.01f);
        }
    }
}
