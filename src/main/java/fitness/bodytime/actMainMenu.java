/*
 * Builds the app's main menu screen: on creation it runs the application's StartUp with this
 * activity, then wires each control to an external web link, another activity or one of three
 * full-screen dialogs, fades the logo as the main scroll view scrolls, and loads a banner ad. The
 * quick-workout, settings and time-entry dialogs share one pattern: their layMain background is a
 * blurred bitmap of the createContainer view, taken at once if that view already has a width,
 * otherwise on its next layout pass. The quick-workout dialog's four pickers hold 600 entries
 * each, where index i stands for the value i+1, and its Set button passes those values to the
 * timer activity. Tapping a picker opens the time-entry dialog, which writes a clamped index back
 * into that same picker. The settings dialog reads and writes boolean flags in the
 * BodyTimePrefFile shared preferences.
 */
package fitness.bodytime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Activity whose fields hold views looked up once in onCreate; the click listeners and the scroll
 * handler read them later, so they must not be used before onCreate has run.
 */
public class actMainMenu extends Activity {

    private Button      btnQuick;
    private Button      btnList;
    private Button      btnNew;
    private Button      btnSettings;

    private TextView    btnFacebook;
    private TextView    btnInstagram;
    private TextView    btnYoutube;
    private TextView    btnInternet;
    private TextView    txtImpressum;

    private ImageView   imgLogo;

