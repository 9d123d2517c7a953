package de.bridalix.mobiletuner.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.activities.PlayStoreActivity;
import de.bridalix.mobiletuner.activities.PreferenceActivity;
import de.bridalix.mobiletuner.activities.TunerActivity;
import de.bridalix.mobiletuner.tuning.NoteInfo;

import java.util.Locale;

/**
 * App-wide helpers: the context, the settings in the default SharedPreferences, toasts,
 * navigation and the pitch arithmetic.
 */
public class AppUtils {

    /**
     * The context the activities hand over; null until the first one does (or after the process
     * was restarted).
     */
    public static Context context;
    /**
     * Cents of the reference frequency against 440 Hz; set by PitchState.
     */
    public static double referenceOffset = 0.0;
    /**
     * Cents of the phone calibration, applied to every measured frequency; set by PitchState.
     */
    public static double targetOffset = 0.0;

    private static final String[] SHARP_LETTERS = {"C", "C", "D", "D", "E", "F", "F", "G", "G", "A", "A", "B"};
    private static final String[] FLAT_LETTERS = {"C", "D", "D", "E", "E", "F", "G", "G", "A", "A", "B", "B"};
    private static final String[] GERMAN_SHARPS = {"C", "Cis", "D", "Dis", "E", "F", "Fis", "G", "Gis", "A", "Ais", "H"};
    private static final String[] GERMAN_FLATS = {"C", "Des", "D", "Es", "E", "F", "Ges", "G", "As", "A", "B", "H"};
    private static final String LETTERS = "CDEFGAB";
    private static final String[] SOLFEGE = {"Do", "Ré", "Mi", "Fa", "Sol", "La", "Si"};

    public static void setContext(Context newContext) {
        context = newContext;
    }

    /**
     * Used after the context was lost: the settings are loaded first, because
     * AppInitializer.initialize saves them after resetting the locked ones.
     */
    public static void initialize() {
        loadSettings();
        AppInitializer.initialize();
    }

    public static void resume() {
        loadSettings();
    }

