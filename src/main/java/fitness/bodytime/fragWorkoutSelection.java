/*
 * Builds a workout by drag and drop: entries are dragged from a left-hand catalogue (one pause row
 * above the exercise rows) into a right-hand training list, where they can be reordered, merged,
 * dropped back to remove them, or given a new duration. Touches on the root view and on all three
 * lists go to onTouchAll, which uses the raw screen X against the screen midpoint to pick the list
 * and hit-tests its rows. A press, hold and move runs a state machine kept in fields; it shows a
 * floating label and an insert or merge marker, and the release edits the working list. Short taps
 * open an info dialog (double tap on the catalogue) or a time picker (right edge of a training
 * row). Confirming hands the working list to a new workout, passes it to the host activity and
 * removes the fragment; each dialog gets a blurred snapshot of the main layout as its background.
 */
package fitness.bodytime;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Drag state lives in fields because each MotionEvent arrives in a separate call; the down event
 * fills iDragIndex, iFromList and cDragExe, and the later move and up events read them.
 */
public class fragWorkoutSelection extends Fragment {

	/**
	 * Host activity, set in onAttach; it supplies resources, the display size, the application
	 * object and createTraining.
	 */
	private actCreateTraining actMain;

    /**
     * Holds the row of the previous short tap, so the next tap can be recognised as a double tap;
     * showExerciseDialog also uses it as an index into resource arrays after the up handler has
     * shifted it.
     */
    public int iDoubleClickIndex = 0;

	private ListView listPause;
	private ListView listExe;
	private ListView listTraining;

	private FrameLayout layout;
	private View rootView;

	private Button btnCreate;

	private TextView exeLabel;

	private ImageView imgTutorial;

    /**
     * Holds exactly one entry, the pause built from index 0 of the resource arrays.
     */
    private ArrayList<clsExercise> arrayListPause;
	/**
	 * Catalogue entries; list position p comes from resource index p + 1, because index 0 is the
	 * pause.
	 */
	private ArrayList<clsExercise> arrayListExe;
	/**
	 * Working copy of the workout being edited; every drop, removal and time change edits this
	 * list, and listTraining displays it.
	 */
	private ArrayList<clsExercise> arrayListTraining;
	/**
	 * Receives arrayListTraining when the user confirms; populateLists replaces it with a new
	 * workout object.
	 */
	private clsWorkout cTraining;
	/**
	 * A fresh copy of the pressed row's fields, made on each press that hits a row; this copy is
	 * what a drop inserts, so catalogue objects never enter the training list.
	 */
	private clsExercise cDragExe;

	private adptExercises arrayAdapterPause;
	private adptExercises arrayAdapterExe;
	private adptTraining arrayAdapterTraining;

	private FrameLayout.LayoutParams params;
	private ImageView imgDrag, imgInsert, imgMerge;

	/**
	 * Parallel resource arrays: sNames gives names, and iNames gives both the palette index stored
	 * as iColor and, when negative, marks a catalogue row that hit-testing ignores.
	 */
	private String[] sNames;
	private int[] iNames;

    /**
     * Both defaults are replaced in populateLists: PAUSE_HEIGHT by the measured row height,
     * DND_INSERT_SPACE by a quarter of it.
     */
    private int DND_INSERT_SPACE = 40;
    private int PAUSE_HEIGHT = 40;

	/**
	 * Scaled marker widths that keep each bitmap's aspect ratio at DND_HEIGHT pixels high; they
	 * are used to centre the markers over a row.
	 */
	private int iInsertWidth, iMergeWidth;
	private final static int DND_HEIGHT = 120;

    /**
     * NEW_TRAINING (-1) starts an empty list; any other value indexes the application's stored
     * workouts.
     */
    private int iCurrTraining = -1;

	/**
	 * Adapter position of the row pressed on ACTION_DOWN, or -1 when the press hit no row; -1
	 * disables the move and up handling.
	 */
	private int iDragIndex = 0;
    /**
     * Set on each ACTION_DOWN from the side of the screen; a press on the pause list counts as
     * EXE_LIST.
     */
    private final static int NO_LIST = -1,
            EXE_LIST = 0,
            TRAINING_LIST = 1;
    private int iFromList = NO_LIST;

    /**
     * lStartHold times the current press against DRAG_CUTOFF; lStartDouble times the gap since the
     * last short tap against DOUBLE_CUTOFF.
     */
    private long lStartHold;
    private long lStartDouble;

