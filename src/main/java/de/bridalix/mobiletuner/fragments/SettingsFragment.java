/*
 * Settings screen that loads R.xml.preferences and keeps each preference's summary and the static
 * Settings2 fields matching the stored values. onCreatePreferences() loads either the root screen
 * or a nested screen chosen by key, then calls initSummary() for that screen's preferences.
 * initSummary() attaches the one shared changeListener and feeds it a starting value built from
 * the stored preference. Later user edits pass through the same listener, which rewrites the
 * summary and, when it receives a raw value, the matching Settings2 field. The notation handlers
 * also redraw the summaries of mode_pref and transposition_pref, so those preferences must be
 * present on the same screen. onDisplayPreferenceDialog() opens this app's own dialog fragment for
 * each custom preference type and leaves every other type to the superclass.
 */
package de.bridalix.mobiletuner.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.TextUtils;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.tuning.TuningTables;
import de.bridalix.mobiletuner.preferences.KeyboardSoundDialogs;
import de.bridalix.mobiletuner.preferences.KeyboardSoundPreference;
import de.bridalix.mobiletuner.preferences.MetronomeSoundDialogs;
import de.bridalix.mobiletuner.preferences.MetronomeSoundPreference;
import de.bridalix.mobiletuner.preferences.ModeDialogs;
import de.bridalix.mobiletuner.preferences.ModePreference;
import de.bridalix.mobiletuner.preferences.PhoneCalibrationDialog;
import de.bridalix.mobiletuner.preferences.PhoneCalibrationPreference;
import de.bridalix.mobiletuner.preferences.ReferenceFrequencyDialog;
import de.bridalix.mobiletuner.preferences.ReferenceFrequencyPreference;
import de.bridalix.mobiletuner.preferences.TemperamentDialog;
import de.bridalix.mobiletuner.preferences.TemperamentPreference;
import de.bridalix.mobiletuner.preferences.TranspositionDialog;
import de.bridalix.mobiletuner.preferences.TranspositionPreference;
import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.Settings2;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * A null preference, as findPreference returns when the key is not on the current screen, is
     * skipped. ModePreference is tested before ListPreference, so a ModePreference never reaches
     * the list branch.
     */
    private static void initSummary(Preference p) {
        if (p != null) {
            p.setOnPreferenceChangeListener(changeListener);
            if (p instanceof ModePreference) {
                // The mode is stored as a string with default "0" and is then used as an index
                // into R.array.modes. Non-numeric text makes parseInt throw, and an index outside
                // the array throws too.
                int mode = Integer.parseInt(
                        AppUtils.getStringPreference(p.getKey(), "0"));
                // The listener receives this ready-made text, not the index. Unless the combined
                // text is all digits, it only becomes the summary, and Settings2.mode is not
                // changed here.
                String value = AppUtils.context.getResources().getStringArray(R.array.modes)[mode] + TuningTables.getLocalizedName(mode);
                changeListener.onPreferenceChange(p, value);
            } else if (p instanceof ListPreference) {
                // The raw stored string is passed on, so the listener can look up the entry label
                // and set the Settings2 field. With the default "" no entry matches and the
                // summary becomes null. For keyed lists such as precision_pref,
                // Integer.parseInt("") throws NumberFormatException.
                changeListener.onPreferenceChange(
                        p,
                        AppUtils.getStringPreference(p.getKey(), ""));
            } else if (p instanceof ReferenceFrequencyPreference) {
                // The value is stored in tenths of a hertz. The default 4400 becomes "440.0" plus
                // the hz suffix. Because that text contains a dot, the listener shows it as the
                // summary only and leaves Settings2.referenceFrequency unchanged.
                int referencePitch = AppUtils
                        .getIntPreference(p.getKey(), 4400);
                String value = String.format(Locale.getDefault(),
                        "%3.1f"
                                + p.getContext().getResources().getString(R.string.hz),
                        referencePitch / 10f);
                changeListener.onPreferenceChange(p, value);
            } else if (p instanceof PhoneCalibrationPreference) {
                // The offset is stored in tenths of a cent. For example, -25 becomes "-2.5"
                // followed by the cent sign. Because of the dot, the listener only sets the
                // summary from it and does not update Settings2.calibrationOffset.
                int calibrationOffset = AppUtils.getIntPreference(
                        p.getKey(), 0);
                String value = String.format(Locale.getDefault(),
                        "%2.1f"
                                + p.getContext().getResources().getString(R.string.cent_sign),
                        calibrationOffset / 10f);
                changeListener.onPreferenceChange(p, value);
            } else if (p instanceof TranspositionPreference) {
                // The listener stores Settings2.transposition only if this text is a plain integer
                // with an optional minus sign. Any other text is shown as the summary as it is.
                String value = AppUtils.getTranspositionText(AppUtils.getIntPreference(p.getKey(), 0));
                changeListener.onPreferenceChange(p, value);
            } else if (p instanceof SwitchPreferenceCompat) {
                // A stored true shows the flat label and false shows the sharp label. The listener
                // gets a label rather than "true" or "false", so it sets the summary and leaves
                // Settings2.useFlats as it was.
                if (p.getKey().equals("notation_pref")) {
                    String value;
                    if (AppUtils.getBooleanPreference(p.getKey(), false))
                        value = p.getContext().getResources().getString(R.string.pref_notation_flat);
                    else
                        value = p.getContext().getResources().getString(R.string.pref_notation_sharp);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.getKey().equals("tone_generator_low_frequencies_pref")) {
                    String value;
                    value = p.getContext().getResources().getString(R.string.pref_tone_generator_enable_low_frequencies_summary);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.getKey().equals("tone_generator_high_frequencies_pref")) {
                    String value;
                    value = p.getContext().getResources().getString(R.string.pref_tone_generator_enable_high_frequencies_summary);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.getKey().equals("tuner_display_fft_pref")) {
                    String value;
                    value = p.getContext().getResources().getString(R.string.pref_tuner_display_fft_summary);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.getKey().equals("tuner_display_wave_pref")) {
                    String value;
                    value = p.getContext().getResources().getString(R.string.pref_tuner_display_signal_summary);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.getKey().equals("tuner_display_partials_pref")) {
                    String value;
                    value = p.getContext().getResources().getString(R.string.pref_tuner_display_partials_summary);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.getKey().equals("tuner_display_strobe_pref")) {
                    String value;
                    value = p.getContext().getResources().getString(R.string.pref_tuner_display_strobe_summary);
                    changeListener.onPreferenceChange(p, value);
                }
            }
        }
    }

    /**
     * Static so that the static initSummary() can use it. It receives two kinds of input: the
     * already-formatted text from initSummary(), and raw new values from real edits. For switches
     * those raw values are Boolean objects, which toString() turns into "true" or "false". Each
     * branch tells the two kinds apart by whether the text parses as a raw value.
     */
    private static final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // A null newValue would throw NullPointerException here, before any branch runs.
            String stringValue = newValue.toString();

            if (preference instanceof ModePreference) {
                // Only a raw index made of digits is parsed and used as an index into
                // R.array.modes. Any other text is treated as a summary that was already built.
                if (TextUtils.isDigitsOnly(stringValue)) {
                    int mode = Integer.parseInt(stringValue);
                    preference.setSummary(AppUtils.context.getResources().getStringArray(R.array.modes)[mode]
                            + TuningTables.getLocalizedName(mode));
                    // The parsed mode is kept in Settings2.mode, which the
                    // pitch_notation_pref branch reads back.
                    Settings2.mode = Integer.parseInt(stringValue);
                } else {
                    preference.setSummary(stringValue);
                }
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value is not one of the entry values, and
                // the summary is then cleared to null.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference
                        .setSummary((prefIndex >= 0) ? listPreference
                                .getEntries()[prefIndex] : null);

                // The precision value sets how many decimal places frequencies are shown with. For
                // example, "2" gives "%.2f", while a value outside 0 to 2, such as "5", falls back
                // to "%.1f".
                if (preference.getKey().equals("precision_pref")) {
                    Settings2.precision = Integer.parseInt(stringValue);
                    switch (Settings2.precision) {
                        case 0:
                            Settings2.frequencyFormat = "%.0f";
                            break;
                        case 1:
                            Settings2.frequencyFormat = "%.1f";
                            break;
                        case 2:
                            Settings2.frequencyFormat = "%.2f";
                            break;
                        default:
                            Settings2.frequencyFormat = "%.1f";
                            break;
                    }
                } else if (preference.getKey().equals("temperament_pref")) {
                    // This and the metronome, tone generator and keyboard keys below copy the
                    // parsed integer into Settings2 with no range check.
                    Settings2.temperament = Integer.parseInt(stringValue);

                } else if (preference.getKey().equals("pitch_notation_pref")) {
                    // After the notation style is stored, the mode_pref and transposition_pref
                    // summaries are rebuilt from Settings2.mode and Settings2.transposition. Both
                    // preferences must be on this screen, or findPreference returns null and
                    // setSummary throws.
                    Settings2.notationStyle = Integer.parseInt(stringValue);
                    ModePreference mode = (ModePreference) preference
                            .getPreferenceManager().findPreference("mode_pref");

                    mode.setSummary(AppUtils.context.getResources().getStringArray(R.array.modes)[Settings2.mode]
                            + TuningTables.getLocalizedName(Settings2.mode));

                    TranspositionPreference transposition = (TranspositionPreference) preference
                            .getPreferenceManager().findPreference("transposition_pref");

                    transposition.setSummary(AppUtils.getTranspositionText(Settings2.transposition));
                } else if (preference.getKey().equals("metronome_sound_pref")) {
                    Settings2.metronomeSound = Integer.parseInt(stringValue);

                } else if (preference.getKey().equals("tone_generator_pref")) {
                    Settings2.toneGeneratorWave = Integer.parseInt(stringValue);
                } else if (preference.getKey().equals("keyboard_midi_instrument_pref")) {
                    Settings2.keyboardInstrument = Integer.parseInt(stringValue);
                }
            } else if (preference instanceof ReferenceFrequencyPreference) {
                // Raw digits are tenths of a hertz. For example, "4415" shows as 441.5 plus the hz
                // suffix and sets Settings2.referenceFrequency to 441.5f. Text that is not all
                // digits is only shown.
                if (TextUtils.isDigitsOnly(stringValue)) {
                    preference
                            .setSummary(String
                                    .format(
                                            Locale.getDefault(),
                                            "%3.1f"
                                                    + preference
                                                    .getContext()
                                                    .getResources()
                                                    .getString(
                                                            R.string.hz),
                                            Integer
                                                    .parseInt(stringValue) / 10f));
                    Settings2.referenceFrequency = Integer.parseInt(stringValue) / 10f;
                } else {
                    preference.setSummary(stringValue);
                }

            } else if (preference instanceof PhoneCalibrationPreference) {
                // One leading minus sign is allowed, since calibration can be negative. For
                // example, "-25" shows as -2.5 plus the cent sign and sets
                // Settings2.calibrationOffset to -2.5f.
                if (TextUtils.isDigitsOnly(stringValue)
                        || (stringValue.startsWith("-") && TextUtils
                        .isDigitsOnly(stringValue.substring(1)))) {
                    preference
                            .setSummary(String
                                    .format(
                                            Locale.getDefault(),
                                            "%2.1f"
                                                    + preference
                                                    .getContext()
                                                    .getResources()
                                                    .getString(
                                                            R.string.cent_sign),
                                            Integer
                                                    .parseInt(stringValue) / 10f));
                    Settings2.calibrationOffset = Integer.parseInt(stringValue) / 10f;
                } else {
                    preference.setSummary(stringValue);
                }

            } else if (preference instanceof TranspositionPreference) {
                // The signed integer is kept as is in Settings2.transposition, which the notation
                // branches read back to rebuild this summary.
                if (TextUtils.isDigitsOnly(stringValue)
                        || (stringValue.startsWith("-") && TextUtils
                        .isDigitsOnly(stringValue.substring(1)))) {
                    int transposition = Integer
                            .parseInt(stringValue);
                    preference.setSummary(AppUtils.getTranspositionText(transposition));
                    Settings2.transposition = transposition;
                } else {
                    preference.setSummary(stringValue);
                }

            } else if (preference instanceof SwitchPreferenceCompat) {
                // In every switch branch, only "true" or "false" counts as a real toggle that
                // updates a Settings2 flag. Any other text comes from initSummary() and is shown
                // without changing settings.
                if (preference.getKey().equals("notation_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.useFlats = stringValue.equals("true");
                        if (stringValue.equals("true"))
                            value = preference.getContext().getResources().getString(R.string.pref_notation_flat);
                        else
                            value = preference.getContext().getResources().getString(R.string.pref_notation_sharp);
                    }
                    preference.setSummary(value);
                    // Changing between sharps and flats also redraws the transposition summary, so
                    // transposition_pref must be present on the same screen.
                    TranspositionPreference transposition = (TranspositionPreference) preference
                            .getPreferenceManager().findPreference("transposition_pref");

                    transposition.setSummary(AppUtils.getTranspositionText(Settings2.transposition));
                }
                // These checks are separate ifs rather than else-if, but the keys are all
                // different, so at most one of them matches. Each stores its Settings2 flag and
                // then shows a fixed summary.
                if (preference.getKey().equals("tone_generator_low_frequencies_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.toneGeneratorLowFrequencies = stringValue.equals("true");
                        value = preference.getContext().getResources().getString(R.string.pref_tone_generator_enable_low_frequencies_summary);
                    }
                    preference.setSummary(value);
                }
                if (preference.getKey().equals("tone_generator_high_frequencies_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.toneGeneratorHighFrequencies = stringValue.equals("true");
                        value = preference.getContext().getResources().getString(R.string.pref_tone_generator_enable_high_frequencies_summary);
                    }
                    preference.setSummary(value);
                }
                if (preference.getKey().equals("tuner_display_fft_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.showSpectrumView = stringValue.equals("true");
                        value = preference.getContext().getResources().getString(R.string.pref_tuner_display_fft_summary);
                    }
                    preference.setSummary(value);
                }
                if (preference.getKey().equals("tuner_display_wave_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.showSignalView = stringValue.equals("true");
                        value = preference.getContext().getResources().getString(R.string.pref_tuner_display_signal_summary);
                    }
                    preference.setSummary(value);
                }
                if (preference.getKey().equals("tuner_display_partials_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.showPartialsView = stringValue.equals("true");
                        value = preference.getContext().getResources().getString(R.string.pref_tuner_display_partials_summary);
                    }
                    preference.setSummary(value);
                }
                if (preference.getKey().equals("tuner_display_strobe_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.showStrobeView = stringValue.equals("true");
                        value = preference.getContext().getResources().getString(R.string.pref_tuner_display_strobe_summary);
                    }
                    preference.setSummary(value);
                }
            } else {
                // Any other preference type just shows its value as text.
                preference.setSummary(stringValue);
            }
            // Returning true lets the framework save every new value. No input is ever rejected
            // here.
            return true;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The host returned by getActivity() must be an android.support.v7.app.AppCompatActivity,
        // or the cast throws. A missing action bar is skipped.
        android.support.v7.app.ActionBar supportActionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setTitle(getResources().getString(R.string.settings_activity_title));

        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onCreatePreferences(Bundle bundle, String key) {
        // A null key loads the root of the XML. A non-null key loads the nested screen with that
        // key as the root. The key is matched ignoring case, and a key that matches none of the
        // names below loads a screen but sets up no summaries.
        setPreferencesFromResource(R.xml.preferences, key);

        if (key == null) {
            // On the root screen, pitch_notation_pref and notation_pref redraw the mode and
            // transposition summaries when they start up. transposition_pref is initialised after
            // pitch_notation_pref, so its own starting text is the one that remains shown.
            initSummary(findPreference("precision_pref"));
            initSummary(findPreference("temperament_pref"));
            initSummary(findPreference("mode_pref"));
            initSummary(findPreference("pitch_notation_pref"));
            initSummary(findPreference("reference_frequency_pref"));
            initSummary(findPreference("transposition_pref"));
            initSummary(findPreference("notation_pref"));
        } else if (key.equalsIgnoreCase("tuner")) {
            // The tuner screen sets up calibration and its four display switches. Their switch
            // summaries are fixed texts.
            initSummary(findPreference("phone_calibration_pref"));
            initSummary(findPreference("tuner_display_wave_pref"));
            initSummary(findPreference("tuner_display_partials_pref"));
            initSummary(findPreference("tuner_display_strobe_pref"));
            initSummary(findPreference("tuner_display_fft_pref"));
        } else if (key.equalsIgnoreCase("metronome")) {
            initSummary(findPreference("metronome_sound_pref"));
        } else if (key.equalsIgnoreCase("keyboard")) {
            initSummary(findPreference("keyboard_midi_instrument_pref"));
        } else if (key.equalsIgnoreCase("tonegenerator")) {
            initSummary(findPreference("tone_generator_pref"));
            initSummary(findPreference("tone_generator_low_frequencies_pref"));
            initSummary(findPreference("tone_generator_high_frequencies_pref"));
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // f remains null for every type without a custom dialog, and those fall through to the
        // superclass's default handling.
        DialogFragment f = null;
        if (preference instanceof ModePreference) {
            f = ModeDialogs.newInstance(preference.getKey());
        } else if (preference instanceof KeyboardSoundPreference) {
            f = KeyboardSoundDialogs.newInstance(preference.getKey());
        } else if (preference instanceof MetronomeSoundPreference) {
            f = MetronomeSoundDialogs.newInstance(preference.getKey());
        } else if (preference instanceof TemperamentPreference) {
            f = TemperamentDialog.newInstance(preference.getKey());
        } else if (preference instanceof ReferenceFrequencyPreference) {
            f = ReferenceFrequencyDialog.newInstance(preference.getKey());
        } else if (preference instanceof PhoneCalibrationPreference) {
            f = PhoneCalibrationDialog.newInstance(preference.getKey());
        } else if (preference instanceof TranspositionPreference) {
            f = TranspositionDialog.newInstance(preference.getKey());
        }

        if (f != null) {
            // The target fragment links the dialog back to this fragment. The dialog is shown
            // under the same tag the support library uses for its own preference dialogs.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

}
