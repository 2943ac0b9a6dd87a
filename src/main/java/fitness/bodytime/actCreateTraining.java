/*
 * Builds a timed workout from on-screen pickers, a name and a description, then adds it as a
 * <training> element to a private XML file and returns to the main menu. onCreate fills every
 * picker with 1000 entries and sets defaults, or, when the intent carries extras, loads an
 * existing workout by its TRAINING_ID index and copies its color, cooldown, prep, rounds, name and
 * description into the form. currWorkout is the shared state: SelectColor writes its color and
 * createTraining fills the rest. createTraining then serializes it, reads the existing file,
 * inserts the new element before the closing root tag and writes everything back.
 */
package fitness.bodytime;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class actCreateTraining extends FragmentActivity {

	/**
	 * Nine color swatches whose array index is the color number stored in iColor; SelectColor
	 * reads all nine, so they must be filled before it runs.
	 */
	private TextView[] btnCol = new TextView[9];

	private Button btnWorkout;
	private EditText editName;
	private EditText editDescription;

	private viewHorizontalPicker pickCooldown;
	private viewHorizontalPicker pickWork;
	private viewHorizontalPicker pickPause;
	private viewHorizontalPicker pickRounds;
	private viewHorizontalPicker pickPrep;

	private ImageView imgTutorial;

	private clsWorkout currWorkout;

	/**
	 * Set only when the intent has extras; editTraining is then an index into the application's
	 * listTraining, otherwise -1.
	 */
	private boolean hasEdit = false;
	private int editTraining = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_create_training);

		((appMain) getApplication()).StartUp(this);

		// Any extras at all switch to edit mode; if TRAINING_ID is absent, Bundle.getInt yields 0
		// and the first stored workout is loaded.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			hasEdit = true;
			editTraining = extras.getInt("TRAINING_ID");
			currWorkout = ((appMain) getApplication()).mTraining.listTraining
					.get(editTraining);
		} else {
			currWorkout = new clsWorkout(((appMain) getApplication()));
		}

		// GUI auffrischen
		btnWorkout = (Button) findViewById(R.id.btnWorkout);
		btnWorkout.setOnClickListener(new View.OnClickListener() {

			// Work and pause times are stored in the application as (index + 1) * 1000 ms before
			// the selection fragment opens, so the default work index 49 gives 50000 ms.
			@Override
			public void onClick(View v) {

				((appMain) getApplication()).lStandardWorkTime = (pickWork
						.getSelectedItem() + 1) * 1000L;
				((appMain) getApplication()).lStandardPauseTime = (pickPause
						.getSelectedItem() + 1) * 1000L;

				fragWorkoutSelection frag = new fragWorkoutSelection();

				// When editing, the fragment receives the same TRAINING_ID index through its
				// arguments.
				if (hasEdit) {
					Bundle bundle = new Bundle();
					bundle.putInt("TRAINING_ID", editTraining);
					frag.setArguments(bundle);
				}

				// The fragment is added on top of createContainer and put on the back stack, so
				// Back removes it and shows the form again.
				getSupportFragmentManager().beginTransaction()
						.add(R.id.createContainer, frag, "FRAG_WORKOUT_SELECT")
						.addToBackStack(null).commit();

			}

		});

		// alle Picker initialisieren
		pickCooldown = (viewHorizontalPicker) findViewById(R.id.pickCooldown);
		pickWork = (viewHorizontalPicker) findViewById(R.id.pickWork);
		pickPause = (viewHorizontalPicker) findViewById(R.id.pickPause);
		pickRounds = (viewHorizontalPicker) findViewById(R.id.pickRounds);
		pickPrep = (viewHorizontalPicker) findViewById(R.id.pickPrep);

		editName = (EditText) findViewById(R.id.editName);
		editDescription = (EditText) findViewById(R.id.editDescription);

		// Cooldown und Zeitpickerwerte vorbereiten

		String[] sValues = new String[1000];

		// Entry i shows i + 1 seconds as m:ss, so index 0 is 0:01, index 59 is 1:00 and index 999
		// is 1000 s = 16:40.
		for (int i = 0; i < 1000; i++) {
			String minutes = Integer.toString((i + 1) / 60);
			String seconds = Integer.toString((i + 1) % 60);

			// Fuehrende Null, falls Sekunde nur 1-stellig.
			if (seconds.length() < 2)
				seconds = "0" + seconds;

			sValues[i] = minutes + ":" + seconds;
		}

		pickCooldown.setValues(sValues);
		pickWork.setValues(sValues);
		pickPause.setValues(sValues);
		pickPrep.setValues(sValues);

		// Defaults: index 299 is 5:00 cooldown, 49 is 0:50 work, 9 is 0:10 pause and prep.
		pickCooldown.setSelectedItem(299);
		pickWork.setSelectedItem(49);
		pickPause.setSelectedItem(9);
		pickPrep.setSelectedItem(9);

		// Tapping an item opens the typed-value dialog for that picker.
		pickCooldown.setOnItemClickedListener(new viewHorizontalPicker.OnItemClicked() {

			@Override
			public void onItemClicked(int pos) {
				showEditText(pickCooldown);

			}

		});

		pickWork.setOnItemClickedListener(new viewHorizontalPicker.OnItemClicked() {

			@Override
			public void onItemClicked(int pos) {
				showEditText(pickWork);
				
			}

		});

		pickPause.setOnItemClickedListener(new viewHorizontalPicker.OnItemClicked() {

			@Override
			public void onItemClicked(int pos) {
				showEditText(pickPause);
				
			}

		});

		pickPrep.setOnItemClickedListener(new viewHorizontalPicker.OnItemClicked() {

			@Override
			public void onItemClicked(int pos) {
				showEditText(pickPrep);
				
			}

		});

		String[] iValues = new String[1000];

		// Rounds picker shows 1 to 1000, so index = rounds - 1; the default index 5 means 6
		// rounds.
		for (int i = 0; i < 1000; i++) {
			iValues[i] = Integer.toString(i + 1);
		}

		pickRounds.setValues(iValues);

		pickRounds.setSelectedItem(5);

		pickRounds.setOnItemClickedListener(new viewHorizontalPicker.OnItemClicked() {

			@Override
			public void onItemClicked(int pos) {
				showEditText(pickRounds);
				
			}

		});
		
		// Farbauswahl initialisieren

		btnCol[0] = (TextView) findViewById(R.id.btnCol1);
		btnCol[1] = (TextView) findViewById(R.id.btnCol2);
		btnCol[2] = (TextView) findViewById(R.id.btnCol3);
		btnCol[3] = (TextView) findViewById(R.id.btnCol4);
		btnCol[4] = (TextView) findViewById(R.id.btnCol5);
		btnCol[5] = (TextView) findViewById(R.id.btnCol6);
		btnCol[6] = (TextView) findViewById(R.id.btnCol7);
		btnCol[7] = (TextView) findViewById(R.id.btnCol8);
		btnCol[8] = (TextView) findViewById(R.id.btnCol9);

		// Falls Workout editiert wird, Felder entsprechend besetzen.

		if (hasEdit) {

			// The edit fills a new workout, which is saved as a new entry, so the loaded one stays
			// unchanged.
			clsWorkout editWorkout = currWorkout;
			currWorkout = new clsWorkout(((appMain) getApplication()));

			SelectColor(editWorkout.iColor);
			// Stored milliseconds go back to picker indexes, e.g. lCoolDown 300000 becomes 300 s
			// and index 299.
			pickCooldown
					.setSelectedItem(((int) (editWorkout.lCoolDown / 1000)) - 1);
			pickPrep.setSelectedItem(((int) (editWorkout.lPrepTime / 1000)) - 1);
			pickRounds.setSelectedItem(((int) editWorkout.lNumRounds) - 1);

			// The loaded name gets " - Edit" appended so the saved copy can be told apart from the
			// loaded entry.
			editName.setText(editWorkout.sWorkoutName + " - Edit");
			editDescription.setText(editWorkout.sDescription);

		} else {
			// New workouts start with color 0 checked.
			SelectColor(0);
		}

		// Farbclicks abfangen

		btnCol[0].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectColor(0);

			}

		});

		btnCol[1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectColor(1);

			}

		});

		btnCol[2].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectColor(2);

			}

		});

		btnCol[3].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectColor(3);

			}

		});

		btnCol[4].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectColor(4);

			}

		});

		btnCol[5].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectColor(5);

			}

		});

		btnCol[6].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectColor(6);

			}

		});

		btnCol[7].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectColor(7);

			}

		});

		btnCol[8].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectColor(8);

			}

		});

	}

	/**
	 * Clears the text of every swatch and puts the checked icon on the one matching iCol; an index
	 * outside 0 to 8 checks none but is still stored in iColor.
	 */
	public void SelectColor(int iCol) {
		for (int i = 0; i < 9; i++) {
			btnCol[i].setText("");

			if (iCol == i) {
				btnCol[i].setText(R.string.icon_checked);
			}
		}

		currWorkout.iColor = iCol;
	}

	public void createTraining(clsWorkout nWorkout) {
		// Assigns the reference, so currWorkout shares nWorkout's unit list object.
		currWorkout.listTraining = nWorkout.listTraining;
		// Picker indexes become values: rounds index 5 gives 6, cooldown index 299 gives 300000
		// ms.
		currWorkout.lNumRounds = pickRounds.getSelectedItem() + 1;
		currWorkout.lCoolDown = (pickCooldown.getSelectedItem() + 1) * 1000L;
		currWorkout.sWorkoutName = editName.getText().toString();
		currWorkout.sDescription = editDescription.getText().toString();
		currWorkout.lPrepTime = (pickPrep.getSelectedItem() + 1) * 1000L;

		// Empty name or description is replaced by German default text before saving.
		if (currWorkout.sWorkoutName.equals("")) {
			currWorkout.sWorkoutName = "Unbenannt";
		}

		if (currWorkout.sDescription.equals("")) {
			currWorkout.sDescription = "Keine Beschreibung";
		}

		// Called once all fields are set and before serialization reads them.
		currWorkout.UpdateRoundTime();

		String sTraining = "<training>\n";
		sTraining += "<name>" + escapeXML(currWorkout.sWorkoutName) + "</name>\n";
		sTraining += "<desc>" + escapeXML(currWorkout.sDescription) + "</desc>\n";
		sTraining += "<rounds>" + Long.toString(currWorkout.lNumRounds)
				+ "</rounds>\n";
		sTraining += "<color>" + Integer.toString(currWorkout.iColor)
				+ "</color>\n";

		// Each unit becomes <unit time='s' type='…' color='n'>name</unit>; lType 1 is written as
		// work, any other value as break, and time is whole seconds with truncation, so 50000 ms
		// gives 50.
		for (int i = 0; i < currWorkout.listTraining.size(); i++) {
			sTraining += "<unit time='"
					+ Long.toString(currWorkout.listTraining.get(i).lNeededTime / 1000)
					+ "' type='";

			if (currWorkout.listTraining.get(i).lType == 1) {
				sTraining += "work";
			} else {
				sTraining += "break";
			}

			sTraining += "' color='"
					+ Integer.toString(currWorkout.listTraining.get(i).iColor);
			sTraining += "'>" + currWorkout.listTraining.get(i).sName + "</unit>\n";
		}

		// Prep and cooldown follow the units, both in seconds.
		sTraining += "<prep>" + Long.toString(currWorkout.lPrepTime / 1000)
				+ "</prep>\n";
		sTraining += "<cooldown>" + Long.toString(currWorkout.lCoolDown / 1000)
				+ "</cooldown>\n";

		sTraining += "</training>";

		String outString = "";
		String oldTraining = readFromFile();

		// An empty result means the file was missing or unreadable, so a new document with header
		// and <trainingList> root is started; otherwise String.replace puts the new element before
		// every occurrence of the closing root tag.
		if (oldTraining.equals("")) {

			outString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<trainingList>\n"
					+ sTraining + "</trainingList>";

		} else {
			outString = oldTraining.replace("</trainingList>", sTraining
					+ "</trainingList>");
		}

		// The whole file is rewritten with the combined text.
		writeToFile(outString);

		Toast.makeText(getApplicationContext(),
				currWorkout.sWorkoutName + " Workout wurde erzeugt",
				Toast.LENGTH_SHORT).show();

		// The activity is finished and the main menu started, so Back does not return to this
		// form.
		Intent i = new Intent(getApplicationContext(), actMainMenu.class);
		finish();
		startActivity(i);

	}

	/**
	 * & becomes a space and angle brackets become parentheses, so "A<B>&C" is written as "A(B) C";
	 * these characters have no special meaning in the regex, so replaceAll matches them literally.
	 */
	private String escapeXML(String inString) {
		return inString.replaceAll("&", " ").replaceAll("<", "(").replaceAll(">", ")");

	}

	/**
	 * Reads line by line and appends the platform line separator after each line, so non-empty
	 * content ends with a separator; a missing or unreadable file is only logged and returns "".
	 */
	private String readFromFile() {

		String ret = "";

		try {
			InputStream inputStream = openFileInput("EignesTraining.xml");

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString).append(
							System.getProperty("line.separator"));
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}

		return ret;
	}

	/**
	 * MODE_PRIVATE replaces any previous content; failures are only logged, so createTraining
	 * still shows its toast and leaves.
	 */
	private void writeToFile(String data) {
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					openFileOutput("EignesTraining.xml", Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.flush();
			outputStreamWriter.close();
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}
	
	/**
	 * Opens a dialog over a blurred image of createContainer to type a value directly; the field
	 * starts at index + 1, which is seconds for time pickers and the count for rounds.
	 */
	public void showEditText(final viewHorizontalPicker picky) {
		final Dialog dlgEditTime = new Dialog(actCreateTraining.this,
				R.style.Base_Theme_AppCompat_Light_DarkActionBar);

		dlgEditTime.setContentView(R.layout.dialog_time);

		// Bildschirm als Blur anzeigen
		final View content = findViewById(R.id.createContainer);

		// A width of 0 means the container is not laid out yet, so blurring waits for the next
		// global layout; the listener removes itself so it runs once.
		if (content.getWidth() > 0) {
			Bitmap image = clsBlurBuilder.blur(content);
			// setBackground exists only from API 16, older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				dlgEditTime.findViewById(R.id.layMain).setBackgroundDrawable(
						new BitmapDrawable(getResources(), image));
			} else {
				dlgEditTime.findViewById(R.id.layMain).setBackground(
						new BitmapDrawable(getResources(), image));
			}
		} else {
			ViewTreeObserver vto = content.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					Bitmap image = clsBlurBuilder.blur(content);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						dlgEditTime.findViewById(R.id.layMain)
								.setBackgroundDrawable(
										new BitmapDrawable(getResources(), image));
					} else {
						dlgEditTime.findViewById(R.id.layMain).setBackground(
								new BitmapDrawable(getResources(), image));
					}
				}
			});
		}

		Button b1, b2;

		b1 = (Button) dlgEditTime.findViewById(R.id.btnYes);
		b2 = (Button) dlgEditTime.findViewById(R.id.btnNo);

		final EditText edit1 = (EditText) dlgEditTime.findViewById(R.id.editTime);
		edit1.setText(Integer.toString(picky.getSelectedItem() + 1));

		b1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int iTime = 0;

				// Input that does not parse leaves iTime at 0, which selects the first item.
				try {
					iTime = Integer.parseInt(edit1.getText().toString());
				} catch (Exception e) {
				}

				// Input is clamped to the picker's range: 0 or less gives index 0, above the count
				// gives the last index; typing 90 in a time picker selects index 89 (1:30), typing
				// 5000 selects 999.
				if (iTime <= 0) {
					picky.setSelectedItem(0);
				} else {
					
					if (iTime - 1 >= picky.getNumValues()) {
						picky.setSelectedItem(picky.getNumValues() - 1);
					} else {
						picky.setSelectedItem(iTime - 1);
					}
					
				}

				dlgEditTime.dismiss();

			}

		});

		// Cancel closes the dialog and leaves the picker unchanged.
		b2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgEditTime.dismiss();

			}

		});

		dlgEditTime.show();
		
	}

}
