/*
 * Robolectric tests of the workout builder: each test starts the create activity, opens the
 * builder fragment and drives it with hand-made touch events or clicks, then checks the workout
 * list, dialogs, toasts and the stored training. The helpers share the fields create and root, so
 * openBuilder must run before row, send, drag, tap or units, and every event goes to the
 * fragment's root view rather than to the activity window. A saved workout is read back by
 * starting the training list activity and taking the last entry of the application's mTraining.
 */
package fitness.bodytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CreateTrainingTest {

    // The screen is 320 px wide: the catalogue is the left half, the workout the right half.
    private static final int[] EMPTY_RIGHT = {240, 400};
    /**
     * x 80 lies in the catalogue half, where a workout row that is dropped leaves the workout.
     */
    private static final int[] LEFT = {80, 200};

    private actCreateTraining create;
    /**
     * Set by openBuilder; every lookup and event goes through this view, so it must be set before
     * any other helper runs.
     */
    private View root;

    /** Opens the builder over the create screen and closes its tutorial overlay. */
    private void openBuilder() {
        create.findViewById(R.id.btnWorkout).performClick();
        // Runs the pending fragment transaction, so the fragment and its view exist before the
        // lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        root = create.getSupportFragmentManager().findFragmentByTag("FRAG_WORKOUT_SELECT").getView();
        TestSupport.tap(root.findViewById(R.id.imageTutorial));
    }

    private ListView list(int id) {
        return root.findViewById(id);
    }

    /** A point in a row: x at its middle, y at the given fraction of its height. */
    private int[] row(int listId, int position, float yFraction) {
        ListView list = list(listId);
        // A drag scrolls the list it starts on, as a finger does; the row is brought back.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            // Gives the list time to lay out around the new selection before its children are
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Children hold only the visible rows, so the adapter position is offset by the first
        // visible one: position 3 with row 2 on top is child 1.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // Screen coordinates: for a 48 px high row whose top is at y 100, fraction 0.2 gives y 100
        // + (int) 9.6 = 109.
        return new int[] {at[0] + row.getWidth() / 2, at[1] + (int) (row.getHeight() * yFraction)};
    }

    private int[] row(int listId, int position) {
        // The row's midpoint, used to pick up catalogue rows and to drop onto a workout row for a
        // merge.
        return row(listId, position, 0.5f);
    }

    private void send(int action, int[] at) {
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
    }

    /** Holds a row past the drag time, drags it to the point and lets it go there. */
    private void drag(int[] from, int[] to) throws InterruptedException {
        send(MotionEvent.ACTION_DOWN, from);
        Thread.sleep(400);
        // The first move stays on the start point, so the drag begins where the row was picked up
        // and only then travels to the target.
        send(MotionEvent.ACTION_MOVE, from);
        send(MotionEvent.ACTION_MOVE, to);
        send(MotionEvent.ACTION_UP, to);
        // The next frame lays out the changed list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void tap(int[] at) {
        send(MotionEvent.ACTION_DOWN, at);
        send(MotionEvent.ACTION_UP, at);
        // Runs what the tap posted, such as a dialog the builder opens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the workout's units, one line each. */
    private String units() {
        ListView training = list(R.id.listTraining);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < training.getAdapter().getCount(); i++) {
            // A merged unit's name has a newline between its parts, written here as '+'; each name
            // ends in '|', so an empty workout gives the empty string.
            names.append(((clsExercise) training.getAdapter().getItem(i)).sName.replace('\n', '+')).append('|');
        }
        return names.toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void workoutBuiltByDragAndDropIsCreatedAndLoaded() throws Exception {
        create = Robolectric.setupActivity(actCreateTraining.class);
        ((EditText) create.findViewById(R.id.editName)).setText("Mein Zirkel");
        ((EditText) create.findViewById(R.id.editDescription)).setText("Drei Stationen");
        // Button 4 now shows the check mark and button 1 none; the colour is saved as iColor 3,
        // one below the button number.
        create.findViewById(R.id.btnCol4).performClick();
        assertEquals(create.getString(R.string.icon_checked), ((TextView) create.findViewById(R.id.btnCol4)).getText().toString());
        assertEquals("", ((TextView) create.findViewById(R.id.btnCol1)).getText().toString());
        TestSupport.typeIn(create.findViewById(R.id.pickRounds), "4");

        openBuilder();
        // Catalogue rows 2 and 3 are Burpee and Crab Dip, and pause row 0 is the pause; each drop
        // on the empty right part appends one unit.
        drag(row(R.id.listExe, 2), EMPTY_RIGHT);
        drag(row(R.id.listPause, 0), EMPTY_RIGHT);
        drag(row(R.id.listExe, 3), EMPTY_RIGHT);
        assertEquals("Burpee|Pause|Crab Dip|", units());

        root.findViewById(R.id.btnCreate).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The check includes the step from the last unit back to the first: unit 3, Crab Dip, is
        // followed directly by unit 1, Burpee.
        assertEquals("Zwischen Übung 3 (Letzte Übung) und Übung 1 ist keine Pause, soll trotzdem das Training erstellt werden?",
                text(ask, R.id.txtDialog));
        // Confirming saves the workout, shows the toast, starts the main menu and finishes this
        // screen.
        ask.findViewById(R.id.btnYes).performClick();
        assertEquals("Mein Zirkel Workout wurde erzeugt", ShadowToast.getTextOfLatestToast());
        assertEquals(actMainMenu.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        assertTrue(create.isFinishing());

        clsTraining training = ((appMain) Robolectric.setupActivity(actTrainingList.class).getApplication()).mTraining;
        clsWorkout created = training.listTraining.get(training.listTraining.size() - 1);
        assertEquals("Mein Zirkel", created.sWorkoutName);
        assertEquals("Drei Stationen", created.sDescription);
        assertEquals(4, created.lNumRounds);
        assertEquals(3, created.iColor);
        // Preparation and cool-down were never set, so these are the screen's starting values, 10
        // s and 5 min in milliseconds.
        assertEquals(10000, created.lPrepTime);
        assertEquals(300000, created.lCoolDown);
        // Exercises get 50 s and the pause 10 s; lType is 1 for an exercise and 0 for a pause.
        long[] times = {50000, 10000, 50000};
        long[] types = {1, 0, 1};
        for (int i = 0; i < 3; i++) {
            assertEquals(times[i], created.listTraining.get(i).lNeededTime);
            assertEquals(types[i], created.listTraining.get(i).lType);
        }
    }

    @Test
    public void editedWorkoutIsSavedUnderANewName() throws Exception {
        // Stores the workouts of TrainingListTest.OWN_FILE; row 3 of the list is an own workout
        // whose edit link starts the create screen with an intent.
        TestSupport.writeOwnFile(Robolectric.setupActivity(actMainMenu.class), TrainingListTest.OWN_FILE);
        actTrainingList list = Robolectric.setupActivity(actTrainingList.class);
        ListView workouts = list.findViewById(R.id.listWorkout);
        workouts.getAdapter().getView(3, null, workouts).findViewById(R.id.txtEdit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();

        // Built with that intent, the screen loads the workout: its name with ' - Edit' added, its
        // description, its colour and its picker values.
        create = Robolectric.buildActivity(actCreateTraining.class, edit).setup().get();
        assertEquals("Mein Workout - Edit", ((EditText) create.findViewById(R.id.editName)).getText().toString());
        assertEquals("Eigenes Training", ((EditText) create.findViewById(R.id.editDescription)).getText().toString());
        assertEquals(create.getString(R.string.icon_checked), ((TextView) create.findViewById(R.id.btnCol6)).getText().toString());
        // Picker indices are one below their values: round index 1 means 2 rounds and cool-down
        // index 89 means 90 s, as the saved values below show.
        assertEquals(1, ((viewHorizontalPicker) create.findViewById(R.id.pickRounds)).getSelectedItem());
        assertEquals(89, ((viewHorizontalPicker) create.findViewById(R.id.pickCooldown)).getSelectedItem());

        openBuilder();
        assertEquals("Squat+Lunge|Pause|", units());
        root.findViewById(R.id.btnCreate).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // A pause follows the only exercise, so there is no warning, only the plain question.
        assertEquals("Soll das Workout erstellt werden?", text(ask, R.id.txtDialog));
        ask.findViewById(R.id.btnYes).performClick();

        clsTraining training = ((appMain) Robolectric.setupActivity(actTrainingList.class).getApplication()).mTraining;
        // The original is still stored; the edited copy is added under its new name instead of
        // replacing it.
        assertTrue(training.DoesItExist("Mein Workout"));
        clsWorkout edited = training.listTraining.get(training.listTraining.size() - 1);
        assertEquals("Mein Workout - Edit", edited.sWorkoutName);
        assertEquals("Squat\nLunge", edited.listTraining.get(0).sName);
        assertEquals(2, edited.lNumRounds);
        assertEquals(90000, edited.lCoolDown);
    }

    @Test
    public void dropsInsertMergeMoveAndRemove() throws Exception {
        create = Robolectric.setupActivity(actCreateTraining.class);
        openBuilder();
        // Starts the workout with Burpee, so there is a row to drop onto.
        drag(row(R.id.listExe, 2), EMPTY_RIGHT);
        // Within a quarter of a row from its top edge inserts above it, from its bottom edge below
        // it; the pause row is picked up anywhere, here near its top.
        drag(row(R.id.listExe, 3), row(R.id.listTraining, 0, 0.2f));
        assertEquals("Crab Dip|Burpee|", units());
        drag(row(R.id.listPause, 0, 0.2f), row(R.id.listTraining, 0, 0.8f));
        assertEquals("Crab Dip|Pause|Burpee|", units());
        // In a row's middle it merges.
        drag(row(R.id.listExe, 4), row(R.id.listTraining, 2));
        // Crab Kick, catalogue row 4, joined unit 3 instead of adding a row, so there are still
        // three units.
        assertEquals("Crab Dip|Pause|Burpee+Crab Kick|", units());
        // Its row is tall enough to show both names.
        TextView merged = list(R.id.listTraining).getChildAt(2).findViewById(R.id.txtTitle);
        assertTrue(merged.getHeight() >= 2 * merged.getLineHeight());
        // Within the workout a row moves; dragged to the left half it is removed.
        drag(row(R.id.listTraining, 0), row(R.id.listTraining, 2, 0.9f));
        // Dropped low in the last row, Crab Dip left position 0 and went in below that row, so the
        // other two units moved up.
        assertEquals("Pause|Burpee+Crab Kick|Crab Dip|", units());
        // The pause, now at row 0, is dropped on the left half and leaves the workout.
        drag(row(R.id.listTraining, 0), LEFT);
        assertEquals("Burpee+Crab Kick|Crab Dip|", units());
        // Headings can't be picked up.
        drag(row(R.id.listExe, 1), EMPTY_RIGHT);
        assertEquals("Burpee+Crab Kick|Crab Dip|", units());
    }

    @Test
    public void createWarnsOfMissingUnitsAndOfExercisesWithoutPause() throws Exception {
        create = Robolectric.setupActivity(actCreateTraining.class);
        openBuilder();
        // With no units the builder answers with the missing-exercises toast.
        root.findViewById(R.id.btnCreate).performClick();
        assertEquals("Es fehlen noch Übungen", ShadowToast.getTextOfLatestToast());

        drag(row(R.id.listPause, 0), EMPTY_RIGHT);
        drag(row(R.id.listExe, 2), EMPTY_RIGHT);
        drag(row(R.id.listExe, 3), EMPTY_RIGHT);
        // Units are numbered from 1: pause, Burpee, Crab Dip, pause; only units 2 and 3 are
        // exercises back to back, and the last and first units are both pauses.
        drag(row(R.id.listPause, 0), EMPTY_RIGHT);
        root.findViewById(R.id.btnCreate).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Zwischen Übung 2 und Übung 3 ist keine Pause, soll trotzdem das Training erstellt werden?",
                text(ask, R.id.txtDialog));
        ask.findViewById(R.id.btnNo).performClick();
        // Declining keeps the create screen open.
        assertFalse(create.isFinishing());
    }

    @Test
    public void ownExerciseTimeEditAndExerciseInfo() throws Exception {
        create = Robolectric.setupActivity(actCreateTraining.class);
        openBuilder();
        // The own-exercise entry asks for a name: long names are cut, an empty one is "Unbenannt".
        drag(row(R.id.listExe, 0), EMPTY_RIGHT);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editName)).setText("Seilspringen mit Doppelschlag");
        name.findViewById(R.id.btnYes).performClick();
        drag(row(R.id.listExe, 0), EMPTY_RIGHT);
        // Confirmed with the field left empty, this unit becomes 'Unbenannt'.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals("Seilspringen mit Doppe...|Unbenannt|", units());

        // A short tap at a row's right edge edits its time.
        int[] edge = row(R.id.listTraining, 1);
        // x 310 is 10 px inside the right edge of the 320 px wide screen, at the height of the
        // row's middle.
        tap(new int[] {310, edge[1]});
        Dialog time = ShadowDialog.getLatestDialog();
        assertEquals("Zeit für Übung 'Unbenannt'", text(time, R.id.textTitle));
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.typeIn(time.findViewById(R.id.pickTime), "75");
        time.findViewById(R.id.btnSet).performClick();
        // 75 typed seconds are stored as 75000 ms.
        assertEquals(75000, ((clsExercise) list(R.id.listTraining).getAdapter().getItem(1)).lNeededTime);

        // A double tap on a catalogue row shows its picture and text.
        tap(row(R.id.listExe, 2));
        tap(row(R.id.listExe, 2));
        Dialog info = ShadowDialog.getLatestDialog();
        // Catalogue row 2 shows the burpee picture, and its text is entry 3 of
        // exercise_text_array, one above the row index.
        assertEquals(R.drawable.exe_burpee, shadowOf(((ImageView) info.findViewById(R.id.imgExe)).getDrawable()).getCreatedFromResId());
        assertEquals(create.getResources().getStringArray(R.array.exercise_text_array)[3], text(info, R.id.txtExe));
    }
}
