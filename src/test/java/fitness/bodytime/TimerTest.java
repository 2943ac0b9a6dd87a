/*
 * Drives the timer screen and the workout model with Robolectric's controlled clock, stepping time
 * with TestSupport.advance and checking titles, shown seconds and which tones the shadow sound
 * pool recorded. A workout comes either from the main menu's quick dialog or from a hand-built
 * intent made by quickTimer, and one test calls clsWorkout.UpdateTraining directly with chosen
 * times. Plays are recorded only after loadSounds marks the pool loaded, so every sound test calls
 * it before time runs. Preferences written to BodyTimePrefFile before a timer is built switch off
 * its sound or keep it running in the background.
 */
package fitness.bodytime;

import static fitness.bodytime.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    @Test
    public void quickWorkoutRunsFromTheMenuThroughTitlesAndTones() throws Exception {
        actMainMenu menu = Robolectric.setupActivity(actMainMenu.class);
        menu.findViewById(R.id.btnQuick).performClick();
        Dialog quick = ShadowDialog.getLatestDialog();
        // Runs what the dialog posted to the main looper before the pickers are read.
        shadowOf(Looper.getMainLooper()).idle();
        viewHorizontalPicker rounds = quick.findViewById(R.id.pickRoundsQuick);
        viewHorizontalPicker work = quick.findViewById(R.id.pickWorkQuick);
        viewHorizontalPicker pause = quick.findViewById(R.id.pickBreakQuick);
        viewHorizontalPicker cooldown = quick.findViewById(R.id.pickCooldownQuick);
        // On the rounds picker a typed 45 selects 44 (see the clamp test), so index 19 there
        // stands for 20 rounds.
        assertEquals(19, rounds.getSelectedItem());
        assertEquals(49, work.getSelectedItem());
        assertEquals(9, pause.getSelectedItem());
        assertEquals(299, cooldown.getSelectedItem());

        // Each typeIn taps the picker to open its entry dialog and confirms the value.
        TestSupport.typeIn(rounds, "2");
        TestSupport.typeIn(work, "3");
        TestSupport.typeIn(pause, "2");
        TestSupport.typeIn(cooldown, "7");
        quick.findViewById(R.id.btnSet).performClick();

        // The Set button starts the timer through an intent; the shadow records it, and the test
        // builds the activity from it by hand.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        actTimer timer = Robolectric.buildActivity(actTimer.class, intent).setup().get();
        appMain app = (appMain) timer.getApplication();
        // Marks the pool loaded before the start, so that every later play is recorded.
        ShadowSoundPool sounds = TestSupport.loadSounds(app);
        // 10 s prep, two rounds of 3 s work and 2 s break, 7 s cooldown
        assertEquals("10", text(timer, R.id.textCurrentTime));
        // 27 = 10 + 2 × (3 + 2) + 7.
        assertEquals("27", text(timer, R.id.textRemaining));

        ImageButton start = timer.findViewById(R.id.btnStart);
        start.performClick();
        assertEquals("Timer Gestartet!", ShadowToast.getTextOfLatestToast());
        // While the timer runs, the start button shows the pause icon.
        assertEquals(R.drawable.pause, shadowOf(start.getDrawable()).getCreatedFromResId());

        // Shown seconds are truncated: after 5.5 s, 10 − 5.5 = 4.5 shows as 4 and 27 − 5.5 = 21.5
        // shows as 21; the prep's count tones are not yet due.
        TestSupport.advance(5500);
        assertEquals("Get Ready!", app.mTraining.sTitle);
        assertEquals("4", text(timer, R.id.textCurrentTime));
        assertEquals("21", text(timer, R.id.textRemaining));
        assertFalse(sounds.wasResourcePlayed(R.raw.nr3));

        // At 11.5 s the first work unit runs (10 to 13 s), so the three counts and the work tone
        // have sounded, but not the pause tone for the break at 13 s.
        TestSupport.advance(6000);
        assertEquals("1/2", app.mTraining.sTitle);
        assertTrue(sounds.wasResourcePlayed(R.raw.nr3));
        assertTrue(sounds.wasResourcePlayed(R.raw.nr2));
        assertTrue(sounds.wasResourcePlayed(R.raw.nr1));
        assertTrue(sounds.wasResourcePlayed(R.raw.worktone));
        assertFalse(sounds.wasResourcePlayed(R.raw.pausetone));

        // At 13.5 s the first break (13 to 15 s) is under way and its tone has played.
        TestSupport.advance(2000);
        assertTrue(sounds.wasResourcePlayed(R.raw.pausetone));

        // A tap on the graph pauses: the clock runs on, the workout does not.
        View graph = ((ViewGroup) timer.findViewById(R.id.relTimerCanvas)).getChildAt(0);
        graph.performClick();
        assertEquals("Timer Angehalten!", ShadowToast.getTextOfLatestToast());
        String remaining = text(timer, R.id.textRemaining);
        // These three seconds pass while paused, so workout time stays at 13.5 s.
        TestSupport.advance(3000);
        assertEquals(remaining, text(timer, R.id.textRemaining));
        graph.performClick();

        // Resumed, workout time runs on from 13.5 s: three more seconds reach 16.5 s, inside round
        // two's work (15 to 18 s).
        TestSupport.advance(3000);
        assertEquals("2/2", app.mTraining.sTitle);
        // At 20.5 s the cooldown (20 to 27 s) is under way.
        TestSupport.advance(4000);
        assertEquals("Cooldown!", app.mTraining.sTitle);
        // The cooldown (7 s) is longer than a round (5 s) and still counts down to its end.
        TestSupport.advance(5000);
        assertEquals("Cooldown!", app.mTraining.sTitle);
        // At 25.5 s, 1.5 s remain, shown truncated as 1.
        assertEquals("1", text(timer, R.id.textCurrentTime));
        TestSupport.advance(1000);
        assertEquals("Fertig!", app.mTraining.sTitle);
    }
    /** A timer for the quick workout: 10 s prep, one round of 3 s work and 2 s break, 5 s cooldown. */
    private static ActivityController<actTimer> quickTimer() {
        Intent intent = new Intent(Robolectric.setupActivity(actMainMenu.class), actTimer.class);
        // With TRAINING_ID -1 the timer takes its times from the extras that follow.
        intent.putExtra("TRAINING_ID", -1);
        intent.putExtra("ROUNDS", 1);
        intent.putExtra("WORK_TIME", 3);
        intent.putExtra("BREAK_TIME", 2);
        intent.putExtra("COOLDOWN", 5);
        // The controller is returned, not the activity, so tests can pause and resume the timer
        // later.
        return Robolectric.buildActivity(actTimer.class, intent).setup();
    }

    @Test
    public void nextPreviousAndResetGoToExerciseStarts() {
        appMain app = (appMain) Robolectric.setupActivity(actMainMenu.class).getApplication();
        // "Oberkörper Basis": 10 s prep, three rounds of 40/20/40/20/40/20 s, 120 s cooldown
        app.SelectTraining(1);
        clsTraining training = app.mTraining;
        // 670 s = 10 s prep + 3 rounds × 180 s of units + 120 s cooldown.
        assertEquals(670000, app.GetRemainingTime());

        // NextTraining jumps to the start of the following unit: from 0 to 10 s at the end of the
        // prep, then to 50 s after the 40 s first exercise.
        training.NextTraining();
        assertEquals(10000, app.GetElapsedTime());
        training.NextTraining();
        assertEquals(50000, app.GetElapsedTime());

        app.StartTraining();
        TestSupport.advance(5000);
        assertTrue(app.GetElapsedTime() > 50000);
        // ResetTraining stops the timer and returns to the start of the current unit, 50 s, not to
        // zero.
        training.ResetTraining();
        assertFalse(training.bTimerRunning);
        assertEquals(50000, app.GetElapsedTime());
        // PrevTraining goes to the previous unit's start; from the first exercise at 10 s it stays
        // there and does not go back into the prep.
        training.PrevTraining();
        assertEquals(10000, app.GetElapsedTime());
        training.PrevTraining();
        assertEquals(10000, app.GetElapsedTime());

        // From the cooldown back to the last break of the last round
        training.ChooseTraining(1, 555000);
        // 555 s lies in the cooldown, which starts at 550 s; one step back lands at 530 s, the
        // start of the final 20 s break.
        training.PrevTraining();
        assertEquals(530000, app.GetElapsedTime());

        app.StartTraining();
        training.ForceStopTraining();
        assertFalse(training.bTimerRunning);
    }

    @Test
    public void updateTrainingCountsDownThenPlaysTheNextUnitsTone() throws Exception {
        appMain app = (appMain) Robolectric.setupActivity(actMainMenu.class).getApplication();
        ShadowSoundPool sounds = TestSupport.loadSounds(app);
        // Built by hand: 5 s prep, one round of a 5 s Pause then a 5 s Squat, and a 5 s cooldown,
        // so the units meet at 5, 10, 15 and 20 s.
        clsWorkout workout = new clsWorkout(app);
        clsExercise pause = new clsExercise();
        pause.CreateUnit(0, 0, 5000, "Pause", 0);
        clsExercise work = new clsExercise();
        work.CreateUnit(1, 0, 5000, "Squat", 4);
        workout.AddTrainingUnit(pause);
        workout.AddTrainingUnit(work);
        workout.SetTrainingRounds(1);
        workout.SetPrepTime(5000);
        workout.SetCoolDown(5000);

        int[] tones = {R.raw.nr1, R.raw.nr2, R.raw.nr3, R.raw.worktone, R.raw.pausetone};
        String[] names = {"1", "2", "3", "work", "pause"};
        StringBuilder played = new StringBuilder();
        // Elapsed times go in 100 ms steps, and clearPlayed after each step ties every recorded
        // tone to the step that played it.
        for (long t = 0; t < 20000; t += 100) {
            workout.UpdateTraining(t);
            for (int i = 0; i < tones.length; i++) {
                if (sounds.wasResourcePlayed(tones[i])) {
                    played.append(t).append(':').append(names[i]).append(' ');
                }
            }
            sounds.clearPlayed();
        }
        // In each 5 s stretch the counts sound 1.1, 2.1 and 3.1 s in, and the next unit's tone 4.1
        // s in: pause before Pause, work before Squat, pause before the cooldown, and pause again
        // as the cooldown ends.
        assertEquals("1100:3 2100:2 3100:1 4100:pause "
                + "6100:3 7100:2 8100:1 9100:work "
                + "11100:3 12100:2 13100:1 14100:pause "
                + "16100:3 17100:2 18100:1 19100:pause ", played.toString());
        // The last call, at 19.9 s, already reports the workout finished.
        assertEquals("Fertig!", workout.sTitle);
    }

    @Test
    public void typedValuesAreClampedToThePicker() {
        actMainMenu menu = Robolectric.setupActivity(actMainMenu.class);
        menu.findViewById(R.id.btnQuick).performClick();
        viewHorizontalPicker rounds = ShadowDialog.getLatestDialog().findViewById(R.id.pickRoundsQuick);
        String[] typed = {"45", "900", "", "zwei"};
        // Above the top a value clamps to the last index, 599, and an empty or non-numeric entry
        // clamps to 0; in range it lands one below the typed value, 45 on 44.
        int[] selected = {44, 599, 0, 0};
        for (int i = 0; i < typed.length; i++) {
            // Opens the entry dialog directly, without a tap on the picker.
            menu.showEditText(rounds);
            Dialog typeIn = ShadowDialog.getLatestDialog();
            ((EditText) typeIn.findViewById(R.id.editTime)).setText(typed[i]);
            typeIn.findViewById(R.id.btnYes).performClick();
            assertEquals(selected[i], rounds.getSelectedItem());
        }
    }

    @Test
    public void soundOffPlaysNoTone() throws Exception {
        Context context = Robolectric.setupActivity(actMainMenu.class);
        // Sound is switched off before the timer is created.
        context.getSharedPreferences("BodyTimePrefFile", Context.MODE_PRIVATE).edit()
                .putBoolean("countdown_sound", false).commit();
        actTimer timer = quickTimer().get();
        ShadowSoundPool sounds = TestSupport.loadSounds((appMain) timer.getApplication());
        timer.findViewById(R.id.btnStart).performClick();
        // With the same 10 s prep, 3 s work and 2 s break, the quick test had heard all five tones
        // by 13.5 s, so 16 s would have recorded any of them.
        TestSupport.advance(16000);
        for (int tone : new int[] {R.raw.nr1, R.raw.nr2, R.raw.nr3, R.raw.worktone, R.raw.pausetone}) {
            assertFalse(sounds.wasResourcePlayed(tone));
        }
    }

    @Test
    public void backAsksBeforeStoppingAndLeavingPauses() {
        ActivityController<actTimer> controller = quickTimer();
        actTimer timer = controller.get();
        clsTraining training = ((appMain) timer.getApplication()).mTraining;
        timer.findViewById(R.id.btnStart).performClick();

        // With the timer running, back asks first instead of leaving.
        timer.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Soll das Workout gestoppt werden?",
                ((TextView) ask.findViewById(R.id.txtDialog)).getText().toString());
        // No dismisses the question; the timer keeps running and the screen stays open.
        ask.findViewById(R.id.btnNo).performClick();
        assertTrue(training.bTimerRunning);
        assertFalse(timer.isFinishing());

        // Without run_background, pausing the activity stops the timer, so it is started again
        // after resume.
        controller.pause();
        assertFalse(training.bTimerRunning);
        controller.resume();
        timer.findViewById(R.id.btnStart).performClick();

        timer.onBackPressed();
        // Yes stops the timer and finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertFalse(training.bTimerRunning);
        assertTrue(timer.isFinishing());

        // With "run in background" the timer goes on when the screen is left.
        timer.getSharedPreferences("BodyTimePrefFile", Context.MODE_PRIVATE).edit()
                .putBoolean("run_background", true).commit();
        controller = quickTimer();
        controller.get().findViewById(R.id.btnStart).performClick();
        controller.pause();
        assertTrue(training.bTimerRunning);
    }

    @Test
    public void tutorialShowsUntilTouchedOnce() {
        actTimer timer = quickTimer().get();
        View tutorial = timer.findViewById(R.id.imageTutorial);
        View graph = ((ViewGroup) timer.findViewById(R.id.relTimerCanvas)).getChildAt(0);
        // A first timer shows the tutorial image and hides the graph behind it.
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals(View.INVISIBLE, graph.getVisibility());

        TestSupport.tap(tutorial);
        assertEquals(View.GONE, tutorial.getVisibility());
        assertEquals(View.VISIBLE, graph.getVisibility());

        // A new timer starts with the tutorial gone, so the dismissal outlives the activity.
        assertEquals(View.GONE, quickTimer().get().findViewById(R.id.imageTutorial).getVisibility());
    }
}
