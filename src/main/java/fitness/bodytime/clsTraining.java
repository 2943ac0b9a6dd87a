/*
 * Keeps the list of workouts, drives a countdown over the chosen one, and turns that workout into
 * arrays, HTML and bitmaps for the screens. LoadTraining must run first: it stores the activity,
 * builds the exercise-name-to-drawable table, and fills the list through ReadTraining, first from
 * a bundled XML resource and then from the private file "EignesTraining.xml". ChooseTraining
 * selects a workout and builds a CountDownTimer whose ticks push the elapsed time into that
 * workout. StartTraining, the stop, reset, next and previous methods share lStartDelta, lLastStart
 * and bTimerRunning so that a paused or moved session resumes at the right offset. The getters
 * read only the workout at iCurrTraining.
 */
package fitness.bodytime;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class clsTraining {

    /**
     * Title shown to the user; it starts as the ready text and each timer tick copies the current
     * workout's title into it.
     */
    public String                     sTitle          = new String("Bereit!");
    /**
     * Predefined workouts come first, followed by those read from the user's file, so list indexes
     * are shared by both sources.
     */
    ArrayList<clsWorkout>             listTraining    = new ArrayList<clsWorkout>();
    CountDownTimer                    timerSession;
    /**
     * SystemClock.elapsedRealtime() at the last start or rebuild; the run time is measured from it
     * when the session pauses or jumps.
     */
    long                              lLastStart      = 0;
    /**
     * Milliseconds of the workout already done when the timer is next built; ChooseTraining starts
     * the countdown at this offset.
     */
    long                              lStartDelta     = 0;
    long                              lLastStop       = 0;
    boolean                           bTimerRunning   = false;
    Activity                          actMain         = null;
    /**
     * Drawable ids, one per entry of exeNames at the same index, so a name match in exeNames gives
     * its picture.
     */
    public int[]                      exeDrawables;
    String[]                          exeNames;
    int                               exeDrawableCooldown;
    int                               exeDrawablePrep;
    int                               exeDrawableWork;

    long                              lCurrRound      = 0;
    int                               iCurrTraining   = 0;
    long                              lCurrTotalTime  = 0;
    long                              lSavedTime      = 0;

    /**
     * Both values are in milliseconds and are updated on each tick; their sum stays equal to the
     * workout's total time.
     */
    public long                       lRemainingTime  = 0;
    public long                       lElapsedTime    = 0;


    public clsTraining() {
    }

    /**
     * Sets up the exercise tables, loads the predefined workouts and then appends the user's own
     * ones; it must run before any other method, since they all rely on actMain, exeNames and
     * exeDrawables.
     */
    public void LoadTraining(Activity currActivity) {
        actMain = currActivity;

        //Prepare exercises
        exeNames = actMain.getResources().getStringArray(R.array.exercise_array);
        // The drawable table follows the order of the exercise_array resource; that array needs at
        // least 45 entries, or the assignments below throw.
        exeDrawables = new int[exeNames.length];
        exeDrawables[0] = R.drawable.exe_pause;
        exeDrawables[1] = R.drawable.exe_work;
        exeDrawables[2] = R.drawable.exe_pause;
        exeDrawables[3] = R.drawable.exe_burpee;
        exeDrawables[4] = R.drawable.exe_crab_dip;
        exeDrawables[5] = R.drawable.exe_crab_kick;
        exeDrawables[6] = R.drawable.exe_crocodile_crunch;
        exeDrawables[7] = R.drawable.exe_diamond_push_up;
        exeDrawables[8] = R.drawable.exe_half_burpee;
        exeDrawables[9] = R.drawable.exe_mountain_climbers;
        exeDrawables[10] = R.drawable.exe_plank_push_up;
        exeDrawables[11] = R.drawable.exe_push_up;
        exeDrawables[12] = R.drawable.exe_reverse_plank;
        exeDrawables[13] = R.drawable.exe_shoulder_push_up;
        exeDrawables[14] = R.drawable.exe_side_burpee;
        exeDrawables[15] = R.drawable.exe_pause;
        exeDrawables[16] = R.drawable.exe_bicycle_crunch;
        exeDrawables[17] = R.drawable.exe_crunch;
        exeDrawables[18] = R.drawable.exe_get_up;
        exeDrawables[19] = R.drawable.exe_hip_raise;
        exeDrawables[20] = R.drawable.exe_leg_let_down;
        exeDrawables[21] = R.drawable.exe_plank_shoulder_touch;
        exeDrawables[22] = R.drawable.exe_plank_walk;
        exeDrawables[23] = R.drawable.exe_push_plank;
        exeDrawables[24] = R.drawable.exe_side_crunch;
        exeDrawables[25] = R.drawable.exe_side_leg_lift;
        exeDrawables[26] = R.drawable.exe_side_lift;
        exeDrawables[27] = R.drawable.exe_side_lift_crunch;
        exeDrawables[28] = R.drawable.exe_superman;
        exeDrawables[29] = R.drawable.exe_toe_tip;
        exeDrawables[30] = R.drawable.exe_pause;
        exeDrawables[31] = R.drawable.exe_back_leg_lift;
        exeDrawables[32] = R.drawable.exe_floor_touch;
        exeDrawables[33] = R.drawable.exe_high_knees;
        exeDrawables[34] = R.drawable.exe_inner_leg_lift;
        exeDrawables[35] = R.drawable.exe_jumping_jacks;
        exeDrawables[36] = R.drawable.exe_lean_back;
        exeDrawables[37] = R.drawable.exe_lunge;
        exeDrawables[38] = R.drawable.exe_one_legged_squat;
        exeDrawables[39] = R.drawable.exe_side_leg_raise;
        exeDrawables[40] = R.drawable.exe_side_to_side_step;
        exeDrawables[41] = R.drawable.exe_squat;
        exeDrawables[42] = R.drawable.exe_squat_jump;
        exeDrawables[43] = R.drawable.exe_sumo_squat;
        exeDrawables[44] = R.drawable.exe_tuck_jump;
        exeDrawableCooldown = R.drawable.exe_cooldown;
        exeDrawablePrep = R.drawable.exe_prep;
        exeDrawableWork = R.drawable.exe_work;

        // Only the workouts present at this point are from the bundled resource, so the loop below
        // flags just those as originals; workouts read from the user's file afterwards are not
        // touched by it.
        XmlResourceParser xrp = currActivity.getResources().getXml(R.xml.training_predefined);
        ReadTraining(xrp);
        for (int i = 0; i < listTraining.size(); i++) {
            listTraining.get(i).iIsOriginal = 1;
        }

        // Lesen des eigenen Trainingsfiles

        XmlPullParserFactory xppf = null;
        try {
            xppf = XmlPullParserFactory.newInstance();

            XmlPullParser xpp = xppf.newPullParser();

            // When the user has not saved a workout yet, this throws FileNotFoundException, which
            // the IOException handler below catches, leaving only the predefined list.
            InputStream inputStream = currActivity.openFileInput("EignesTraining.xml");

            if ( inputStream != null ) {

                // Xml-Puller initialisieren und einlesen
                xpp.setInput(inputStream, null);

                ReadTraining(xpp);
                inputStream.close();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the workouts described by the parser to listTraining. A "training" start tag adds a
     * new workout; attributes of any tag go into temporary variables; and text is routed by the
     * enclosing tag name to the newest workout. Times are given in seconds and stored in
     * milliseconds. Example: <unit time="30" type="work" color="2">Push-up</unit> becomes an
     * exercise of 30000 ms, type 1, colour index 2, named "Push-up".
     */
    public void ReadTraining(XmlPullParser xpp) {

        long lTempTime = 0;
        long lTempType = 0;
        long lTempCat = 0;
        int iTempCol = 0;

        String[] TagStack = new String[10];
        int stackPointer = 0;
        TagStack[0] = "";

        // Text is applied to the workout at iTempTraining, which starts at the last existing
        // entry; on an empty list it is -1 and text seen before the first "training" tag is
        // ignored.
        int size = listTraining.size();

        try {
            // aktuellen Workout Index durchzählen
            int iTempTraining = size - 1;

            int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        stackPointer++;
                        Math.min(stackPointer, 9);
                        // The tag stack lets a TEXT event find the name of the element that
                        // encloses it.
                        TagStack[stackPointer] = xpp.getName();

                        // Neues Workout anlegen, Atribute sind immer vorn, also
                        // muss hier auch ein neues angelegt werden
                        if (TagStack[stackPointer].equals("training")) {
                            clsWorkout sessTemp = new clsWorkout((appMain) actMain.getApplication());
                            listTraining.add(sessTemp);
                            iTempTraining++;
                        }

                        // The temporary attribute values are not reset between tags, so a unit
                        // with no "time" or "type" attribute takes the last value seen in the
                        // document.
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            switch (xpp.getAttributeName(i)) {
                                case "time":
                                    lTempTime = 1000*Long.parseLong(xpp.getAttributeValue(i));
                                    break;
                                case "type":
                                    // Any type other than "work" counts as 0, which ToHTML shows
                                    // as a pause.
                                    if(xpp.getAttributeValue(i).equals("work"))
                                        lTempType = 1;
                                    else
                                        lTempType = 0;
                                    break;
                                case "color":
                                    iTempCol = Integer.parseInt(xpp.getAttributeValue(i));
                                    break; // tempCol ist der Index in das color array pastelcolors
                                case "cat":
                                    lTempCat = Long.parseLong(xpp.getAttributeValue(i));
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if(eventType == XmlPullParser.END_TAG) {
                        stackPointer--;
                        Math.max(stackPointer, 0);
                    } else if(eventType == XmlPullParser.TEXT) {
                        // The "color" element text sets the workout's colour, while the "color"
                        // attribute above sets the colour of the following unit.
                        if(iTempTraining >= 0) {
                            switch(TagStack[stackPointer]) {
                                case "name":
                                    listTraining.get(iTempTraining).CreateSession(xpp.getText());
                                    break;
                                case "color":
                                    listTraining.get(iTempTraining).SetColor(Integer.parseInt(xpp.getText()));
                                    break;
                                case "desc":
                                    listTraining.get(iTempTraining).SetDesc(xpp.getText());
                                    break;
                                case "yt":
                                    listTraining.get(iTempTraining).SetYT(xpp.getText());
                                    break;
                                case "rounds":
                                    listTraining.get(iTempTraining).SetTrainingRounds(Long.parseLong(xpp.getText()));
                                    break;
                                case "unit":
                                    clsExercise unitTemp = new clsExercise();
                                    unitTemp.CreateUnit(lTempType, lTempCat, lTempTime, xpp.getText(), iTempCol);
                                    listTraining.get(iTempTraining).AddTrainingUnit(unitTemp);
                                    break;
                                case "cooldown":
                                    listTraining.get(iTempTraining).SetCoolDown(1000*Long.parseLong(xpp.getText()));
                                    break;
                                case "prep":
                                    listTraining.get(iTempTraining).SetPrepTime(1000*Long.parseLong(xpp.getText()));
                                    break;
                            }
                        }
                    }
                    // A parser exception ends the whole read, but the workouts added before it
                    // stay in the list.
                    try {
                        eventType = xpp.next();
                    } catch (IOException e) {
                        Log.i("ReadTraining", "IO Error");
                    }
                }
                System.out.println("End document");
        } catch (XmlPullParserException e) {
            Log.i("ReadTraining", "Error Pull Parsing XML");
        }

        Log.i("ReadTraining", "Done");

    }



    /**
     * Overwrites the user's workout file with the given text; MODE_PRIVATE replaces the old
     * content rather than appending, so callers must pass the complete document.
     */
    private void WriteToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(actMain.openFileOutput("EignesTraining.xml", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.flush();
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }


    /**
     * Returns the whole file with a line separator after each line, or "" when the file is missing
     * or cannot be read.
     */
    private String ReadFromFile(String fName) {

        String ret = "";

        try {
            InputStream inputStream = actMain.openFileInput(fName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                    stringBuilder.append(System.getProperty("line.separator"));
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }



    // ************************************************************
    // Suche Training lesen und Countdown zusammenstöpseln
    // ************************************************************

    public void ChooseTraining(int chosenTraining, long deltaTime) {
        // An index outside the list falls back to workout 0, so the list must not be empty.
        if(chosenTraining >= 0 && chosenTraining < listTraining.size())
            iCurrTraining = chosenTraining;
        else
            iCurrTraining = 0;

        // Cancelling the old timer first keeps two timers from updating the shared fields at once.
        if (timerSession != null) {
            timerSession.cancel();
            timerSession = null;
        }

        sTitle = "Bereit!";
        lStartDelta = deltaTime;
        lCurrTotalTime = listTraining.get(iCurrTraining).GetTotalTime();
        lElapsedTime = lStartDelta;
        lRemainingTime = lCurrTotalTime - lElapsedTime;
        // Brings the workout's state to the start offset before the first tick arrives.
        listTraining.get(iCurrTraining).UpdateTraining(deltaTime);

        // The timer covers only the part left after deltaTime and ticks every 100 ms. It is built
        // here but only started by StartTraining. Example: a total of 300000 ms and a delta of
        // 60000 ms give a 240000 ms timer; a tick with 200000 ms left gives an elapsed time of
        // 100000 ms.
        timerSession = new CountDownTimer(lCurrTotalTime-deltaTime, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                lElapsedTime = lCurrTotalTime - millisUntilFinished;
                lRemainingTime = millisUntilFinished;
                listTraining.get(iCurrTraining).UpdateTraining((lElapsedTime));
                sTitle = listTraining.get(iCurrTraining).sTitle;
            }

            @Override
            public void onFinish() {
                listTraining.get(iCurrTraining).UpdateFinished();
            }
        };
    }

    /**
     * Removes one workout from the user's file by text search and writes the file back;
     * listTraining itself is left unchanged. The workout's name, enclosed as ">name<", must occur
     * in that file.
     */
    public void DeleteTraining(int deleteID) {
        if(actMain != null) {
            String newTraining = ReadFromFile("EignesTraining.xml");
            int centerIndex = newTraining.indexOf(">" + this.listTraining.get(deleteID).sWorkoutName + "<");
            String restTraining = newTraining.substring(centerIndex, newTraining.length());
            // The value 11 is the length of "</training>", so the remainder starts right after the
            // closing tag of the deleted workout.
            restTraining = restTraining.substring(restTraining.indexOf("</training>")+11,
                                                  restTraining.length());

            newTraining = newTraining.substring(0, centerIndex);
            // Cuts back to the "<training>" that opens the deleted workout, so the text from that
            // tag to its closing tag is dropped.
            newTraining = newTraining.substring(0, newTraining.lastIndexOf("<training>"));

            newTraining += restTraining;

            WriteToFile(newTraining);
        }
    }

    /**
     * Exact, case-sensitive match against the names of predefined and user workouts alike.
     */
    public boolean DoesItExist(String sName) {
        boolean ret = false;
        for(int i=0; i < listTraining.size(); i++) {
            if(sName.equals(listTraining.get(i).sWorkoutName)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Shows hours only from one hour up. Example: 3725000 ms gives "01:02:05", and 125000 ms gives
     * "02:05".
     */
    public String ConvertHMS(long millisecs) {
        return (millisecs >= 3600000) ? String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millisecs),
                TimeUnit.MILLISECONDS.toMinutes(millisecs) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millisecs) % TimeUnit.MINUTES.toSeconds(1))
                : String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millisecs) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millisecs) % TimeUnit.MINUTES.toSeconds(1));

    }


    /**
     * Toggles between running and paused. Starting rebuilds the timer from lStartDelta, so a
     * resumed session continues where it stopped; pausing adds the time run since lLastStart.
     * Example: a delta of 10000 ms plus 5000 ms of running gives 15000 ms for the next start.
     */
    public void StartTraining() {
        if(!bTimerRunning) {
            ChooseTraining(iCurrTraining, lStartDelta);
            timerSession.start();
            lLastStart = SystemClock.elapsedRealtime();
            bTimerRunning = true;
        } else {
            lStartDelta += SystemClock.elapsedRealtime() - lLastStart;
            timerSession.cancel();
            bTimerRunning = false;
        }
    }

    /**
     * While iFoundUnit is -1, the value getCurrExe maps to the cooldown entry, the exercise
     * countdown equals the remaining workout time; otherwise it is the workout's per-exercise
     * remainder. Both are returned in whole seconds.
     */
    public long GetExeRemaining() {
        long ret;
        if(listTraining.get(iCurrTraining).iFoundUnit == -1)
            ret = lRemainingTime / 1000;
        else
            ret =  listTraining.get(iCurrTraining).lExeRemaining / 1000;
        return ret;
    }

    public long GetWorkoutRemaining() {
        return lRemainingTime / 1000;
    }

    public long GetWorkoutElapsed() {
        return lElapsedTime / 1000;
    }

    /**
     * Seconds per segment in play order: prep, every unit of every round, then cooldown. Example:
     * 3 rounds of 4 units give 14 entries. GetNameData and GetColorData return arrays of the same
     * length and order.
     */
    public float[] GetTimeData() {
        // Gib ein Array von Längen der Übungen weiter für die Zeichnung
        int totExe = (int)(listTraining.get(iCurrTraining).lNumRounds *
                            listTraining.get(iCurrTraining).listTraining.size() + 2);
        int cExe = 0;
        float[] data = new float[totExe];
        data[cExe++] = (float)listTraining.get(iCurrTraining).lPrepTime / 1000.0f;
        for(int i = 0; i < listTraining.get(iCurrTraining).lNumRounds; i++) {
            for(int j = 0; j < listTraining.get(iCurrTraining).listTraining.size(); j++) {
                data[cExe++] = (float)listTraining.get(iCurrTraining).listTraining.get(j).lNeededTime / 1000.0f;
            }
        }
        data[cExe] = (float)listTraining.get(iCurrTraining).lCoolDown / 1000.0f;

        return data;
    }

    public String[] GetNameData() {
        // Gib ein Array von Namen der Übungen weiter für die Zeichnung
        int totExe = (int)(listTraining.get(iCurrTraining).lNumRounds *
                listTraining.get(iCurrTraining).listTraining.size() + 2);
        int cExe = 0;
        String[] data = new String[totExe];
        data[cExe++] = "Get Ready!";
        for(int i = 0; i < listTraining.get(iCurrTraining).lNumRounds; i++) {
            for(int j = 0; j < listTraining.get(iCurrTraining).listTraining.size(); j++) {
                data[cExe++] = listTraining.get(iCurrTraining).listTraining.get(j).sName;
            }
        }
        data[cExe] = "Cooldown!";

        return data;
    }

    public int[] GetColorData(Context context) {
        // Gib ein Array von Farben der Übungen weiter für die Zeichnung
        long lNumRounds = listTraining.get(iCurrTraining).lNumRounds;
        int totExe = (int)(lNumRounds * listTraining.get(iCurrTraining).listTraining.size() + 2);
        int cExe = 0;
        int data[] = new int[totExe];
        int colors[] = context.getResources().getIntArray(R.array.pastelcolors);
        data[cExe++] = context.getResources().getColor(R.color.getReady);
        for(int i = 0; i < listTraining.get(iCurrTraining).lNumRounds; i++) {
            for(int j = 0; j < listTraining.get(iCurrTraining).listTraining.size(); j++) {
                // The unit's iColor is an index into the pastelcolors array, so it must be lower
                // than that array's length.
                data[cExe++] = colors[listTraining.get(iCurrTraining).listTraining.get(j).iColor];
            }
        }
        data[cExe] = context.getResources().getColor(R.color.cooldown);

        return data;
    }

    /**
     * Same as the pause branch of StartTraining, but unconditional; timerSession must already
     * exist, which means ChooseTraining or StartTraining has run.
     */
    public void ForceStopTraining() {
        lStartDelta += SystemClock.elapsedRealtime() - lLastStart;
        timerSession.cancel();
        bTimerRunning = false;
    }

    /**
     * Moves the session back to the start of the current exercise and leaves it paused. The
     * running time is added first, so the workout sees the true position when it computes the
     * jump.
     */
    public void ResetTraining() {
        if(bTimerRunning) {
            lStartDelta += SystemClock.elapsedRealtime() - lLastStart;
            lStartDelta = listTraining.get(iCurrTraining).GetTimeToCurrentExercise(lStartDelta);
        } else {
            lStartDelta = listTraining.get(iCurrTraining).GetTimeToCurrentExercise(lStartDelta);
        }
        // Unit starts count from the end of prep; only during prep are they workout times.
        if(listTraining.get(iCurrTraining).iFoundUnit != -2) lStartDelta += listTraining.get(iCurrTraining).lPrepTime;

        // The new lLastStart and the rebuilt timer make the next StartTraining resume at the new
        // offset; the timer is cancelled right away so the session stays paused.
        lLastStart = SystemClock.elapsedRealtime();
        ChooseTraining(iCurrTraining, lStartDelta);
        timerSession.cancel();
        bTimerRunning = false;
    }

    /**
     * Same flow as ResetTraining, but the offset becomes the start of the next exercise.
     */
    public void NextTraining() {
        if(bTimerRunning) {
            lStartDelta += SystemClock.elapsedRealtime() - lLastStart;
            lStartDelta = listTraining.get(iCurrTraining).GetTimeToNextExercise(lStartDelta);
        } else {
            lStartDelta = listTraining.get(iCurrTraining).GetTimeToNextExercise(lStartDelta);
        }
        // Unit starts count from the end of prep; only during prep are they workout times.
        if(listTraining.get(iCurrTraining).iFoundUnit != -2) lStartDelta += listTraining.get(iCurrTraining).lPrepTime;

        lLastStart = SystemClock.elapsedRealtime();
        ChooseTraining(iCurrTraining, lStartDelta);
        timerSession.cancel();
        bTimerRunning = false;
    }

    /**
     * Same flow as ResetTraining, but the offset becomes the start of the previous exercise.
     */
    public void PrevTraining() {
        if(bTimerRunning) {
            lStartDelta += SystemClock.elapsedRealtime() - lLastStart;
            lStartDelta = listTraining.get(iCurrTraining).GetTimeToPreviousExercise(lStartDelta);
        } else {
            lStartDelta = listTraining.get(iCurrTraining).GetTimeToPreviousExercise(lStartDelta);
        }
        // Unit starts count from the end of prep; only during prep are they workout times.
        if(listTraining.get(iCurrTraining).iFoundUnit != -2) lStartDelta += listTraining.get(iCurrTraining).lPrepTime;

        lLastStart = SystemClock.elapsedRealtime();
        ChooseTraining(iCurrTraining, lStartDelta);
        timerSession.cancel();
        bTimerRunning = false;
    }

    /**
     * Fills the HTML template from the assets with the details of workout cNum. When the template
     * cannot be read, HTMLData stays "" and the replacements leave it empty. Template lines are
     * joined without line breaks.
     */
    public String ToHTML(int cNum) {
        String HTMLData = "";
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(actMain.getAssets().open("html/default.html"), "UTF-8"));

            // do reading, usually loop until end of file reading
            String mLine = reader.readLine();
            while (mLine != null) {
                sb.append(mLine);
                mLine = reader.readLine();
            }
            reader.close();

            HTMLData = sb.toString();

        } catch (IOException e) {
            //log the exception
            e.printStackTrace();
        }


        HTMLData = HTMLData.replace("--Trainingsbeschreibung--", listTraining.get(cNum).sDescription);
        HTMLData = HTMLData.replace("--Cooldown--", Long.toString(listTraining.get(cNum).lCoolDown / 1000));
        HTMLData = HTMLData.replace("--Rundenzahl--", Long.toString(listTraining.get(cNum).lNumRounds));

        String EXEData = "";
        for(int i = 0; i < listTraining.get(cNum).listTraining.size(); i++) {
            // Units of type 1 are listed by name; all other units are listed as "Pause" with their
            // length in seconds.
            if(listTraining.get(cNum).listTraining.get(i).lType == 1)
                EXEData += "<tr style=\"background:#ffcbdb\"> <td><b>" + listTraining.get(cNum).listTraining.get(i).sName + "</b></td><td>" +
                        Long.toString(listTraining.get(cNum).listTraining.get(i).lNeededTime / 1000) +
                        " Sekunden</td></tr>";
            else
                EXEData += "<tr style=\"background:#ffe4ea\"><td><b>Pause</b></td><td>" +
                        Long.toString(listTraining.get(cNum).listTraining.get(i).lNeededTime / 1000) +
                        " Sekunden</td></tr>";
        }

        HTMLData = HTMLData.replace("--Exercises--", EXEData);

        String YTData = "";
        // The literal "None" marks a workout without a video; any other value is placed in the
        // iframe source as is.
        if(!listTraining.get(cNum).sYTURL.equals("None")) {
            YTData = "<br>\n" +
                    "\n" +
                    "<center>\n" +
                    "    <iframe class=\"youtube-player\" type=\"text/html\" style=\"overflow:hidden;height:50%;width:100%\"\n" +
                    "            height=\"50%\" width=\"100%\"\n" +
                    "            src=\"" + listTraining.get(cNum).sYTURL + "?loop=1&modestbranding=1\" frameborder=\"0\"></iframe>\n" +
                    "</center><br>";

        }
        HTMLData = HTMLData.replace("--Youtube--", YTData);

        return HTMLData;
    }

    /**
     * The array is ordered as the lines of every unit name, then cooldown at n and prep at n+1,
     * where n is the total line count; getExeBitmapMap gives the same layout. Each picture is
     * scaled to a square of twice the radius, then encoded as PNG and decoded again.
     */
    public Bitmap[] getExeBitmaps(Context context, int radius) {
        // returns one bitmap per exercise name line of all units,
        // followed by the cooldown and the prep bitmap

        int iIndex = 0;
        for(int i = 0; i < listTraining.get(iCurrTraining).listTraining.size(); i++)
            iIndex += countLines(listTraining.get(iCurrTraining).listTraining.get(i).sName);
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inPurgeable = true;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bitmap[] retBitmaps = new Bitmap[iIndex+2];
        iIndex = 0;
        // One scaled pause bitmap is decoded here and shared by every "Pause" line.
        Bitmap pauseBMP = BitmapFactory.decodeResource(context.getResources(), exeDrawables[0], options);
        pauseBMP = Bitmap.createScaledBitmap(pauseBMP, radius * 2, radius * 2, false);
        pauseBMP.compress(Bitmap.CompressFormat.PNG, 100, out);
        pauseBMP = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
        for(int i = 0; i < listTraining.get(iCurrTraining).listTraining.size(); i++) {
            String[] sNames = splitLines(listTraining.get(iCurrTraining).listTraining.get(i).sName);
            for(int j = 0; j < sNames.length; j++) {
                int iFound = -1;
                // Without a break, the last matching entry of exeNames wins.
                for(int k = 0; k < exeNames.length; k++) {
                    if(sNames[j].equals(exeNames[k]))
                        iFound = k;
                }
                if(sNames[j].equals("Pause"))
                    retBitmaps[iIndex] = pauseBMP;
                else {
                    Bitmap loadBMP;

                    // "Work" and names not found in exeNames both use the generic work drawable.
                    if(!sNames[j].equals("Work") && iFound != -1) {
                        loadBMP = BitmapFactory.decodeResource(context.getResources(), exeDrawables[iFound], options);
                    } else {
                        loadBMP = BitmapFactory.decodeResource(context.getResources(), exeDrawableWork, options);
                    }
                    loadBMP = Bitmap.createScaledBitmap(loadBMP, radius * 2, radius * 2, false);
                    // The shared output buffer must be reset before each encode, or the bytes of
                    // the previous image would come first.
                    out.reset();
                    loadBMP.compress(Bitmap.CompressFormat.PNG, 100, out);
                    retBitmaps[iIndex] = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
                    loadBMP.recycle();
                }
                iIndex++;
            }
        }
        Bitmap loadBMP = BitmapFactory.decodeResource(context.getResources(), exeDrawableCooldown);
        loadBMP = Bitmap.createScaledBitmap(loadBMP, radius * 2, radius * 2, true);
        out.reset();
        loadBMP.compress(Bitmap.CompressFormat.PNG, 100, out);
        retBitmaps[iIndex] = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
        loadBMP.recycle();

        loadBMP = BitmapFactory.decodeResource(context.getResources(), exeDrawablePrep);
        loadBMP = Bitmap.createScaledBitmap(loadBMP, radius * 2, radius * 2, true);
        out.reset();
        loadBMP.compress(Bitmap.CompressFormat.PNG, 100, out);
        retBitmaps[iIndex+1] = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
        loadBMP.recycle();

        return retBitmaps;
    }

    /**
     * For each line of each unit name, gives its index in exeNames, or 1 when no name matches; the
     * array has one more slot than lines, and that last slot stays 0.
     */
    public int[] getExeInts() {
        int iIndex = 0;
        for(int i = 0; i < listTraining.get(iCurrTraining).listTraining.size(); i++)
            iIndex += countLines(listTraining.get(iCurrTraining).listTraining.get(i).sName);
        int[] retInts = new int[iIndex+1];
        iIndex = 0;
        for (int i = 0; i < listTraining.get(iCurrTraining).listTraining.size(); i++) {
            String[] sNames = splitLines(listTraining.get(iCurrTraining).listTraining.get(i).sName);
            for (int j = 0; j < sNames.length; j++) {
                int iFound = 1; // will be the standard if nothing found
                for (int k = 0; k < exeNames.length; k++) {
                    if (sNames[j].equals(exeNames[k]))
                        iFound = k;
                }
                retInts[iIndex] = iFound;
                iIndex++;
            }
        }

        return retInts;
    }

    /**
     * One row per unit, holding its first index in the getExeBitmaps array and its line count,
     * followed by rows for cooldown and prep. Example: units "Burpee", "Squat\nLunge" and "Pause"
     * give {0,1}, {1,2}, {3,1}, {4,1}, {5,1}.
     */
    public int[][] getExeBitmapMap() {
        int dims[] = {listTraining.get(iCurrTraining).listTraining.size() + 2, 2};
        int retInts[][] = new int[dims[0]][dims[1]];

        int iCurrIndex = 0;
        for(int i = 0; i < retInts.length - 2; i++) {
            retInts[i][0] = iCurrIndex;
            retInts[i][1] = countLines(listTraining.get(iCurrTraining).listTraining.get(i).sName);
            iCurrIndex += retInts[i][1];
        }
        retInts[retInts.length-2][0] = iCurrIndex;
        retInts[retInts.length-2][1] = 1;

        retInts[retInts.length-1][0] = iCurrIndex + 1;
        retInts[retInts.length-1][1] = 1;

        return retInts;
    }

    // unit index -1 and -2 map to the two entries following the exercises
    public int getCurrExe() {
        // A result of unitCount is the cooldown row of getExeBitmapMap, and unitCount + 1 is the
        // prep row.
        int retInt = listTraining.get(iCurrTraining).iFoundUnit;
        if(retInt == -1)
            retInt = listTraining.get(iCurrTraining).listTraining.size();
        else if(retInt == -2)
            retInt = listTraining.get(iCurrTraining).listTraining.size() + 1;

        return retInt;
    }

    private String[] splitLines(String text) {
        // Accepts CRLF, CR or LF as the separator; trailing empty lines are dropped by
        // String.split, while an empty name still gives one element.
        String[] lines = text.split("\r\n|\r|\n");
        return lines;
    }

    /**
     * Uses the same pattern as splitLines, so the sizes computed here match the arrays that the
     * bitmap and index methods fill.
     */
    private int countLines(String text) {
        String[] lines = text.split("\r\n|\r|\n");
        return lines.length;
    }
}
