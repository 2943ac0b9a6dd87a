/*
 * Keeps the app-wide state of the trainer in the Application object: the current training, a
 * SoundPool with countdown and phase tones, and a music player fed from device playlists.
 * Activities call StartUp or Restart first, which build the training object that the later getters
 * and training calls read. LoadMediaPlayer must run before the music methods, because it stores
 * the views they update and opens the playlist cursor that selectPlaylist moves. From there
 * selectPlaylist fills the tracks cursor, selectSong prepares the song at that cursor's current
 * row, and play, pause and the track methods drive it while a Handler refreshes the seek bar once
 * a second.
 */
package fitness.bodytime;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class appMain extends Application {

    // Public variables
    public clsTraining mTraining;

    /**
     * Activity most recently passed to StartUp or Restart.
     */
    public Activity lastActivity;

    /**
     * Makes StartUp build the training and sound pool only once, and makes GetRemainingTime and
     * GetElapsedTime return -1 until a training exists.
     */
    private boolean bTrainingLoaded = false;

    /**
     * tracks holds the members of the selected playlist with columns file path, artist and title,
     * and its current row is the current song; playLists holds id and name, and its row index
     * matches the spinner position and the playListName index.
     */
    private Cursor tracks, playLists;
    private List<String> playListName;

    private MediaPlayer mPlayer;
    private TextView startTimeField, endTimeField, songName;
    private SeekBar seekbar;
    /**
     * Both are in milliseconds, as MediaPlayer reports them.
     */
    private double startTime = 0;
    private double finalTime = 0;

    public long lTimerStartTime = 0;
    public long lTimerDeltaTime = 0;
    public long lStandardWorkTime = 50;
    public long lStandardPauseTime = 10;

    private List<Integer> playListLookUp;
    /**
     * Runs UpdateSongTime; removeCallbacksAndMessages(null) clears every pending post on it, which
     * play and pause rely on to stop the refresh loop.
     */
    private Handler mpHandler = new Handler();
    private SoundPool mSounds;
    private int soundID1,soundID2,soundID3,soundIDWork,soundIDPause;
    /**
     * Becomes true in the SoundPool load-complete callback; until then every tone method does
     * nothing.
     */
    private boolean soundIsLoaded = false;
    private boolean soundEnabled = true;

    /**
     * Always records the activity, but only the first call creates the training (choosing 0,0) and
     * a pool of up to 10 streams on the music stream with the five tones; later calls leave both
     * as they are.
     */
    public void StartUp(Activity currActivity){
        lastActivity = currActivity;
        if(!bTrainingLoaded){
            mTraining = new clsTraining();
            mTraining.LoadTraining(currActivity);
            mTraining.ChooseTraining(0,0);
            mSounds = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
            soundID1 = mSounds.load(this, R.raw.nr1,1);
            soundID2 = mSounds.load(this, R.raw.nr2,1);
            soundID3 = mSounds.load(this, R.raw.nr3,1);
            soundIDWork = mSounds.load(this, R.raw.worktone,1);
            soundIDPause = mSounds.load(this, R.raw.pausetone,1);

            mSounds.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId,int status) {
                    soundIsLoaded = true;
                }
            });
            bTrainingLoaded = true;
        }
    }

    /**
     * Unlike StartUp, this always replaces the training, keeps the existing sound pool and brings
     * the music back to full volume in case a countdown had lowered it.
     */
    public void Restart(Activity currActivity){
        lastActivity = currActivity;
        mTraining = null;
        mTraining = new clsTraining();
        mTraining.LoadTraining(currActivity);
        mTraining.ChooseTraining(0,0);
        resetVolume();
        bTrainingLoaded = true;
    }

    public void EnableSound(boolean isEnabled){
        // Music lowered for a countdown gets its full volume back before the tones are turned off.
        if (!isEnabled) resetVolume();
        soundEnabled = isEnabled;
    }

    /**
     * Maps 1, 2 and 3 to the three count tones; any other number falls back to tone 3, so
     * PlaySoundNr(7) plays the same sample as PlaySoundNr(3). Each tone plays at full left and
     * right volume, priority 1, no loop and normal rate.
     */
    public void PlaySoundNr(int sNr) {
        if (soundIsLoaded) {
            if (soundEnabled) {
                int cID = soundID3;
                switch (sNr) {
                    case 1:
                        cID = soundID1;
                        break;
                    case 2:
                        cID = soundID2;
                        break;
                    case 3:
                        cID = soundID3;
                        break;
                }
                mSounds.play(cID, 1, 1, 1, 0, 1f);
            }
        }
    }

    /**
     * Plays the tone for a switch into a work exercise, under the same loaded and enabled checks
     * as the count tones.
     */
    public void PlaySoundWork() {
        if (soundIsLoaded) {
            if (soundEnabled) {
                mSounds.play(soundIDWork, 1, 1, 1, 0, 1f);
            }
        }
    }

    /**
     * Plays the tone for a switch into a pause or the cooldown, under the same checks.
     */
    public void PlaySoundPause() {
        if (soundIsLoaded) {
            if (soundEnabled) {
                mSounds.play(soundIDPause, 1, 1, 1, 0, 1f);
            }
        }
    }

    /**
     * Stores the views that setTrackName and UpdateSongTime later write to, reloads all playlists
     * and builds their name list. If at least one exists, it selects the first one and binds the
     * spinner, whose selection then loads that playlist, prepares its first song and refreshes the
     * labels. With no playlists the spinner and the tracks cursor stay as they were.
     */
    public void LoadMediaPlayer(Spinner playlistSpinner,TextView tsongName,TextView tstartTimeField,TextView tendTimeField, SeekBar tseekbar) {

        songName = tsongName;
        startTimeField = tstartTimeField;
        endTimeField = tendTimeField;
        seekbar = tseekbar;

        ContentResolver musicResolver = getContentResolver();
        Uri uri = android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String[] columns = {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME
        };

        // Closes the cursor from an earlier call before it is replaced, so repeated loads do not
        // leave it open.
        if (playLists != null) playLists.close();
        playLists = musicResolver.query(uri, columns, null, null, null);

        if(playListName == null)playListName = new ArrayList<>();
        else playListName.clear();
        String pName;
        if (playLists == null) {
            Log.e("Media", "Found no playlists.");
        } else {
            if (playLists.moveToFirst()){
                do {
                    pName = playLists.getString(1);
                    // A playlist without a name gets a placeholder entry instead of being skipped,
                    // so list index and cursor row stay aligned for selectPlaylist(position).
                    if(pName !=null ) playListName.add(playLists.getString(1));
                    else playListName.add("Unbekannte Playlist");

                }while (playLists.moveToNext ());
            }
        }
        // A non-empty list can only come from cursor rows, so playLists is not null here.
        if (playListName.size()!=0) {
            playLists.moveToFirst();
            selectPlaylist(0);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, playListName);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            playlistSpinner.setAdapter(dataAdapter);
            playlistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // position indexes both playListName and the playLists rows.
                    if (position >= 0) {
                        selectPlaylist(position);
                        selectSong();
                        setTrackName();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }
            });
        }
    }

    /**
     * Pauses and frees any existing player, then builds a new one on the music stream whose
     * completion moves on to the next track. It prepares synchronously from the file path in the
     * current tracks row. If that fails the error is only logged, and with no tracks the new
     * player has no source at all.
     */
    public void selectSong() {
        if (mPlayer != null) {
            // pause also stops the refresh loop and redraws the labels from the old player before
            // it is released.
            pause();
            mPlayer.reset();
            mPlayer.release();
        }
        mPlayer=new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNextTrack();
            }
        });

        if (tracks != null && tracks.getString(0) != null) {
            try {
                mPlayer.setDataSource(tracks.getString(0));
                mPlayer.prepare();
            }
            catch (Exception e) {
                Log.e("Media", "Failed to start MediaPlayer: " + e.getMessage());
            }
        } else {
            Log.e("Media", "Called selectSong with null data stream.");

        }
    }

    /**
     * The factor is log(70)/log(100), about 0.9225, so the music drops to about 0.077 of full
     * volume while count tones play; with tones disabled the music is left alone.
     */
    public void lowerVolume() {
        if (mPlayer != null) {
            if (soundEnabled) {
                final float volume = (float) (Math.log(70) / Math.log(100));
                mPlayer.setVolume(1 - volume, 1 - volume);
            }
        }
    }

    /**
     * Restores full music volume; like lowerVolume it acts only while tones are enabled.
     */
    public void resetVolume() {
        if (mPlayer !=null) {
            if (soundEnabled) {
                mPlayer.setVolume(1, 1);
            }
        }
    }

    /**
     * Requires playLists to be open; a pID outside its rows changes nothing. Otherwise it queries
     * the members of the playlist with that row's id, and an empty result is turned into a null
     * tracks cursor, which the other music methods treat as no songs.
     */
    public void selectPlaylist(int pID){
        if(playLists.moveToPosition(pID))
        {
            ContentResolver musicResolver = getContentResolver();
            Uri uri = android.provider.MediaStore.Audio.Playlists.Members.getContentUri("external", playLists.getLong(0));
            String dataKey = android.provider.MediaStore.Audio.Media.DATA;
            String artistKey = android.provider.MediaStore.Audio.Media.ARTIST;
            String songKey = android.provider.MediaStore.Audio.Media.TITLE;
            if (tracks != null) tracks.close();
            tracks = musicResolver.query(uri, new String[] {dataKey, artistKey, songKey}, null, null, null);

            if (tracks.getCount() == 0) {
                tracks.close();
                tracks = null;
            }
            if(tracks != null) {
                // Places the cursor on the first song, the row selectSong reads.
                if (tracks.moveToFirst()) {
                    tracks.moveToPosition(0);
                }
            }
        }
    }

    /**
     * Shows artist and title, sets the seek bar range to the song length and writes both times as
     * minutes and leftover seconds: 185000 ms gives 3 minutes and 185 - 180 = 5 seconds. When
     * tracks is set, mPlayer must exist, since its duration and position are read.
     */
    public void setTrackName() {
        if(tracks != null) {
            String sName = tracks.getString(1);
            String sTitle = tracks.getString(2);
            songName.setText(sName+"\n"+sTitle);

            finalTime = mPlayer.getDuration();
            startTime = mPlayer.getCurrentPosition();
            seekbar.setMax((int) finalTime);

            endTimeField.setText(String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)))
            );
            startTimeField.setText(String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
            );

            seekbar.setProgress((int) startTime);
        }
        else{
            // Shown when the selected playlist has no songs.
            songName.setText("Keine Lieder in der \n ausgewählten Playlist");
        }
    }

    /**
     * Also runs from the player's completion listener. On the last row moveToNext fails and leaves
     * the cursor past the end, so moveToPrevious brings it back to the last song and playback
     * stays stopped.
     */
    public void playNextTrack() {
        if(tracks != null) {
            if(tracks.moveToNext()) {
                selectSong();
                play();
            } else {
                tracks.moveToPrevious();
            }
            setTrackName();
        }
    }

    public void seekTo(int iProgress){
        if(tracks != null && mPlayer != null) {
            mPlayer.seekTo(iProgress);
        }
    }

    /**
     * On the first row moveToPrevious leaves the cursor before the start; moveToNext puts it back
     * on the first song, which is then restarted.
     */
    public void playPrevTrack() {
        if(tracks != null) {
            if(tracks.moveToPrevious()) {
                selectSong();
                play();
            } else {
                tracks.moveToNext();
                selectSong();
                play();
            }
            setTrackName();
        }
    }

    /**
     * Copies the player position into the start label and the seek bar, then posts itself again
     * after 1000 ms, so it keeps running until play or pause clears the handler.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            startTime = mPlayer.getCurrentPosition();
            startTimeField.setText(String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
            );
            seekbar.setProgress((int) startTime);
            mpHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Does nothing without songs, and creates a player first if none exists yet. Clearing the
     * handler before posting keeps a single refresh loop running, even when play is called while
     * already playing.
     */
    public void play() {
        if (tracks != null) {
            if(mPlayer == null){
                selectSong();
                mPlayer.start();
            }
            else{
                mPlayer.start();
            }
            mpHandler.removeCallbacksAndMessages(null);
            mpHandler.postDelayed(UpdateSongTime, 1000);
            setTrackName();
        }
    }

    /**
     * Pauses only a playing player, but always stops the refresh loop and redraws the labels so
     * they show the paused position.
     */
    public void pause() {
        if(mPlayer != null){
            if(mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            mpHandler.removeCallbacksAndMessages(null);
            setTrackName();
        }
    }

    /**
     * Returns -1 before StartUp or Restart has created a training.
     */
    public long GetRemainingTime(){
        if (bTrainingLoaded) {
            return mTraining.lRemainingTime;
        }
        else return -1;
    }
    /**
     * Returns -1 before StartUp or Restart has created a training.
     */
    public long GetElapsedTime(){
        if (bTrainingLoaded) {
            return mTraining.lElapsedTime;
        }
        else return -1;
    }

    /**
     * Requires StartUp or Restart to have created mTraining.
     */
    public void StartTraining() {
        mTraining.StartTraining();
    }

    /**
     * Restores full music volume, since a countdown of the previous training may have left it
     * lowered.
     */
    public void SelectTraining(int chosenTraining) {
        mTraining.ChooseTraining(chosenTraining,0);
        resetVolume();
    }

    /**
     * Shows a one-button dialog with the given text over a blurred snapshot of parentContent, and
     * the button only dismisses it. A view with no width has not been laid out yet, so the blur
     * waits for its first global layout. Versions below Jelly Bean use setBackgroundDrawable
     * because setBackground only exists from that level on.
     */
    public void ShowInfoDialog(Activity callingActivity,View parentContent,String txtDisplay){
        // A final copy so the anonymous layout listener can reach the view.
        final View content = parentContent;
        final Dialog dlgQuick = new Dialog(callingActivity, R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgQuick.setContentView(R.layout.dialog_cancel);

        if(parentContent.getWidth()>0){
            Bitmap image = clsBlurBuilder.blur(parentContent);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                dlgQuick.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(), image));
            } else {
                dlgQuick.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(), image));
            }
        }
        else{
            // This listener removes itself, so only the first layout pass blurs.
            parentContent.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            Bitmap image = clsBlurBuilder.blur(content);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                dlgQuick.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(), image));
                            } else {
                                dlgQuick.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(), image));
                            }
                        }
                    });
            }
        Button b1 = (Button)dlgQuick.findViewById(R.id.btnYes);
        TextView txtDialog = (TextView)dlgQuick.findViewById(R.id.txtDialog);
        txtDialog.setText(txtDisplay);
        b1.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dlgQuick.dismiss();
            }
        });
        dlgQuick.show();
    }

}
