/*
 * Checks the workout list, the workout viewer and the HTML export against workouts the app reads
 * from its own file, EignesTraining.xml. Before each test the file is rewritten with OWN_FILE,
 * whose two workouts follow the three predefined ones and so get training ids 4 and 5. Tests build
 * later screens from the intents earlier screens started, read rows built straight from adapters,
 * and check what a deletion leaves in the file, in the list and in the app's training model.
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
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrainingListTest {

    /**
     * Times are in seconds; the first workout's work unit names two exercises on separate lines,
     * making one merged unit, and only the second workout has a yt video address.
     */
    static final String OWN_FILE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<trainingList>\n"
            + "<training>\n<name>Mein Workout</name>\n<desc>Eigenes Training</desc>\n<rounds>2</rounds>\n"
            + "<color>5</color>\n<unit time='40' type='work' color='4'>Squat\nLunge</unit>\n"
            + "<unit time='20' type='break' color='0'>Pause</unit>\n<prep>10</prep>\n<cooldown>90</cooldown>\n</training>\n"
            + "<training>\n<name>Zweites</name>\n<desc>Mit Video</desc>\n<rounds>1</rounds>\n<color>6</color>\n"
            + "<yt>https://video.example/embed/abc</yt>\n<unit time='30' type='work' color='2'>Burpee</unit>\n"
            + "<prep>10</prep>\n<cooldown>60</cooldown>\n</training>\n</trainingList>";

    private Context context;

    /**
     * Runs before each test, so each test starts from the same two own workouts.
     */
    @Before
    public void writeOwnFile() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.writeOwnFile(context, OWN_FILE);
    }

    private String ownFile() throws Exception {
        try (FileInputStream in = context.openFileInput("EignesTraining.xml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a fresh row from the adapter with no view to reuse, so a row can be checked without
     * the ListView having laid it out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void ownWorkoutIsListedViewedAndDeleted() throws Exception {
        actTrainingList list = Robolectric.setupActivity(actTrainingList.class);
        ListView workouts = list.findViewById(R.id.listWorkout);
        // Three predefined workouts and two own ones, the quick workout left out
        assertEquals(5, workouts.getAdapter().getCount());
        View predefined = row(workouts, 0);
        // Predefined workouts cannot be deleted, so their delete control is hidden.
        assertEquals(View.GONE, predefined.findViewById(R.id.txtDelete).getVisibility());
        // Own workouts come after the three predefined ones, so list position 3 is the first own
        // workout.
        View own = row(workouts, 3);
        assertEquals("Mein Workout", ((TextView) own.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, own.findViewById(R.id.txtDelete).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.txtEdit).getVisibility());
        // The title background takes the pastel colour at the file's color index, 5, with its
        // alpha replaced by 0x44: a pastel of 0xFFAABBCC gives 0x44AABBCC.
        int pastel = list.getResources().getIntArray(R.array.pastelcolors)[5];
        assertEquals(0x44000000 + (pastel & 0xFFFFFF),
                ((GradientDrawable) own.findViewById(R.id.txtTitle).getBackground()).getColor().getDefaultColor());

        own.findViewById(R.id.txtTitle).performClick();
        Intent view = shadowOf(list).getNextStartedActivity();
        // The training id is one more than the list position, 3.
        assertEquals(4, view.getIntExtra("TRAINING_ID", 0));
        actViewTraining viewer = Robolectric.buildActivity(actViewTraining.class, view).setup().get();
        assertEquals("Mein Workout", text(viewer, R.id.textName));
        assertEquals("Eigenes Training", text(viewer, R.id.textDescription));
        assertEquals("2", text(viewer, R.id.textRounds));
        // The 90 s cooldown shows as 01:30; the total, 03:30, is 210 s: two rounds of 40 + 20 s
        // plus the cooldown, without the 10 s prep.
        assertEquals("01:30", text(viewer, R.id.textCooldown));
        assertEquals("03:30", text(viewer, R.id.textTotal));
        ListView units = viewer.findViewById(R.id.listTraining);
        // The merged unit's names lie wholly inside its row.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt needs rows that are laid out, which the idle above provides.
        View merged = units.getChildAt(0);
        assertTrue(merged.findViewById(R.id.txtTitle).getBottom() <= merged.getHeight());
        View pause = row(units, 1);
        // The break row shows its seconds followed by s and the pause icon; the work row above it
        // shows the work icon.
        assertEquals("20s", ((TextView) pause.findViewById(R.id.txtTime)).getText().toString());
        assertEquals(viewer.getString(R.string.icon_pause), ((TextView) pause.findViewById(R.id.timeIcon)).getText().toString());
        assertEquals(viewer.getString(R.string.icon_work),
                ((TextView) row(units, 0).findViewById(R.id.timeIcon)).getText().toString());

        // A click on the break row opens the exercise dialog with the pause picture; with a single
        // exercise, its button reads Fertig at once.
        shadowOf(units).performItemClick(1);
        Dialog exercise = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.exe_pause,
                shadowOf(((ImageView) exercise.findViewById(R.id.imgExe)).getDrawable()).getCreatedFromResId());
        assertEquals("Fertig", ((Button) exercise.findViewById(R.id.btnDone)).getText().toString());

        View tutorial = viewer.findViewById(R.id.imageTutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        TestSupport.tap(tutorial);
        assertEquals(View.GONE, tutorial.getVisibility());
        // Once dismissed in one viewer, the tutorial stays hidden in a new viewer of the same
        // workout.
        assertEquals(View.GONE, Robolectric.buildActivity(actViewTraining.class, view).setup().get()
                .findViewById(R.id.imageTutorial).getVisibility());

        viewer.findViewById(R.id.btnStart).performClick();
        Intent run = shadowOf(viewer).getNextStartedActivity();
        assertEquals(actTimer.class.getName(), run.getComponent().getClassName());
        // Building the timer from the viewer's intent makes that workout the app's current
        // training.
        Robolectric.buildActivity(actTimer.class, run).setup();
        assertEquals("Mein Workout", ((appMain) viewer.getApplication()).mTraining.listTraining
                .get(((appMain) viewer.getApplication()).mTraining.iCurrTraining).sWorkoutName);

        // No keeps it; yes removes it from the own file and the list, the other stays.
        own.findViewById(R.id.txtDelete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Soll 'Mein Workout' gelöscht werden?", ((TextView) ask.findViewById(R.id.txtDialog)).getText().toString());
        // No leaves the own file unchanged, byte for byte.
        ask.findViewById(R.id.btnNo).performClick();
        assertEquals(OWN_FILE, ownFile());
        own.findViewById(R.id.txtDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // Yes rewrites the own file without the deleted workout but with the other one, and the
        // list drops from five rows to four.
        assertFalse(ownFile().contains("Mein Workout"));
        assertTrue(ownFile().contains("<name>Zweites</name>"));
        assertEquals(4, workouts.getAdapter().getCount());
        clsTraining training = ((appMain) list.getApplication()).mTraining;
        assertFalse(training.DoesItExist("Mein Workout"));
        assertTrue(training.DoesItExist("Zweites"));
    }

    @Test
    public void mergedUnitDialogStepsThroughItsExercises() {
        // Id 4 opens the first own workout, whose unit 0 is the merged Squat and Lunge work unit.
        Intent intent = new Intent(context, actViewTraining.class).putExtra("TRAINING_ID", 4);
        actViewTraining viewer = Robolectric.buildActivity(actViewTraining.class, intent).setup().get();
        String[] texts = viewer.getResources().getStringArray(R.array.exercise_text_array);
        // The dialog walks the merged unit's exercises in the order the file lists them.
        viewer.showExerciseDialog(0);
        Dialog exercise = ShadowDialog.getLatestDialog();
        ImageView image = exercise.findViewById(R.id.imgExe);
        TextView text = exercise.findViewById(R.id.txtExe);
        Button button = exercise.findViewById(R.id.btnDone);

        assertEquals(R.drawable.exe_squat, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(texts[41], text.getText().toString());
        // While another exercise follows, the button reads Weiter and a click shows it; on the
        // last one it reads Fertig, and a click closes the dialog.
        assertEquals("Weiter", button.getText().toString());
        button.performClick();
        assertEquals(R.drawable.exe_lunge, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(texts[37], text.getText().toString());
        assertEquals("Fertig", button.getText().toString());
        button.performClick();
        assertFalse(exercise.isShowing());
    }

    @Test
    public void viewWithoutValidIndexGoesBackToTheList() {
        // For the viewer, -1 names no workout: it warns, starts the list screen and finishes.
        actViewTraining viewer = Robolectric.buildActivity(actViewTraining.class,
                new Intent(context, actViewTraining.class).putExtra("TRAINING_ID", -1)).setup().get();
        assertEquals("Problem bei der Trainingswahl, bitte neu wählen", ShadowToast.getTextOfLatestToast());
        assertEquals(actTrainingList.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void toHtmlFillsTheTemplate() {
        clsTraining training = ((appMain) Robolectric.setupActivity(actMainMenu.class).getApplication()).mTraining;
        // ToHTML(4) fills the template with the first own workout: its description, its rounds and
        // cooldown in seconds, and one table row per unit with name and time.
        String html = training.ToHTML(4);
        assertTrue(html.contains("<p>Eigenes Training</p>"));
        assertTrue(html.contains("Runden: 2<br>Cooldown: 90 Sekunden"));
        assertTrue(html.contains("<td><b>Squat\nLunge</b></td><td>40 Sekunden</td>"));
        assertTrue(html.contains("<td><b>Pause</b></td><td>20 Sekunden</td>"));
        // That workout has no yt element, so no video frame is embedded.
        assertFalse(html.contains("iframe"));
        assertFalse(html.contains("--"));

        html = training.ToHTML(5);
        // The second own workout's yt address is embedded with loop=1&modestbranding=1 appended as
        // its query.
        assertTrue(html.contains("src=\"https://video.example/embed/abc?loop=1&modestbranding=1\""));
    }
}
