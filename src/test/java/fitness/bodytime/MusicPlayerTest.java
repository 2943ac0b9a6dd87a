/*
 * Robolectric tests of the music player on the timer screen, which gets its data from a content
 * provider under the media authority; the provider answers playlist and member queries from rows
 * the test adds. Each test registers that provider before starting the timer, because the timer's
 * playlists are checked right after start-up. Each track is also registered with Robolectric's
 * media player shadow together with its duration, so playing, seeking and moving to the next track
 * run on the test clock that idleFor advances.
 */
package fitness.bodytime;

import static fitness.bodytime.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    /** The device's media library: playlists and their members from rows that the test gives. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows of the playlists query: id and name.
         */
        final List<Object[]> playlists = new ArrayList<>();
        /**
         * Member rows keyed by the playlist id as text, which matches the id segment of the
         * members path; each row holds path, artist and title.
         */
        final Map<String, List<Object[]>> members = new HashMap<>();
        /**
         * Every cursor handed out, in order, so a test can check which ones were closed.
         */
        final List<Cursor> served = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // content://media/external/audio/playlists[/ID/members]
            List<String> path = uri.getPathSegments();
            // Three path segments mean the playlist list; otherwise segment 3 is the playlist id,
            // and an id without tracks maps to null and gets an empty cursor.
            List<Object[]> rows = path.size() == 3 ? playlists : members.get(path.get(3));
            // Rows are added as given, so their values must follow the order of the columns the
            // caller asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (rows != null) {
                for (Object[] row : rows) {
                    cursor.addRow(row);
                }
            }
            served.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static MediaProvider media() {
        // Registers the provider under the media authority, so media queries from the app reach
        // it.
        return Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
    }

    private static void track(MediaProvider media, String playlist, String path, String artist, String title, int millis) {
        media.members.computeIfAbsent(playlist, k -> new ArrayList<>()).add(new Object[] {path, artist, title});
        // The player shadow learns the track's duration in milliseconds, with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    private static actTimer timer() {
        actTimer timer = Robolectric.buildActivity(actTimer.class).setup().get();
        // Runs the main looper's pending tasks, so the screen has settled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return timer;
    }

    private static void idleFor(int seconds) {
        // Moves the looper's clock forward and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playerPlaysTheDevicesPlaylists() {
        MediaProvider media = media();
        // Playlist 7 has two tracks; playlist 8 has no name and no tracks.
        media.playlists.add(new Object[] {7L, "Laufen"});
        media.playlists.add(new Object[] {8L, null});
        track(media, "7", "/music/a.mp3", "Band A", "Erstes Lied", 125000);
        track(media, "7", "/music/b.mp3", "Band B", "Zweites Lied", 61000);

        actTimer timer = timer();
        Spinner playlists = timer.findViewById(R.id.playlistSpinner);
        assertEquals(2, playlists.getCount());
        // A playlist without a name is listed under a fallback title.
        assertEquals("Unbekannte Playlist", playlists.getItemAtPosition(1));
        assertEquals("Band A\nErstes Lied", text(timer, R.id.txtSong));
        // 125000 ms is shown as 2 min, 5 sec.
        assertEquals("2 min, 5 sec", text(timer, R.id.txtEndTime));
        assertEquals("0 min, 0 sec", text(timer, R.id.txtStartTime));

        // Up shows the panel and shrinks the graph by its height; a swipe down hides it again.
        View panel = timer.findViewById(R.id.panelMediaplayer);
        viewTimerGraph graph = (viewTimerGraph) ((ViewGroup) timer.findViewById(R.id.relTimerCanvas)).getChildAt(0);
        assertEquals(View.GONE, panel.getVisibility());
        int panelHeight = panel.getHeight();
        timer.findViewById(R.id.btnUp).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.INVISIBLE, timer.findViewById(R.id.panelMediaplayerUp).getVisibility());
        // The graph's layout height loses exactly the panel's height.
        assertEquals(graph.iActualHeight - panelHeight, graph.getLayoutParams().height);
        // A drag 300 px downward over 100 ms.
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 400, 0));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(graph.iActualHeight, graph.getLayoutParams().height);
        // Back closes an open panel before it asks to stop the workout.
        timer.findViewById(R.id.btnUp).performClick();
        timer.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(timer.isFinishing());

        timer.findViewById(R.id.btnPlay).performClick();
        idleFor(2);
        // Two seconds of playing move the position by two; while paused, it stays.
        assertEquals("0 min, 2 sec", text(timer, R.id.txtStartTime));
        timer.findViewById(R.id.btnPause).performClick();
        idleFor(2);
        assertEquals("0 min, 2 sec", text(timer, R.id.txtStartTime));

        SeekBar seek = timer.findViewById(R.id.seekBar);
        seek.setProgress(30000);
        // setProgress does not call onStopTrackingTouch, so the test calls it to make the player
        // seek to 30 s.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        timer.findViewById(R.id.btnPlay).performClick();
        assertEquals("0 min, 30 sec", text(timer, R.id.txtStartTime));

        // At the end of the first track the second one starts; next stays on the last one.
        idleFor(96);
        // From 30 s into a 125 s track, 95 s remain; 96 s on the clock reach the end of the track
        // and the switch to track B.
        assertEquals("Band B\nZweites Lied", text(timer, R.id.txtSong));
        assertEquals("1 min, 1 sec", text(timer, R.id.txtEndTime));
        timer.findViewById(R.id.btnNext).performClick();
        assertEquals("Band B\nZweites Lied", text(timer, R.id.txtSong));
        timer.findViewById(R.id.btnBack).performClick();
        assertEquals("Band A\nErstes Lied", text(timer, R.id.txtSong));
        timer.findViewById(R.id.btnBack).performClick();
        assertEquals("Band A\nErstes Lied", text(timer, R.id.txtSong));
        timer.findViewById(R.id.btnNext).performClick();
        assertEquals("Band B\nZweites Lied", text(timer, R.id.txtSong));

        // Playlist 8 has no members, so the provider returns an empty cursor.
        playlists.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Keine Lieder in der \n ausgewählten Playlist", text(timer, R.id.txtSong));
        // Only the playlists stay open: each list of tracks is closed when another takes its place
        // or when it is empty.
        for (Cursor cursor : media.served.subList(1, media.served.size())) {
            // Cursor 0 is the playlists query and is left out; every later one is a member query.
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void withoutPlaylistsTheSpinnerStaysEmpty() {
        // The provider is registered with no rows, so the playlists query comes back empty.
        media();
        actTimer timer = timer();
        // With no playlists, no adapter is set at all.
        assertNull(((Spinner) timer.findViewById(R.id.playlistSpinner)).getAdapter());
        for (int button : new int[] {R.id.btnPlay, R.id.btnPause, R.id.btnNext, R.id.btnBack}) {
            // Each player button is pressed with nothing loaded, and the song text stays empty.
            timer.findViewById(button).performClick();
        }
        assertEquals("", text(timer, R.id.txtSong));
    }
}
