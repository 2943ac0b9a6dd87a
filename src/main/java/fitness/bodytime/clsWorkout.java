/*
 * Models a timed workout: a prep phase, lNumRounds passes through an ordered list of exercises,
 * then a cooldown. Callers add exercises with AddTrainingUnit, set rounds, prep and cooldown, then
 * call UpdateTraining again and again with the elapsed milliseconds. GetTimeToCurrentExercise
 * finds the exercise at a time and stores it in iFoundUnit, which the other methods read right
 * after calling it. UpdateTraining sets the title and remaining time and, through appMain, lowers
 * the music and plays tones 3, 2 and 1 and then a work or pause tone at each switch.
 */
package fitness.bodytime;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class clsWorkout {
   String sWorkoutName,sDescription, sYTURL;

    public String sTitle;



    long lNumRounds,lCoolDown;

    // State Variables
    int iCurrUnit,iFoundUnit,iColor;
    long lPrepTime;

    ArrayList<clsExercise> listTraining;

    private appMain soundPlayer;
    public long lExeRemaining = 0;
    long lRoundTime;
    /**
     * Threshold of the last tone played: 4000 means none yet in this countdown, 3000, 2000 and
     * 1000 the count tones, 0 the switch tone; it keeps a tone from repeating on later updates
     * within the same second.
     */
    long lLastSound;
    int iIsOriginal;

    public clsWorkout(appMain appMainSoundPlayer){
        soundPlayer = appMainSoundPlayer;
        listTraining = new ArrayList<>();
        sWorkoutName = new String ("Kein Name");
        sDescription = new String ("Keine Beschreibung");
        sYTURL = new String("None");
        sTitle = new String("Get Ready!");
        lNumRounds = 0;
        lCoolDown = 0;
        iCurrUnit = 0; iFoundUnit =0;iColor = 0;
        lPrepTime = 10000;
        lRoundTime = 0;
        lLastSound = 4000;
        iIsOriginal = 0;
    }

    public void CreateSession(String sessName) {
        sWorkoutName = new String(sessName);
    }

    /**
     * Example: exercises of 30000 and 10000 ms, 3 rounds, prep 10000 and cooldown 60000 give 3 *
     * 40000 + 10000 + 60000 = 190000.
     */
    public long GetTotalTime(){
        long totTime = 0;
        for(int i=0;i<listTraining.size();i++){
            totTime +=listTraining.get(i).lNeededTime;
        }
        return lNumRounds*totTime+lPrepTime+lCoolDown;
    }

    /**
     * Returns the start of the current exercise, counted from the end of prep, and sets iFoundUnit
     * to its index, -2 during prep (returning 0) or -1 once all rounds are over. lRoundTime must
     * be non-zero. Example with exercises of 30000 and 10000 and prep 10000: at 85000 there are
     * 75000 ms after prep, round 1 and 35000 into it; the first exercise is passed, so the second
     * is found and 70000 returned.
     */
    public long GetTimeToCurrentExercise(long currTime){
        long timeInRound = (currTime-lPrepTime)%lRoundTime;
        // Past the last round the count stops at lNumRounds, so cooldown starts after all rounds.
        long currRound = Math.min((currTime-lPrepTime)/lRoundTime, lNumRounds);
        long timeOutRound = lRoundTime*currRound;
        iFoundUnit = -1;
        if(currTime<lPrepTime){
            iFoundUnit = -2;
            timeOutRound = 0;
        }
        else {
            if (currRound < lNumRounds){
                for(int i=0;i<listTraining.size();i++){
                    if(timeInRound<listTraining.get(i).lNeededTime)
                    {
                        iFoundUnit = i;
                        break;
                    }
                    else{
                        timeOutRound+=listTraining.get(i).lNeededTime;
                        timeInRound-=listTraining.get(i).lNeededTime;
                    }
                }
            }
        }
        return timeOutRound;
    }

    public long GetTimeToPreviousExercise(long currTime){
        long deltaTime = GetTimeToCurrentExercise(currTime);
        // Prep returns 0 unchanged, and a later exercise steps back by the length of the exercise
        // before it. Cooldown and the first exercise of a later round step back by the last
        // exercise's length, to the end of the previous round.
        if(iFoundUnit != -1 && (iFoundUnit !=0 || deltaTime<=0)){
            if(iFoundUnit>0)deltaTime-=listTraining.get(iFoundUnit-1).lNeededTime;
        }
        else{
            deltaTime -=listTraining.get(listTraining.size()-1).lNeededTime;
        }
        return deltaTime;
    }

    public long GetTimeToNextExercise(long currTime){
        long deltaTime = GetTimeToCurrentExercise(currTime);
        // Adds the current exercise's length; during prep lPrepTime is returned, and in cooldown
        // the value is left as it was.
        if(iFoundUnit>-1 ){
            deltaTime+=listTraining.get(iFoundUnit).lNeededTime;
        }
        else if(iFoundUnit ==-2){
            deltaTime = lPrepTime;
        }
        return deltaTime;
    }

    public void UpdateTraining(long currTime){
        // The start of the current exercise minus the time since prep ended, so it is minus the
        // time already spent in it: at 55000 with the example workout it is 40000 - 45000 = -5000,
        // and adding 30000 below leaves 25000.
        long timeRound = GetTimeToCurrentExercise(currTime)-(currTime-lPrepTime);

        if(iFoundUnit ==-2){
            sTitle = "Get Ready!";
            lExeRemaining = lPrepTime-currTime;

            // In the last second of prep it plays the work or pause tone of the first exercise
            // once, restores the music and marks the switch tone as played.
            if(lExeRemaining< 1000) {
                if(lLastSound >=lExeRemaining) {
                    if(listTraining.get(0).lType ==1)
                    {
                        soundPlayer.PlaySoundWork();
                    }
                    else {
                        soundPlayer.PlaySoundPause();
                    }
                    soundPlayer.resetVolume();
                    lLastSound = 0;
                }
            }
            else if(lExeRemaining < 4000){
                if(lLastSound > lExeRemaining)
                {
                    soundPlayer.lowerVolume();
                    if(lExeRemaining >=3000){
                        soundPlayer.PlaySoundNr(3);
                        lLastSound =3000;}
                    else if(lExeRemaining >=2000){
                        soundPlayer.PlaySoundNr(2);
                        lLastSound =2000;}
                    else{
                        soundPlayer.PlaySoundNr(1);
                        lLastSound =1000;}
                }
            }
            else{
                // Re-arms the countdown while more than 4 seconds of prep remain.
                lLastSound =4000;
            }

        }
        else {
            if(iFoundUnit==-1){
                // After the rounds timeRound is the negative time past the last round, so adding
                // the cooldown gives the time left overall.
                timeRound +=lCoolDown;
                sTitle = "Cooldown!";
            }
            else {
                timeRound+=listTraining.get(iFoundUnit).lNeededTime;
                // Round label: 45000 ms after prep with a 40000 ms round gives "2/3" for three
                // rounds.
                sTitle = Long.toString ((currTime-lPrepTime)/lRoundTime+1)+"/"+Long.toString(lNumRounds);
            }

            if(timeRound < 1000) {
                int iResetUnit = iFoundUnit;
                if (iFoundUnit == -1) {
                    sTitle = "Fertig!";
                }
                else {
                    // Re-runs the lookup at the start of the next exercise, made absolute again by
                    // adding lPrepTime, so iFoundUnit names the coming exercise or -1 and the
                    // switch tone below matches its type; iResetUnit restores the field
                    // afterwards.
                    GetTimeToCurrentExercise(GetTimeToNextExercise(currTime) + lPrepTime);
                }
                if (lLastSound >= timeRound && iFoundUnit >= 0) {
                    if (listTraining.get(iFoundUnit).lType == 1) {
                        soundPlayer.PlaySoundWork();
                    } else {
                        soundPlayer.PlaySoundPause();
                    }
                    soundPlayer.resetVolume();
                    lLastSound = 0;
                }
                else if (lLastSound >= timeRound && iFoundUnit == -1)
                {
                    soundPlayer.PlaySoundPause();
                    soundPlayer.resetVolume();
                    lLastSound = 0;
                }
                iFoundUnit  =iResetUnit;
            }
            else if(timeRound <4000){
                    soundPlayer.lowerVolume();
                    if(lLastSound > timeRound)
                    {
                        if(timeRound >=3000){
                            soundPlayer.PlaySoundNr(3);
                            lLastSound =3000;}
                        else if(timeRound >=2000){
                            soundPlayer.PlaySoundNr(2);
                            lLastSound =2000;}
                        else{
                            soundPlayer.PlaySoundNr(1);
                            lLastSound =1000;}
                    }
            }

            // Once more than a second is left beyond the last tone's threshold, as after a switch
            // into a new exercise, the count is re-armed.
            if(lLastSound+1000<timeRound){
                lLastSound = 4000;
            }

            lExeRemaining=timeRound;
        }
    }

    public void UpdateFinished (){
        // Brings the music back to full volume in case a countdown left it lowered.
        soundPlayer.resetVolume();
    }



    /**
     * Uses hours only from one hour on: 3725000 ms becomes 01:02:05 and 125000 ms becomes 02:05.
     */
    public String ConvertHMS(long millisecs){
        String sTime;
        if(millisecs >= 60*60*1000)sTime = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours( millisecs),
                TimeUnit.MILLISECONDS.toMinutes( millisecs) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds( millisecs) % TimeUnit.MINUTES.toSeconds(1)                );
        else sTime = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes( millisecs) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds( millisecs) % TimeUnit.MINUTES.toSeconds(1)                );
        return sTime;
    }

    public void SetTrainingRounds(long numRounds){
        lNumRounds =numRounds;
    }
    public void SetPrepTime(long preptime){
          lPrepTime=preptime;
    }
    public void SetCoolDown(long coolDown){
        lCoolDown=coolDown;
    }
    public void SetDesc(String sDesc){
        sDescription=sDesc;
    }
    public void SetYT(String sYT){
        sYTURL=sYT;
    }
    public void SetColor(int iCol) {
        iColor=iCol;
    }
    /**
     * Sums all exercise lengths; GetTimeToCurrentExercise divides by this value.
     */
    public void UpdateRoundTime(){
        lRoundTime = 0;
        for(int i=0;i<listTraining.size();i++){
            lRoundTime +=listTraining.get(i).lNeededTime;
        }
    }

    /**
     * Adding an exercise recomputes the round time, so round lookups see the new length.
     */
    public void AddTrainingUnit(clsExercise trainingUnit) {
        listTraining.add(trainingUnit);
        UpdateRoundTime();
    }
}