    public static void pause() {
        saveSettings();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPreference(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static int getIntPreference(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static boolean getBooleanPreference(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void saveInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    private static int getListPreference(String key, int defaultValue) {
        return Integer.parseInt(getStringPreference(key, String.valueOf(defaultValue)));
    }

    /**
     * Reads Settings2 from the values the preference screens stored; a missing value keeps the
     * current one.
     */
    public static void loadSettings() {
        Settings2.precision = getListPreference("precision_pref", Settings2.precision);
        Settings2.frequencyFormat = "%." + (Settings2.precision >= 0 && Settings2.precision <= 2 ? Settings2.precision : 1) + "f";
        Settings2.temperament = getListPreference("temperament_pref", Settings2.temperament);
        Settings2.mode = getListPreference("mode_pref", Settings2.mode);
        Settings2.notationStyle = getListPreference("pitch_notation_pref", Settings2.notationStyle);
        Settings2.metronomeSound = getListPreference("metronome_sound_pref", Settings2.metronomeSound);
        Settings2.keyboardInstrument = getListPreference("keyboard_midi_instrument_pref", Settings2.keyboardInstrument);
        Settings2.toneGeneratorWave = getListPreference("tone_generator_pref", Settings2.toneGeneratorWave);
        Settings2.referenceFrequency = getIntPreference("reference_frequency_pref", Math.round(Settings2.referenceFrequency * 10)) / 10f;
        Settings2.calibrationOffset = getIntPreference("phone_calibration_pref", Math.round(Settings2.calibrationOffset * 10)) / 10f;
        Settings2.transposition = getIntPreference("transposition_pref", Settings2.transposition);
        Settings2.useFlats = getBooleanPreference("notation_pref", Settings2.useFlats);
        Settings2.showSignalView = getBooleanPreference("tuner_display_wave_pref", Settings2.showSignalView);
        Settings2.showSpectrumView = getBooleanPreference("tuner_display_fft_pref", Settings2.showSpectrumView);
        Settings2.showPartialsView = getBooleanPreference("tuner_display_partials_pref", Settings2.showPartialsView);
        Settings2.showStrobeView = getBooleanPreference("tuner_display_strobe_pref", Settings2.showStrobeView);
        Settings2.toneGeneratorLowFrequencies = getBooleanPreference("tone_generator_low_frequencies_pref", Settings2.toneGeneratorLowFrequencies);
        Settings2.toneGeneratorHighFrequencies = getBooleanPreference("tone_generator_high_frequencies_pref", Settings2.toneGeneratorHighFrequencies);
        Settings2.sensitivity = preferences().getFloat("tuner_sensitivity", Settings2.sensitivity);
        Settings2.gain = getIntPreference("tuner_gain", Settings2.gain);
    }

    /**
     * Writes Settings2 back under the keys and in the types loadSettings reads.
     */
    public static void saveSettings() {
        preferences().edit()
                .putString("precision_pref", String.valueOf(Settings2.precision))
                .putString("temperament_pref", String.valueOf(Settings2.temperament))
                .putString("mode_pref", String.valueOf(Settings2.mode))
                .putString("pitch_notation_pref", String.valueOf(Settings2.notationStyle))
                .putString("metronome_sound_pref", String.valueOf(Settings2.metronomeSound))
                .putString("keyboard_midi_instrument_pref", String.valueOf(Settings2.keyboardInstrument))
                .putString("tone_generator_pref", String.valueOf(Settings2.toneGeneratorWave))
                .putInt("reference_frequency_pref", Math.round(Settings2.referenceFrequency * 10))
                .putInt("phone_calibration_pref", Math.round(Settings2.calibrationOffset * 10))
                .putInt("transposition_pref", Settings2.transposition)
                .putBoolean("notation_pref", Settings2.useFlats)
                .putBoolean("tuner_display_wave_pref", Settings2.showSignalView)
                .putBoolean("tuner_display_fft_pref", Settings2.showSpectrumView)
                .putBoolean("tuner_display_partials_pref", Settings2.showPartialsView)
                .putBoolean("tuner_display_strobe_pref", Settings2.showStrobeView)
                .putBoolean("tone_generator_low_frequencies_pref", Settings2.toneGeneratorLowFrequencies)
                .putBoolean("tone_generator_high_frequencies_pref", Settings2.toneGeneratorHighFrequencies)
                .putFloat("tuner_sensitivity", Settings2.sensitivity)
                .putInt("tuner_gain", Settings2.gain)
                .apply();
    }

    /**
     * The label of a transposition of -11..11 semitones from the transpose array of the current
     * notation, with flats or sharps.
     */
    public static String getTranspositionText(int transposition) {
        int[] arrays = Settings2.useFlats
                ? new int[]{R.array.transpose_flat_scientific, R.array.transpose_flat_german, R.array.transpose_flat_german,
                R.array.transpose_flat_international, R.array.transpose_flat_france}
                : new int[]{R.array.transpose_sharp_scientific, R.array.transpose_sharp_german, R.array.transpose_sharp_german,
                R.array.transpose_sharp_international, R.array.transpose_sharp_france};
        int notation = Settings2.notationStyle >= 0 && Settings2.notationStyle < arrays.length ? Settings2.notationStyle : 0;
        return context.getResources().getStringArray(arrays[notation])[transposition + 11];
    }

    /**
     * The transposition as signed semitones: "0", "+3", "-2".
     */
    public static String formatTransposition(int transposition) {
        return transposition == 0 ? "0" : String.format(Locale.US, "%+d", transposition);
    }

    public static void showToast(Toast toast, Context toastContext, CharSequence text) {
        if (toast == null) {
            toast = Toast.makeText(toastContext, text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    public static void showToast(Toast toast, Context toastContext, int textId) {
        showToast(toast, toastContext, toastContext.getResources().getString(textId));
    }

    /**
     * A drawer item: the drawer closes, then the item is handled as a menu item.
     */
    public static boolean handleNavigationItem(MenuItem item, Activity activity, int currentId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return handleMenuItem(item, activity, currentId);
    }

    /**
     * Home/up goes back; the tuner, settings and store items open their screen unless it is the
     * calling screen's own item (currentId).
     */
    public static boolean handleMenuItem(MenuItem item, Activity activity, int currentId) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }
        if (id == currentId) {
            return true;
        }
        if (id == R.id.nav_tuner) {
            activity.startActivity(new Intent(activity, TunerActivity.class));
        } else if (id == R.id.nav_tuner_settings) {
            activity.startActivity(new Intent(activity, PreferenceActivity.class));
        } else if (id == R.id.nav_store) {
            openPurchasePage(activity);
        } else {
            return false;
        }
        return true;
    }

    public static void openPurchasePage(Activity activity) {
        activity.startActivity(new Intent(activity, PlayStoreActivity.class));
    }

    /**
     * Cents above C-1 (MIDI 0): MIDI note n lies at n * 100 in the 440 Hz tuning.
     */
    public static double toPitch(double frequency) {
        return 6900.0 + 1200.0 * Math.log(frequency / 440.0) / Math.log(2.0);
    }

    /**
     * The nearest MIDI note in the tuning of the reference frequency.
     */
    public static int toMidiNote(double frequency) {
        return (int) Math.round((toPitch(frequency) - referenceOffset) / 100.0);
    }

    public static double midiToFrequency(int midi) {
        return shiftFrequency(440.0 * Math.pow(2.0, (midi - 69) / 12.0), referenceOffset);
    }

    public static double shiftFrequency(double frequency, double cents) {
        return frequency * Math.pow(2.0, cents / 1200.0);
    }

    public static int roundToKey(double frequency) {
        return toMidiNote(frequency);
    }

    /**
     * Applies the phone calibration to a measured frequency whose nearest key lies on the
     * keyboard (A0..C8); others come back as measured.
     */
    public static double refineFrequency(double frequency, int key) {
        return key >= 21 && key <= 108 ? shiftFrequency(frequency, targetOffset) : frequency;
    }

    /**
     * The names of a note shifted by a transposition in semitones.
     */
    public static NoteInfo noteInfoFor(int noteIndex, int transposition) {
        return noteInfoForKey(noteIndex + transposition);
    }

    /**
     * The names of a MIDI note in the notation of the settings: 0 scientific and 3 international
     * (A, sharp or flat, octave 4 for 440 Hz), 1 and 2 German (the accidental in the name, B for
     * B-flat and H for B, small letters from the small octave up with primes as digits (1) or
     * strokes (2) and contra octaves as subscripts (1) or commas (2)), 4 French (La, octave 3).
     */
    public static NoteInfo noteInfoForKey(int midi) {
        NoteInfo note = new NoteInfo();
        int pitchClass = midi % 12;
        int octave = midi / 12 - 1;
        note.key = midi;
        note.black = !SHARP_LETTERS[pitchClass].equals(FLAT_LETTERS[pitchClass]);
        note.letter = (Settings2.useFlats ? FLAT_LETTERS : SHARP_LETTERS)[pitchClass];
        note.accidental = note.black ? (Settings2.useFlats ? "♭" : "♯") : "";
        note.octave = String.valueOf(octave);
        note.shortName = note.letter + note.accidental;
        note.fullName = note.shortName + note.octave;
        switch (Settings2.notationStyle) {
            case 1:
            case 2:
                String german = (Settings2.useFlats ? GERMAN_FLATS : GERMAN_SHARPS)[pitchClass];
                note.name = octave >= 3 ? german.toLowerCase(Locale.GERMAN) : german;
                note.upperPostfix = octave >= 4 ? new String(new char[octave - 3]).replace('\0', '\'') : "";
                note.alternateUpperPostfix = octave >= 4 ? String.valueOf(octave - 3) : "";
                note.alternatePrefix = octave <= 1 ? new String(new char[2 - octave]).replace('\0', ',') : "";
                note.lowerPostfix = octave <= 1 && Settings2.notationStyle == 1 ? String.valueOf(2 - octave) : "";
                break;
            case 4:
                note.name = SOLFEGE[LETTERS.indexOf(note.letter)];
                note.upperPostfix = note.accidental;
                note.lowerPostfix = String.valueOf(octave - 1);
                break;
            default:
                note.name = note.letter;
                note.upperPostfix = note.accidental;
                note.lowerPostfix = note.octave;
                break;
        }
        return note;
    }
}
