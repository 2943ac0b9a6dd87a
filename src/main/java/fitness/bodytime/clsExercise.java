/*
 * Holds one step of a workout: name, duration in milliseconds, a type (1 means work to
 * clsWorkout), category id and color.
 */
package fitness.bodytime;

public class clsExercise {
    String sName;
    long lNeededTime;
    long lType;
    long lCategory;
    int iColor;


    public clsExercise(){
        sName = new String("None");
        lNeededTime =0;
        lType= 0;
        lCategory = 0;
    }

    public void CreateUnit(long type, long catID, long needed, String name, int iCol){
        iColor = iCol;
        sName = new String(name);
        lCategory = catID;
        lNeededTime = needed;
        lType = type;
    }

}