    /**
     * Lets a measured row report its natural height with no parent limit.
     */
    private final static int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED);

    /**
     * A press sets START_DRAGGING; after the hold time it either becomes IS_DRAGGING or is
     * cancelled to NOT_DRAGGING by vertical movement; a release resets it.
     */
    private int iDragState = 0;
    private final static int NOT_DRAGGING = 0,
            START_DRAGGING = 1,
            IS_DRAGGING = 2;
    /**
     * iMidAxis splits the screen between the lists; iTimeAxis lies at 90% of the width. For a 1080
     * px screen: 540 and 540 + 432 = 972.
     */
    private int iMidAxis = 0;
    private int iTimeAxis = 0;

    /**
     * Set while moving over the training list and read on release to choose between inserting and
     * merging.
     */
    private final static int DO_INSERT = 0,
            DO_MERGE = 1;
    private int iCurrAction = 0;

    private final static int NEW_TRAINING = -1;
    /**
     * lType value given to every catalogue entry; the pause has 0, so two adjacent entries of this
     * type mean no pause between them.
     */
    private final static int CUSTOM_EXE = 1;

    /**
     * Raw Y of the press, compared on move to tell a scroll from a drag.
     */
    private int iDownY = 0;

    /**
     * Pixels of vertical travel that cancel a drag once the hold time has passed.
     */
    private final static int DRAG_Y_CUTOFF = 60;
    /**
     * Milliseconds a press must last before a move starts a drag, and the limit below which a
     * release counts as a tap.
     */
    private final static int DRAG_CUTOFF = 300;
    /**
     * Maximum milliseconds between two taps for them to count as a double tap.
     */
    private final static int DOUBLE_CUTOFF = 500;

    /**
     * Stores the host activity; any other activity type fails here with a ClassCastException that
     * carries a message.
     */
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			actMain = (actCreateTraining) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "Activity must implement actCreateTraining.");
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_act_create_training,
                container, false);
        
        // Without arguments, iCurrTraining stays NEW_TRAINING and the list starts empty.
        Bundle bundle = getArguments();

        if (bundle != null) { 
          iCurrTraining = bundle.getInt("TRAINING_ID");
        }

        layout = (FrameLayout) rootView.findViewById(R.id.flayoutCreate);
        listPause = (ListView) rootView.findViewById(R.id.listPause);
        listExe = (ListView) rootView.findViewById(R.id.listExe);
        listTraining = (ListView) rootView.findViewById(R.id.listTraining);
        btnCreate = (Button) rootView.findViewById(R.id.btnCreate);

        // Uses the full display width, so the axes assume the fragment spans the screen
        // horizontally.
        Display display = actMain.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        iMidAxis = size.x / 2;
        iTimeAxis = iMidAxis + (iMidAxis * 8 / 10);

        // This label is not moved; it is restyled and its drawing cache is copied into each new
        // drag image, which is why caching is turned on here.
        exeLabel = (TextView) rootView.findViewById(R.id.txtExe);
        exeLabel.setWidth(iMidAxis);
        exeLabel.setDrawingCacheEnabled(true);
        exeLabel.invalidate();
        
        // Both lists are sized to half the screen so that a raw X below iMidAxis always lands on
        // the left list.
        ViewGroup.LayoutParams lp = listExe.getLayoutParams();
        lp.width = iMidAxis;
        listExe.setLayoutParams(lp);

        lp = listTraining.getLayoutParams();
        lp.width = iMidAxis;
        listTraining.setLayoutParams(lp);

        // Shared by every overlay image; the images are placed with padding, not margins, so the
        // same wrap-content params serve for all of them.
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // Example of the scaling: a 200×100 bitmap becomes (200 * 120) / 100 = 240 px wide at 120
        // px high.
        imgInsert = new ImageView(actMain.getApplicationContext());
        Bitmap bmi = BitmapFactory.decodeResource(actMain.getResources(),
                R.drawable.insert);
        iInsertWidth = (bmi.getWidth() * DND_HEIGHT) / bmi.getHeight();
        imgInsert.setImageBitmap(Bitmap.createScaledBitmap(bmi, iInsertWidth,
                DND_HEIGHT, false));
        imgInsert.setPadding(0, 0, 0, 0);
        imgInsert.invalidate();

        imgMerge = new ImageView(actMain.getApplicationContext());
        bmi = BitmapFactory.decodeResource(actMain.getResources(),
                R.drawable.merge);
        iMergeWidth = (bmi.getWidth() * DND_HEIGHT) / bmi.getHeight();
        imgMerge.setImageBitmap(Bitmap.createScaledBitmap(bmi, iMergeWidth,
                DND_HEIGHT, false));
        imgMerge.setPadding(0, 0, 0, 0);
        imgMerge.invalidate();

        // Must run before the touch listeners are used: it creates the lists and adapters and
        // measures PAUSE_HEIGHT and DND_INSERT_SPACE.
        populateLists();

        // Every listener lets the view handle the event first (for example list scrolling), then
        // runs onTouchAll, whose result of true consumes the event.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                return onTouchAll(v, event);
            }
        });
        listExe.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                return onTouchAll(v, event);
            }
        });
        listPause.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                return onTouchAll(v, event);
            }
        });
        listTraining.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                return onTouchAll(v, event);
            }
        });

        // The tutorial overlay stays visible until its preference flag is stored; the first touch
        // on it hides it and stores the flag.
        imgTutorial = (ImageView) rootView.findViewById(R.id.imageTutorial);
        boolean hasTutorial = getActivity().getSharedPreferences
                ("BodyTimePrefFile", Activity.MODE_PRIVATE)
                .getBoolean("tutorial_workout", false);
        if (hasTutorial) {
            imgTutorial.setVisibility(View.GONE);
        }

        imgTutorial.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                v.setVisibility(View.GONE);
                SharedPreferences settings = getActivity()
                        .getSharedPreferences("BodyTimePrefFile", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("tutorial_workout", true);
                editor.commit();
                return true;
            }
        });

        // Needs a non-empty list; otherwise only a toast is shown.
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (arrayListTraining.size() > 0) {
                    String alertText = "Soll das Workout erstellt werden?";
                    int i;
                    // iLast starts at the last index, so the first pass compares the last entry
                    // with the first, and each later pass compares entry i with entry i - 1. For
                    // [exercise, pause, exercise] the first pass already finds two CUSTOM_EXE
                    // entries and names entries 3 and 1, adding the last-exercise hint because i
                    // is 0.
                    int iLast = arrayListTraining.size() - 1;
                    // Warn if two exercises follow each other without a pause
                    for (i = 0; i < arrayListTraining.size(); i++) {
                        if (arrayListTraining.get(i).lType == CUSTOM_EXE
                                && arrayListTraining.get(iLast).lType ==
                                CUSTOM_EXE) {
                            alertText = "Zwischen Übung " +
                                    Integer.toString(iLast + 1);
                            if (i == 0) alertText += " (Letzte Übung)";
                            alertText += " und Übung " + Integer.toString(i + 1);
                            alertText += " ist keine Pause, soll " +
                                    "trotzdem das Training erstellt werden?";
                            break;
                        }
                        iLast = i;
                    }

                    // The dialog is shown with either the plain question or the first warning
                    // found; confirming follows the same path in both cases.
                    ShowYesNo(alertText);
                } else {
                    Toast.makeText(actMain, "Es fehlen noch Übungen",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
	}

	/**
	 * Asks for confirmation in a full-screen dialog; Yes hands the working list to a new workout
	 * through the activity and removes this fragment, and No only closes the dialog.
	 */
	public void ShowYesNo(String txtDisplay) {
        final View content = rootView.findViewById(R.id.layMainDraw);
        final Dialog dlgQuick = new Dialog(getActivity(),
                R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgQuick.setContentView(R.layout.dialog_yes_no);

        // A zero width means the layout has not been measured yet, so the blur waits for the next
        // global layout pass; the listener removes itself so it blurs only once. The dialog is
        // shown right away either way.
        if (content.getWidth() > 0) {
            Bitmap image = clsBlurBuilder.blur(content);
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                dlgQuick.findViewById(R.id.layMain)
                        .setBackgroundDrawable(
                                new BitmapDrawable(getResources(), image));
            } else {
                dlgQuick.findViewById(R.id.layMain)
                        .setBackground(
                                new BitmapDrawable(getResources(), image));
            }
        } else {
            content.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    Bitmap image = clsBlurBuilder.blur(content);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        dlgQuick.findViewById(R.id.layMain)
                                                .setBackgroundDrawable(new
                                                        BitmapDrawable
                                                        (getResources(), image));
                                    } else {
                                        dlgQuick.findViewById(R.id.layMain)
                                                .setBackground(new BitmapDrawable
                                                        (getResources(), image));
                                    }
                                }
                            }
                    );
        }

        Button b1 = (Button) dlgQuick.findViewById(R.id.btnYes);
        Button b2 = (Button) dlgQuick.findViewById(R.id.btnNo);

        TextView txtName = (TextView) dlgQuick.findViewById(R.id.txtDialog);
        txtName.setText(txtDisplay);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is only handed on at confirmation. Until then every drop and removal
                // touches the working copy.
                cTraining.listTraining = arrayListTraining;
                // createTraining runs before the fragment removes itself, while actMain is still
                // attached.
                actMain.createTraining(cTraining);
                dlgQuick.dismiss();
                removeSelf();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgQuick.dismiss();
            }
        });

        dlgQuick.show();
    }

    /**
     * Takes this fragment off the activity's fragment manager in one committed transaction.
     */
    public void removeSelf() {
        actMain.getSupportFragmentManager().beginTransaction().remove(this)
                .commit();
    }

	/**
	 * Rebuilds all three lists and their adapters from the resource arrays, copies the chosen
	 * workout's entries into the working list, and measures one catalogue row to size the pause
	 * band and the insert zones.
	 */
	public void populateLists() {
		arrayListExe = null;
		arrayListTraining = null;
        // Starts with an empty drag copy so the dialogs find an object before the first press.
        cDragExe = new clsExercise();

		sNames = getResources().getStringArray(R.array.exercise_array);
        iNames = getResources().getIntArray(R.array.exercise_type_array);

		arrayListExe = new ArrayList<clsExercise>();
        // Starts at index 1 because index 0 is the pause; for example, resource index 3 becomes
        // catalogue position 2.
        for (int i = EXE_LIST + 1; i < sNames.length; i++) {
            clsExercise nExe = new clsExercise();
            nExe.sName = sNames[i];
            nExe.lType = CUSTOM_EXE;
            nExe.iColor = iNames[i];
            // Every catalogue entry starts with the application's standard work time.
            nExe.lNeededTime = ((appMain) actMain.getApplication())
                    .lStandardWorkTime;

            arrayListExe.add(nExe);
        }

        arrayListTraining = new ArrayList<clsExercise>();
        // Only the entry references are copied; a later edit of a name or time replaces the entry
        // in the list with cDragExe instead of changing the shared object.
        if (iCurrTraining != NEW_TRAINING) {
            cTraining = ((appMain) actMain.getApplication()).mTraining.
                    listTraining.get(iCurrTraining);
            // Copies the element references into a new list, so reordering here leaves the stored
            // workout's list unchanged.
            for (int i = 0; i < cTraining.listTraining.size(); i++) {
                arrayListTraining.add(cTraining.listTraining.get(i));
            }
        }
        // Saving adds the edit as a new workout, so the loaded one keeps its own list.
        cTraining = new clsWorkout((appMain) actMain.getApplication());

        // Palette that the entries' iColor values index into.
        int[] degreeColors = actMain.getResources().
                getIntArray(R.array.pastelcolors);

        arrayAdapterExe = null;
        arrayAdapterTraining = null;
        arrayAdapterExe = new adptExercises(actMain,
                arrayListExe, degreeColors);
        arrayAdapterTraining = new adptTraining(actMain,
                arrayListTraining, degreeColors, false);

		listExe.setAdapter(arrayAdapterExe);
		listTraining.setAdapter(arrayAdapterTraining);

        arrayListPause = new ArrayList<clsExercise>();

        // The pause keeps lType 0, so it never matches CUSTOM_EXE in the pause check or in the
        // custom-name branches.
        clsExercise nExe = new clsExercise();
        nExe.sName = sNames[0];
        nExe.lType = 0;
        nExe.iColor = iNames[0];
        nExe.lNeededTime = ((appMain) actMain.getApplication())
                .lStandardPauseTime;

        arrayListPause.add(nExe);

        arrayAdapterPause = new adptExercises(actMain,
                arrayListPause, degreeColors);

        listPause.setAdapter(arrayAdapterPause);

        // Measures catalogue row 0, so at least one catalogue entry is needed. For a measured
        // height of 160 px: PAUSE_HEIGHT = 160 and DND_INSERT_SPACE = 40.
        View childView = arrayAdapterExe.getView(EXE_LIST, null, listExe);
        childView.measure(UNBOUNDED, UNBOUNDED);
        PAUSE_HEIGHT = childView.getMeasuredHeight();
        DND_INSERT_SPACE = childView.getMeasuredHeight() / 4;

	}

	/**
	 * Shared handler for every touch: it resolves the list under the finger, finds the hovered
	 * adapter position, and then runs the press, move and release steps of the drag state machine.
	 */
	public boolean onTouchAll(View v, MotionEvent event) {
        ListView currList;
        ArrayList<clsExercise> currSList;
        int iHover = -1;
        int[] listViewCoords = new int[2];
        // Raw screen coordinates, so the result does not depend on which of the four views
        // received the event.
        int mx = (int) event.getRawX();
        int my = (int) event.getRawY();
        int dragOffset = 0;

        // On the left side PAUSE_HEIGHT is added to the drag image's vertical padding; the pause
        // branch below sets it back to 0.
        if (mx < iMidAxis) {
            currList = listExe;
            currSList = arrayListExe;
            dragOffset = PAUSE_HEIGHT;
        } else {
            currList = listTraining;
            currSList = arrayListTraining;
        }

        Rect rect = new Rect();

        // Converts to list-local coordinates so that they compare with the children's hit
        // rectangles.
        currList.getLocationOnScreen(listViewCoords);
        int x = mx - listViewCoords[0];
        int y = my - listViewCoords[1];

        // Switch to the pause list when touching just above the exercise list
        if (y > -PAUSE_HEIGHT && y < 0 && mx < iMidAxis) {
            currList = listPause;
            currSList = arrayListPause;
            dragOffset = 0;
            currList.getLocationOnScreen(listViewCoords);
            x = mx - listViewCoords[0];
            y = my - listViewCoords[1];
        }

        // getChildAt counts only visible rows, so the first visible position is added to get the
        // adapter position; for example, child 1 with the first visible row at 3 gives 4.
        for (int i = 0; i < currList.getChildCount(); i++ ) {
            View child = currList.getChildAt(i);
            child.getHitRect(rect);

            if (rect.contains(x,y)) {
                iHover = i + currList.getFirstVisiblePosition();
                break;
            }
        }

        // Catalogue position p reads iNames[p + 1]; a negative value there makes the row count as
        // no hit, so it can neither start a drag nor open the info dialog.
        if (mx < iMidAxis && iHover != -1 && (iNames[iHover + 1] < 0)
                && (currList != listPause)) {
            iHover = -1;
        }

        // A press records the time and the Y position, chooses the source list by side, and
        // snapshots the hovered row; a press on no row leaves iDragIndex at -1.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lStartHold = System.currentTimeMillis();
            iDragState = START_DRAGGING;
            iDownY = my;
            if ((int) event.getRawX() < iMidAxis) {
                iFromList = EXE_LIST;
            } else {
                iFromList = TRAINING_LIST;
            }
            iDragIndex = iHover;
            if (iDragIndex != -1) {
                // Copies field by field, so later edits to the dropped entry (name, time) do not
                // reach the row it came from.
                cDragExe = new clsExercise();
                cDragExe.sName = currSList.get(iDragIndex).sName;
                cDragExe.lNeededTime = currSList.get(iDragIndex).lNeededTime;
                cDragExe.iColor = currSList.get(iDragIndex).iColor;
                cDragExe.lCategory = currSList.get(iDragIndex).lCategory;
                cDragExe.lType = currSList.get(iDragIndex).lType;
            }
        }

        // Moves do nothing until the press has lasted longer than DRAG_CUTOFF.
        if (event.getAction() == MotionEvent.ACTION_MOVE && iDragIndex != -1) {
            if ((System.currentTimeMillis() - lStartHold) > DRAG_CUTOFF) {
                // Vertical travel over 60 px before the drag starts cancels it until the next
                // press. For example, a press at Y 500 that is at Y 570 after the hold time is
                // cancelled, leaving the list free to scroll.
                if (iDragState == START_DRAGGING
                        && Math.abs(my - iDownY) > DRAG_Y_CUTOFF) {
                    iDragState = NOT_DRAGGING;
                }
                // Starting a drag colours and names the shared label, copies its drawing cache
                // into a new ImageView, and adds that image to the frame layout.
                if (iDragState == START_DRAGGING) {
                    int degreeColors[] = actMain.getResources().
                            getIntArray(R.array.pastelcolors);
                    int currCol = degreeColors[cDragExe.iColor];
                    // Set color
                    exeLabel.setBackgroundColor(currCol);
                    exeLabel.setText(cDragExe.sName);
                    exeLabel.setWidth(iMidAxis);
                    exeLabel.invalidate();

                    imgDrag = new ImageView(actMain.getApplicationContext());
                    imgDrag.setImageBitmap(exeLabel.getDrawingCache());
                    // The left padding centres the image horizontally under the finger; the top
                    // padding centres it vertically relative to the list's top edge.
                    imgDrag.setPadding(mx - exeLabel.getWidth() / 2,
                            my - exeLabel.getHeight() / 2 - listViewCoords[1] +
                                    dragOffset, 0, 0);
                    imgDrag.invalidate();
                    layout.addView(imgDrag, params);
                    iDragState = IS_DRAGGING;

                } else if (iDragState == IS_DRAGGING) { // Dragging
                    // Move the drag image to the position of the event.
                    imgDrag.setPadding(mx - exeLabel.getWidth() / 2,
                            my - exeLabel.getHeight() / 2 - listViewCoords[1] +
                                    dragOffset, 0, 0);
                    imgDrag.invalidate();

                    // Each move clears both markers, so at most one is re-added for the current
                    // position.
                    layout.removeView(imgMerge);
                    layout.removeView(imgInsert);

                    if (mx >= iMidAxis) {
                        iCurrAction = DO_INSERT;

                        // Markers appear only over a hovered right-hand row; when reordering
                        // within the training list, the row being dragged gets none.
                        if (iHover != -1
                                && (iHover != iDragIndex
                                || iFromList != TRAINING_LIST)) {
                            // Top band of DND_INSERT_SPACE inserts above, bottom band inserts
                            // below, and the middle merges. For a row from 200 to 360 with a band
                            // of 40: y 230 inserts above, y 330 inserts below, y 280 merges.
                            if ((y - rect.top) < DND_INSERT_SPACE) {
                                // Show insert
                                imgInsert.setPadding(rect.left +
                                        listViewCoords[0] +
                                        (rect.right - rect.left - iInsertWidth)
                                                / 2, rect.top - DND_HEIGHT / 2,
                                        0, 0);
                                imgInsert.invalidate();
                                iCurrAction = DO_INSERT;
                                layout.addView(imgInsert, params);
                            } else if ((rect.bottom - y) < DND_INSERT_SPACE) {
                                imgInsert.setPadding(rect.left +
                                        listViewCoords[0] +
                                        (rect.right - rect.left - iInsertWidth)
                                                / 2, rect.bottom -
                                        DND_HEIGHT / 2, 0, 0);
                                imgInsert.invalidate();
                                iCurrAction = DO_INSERT;
                                layout.addView(imgInsert,
                                        params);
                            } else {
                                // Show merge
                                imgMerge.setPadding(rect.left + listViewCoords[0]
                                        + (rect.right - rect.left - iMergeWidth)
                                                / 2, rect.top + (rect.bottom -
                                        rect.top - DND_HEIGHT) / 2, 0, 0);
                                imgMerge.invalidate();
                                iCurrAction = DO_MERGE;
                                layout.addView(imgMerge, params);
                            }
                        }
                    }
                }
            }
        }

		// A release handles taps first, then a drop if a drag was running.
		if (event.getAction() == MotionEvent.ACTION_UP && iDragIndex != -1) {
			// Short taps: double click and time editing
			if ((System.currentTimeMillis() - lStartHold) < DRAG_CUTOFF) {
				// A double tap is a second short tap on the same catalogue row within
				// DOUBLE_CUTOFF of the previous one.
				if (iFromList == EXE_LIST && iDragIndex == iDoubleClickIndex
                        && (System.currentTimeMillis() - lStartDouble) <
                        DOUBLE_CUTOFF) {
                    // Turns a catalogue position into its resource index (position p becomes p +
                    // 1); the pause row's 0 already matches resource index 0.
                    if (currList != listPause) {
                        iDoubleClickIndex++;
                    }
                    showExerciseDialog();
                }
                // A tap on the right part of a training row edits that row's time, using the copy
                // made on the press.
                if (iFromList == TRAINING_LIST && mx >= iTimeAxis) {
                    showTimeDialog();
                }
				// Stored after showExerciseDialog has read the field, so the dialog still sees the
				// shifted index.
				iDoubleClickIndex = iHover;
				lStartDouble = System.currentTimeMillis();
			}
			// Only a running drag drops; a drag cancelled by vertical movement ends without
			// changes.
			if (iDragState == IS_DRAGGING) {
				layout.removeView(imgDrag);
				layout.removeView(imgInsert);
				layout.removeView(imgMerge);

                // A release in a row's bottom band targets the next position, matching the
                // insert-below marker; for example, row 2 becomes position 3.
                if (iHover != -1 && (rect.bottom - y) < DND_INSERT_SPACE) {
                    iHover++;
                }

                // Dragging a training entry to the left half removes it.
                if (mx < iMidAxis && iFromList == TRAINING_LIST) {
                    arrayListTraining.remove(iDragIndex);
                } else if (mx >= iMidAxis && iFromList == TRAINING_LIST) {
                    // A release on the right but over no row moves the entry to the end.
                    if (iHover == -1) {
                        arrayListTraining.remove(iDragIndex);
                        arrayListTraining.add(cDragExe);
                    } else if (iCurrAction == DO_INSERT) {
                        // The copy is inserted before the original is removed. If it went in at or
                        // before the original, the original has shifted one place: dragging 4 to 1
                        // removes index 5, while dragging 1 to 4 removes index 1.
                        arrayListTraining.add(iHover, cDragExe);
                        if (iHover <= iDragIndex) {
                            arrayListTraining.remove(iDragIndex + 1);
                        } else {
                            arrayListTraining.remove(iDragIndex);
                        }
                    } else {
                        // A merge keeps the dragged entry's time and type, prefixes the hovered
                        // entry's name with a newline, puts the result in place of the hovered
                        // entry, and then removes the original dragged entry by its old index.
                        cDragExe.sName = arrayListTraining.get(iHover).sName +
                                "\n" + cDragExe.sName;
                        arrayListTraining.remove(iHover);
                        arrayListTraining.add(iHover, cDragExe);
                        arrayListTraining.remove(iDragIndex);
                    }
                } else if (mx >= iMidAxis && iFromList == EXE_LIST) {
                    // Catalogue position 0 of type CUSTOM_EXE is the custom entry: its name is
                    // cleared and showEditName appends the typed one. The pause list's row 0 has
                    // lType 0, so it takes the plain branch.
                    if (iHover == -1) {
                        if (iDragIndex == 0
                                && cDragExe.lType == CUSTOM_EXE) {
                            cDragExe.sName = "";
                            arrayListTraining.add(cDragExe);
                            showEditName(arrayListTraining.
                                    get(arrayListTraining.size() - 1));
                        } else {
                            arrayListTraining.add(cDragExe);
                        }
                    } else if (iCurrAction == DO_INSERT) {
                        if (iDragIndex == 0
                                && cDragExe.lType == CUSTOM_EXE) {
                            cDragExe.sName = "";
                            arrayListTraining.add(iHover, cDragExe);
                            showEditName(arrayListTraining.get(iHover));
                        } else {
                            arrayListTraining.add(iHover, cDragExe);
                        }
                    } else {
                        if (iDragIndex == 0
                                && cDragExe.lType == CUSTOM_EXE) {
                            // Merging with the custom entry leaves the hovered name followed by
                            // the system line separator, and the typed name is appended after it.
                            cDragExe.sName = arrayListTraining.get(iHover).
                                    sName + System.getProperty("line.separator");
                            arrayListTraining.remove(iHover);
                            arrayListTraining.add(iHover, cDragExe);
                            showEditName(arrayListTraining.get(iHover));
                        } else {
                            cDragExe.sName = arrayListTraining.get(iHover).
                                    sName + System.getProperty("line.separator")
                                    + cDragExe.sName;
                            arrayListTraining.remove(iHover);
                            arrayListTraining.add(iHover, cDragExe);
                        }

                    }
                }

				// Notify adapter
				arrayAdapterTraining.notifyDataSetChanged();
				// Each drop scrolls the training list to its last entry, whatever position was
				// changed.
				listTraining.setSelection(arrayAdapterTraining.getCount() - 1);
			}
			// Reset dragging
			iDragState = NOT_DRAGGING;
		}
		// Returns true on every path, so every event that reaches the handler is consumed.
		return true;
	}

	/**
	 * Edits cDragExe's duration in whole seconds from 1 to 600 through a horizontal picker; Set
	 * writes the copy back at iDragIndex in the training list.
	 */
	public void showTimeDialog() {
        final Dialog dlgQuick = new Dialog(actMain,
                R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgQuick.setContentView(R.layout.dialog_exercise_time);

        // Same deferred-blur background as in ShowYesNo.
        final View content = rootView.findViewById(R.id.layMainDraw);

        if (content.getWidth() > 0) {
            Bitmap image = clsBlurBuilder.blur(content);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                dlgQuick.findViewById(R.id.layMain)
                        .setBackgroundDrawable(
                                new BitmapDrawable(getResources(), image));
            } else {
                dlgQuick.findViewById(R.id.layMain)
                        .setBackground(
                                new BitmapDrawable(getResources(), image));
            }
        } else {
            content.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    Bitmap image = clsBlurBuilder.blur(content);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        dlgQuick.findViewById(R.id.layMain)
                                                .setBackgroundDrawable(
                                                new BitmapDrawable
                                                        (getResources(), image));
                                    } else {
                                        dlgQuick.findViewById(R.id.layMain)
                                                .setBackground(new BitmapDrawable
                                                        (getResources(), image));
                                    }
                                }
                            }
                    );
        }

        Button b1 = (Button) dlgQuick.findViewById(R.id.btnSet);
        Button b2 = (Button) dlgQuick.findViewById(R.id.btnCancel);
        final viewHorizontalPicker np1 =
                (viewHorizontalPicker) dlgQuick.findViewById(R.id.pickTime);

        TextView txtTitle = (TextView) dlgQuick.findViewById(R.id.textTitle);
        txtTitle.setText("Zeit für Übung '" + cDragExe.sName + "'");

        // Create the string array for the time picker
        String[] iValues = new String[600];
        // Picker item i stands for i + 1 seconds.
        for ( int i = 0; i < 600; i++ ) {
            iValues[i] = Integer.toString(i + 1);
        }

        // Converts milliseconds to seconds: 45000 ms gives 45 and selects item 44; a value outside
        // 1 to 600 selects item 49, which is 50 s.
        int iCurrValue = (int)(cDragExe.lNeededTime / 1000L);
        np1.setValues(iValues);
        if (iCurrValue > 0 && iCurrValue <= 600) {
            np1.setSelectedItem(iCurrValue - 1);
        } else {
            np1.setSelectedItem(49);
        }

        // Tapping a picker item opens free text entry for the same picker.
        np1.setOnItemClickedListener(new viewHorizontalPicker.OnItemClicked() {
            @Override
            public void onItemClicked(int index) {
                showEditText(np1);
            }
        });

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item 29 becomes 30000 ms. Replacing the entry puts the changed copy into the
                // list, because cDragExe is not the object the list held.
                if (iDragIndex >= 0) {
                    cDragExe.lNeededTime =
                            (np1.getSelectedItem() + 1) * 1000L;
                    arrayListTraining.remove(iDragIndex);
                    arrayListTraining.add(iDragIndex, cDragExe);
                    arrayAdapterTraining.notifyDataSetChanged();
                }
                dlgQuick.dismiss();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgQuick.dismiss();
            }
        });

        dlgQuick.show();
    }

	/**
	 * Shows a picture and a description for the double-tapped entry, using iDoubleClickIndex as a
	 * resource index into the application's exeDrawables and exercise_text_array.
	 */
	public void showExerciseDialog() {
        final Dialog dlgQuick = new Dialog(actMain,
                R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgQuick.setContentView(R.layout.dialog_exercise);

        // Same deferred-blur background as in ShowYesNo.
        final View content = rootView.findViewById(R.id.layMainDraw);

        if (content.getWidth() > 0) {
            Bitmap image = clsBlurBuilder.blur(content);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                dlgQuick.findViewById(R.id.layMain)
                        .setBackgroundDrawable(
                                new BitmapDrawable(getResources(), image));
            } else {
                dlgQuick.findViewById(R.id.layMain)
                        .setBackground(
                                new BitmapDrawable(getResources(), image));
            }
        } else {
            content.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    Bitmap image = clsBlurBuilder.blur(content);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        dlgQuick.findViewById(R.id.layMain)
                                                .setBackgroundDrawable(new
                                                BitmapDrawable
                                                        (getResources(), image));
                                    } else {
                                        dlgQuick.findViewById(R.id.layMain)
                                                .setBackground(new BitmapDrawable
                                                        (getResources(), image));
                                    }
                                }
                            }
                    );
        }

        Button b1 = (Button) dlgQuick.findViewById(R.id.btnDone);

        ImageView iImage = (ImageView) dlgQuick.findViewById(R.id.imgExe);
        // Indexed with the resource index computed in the up handler, so the pause uses 0 and
        // catalogue position p uses p + 1.
        iImage.setImageDrawable(getResources().
                getDrawable(((appMain)actMain.getApplication()).mTraining.
                        exeDrawables[iDoubleClickIndex]));

        TextView txtName = (TextView) dlgQuick.findViewById(R.id.txtExe);
        txtName.setText(getResources().
                getStringArray(R.array.exercise_text_array)[iDoubleClickIndex]);


        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgQuick.dismiss();
            }
        });

        dlgQuick.show();
    }

	/**
	 * Lets the user type a time in seconds and moves the picker to it, keeping it within 1 to
	 * getNumValues.
	 */
	public void showEditText(final viewHorizontalPicker picky) {
        final Dialog dlgEditTime = new Dialog(actMain,
                R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgEditTime.setContentView(R.layout.dialog_time);

        // Same deferred-blur background as in ShowYesNo.
        final View content = rootView.findViewById(R.id.layMainDraw);

        if (content.getWidth() > 0) {
            Bitmap image = clsBlurBuilder.blur(content);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                dlgEditTime.findViewById(R.id.layMain)
                        .setBackgroundDrawable(
                                new BitmapDrawable(getResources(), image));
            } else {
                dlgEditTime.findViewById(R.id.layMain)
                        .setBackground(
                                new BitmapDrawable(getResources(), image));
            }
        } else {
            content.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    Bitmap image = clsBlurBuilder.blur(content);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        dlgEditTime.findViewById(R.id.layMain)
                                                .setBackgroundDrawable
                                                        (new BitmapDrawable
                                                                (getResources(),
                                                                        image));
                                    } else {
                                        dlgEditTime.findViewById(R.id.layMain)
                                                .setBackground(new BitmapDrawable
                                                        (getResources(), image));
                                    }
                                }
                            }
                    );
        }

        Button b1 = (Button) dlgEditTime.findViewById(R.id.btnYes);
        Button b2 = (Button) dlgEditTime.findViewById(R.id.btnNo);

        final EditText edit1 = (EditText) dlgEditTime.findViewById(R.id.editTime);
        // The field starts at the picker's current value in seconds.
        edit1.setText(Integer.toString(picky.getSelectedItem() + 1));

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int iTime = 0;
                try {
                    iTime = Integer.parseInt(edit1.getText().toString());
                } catch (Exception e) {
                    // Invalid input falls back to the first value
                }
                // Clamps the value: with 600 values, 900 selects item 599 (600 s), and 0 or a
                // negative number selects item 0 (1 s).
                if (iTime <= 0) {
                    picky.setSelectedItem(0);
                } else if (iTime > picky.getNumValues()) {
                    picky.setSelectedItem(picky.getNumValues() - 1);
                } else {
                    picky.setSelectedItem(iTime - 1);
                }

                dlgEditTime.dismiss();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgEditTime.dismiss();
            }
        });

        dlgEditTime.show();
    }

	/**
	 * Appends a typed name to cExe.sName, which is empty for a new custom entry or ends with a
	 * line separator after a merge, then refreshes the training list.
	 */
	public void showEditName(final clsExercise cExe) {
        final Dialog dlgEditName = new Dialog(actMain,
                R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgEditName.setContentView(R.layout.dialog_name);

        // Same deferred-blur background as in ShowYesNo.
        final View content = rootView.findViewById(R.id.layMainDraw);

        if (content.getWidth() > 0) {
            Bitmap image = clsBlurBuilder.blur(content);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                dlgEditName.findViewById(R.id.layMain)
                        .setBackgroundDrawable(
                                new BitmapDrawable(getResources(), image));
            } else {
                dlgEditName.findViewById(R.id.layMain)
                        .setBackground(
                                new BitmapDrawable(getResources(), image));
            }
        } else {
            content.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    Bitmap image = clsBlurBuilder.blur(content);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        dlgEditName.findViewById(R.id.layMain)
                                                .setBackgroundDrawable(
                                                new BitmapDrawable
                                                        (getResources(), image));
                                    } else {
                                        dlgEditName.findViewById(R.id.layMain)
                                                .setBackground(new BitmapDrawable
                                                        (getResources(), image));
                                    }
                                }
                            }
                    );
        }

        Button b1 = (Button) dlgEditName.findViewById(R.id.btnYes);
        Button b2 = (Button) dlgEditName.findViewById(R.id.btnNo);

        final EditText edit1 = (EditText) dlgEditName.findViewById(R.id.editName);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is escaped before the length check, so the limit applies to the escaped
                // text.
                String newExe = escapeXML(edit1.getText().toString());

                // Names of 25 or more characters are cut to 22 plus "...", giving 25 characters.
                if (newExe.length() >= 25) {
                    newExe = newExe.substring(0, 22) + "...";
                }
                if (newExe.equals("")) {
                    newExe = "Unbenannt";
                }
                // Appends rather than assigns, so a merge prefix placed in sName by onTouchAll is
                // kept.
                cExe.sName += newExe;
                arrayAdapterTraining.notifyDataSetChanged();
                dlgEditName.dismiss();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a name the exercise gets the default one, as for an empty name.
                cExe.sName += "Unbenannt";
                arrayAdapterTraining.notifyDataSetChanged();
                dlgEditName.dismiss();
            }
        });

        dlgEditName.show();
    }

    /**
     * Replaces the markup characters: '&' with a space, and '<' and '>' with parentheses. All
     * three are literal in a regular expression, so replaceAll matches them as plain characters.
     */
    private String escapeXML(String inString) {
        String sRes = inString.replaceAll("&", " ");
        sRes = sRes.replaceAll("<", "(");
        sRes = sRes.replaceAll(">", ")");
        return sRes;
    }
}