    /**
     * Scroll distance in pixels over which the logo fades out completely; it is set in onCreate
     * from 190 dp via dipToPixels, so it scales with screen density.
     */
    private float       logoHeight;
    private ScrollView  scrollMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_main_menu);

        // rufe StartUp auf
        ((appMain)getApplication()).StartUp(this);

        // Each cast assumes the id in activity_act_main_menu is that widget type; a mismatch
        // throws ClassCastException here rather than later in a listener.
        btnQuick = (Button)findViewById(R.id.btnQuick);
        btnList  = (Button)findViewById(R.id.btnList);
        btnNew   = (Button)findViewById(R.id.btnNew);
        btnSettings = (Button)findViewById(R.id.btnSettings);

        btnFacebook = (TextView)findViewById(R.id.btnFacebook);
        btnInstagram = (TextView)findViewById(R.id.btnInstagram);
        btnYoutube = (TextView)findViewById(R.id.btnYoutube);
        btnInternet = (TextView)findViewById(R.id.btnInternet);

        imgLogo = (ImageView)findViewById(R.id.imgLogo);
        // For example, at density 2.0 this gives 380 pixels, so the logo is fully transparent once
        // the scroll view has scrolled 380 pixels down.
        logoHeight = actMainMenu.dipToPixels(this, 190);
        scrollMain = (ScrollView)findViewById(R.id.scrollMain);

        // Each of the four link views starts an ACTION_VIEW intent for a fixed web address and
        // leaves the choice of handling app to the system; startActivity throws
        // ActivityNotFoundException if no installed app can handle it.
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/examplefitness"));
                startActivity(intent);
            }
        });

        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://instagram.com/example_trainer"));
                startActivity(intent);
            }
        });

        btnYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.youtube.com/user/examplefitness"));
                startActivity(intent);
            }
        });

        btnInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://join.fitness.example/"));
                startActivity(intent);
            }
        });

        // Quick and Settings open dialogs inside this activity, while List and New below start
        // separate activities.
        btnQuick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQuickDialog();
            }
        });

        btnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), actTrainingList.class);
                startActivity(intent);
            }
        });

        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), actCreateTraining.class);
                startActivity(intent);
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsDialog();
            }
        });

        // Captures the activity itself, because inside the anonymous listener 'this' refers to the
        // listener; ShowInfoDialog is given the activity, the container view and the fixed
        // legal-notice text.
        final actMainMenu menu = this;
        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((appMain)getApplication()).ShowInfoDialog(menu,
                        findViewById(R.id.createContainer),
                        "Angaben gemäß § 5 TMG (Telemediengesetz):\nMax Mustermann\nMusterstr. 1\n12345 Musterstadt\nTel.: 0000000000\nMail: info@fitness.example");
            }
        });

        // Registered on the scroll view's tree observer, so it runs on every scroll change and
        // recomputes the alpha from the absolute scroll position each time rather than by
        // increments.
        scrollMain.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                float fScroll = scrollMain.getScrollY();

                // The logo's opacity follows the square of the remaining fraction, so it fades
                // faster than the scroll moves. At scroll 0 the opacity is 1. At half of
                // logoHeight it is 0.5 squared, which is 0.25. From logoHeight on it is 0.
                float fAlpha = Math.max(0f, 1f - (fScroll / logoHeight));
                imgLogo.setAlpha(fAlpha*fAlpha);
            }
        });

        // Google Ad
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // A default request with no extra parameters; loadAd fetches asynchronously, so onCreate
        // does not wait for the ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Builds and shows a new dialog on each call and keeps no reference to it, so every tap on
     * Quick starts with the pickers at their default selections.
     */
    public void showQuickDialog() {
        // Anzeige des Dialogs, über den das schnelle Workout angelegt werden kann
        final Dialog dlgQuick = new Dialog(this, R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgQuick.setContentView(R.layout.dialog_quick_workout);

        // Hintergrundbild erzeugen
        final View content = findViewById(R.id.createContainer);
        // A width of 0 means createContainer has not been laid out yet, so there is nothing to
        // capture; the blur is then deferred to the next global layout.
        if(content.getWidth() > 0) {
            // Blurred Background sofort setzen
            final Bitmap image = clsBlurBuilder.blur(content);
            // setBackground exists only from API 16 (JELLY_BEAN), so older versions fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                dlgQuick.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(), image));
            } else {
                dlgQuick.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(), image));
            }
        } else {
            ViewTreeObserver vto = content.getViewTreeObserver();
            // This listener removes itself, so it runs on the container's next global layout pass
            // only.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Blurred Background nach dem Layout setzen
                    final Bitmap image = clsBlurBuilder.blur(content);
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        dlgQuick.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(), image));
                    } else {
                        dlgQuick.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(), image));
                    }
                }
            });
        }

        Button b1 = (Button)dlgQuick.findViewById(R.id.btnSet);
        Button b2 = (Button)dlgQuick.findViewById(R.id.btnCancel);

        final viewHorizontalPicker np1 = (viewHorizontalPicker)dlgQuick.findViewById(R.id.pickRoundsQuick);
        final viewHorizontalPicker np2 = (viewHorizontalPicker)dlgQuick.findViewById(R.id.pickWorkQuick);
        final viewHorizontalPicker np3 = (viewHorizontalPicker)dlgQuick.findViewById(R.id.pickBreakQuick);
        final viewHorizontalPicker np4 = (viewHorizontalPicker)dlgQuick.findViewById(R.id.pickCooldownQuick);

        // Round counts: index i shows i+1, so the picker spans 1 to 600.
        String[] iValues = new String[600];
        for(int i=0;i<600;i++){
            iValues[i] = Integer.toString(i + 1);
        }
        np1.setValues(iValues);
        // Index 19 shows "20", the default round count.
        np1.setSelectedItem(19);

        // Durations as m:ss, with index i standing for i+1 seconds; for i = 89 the value is 90
        // seconds, giving 1 and 30, shown as "1:30".
        String[] sValues = new String[600];
        for(int i=0;i<600;i++){
            String min = Integer.toString((i + 1) / 60);
            String sec = Integer.toString((i + 1) % 60);

            // Pads single-digit seconds, so 65 seconds reads "1:05" rather than "1:5".
            if(sec.length() < 2)
                sec = "0" + sec;
            sValues[i] = min + ":" + sec;
        }
        // The work, break and cooldown pickers are given the same array instance. Defaults: index
        // 49 is 50 seconds (0:50) of work, index 9 is 10 seconds (0:10) of break, index 299 is 300
        // seconds (5:00) of cooldown.
        np2.setValues(sValues);
        np2.setSelectedItem(49);
        np3.setValues(sValues);
        np3.setSelectedItem(9);
        np4.setValues(sValues);
        np4.setSelectedItem(299);

        // A tap on any picker opens the numeric entry dialog bound to that picker; the clicked id
        // is not used.
        np1.setOnItemClickedListener(new viewHorizontalPicker.OnItemClicked() {
            @Override
            public void onItemClicked(int id) {
                showEditText(np1);
            }
        });
        np2.setOnItemClickedListener(new viewHorizontalPicker.OnItemClicked() {
            @Override
            public void onItemClicked(int id) {
                showEditText(np2);
            }
        });
        np3.setOnItemClickedListener(new viewHorizontalPicker.OnItemClicked() {
            @Override
            public void onItemClicked(int id) {
                showEditText(np3);
            }
        });
        np4.setOnItemClickedListener(new viewHorizontalPicker.OnItemClicked() {
            @Override
            public void onItemClicked(int id) {
                showEditText(np4);
            }
        });

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Training füllen und Trainingsansicht öffnen
                Intent intent = new Intent(getApplicationContext(), actTimer.class);
                // The timer receives -1 as TRAINING_ID together with the four values below, each
                // being the picker index plus one; with the default selections these are 20
                // rounds, 50, 10 and 300 seconds.
                intent.putExtra("TRAINING_ID", -1);

                // Rounds abfüllen
                intent.putExtra("ROUNDS", np1.getSelectedItem()+1);

                // Zeit für Workout-intervall abfüllen
                intent.putExtra("WORK_TIME", np2.getSelectedItem()+1);

                // Zeit für Pause-intervall abfüllen
                intent.putExtra("BREAK_TIME", np3.getSelectedItem()+1);

                // Cooldown-Zeit abfüllen
                intent.putExtra("COOLDOWN", np4.getSelectedItem()+1);

                // Toast "Lade Workout..."
                Toast.makeText(getApplicationContext(), "Lade Workout...", Toast.LENGTH_SHORT).show();

                // Dismissed before starting the timer, so the dialog does not remain over this
                // activity when the user comes back.
                dlgQuick.dismiss();

                startActivity(intent);
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlgQuick.dismiss();
            }
        });

        // The background, pickers and listeners are set up before showing; in the deferred case
        // the blurred background is applied only once the container's layout pass runs.
        dlgQuick.show();
    }

    /**
     * Converts density-independent pixels to physical pixels with the current display metrics; for
     * example, 190 dp at density 1.5 gives 285.0.
     */
    public static float dipToPixels(Context context, float dipValue)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Shows a dialog reflecting two stored flags and, on Set, writes them back along with optional
     * tutorial resets; Cancel discards any checkbox changes because nothing is written until Set.
     */
    public void showSettingsDialog() {
        final Dialog dlgSettings = new Dialog(this, R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgSettings.setContentView(R.layout.dialog_settings);

        // Hintergrundbild erzeugen
        final View content = findViewById(R.id.createContainer);
        // Same immediate-or-deferred blur as in showQuickDialog: capture now if the container has
        // a width, otherwise wait for its layout.
        if(content.getWidth() > 0) {
            // Blurred Background sofort setzen
            final Bitmap image = clsBlurBuilder.blur(content);
            if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                dlgSettings.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(), image));
            else
                dlgSettings.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(), image));
        } else {
            ViewTreeObserver vto = content.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first, so the capture and background change happen on this one
                    // layout pass only.
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Blurred Background nach dem Layout setzen
                    final Bitmap image = clsBlurBuilder.blur(content);
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        dlgSettings.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(), image));
                    } else {
                        dlgSettings.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(), image));
                    }
                }
            });
        }

        Button b1 = (Button)dlgSettings.findViewById(R.id.btnSet);
        Button b2 = (Button)dlgSettings.findViewById(R.id.btnCancel);

        // Einstellungen auslesen
        SharedPreferences prefs = getSharedPreferences("BodyTimePrefFile", MODE_PRIVATE);
        // Defaults apply when the keys were never written: the countdown sound is on and
        // background running is off.
        boolean currSound = prefs.getBoolean("countdown_sound", true);
        boolean currBackground = prefs.getBoolean("run_background", false);

        CheckBox checkSound = (CheckBox) dlgSettings.findViewById(R.id.checkSound);
        CheckBox checkBackground = (CheckBox) dlgSettings.findViewById(R.id.checkBackground);
        checkSound.setChecked(currSound);
        checkBackground.setChecked(currBackground);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Einstellungen speichern
                SharedPreferences settings = getSharedPreferences("BodyTimePrefFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                CheckBox checkTutorial = (CheckBox) dlgSettings.findViewById(R.id.checkTutorial);
                CheckBox checkSound = (CheckBox) dlgSettings.findViewById(R.id.checkSound);
                CheckBox checkBackground = (CheckBox) dlgSettings.findViewById(R.id.checkBackground);

                // Tutorial zurücksetzen
                if(checkTutorial.isChecked()){
                    editor.putBoolean("tutorial_workout", false);
                    editor.putBoolean("tutorial_list", false);
                    editor.putBoolean("tutorial_create", false);
                    editor.putBoolean("tutorial_timer", false);
                }

                editor.putBoolean("countdown_sound", checkSound.isChecked());
                editor.putBoolean("run_background", checkBackground.isChecked());
                // commit writes synchronously on this thread and returns whether it succeeded; the
                // dialog closes either way.
                editor.commit();

                dlgSettings.dismiss();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlgSettings.dismiss();
            }
        });

        dlgSettings.show();
    }

    /**
     * Lets the user type a value for any picker whose entries follow the index-plus-one rule; the
     * field starts at the current value, and Yes maps the typed number back to an index clamped to
     * the picker's range.
     */
    public void showEditText(final viewHorizontalPicker picky) {
        final Dialog dlgEditTime = new Dialog(this, R.style.Base_Theme_AppCompat_Light_DarkActionBar);
        dlgEditTime.setContentView(R.layout.dialog_time);

        // Hintergrundbild erzeugen
        final View content = findViewById(R.id.createContainer);
        // Same immediate-or-deferred blurred background as the other two dialogs.
        if(content.getWidth() > 0) {
            // Blurred Background sofort setzen
            final Bitmap image = clsBlurBuilder.blur(content);
            if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                dlgEditTime.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(),image));
            else
                dlgEditTime.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(),image));
        } else {
            ViewTreeObserver vto = content.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first, so this layout listener fires once.
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Blurred Background nach dem Layout setzen
                    final Bitmap image = clsBlurBuilder.blur(content);
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        dlgEditTime.findViewById(R.id.layMain).setBackgroundDrawable(new BitmapDrawable(getResources(), image));
                    } else {
                        dlgEditTime.findViewById(R.id.layMain).setBackground(new BitmapDrawable(getResources(), image));
                    }
                }
            });
        }

        Button b1 = (Button)dlgEditTime.findViewById(R.id.btnYes);
        Button b2 = (Button)dlgEditTime.findViewById(R.id.btnNo);

        final EditText edit1 = (EditText)dlgEditTime.findViewById(R.id.editTime);
        // For a duration picker this prefills the number of seconds, not the m:ss label; a
        // selection of 1:30 prefills 90.
        edit1.setText(Integer.toString(picky.getSelectedItem()+1));

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text or anything that is not an integer leaves iTime at 0, which the clamp
                // below turns into the first entry.
                int iTime = 0;
                try{
                    iTime = Integer.parseInt(edit1.getText().toString());
                } catch (Exception e) {
                }

                // With 600 values: 0 or less selects index 0 (value 1), 700 selects index 599
                // (value 600), and 45 selects index 44, which shows 45 or 0:45.
                if(iTime <= 0){
                    picky.setSelectedItem(0);
                } else if (iTime - 1 >= picky.getNumValues()) {
                    picky.setSelectedItem(picky.getNumValues()-1);
                } else {
                    picky.setSelectedItem(iTime-1);
                }

                dlgEditTime.dismiss();
            }
        });

        // No closes the dialog without touching the picker.
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlgEditTime.dismiss();
            }
        });

        dlgEditTime.show();
    }
}
