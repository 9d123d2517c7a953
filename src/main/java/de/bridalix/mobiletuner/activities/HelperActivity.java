/*
 * Shows a screen on which each checkbox mirrors one FeatureUnlocks flag and an edit field holds
 * the stored installation date. onCreate reads the current flags and date into the widgets and
 * registers this activity as the click listener for every checkbox. onClick turns each toggle into
 * either an unlock call stamped with today's date or the matching lock call. Every edit of the
 * date field is passed straight to FeatureUnlocks. When the activity is destroyed,
 * FeatureUnlocks.applyChanges is called, so the edits made here are handed over at the end of the
 * screen's life.
 */
package de.bridalix.mobiletuner.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.purchase.FeatureUnlocks;
import de.bridalix.mobiletuner.settings.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Activity is its own click listener, so one onClick method serves all checkboxes and tells them
 * apart by view id.
 */
public class HelperActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Back runs the default handling and then finish, which leads to onDestroy and so to the
     * FeatureUnlocks.applyChanges call there.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * By the time this runs, the click has already toggled the CheckBox, so isChecked gives its
     * new state. The ids are distinct, so at most one of the blocks below matches. A view with any
     * other id passes through without effect.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.checkBoxTuner) {
            if (((CheckBox) v).isChecked()) {
                // The pattern gives a two-digit day, a two-digit month and a four-digit year,
                // separated by dots. The fixed locale keeps the string independent of the device
                // locale. The same formatting is repeated in every unlock branch below.
                DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                Date date = new Date();
                FeatureUnlocks.unlockTuner(dateFormat.format(date));
            } else {
                // Unchecking locks the feature again, and no date is passed.
                FeatureUnlocks.lockTuner();
            }
        }
        if (v.getId() == R.id.checkBoxMetronome) {
            if (((CheckBox) v).isChecked()) {
                DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                Date date = new Date();
                FeatureUnlocks.unlockMetronome(dateFormat.format(date));
            } else {
                FeatureUnlocks.lockMetronome();
            }
        }
        if (v.getId() == R.id.checkBoxKeyboard) {
            if (((CheckBox) v).isChecked()) {
                final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                final Date date = new Date();
                FeatureUnlocks.unlockKeyboard(dateFormat.format(date));
            } else {
                FeatureUnlocks.lockKeyboard();
            }
        }
        if (v.getId() == R.id.checkBoxToneGenerator) {
            if (((CheckBox) v).isChecked()) {
                final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                final Date date = new Date();
                FeatureUnlocks.unlockToneGenerator(dateFormat.format(date));
            } else {
                FeatureUnlocks.lockToneGenerator();
            }
        }
        if (v.getId() == R.id.checkBoxDrumLoops) {
            if (((CheckBox) v).isChecked()) {
                final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                final Date date = new Date();
                FeatureUnlocks.unlockDrumLoops(dateFormat.format(date));
            } else {
                FeatureUnlocks.lockDrumLoops();
            }
        }
        if (v.getId() == R.id.checkBoxKeyboardSounds) {
            if (((CheckBox) v).isChecked()) {
                final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                final Date date = new Date();
                FeatureUnlocks.unlockKeyboardSounds(dateFormat.format(date));
            } else {
                FeatureUnlocks.lockKeyboardSounds();
            }
        }
        if (v.getId() == R.id.checkBoxMetronomeSounds) {
            if (((CheckBox) v).isChecked()) {
                final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                final Date date = new Date();
                FeatureUnlocks.unlockMetronomeSounds(dateFormat.format(date));
            } else {
                FeatureUnlocks.lockMetronomeSounds();
            }
        }
        if (v.getId() == R.id.checkBoxBrass) {
            if (((CheckBox) v).isChecked()) {
                final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                final Date date = new Date();
                FeatureUnlocks.unlockBrassInstruments(dateFormat.format(date));
            } else {
                FeatureUnlocks.lockBrassInstruments();
            }
        }
        if (v.getId() == R.id.checkBoxWoodwind) {
            if (((CheckBox) v).isChecked()) {
                final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                final Date date = new Date();
                FeatureUnlocks.unlockWoodwindInstruments(dateFormat.format(date));
            } else {
                FeatureUnlocks.lockWoodwindInstruments();
            }
        }
        if (v.getId() == R.id.checkBoxStrings) {
            if (((CheckBox) v).isChecked()) {
                final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                final Date date = new Date();
                FeatureUnlocks.unlockStringInstruments(dateFormat.format(date));
            } else {
                FeatureUnlocks.lockStringInstruments();
            }
        }
        // Checkbox named "Stimmungen" maps to the temperament unlock calls.
        if (v.getId() == R.id.checkBoxStimmungen) {
            if (((CheckBox) v).isChecked()) {
                final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                final Date date = new Date();
                FeatureUnlocks.unlockTemperaments(dateFormat.format(date));
            } else {
                FeatureUnlocks.lockTemperaments();
            }
        }
        // The complete-app checkbox is handled like the others. Its click does not update the
        // other checkboxes on screen, because their states are read only once in onCreate.
        if (v.getId() == R.id.checkBoxCompleteApp) {
            if (((CheckBox) v).isChecked()) {
                final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                final Date date = new Date();
                FeatureUnlocks.unlockCompleteApp(dateFormat.format(date));
            } else {
                FeatureUnlocks.lockCompleteApp();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare the views for display
        setContentView(R.layout.activity_helper);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_store); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar); // Setting toolbar as the ActionBar
        // getSupportActionBar is checked for null before the up arrow is enabled.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final EditText editText = (EditText) findViewById(R.id.editTextInstallationsdatum);
        // The text is set before the watcher is attached, so filling the field with the stored
        // date does not write it straight back.
        editText.setText(FeatureUnlocks.getInstallationDate());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every single edit, so partial input such as a half-typed date is also
                // stored. The text is read from the final editText captured from onCreate rather
                // than from the Editable argument.
                FeatureUnlocks.setInstallationDate(editText.getText().toString());
            }
        });

        // Each checkbox below follows the same two steps: show the stored unlock state, then route
        // clicks to onClick. setChecked does not fire an OnClickListener, so this setup triggers
        // no lock or unlock calls.
        final CheckBox tuner = (CheckBox) findViewById(R.id.checkBoxTuner);
        tuner.setChecked(FeatureUnlocks.isTunerUnlocked());
        tuner.setOnClickListener(this);

        final CheckBox metronome = (CheckBox) findViewById(R.id.checkBoxMetronome);
        metronome.setChecked(FeatureUnlocks.isMetronomeUnlocked());
        metronome.setOnClickListener(this);

        final CheckBox keyboard = (CheckBox) findViewById(R.id.checkBoxKeyboard);
        keyboard.setChecked(FeatureUnlocks.isKeyboardUnlocked());
        keyboard.setOnClickListener(this);

        final CheckBox toneGenerator = (CheckBox) findViewById(R.id.checkBoxToneGenerator);
        toneGenerator.setChecked(FeatureUnlocks.isToneGeneratorUnlocked());
        toneGenerator.setOnClickListener(this);

        final CheckBox drumLoops = (CheckBox) findViewById(R.id.checkBoxDrumLoops);
        drumLoops.setChecked(FeatureUnlocks.isDrumLoopsUnlocked());
        drumLoops.setOnClickListener(this);

        final CheckBox keyboardSounds = (CheckBox) findViewById(R.id.checkBoxKeyboardSounds);
        keyboardSounds.setChecked(FeatureUnlocks.isKeyboardSoundsUnlocked());
        keyboardSounds.setOnClickListener(this);

        final CheckBox metronomeSounds = (CheckBox) findViewById(R.id.checkBoxMetronomeSounds);
        metronomeSounds.setChecked(FeatureUnlocks.isMetronomeSoundsUnlocked());
        metronomeSounds.setOnClickListener(this);

        final CheckBox brass = (CheckBox) findViewById(R.id.checkBoxBrass);
        brass.setChecked(FeatureUnlocks.isBrassInstrumentsUnlocked());
        brass.setOnClickListener(this);

        final CheckBox woodwind = (CheckBox) findViewById(R.id.checkBoxWoodwind);
        woodwind.setChecked(FeatureUnlocks.isWoodwindInstrumentsUnlocked());
        woodwind.setOnClickListener(this);

        final CheckBox strings = (CheckBox) findViewById(R.id.checkBoxStrings);
        strings.setChecked(FeatureUnlocks.isStringInstrumentsUnlocked());
        strings.setOnClickListener(this);

        final CheckBox stimmungen = (CheckBox) findViewById(R.id.checkBoxStimmungen);
        stimmungen.setChecked(FeatureUnlocks.isTemperamentsUnlocked());
        stimmungen.setOnClickListener(this);

        final CheckBox completeApp = (CheckBox) findViewById(R.id.checkBoxCompleteApp);
        completeApp.setChecked(FeatureUnlocks.isCompleteAppUnlocked());
        completeApp.setOnClickListener(this);

        // The application-wide helper gets this activity as its context, and this happens only
        // when the activity is created.
        AppUtils.setContext(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists or publishes the flag and date changes collected while the screen was open.
        FeatureUnlocks.applyChanges();
    }

    /**
     * Sets what happens if menuitem is selected
     *
     * @param item Clicked Element
     * @return state
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu handling is delegated to AppUtils with this screen's navigation id. The superclass
        // result is what is returned.
        AppUtils.handleMenuItem(item, this, R.id.nav_store);
        return super.onOptionsItemSelected(item);
    }
}
