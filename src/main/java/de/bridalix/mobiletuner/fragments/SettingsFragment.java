package de.bridalix.mobiletuner.fragments;

import android.os.Bundle;
import android.support.v4.b.q;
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

/**
 * Binds preference summaries to stored values and copies changed values into Settings2 fields.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Attaches the shared listener and then calls it once by hand, so the summary shows the stored
     * value as soon as the screen opens. Null is ignored, because a key absent from the current
     * screen gives null.
     */
    private static void initSummary(Preference p) {
        if (p != null) {
            p.setOnPreferenceChangeListener(changeListener);
            // ModePreference is tested before ListPreference so it gets its own branch even if it
            // is also a ListPreference.
            if (p instanceof ModePreference) {
                // The stored mode must parse as an integer and be a valid index into
                // R.array.modes, or this throws.
                int mode = Integer.parseInt(
                        AppUtils.getStringPreference(p.B(), "0"));
                // A preformatted text is passed here, not digits, so the listener only sets the
                // summary and leaves Settings2 untouched.
                String value = AppUtils.context.getResources().getStringArray(R.array.modes)[mode] + TuningTables.getLocalizedName(mode);
                changeListener.onPreferenceChange(p, value);
            } else if (p instanceof ListPreference) {
                // The raw stored value is passed, so at screen start the listener also writes the
                // matching Settings2 field. These lists must therefore hold integer strings.
                changeListener.onPreferenceChange(
                        p,
                        AppUtils.getStringPreference(p.B(), ""));
            } else if (p instanceof ReferenceFrequencyPreference) {
                // Stored in tenths of a hertz: the default 4400 shows as "440.0" plus the hz
                // suffix.
                int referencePitch = AppUtils
                        .getIntPreference(p.B(), 4400);
                String value = String.format(Locale.getDefault(),
                        "%3.1f"
                                + p.G().getResources().getString(R.string.hz),
                        referencePitch / 10f);
                changeListener.onPreferenceChange(p, value);
            } else if (p instanceof PhoneCalibrationPreference) {
                // Stored in tenths of a cent: -25 shows as "-2.5" plus the cent sign.
                int calibrationOffset = AppUtils.getIntPreference(
                        p.B(), 0);
                String value = String.format(Locale.getDefault(),
                        "%2.1f"
                                + p.G().getResources().getString(R.string.cent_sign),
                        calibrationOffset / 10f);
                changeListener.onPreferenceChange(p, value);
            } else if (p instanceof TranspositionPreference) {
                String value = AppUtils.getTranspositionText(AppUtils.getIntPreference(p.B(), 0));
                changeListener.onPreferenceChange(p, value);
            } else if (p instanceof SwitchPreferenceCompat) {
                if (p.B().equals("notation_pref")) {
                    String value;
                    if (AppUtils.getBooleanPreference(p.B(), false))
                        value = p.G().getResources().getString(R.string.pref_notation_flat);
                    else
                        value = p.G().getResources().getString(R.string.pref_notation_sharp);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.B().equals("tonegenerator_low_frequencies_pref")) {
                    String value;
                    value = p.G().getResources().getString(R.string.pref_tone_generator_enable_low_frequencies_summary);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.B().equals("tonegenerator_high_frequencies_pref")) {
                    String value;
                    value = p.G().getResources().getString(R.string.pref_tone_generator_enable_high_frequencies_summary);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.B().equals("tuner_display_fft_pref")) {
                    String value;
                    value = p.G().getResources().getString(R.string.pref_tuner_display_fft_summary);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.B().equals("tuner_display_wave_pref")) {
                    String value;
                    value = p.G().getResources().getString(R.string.pref_tuner_display_signal_summary);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.B().equals("tuner_display_partials_pref")) {
                    String value;
                    value = p.G().getResources().getString(R.string.pref_tuner_display_partials_summary);
                    changeListener.onPreferenceChange(p, value);
                } else if (p.B().equals("tuner_display_strobe_pref")) {
                    String value;
                    value = p.G().getResources().getString(R.string.pref_tuner_display_strobe_summary);
                    changeListener.onPreferenceChange(p, value);
                }
            }
        }
    }

    /**
     * One shared listener serves both real changes and the manual calls from initSummary.
     * Digit-only or "true"/"false" input is treated as a stored value and updates Settings2. Any
     * other text is a ready summary and is shown as is.
     */
    private static final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String stringValue = newValue.toString();

            if (preference instanceof ModePreference) {
                if (TextUtils.isDigitsOnly(stringValue)) {
                    int mode = Integer.parseInt(stringValue);
                    preference.a(AppUtils.context.getResources().getStringArray(R.array.modes)[mode]
                            + TuningTables.getLocalizedName(mode));
                    // The parsed mode is kept in Settings2.premiumFeature, which the
                    // pitch_notation_pref branch reads back.
                    Settings2.premiumFeature = Integer.parseInt(stringValue);
                } else {
                    preference.a(stringValue);
                }
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // A value not among the entry values gives -1 and clears the summary to null.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference
                        .a((prefIndex >= 0) ? listPreference
                                .l()[prefIndex] : null);

                if (preference.B().equals("precision_pref")) {
                    Settings2.tuningMode = Integer.parseInt(stringValue);
                    // The display format follows the precision choice. For 440.123, 0 gives "440",
                    // 1 gives "440.1" and 2 gives "440.12". Any other value falls back to one
                    // decimal.
                    switch (Settings2.tuningMode) {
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
                } else if (preference.B().equals("temperament_pref")) {
                    Settings2.premiumCalibration = Integer.parseInt(stringValue);

                } else if (preference.B().equals("pitch_notation_pref")) {
                    Settings2.notationStyle = Integer.parseInt(stringValue);
                    // The casts and lookups assume mode_pref and transposition_pref sit on the
                    // same screen as pitch_notation_pref, as in the root screen set up in
                    // onCreatePreferences. Both summaries are rebuilt from the current Settings2
                    // values.
                    ModePreference mode = (ModePreference) preference.J()
                            .a("mode_pref");

                    mode.a(AppUtils.context.getResources().getStringArray(R.array.modes)[Settings2.premiumFeature]
                            + TuningTables.getLocalizedName(Settings2.premiumFeature));

                    TranspositionPreference transposition = (TranspositionPreference) preference
                            .J().a("transposition_pref");

                    transposition.a(AppUtils.getTranspositionText(Settings2.metronomeSound));
                } else if (preference.B().equals("metronome_sound_pref")) {
                    Settings2.premiumSound = Integer.parseInt(stringValue);

                } else if (preference.B().equals("tone_generator_pref")) {
                    Settings2.selectedTemperament = Integer.parseInt(stringValue);
                } else if (preference.B().equals("keyboard_midi_instrument_pref")) {
                    Settings2.premiumRange = Integer.parseInt(stringValue);
                }
            } else if (preference instanceof ReferenceFrequencyPreference) {
                // Only unsigned digits count as a stored value. "4415" gives a summary of "441.5"
                // plus the hz suffix and a referenceFrequency of 441.5f.
                if (TextUtils.isDigitsOnly(stringValue)) {
                    preference
                            .a(String
                                    .format(
                                            Locale.getDefault(),
                                            "%3.1f"
                                                    + preference
                                                    .G()
                                                    .getResources()
                                                    .getString(
                                                            R.string.hz),
                                            Integer
                                                    .parseInt(stringValue) / 10f));
                    Settings2.referenceFrequency = Integer.parseInt(stringValue) / 10f;
                } else {
                    preference.a(stringValue);
                }

            } else if (preference instanceof PhoneCalibrationPreference) {
                // A leading minus is accepted here because the calibration may be negative. "-12"
                // gives -1.2f.
                if (TextUtils.isDigitsOnly(stringValue)
                        || (stringValue.startsWith("-") && TextUtils
                        .isDigitsOnly(stringValue.substring(1)))) {
                    preference
                            .a(String
                                    .format(
                                            Locale.getDefault(),
                                            "%2.1f"
                                                    + preference
                                                    .G()
                                                    .getResources()
                                                    .getString(
                                                            R.string.cent_sign),
                                            Integer
                                                    .parseInt(stringValue) / 10f));
                    Settings2.calibrationOffset = Integer.parseInt(stringValue) / 10f;
                } else {
                    preference.a(stringValue);
                }

            } else if (preference instanceof TranspositionPreference) {
                // The signed integer is kept as is in Settings2.metronomeSound, which the notation
                // branches read back to rebuild this summary.
                if (TextUtils.isDigitsOnly(stringValue)
                        || (stringValue.startsWith("-") && TextUtils
                        .isDigitsOnly(stringValue.substring(1)))) {
                    int transposition = Integer
                            .parseInt(stringValue);
                    preference.a(AppUtils.getTranspositionText(transposition));
                    Settings2.metronomeSound = transposition;
                } else {
                    preference.a(stringValue);
                }

            } else if (preference instanceof SwitchPreferenceCompat) {
                // Switches send Boolean values, which arrive as "true"/"false". Any other string
                // is a summary text from initSummary and does not touch Settings2. Each key below
                // is checked separately, not as else-if.
                if (preference.B().equals("notation_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.useFlats = stringValue.equals("true");
                        if (stringValue.equals("true"))
                            value = preference.G().getResources().getString(R.string.pref_notation_flat);
                        else
                            value = preference.G().getResources().getString(R.string.pref_notation_sharp);
                    }
                    preference.a(value);
                    // The transposition summary is rebuilt after a notation change. The lookup
                    // assumes transposition_pref is on the same screen as notation_pref.
                    TranspositionPreference transposition = (TranspositionPreference) preference
                            .J().a("transposition_pref");

                    transposition.a(AppUtils.getTranspositionText(Settings2.metronomeSound));
                }
                if (preference.B().equals("tone_generator_low_frequencies_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.showHelp = stringValue.equals("true");
                        value = preference.G().getResources().getString(R.string.pref_tone_generator_enable_low_frequencies_summary);
                    }
                    preference.a(value);
                }
                if (preference.B().equals("tone_generator_high_frequencies_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.showOverlay = stringValue.equals("true");
                        value = preference.G().getResources().getString(R.string.pref_tone_generator_enable_high_frequencies_summary);
                    }
                    preference.a(value);
                }
                if (preference.B().equals("tuner_display_fft_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.vibrate = stringValue.equals("true");
                        value = preference.G().getResources().getString(R.string.pref_tuner_display_fft_summary);
                    }
                    preference.a(value);
                }
                if (preference.B().equals("tuner_display_wave_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.keepScreenOn = stringValue.equals("true");
                        value = preference.G().getResources().getString(R.string.pref_tuner_display_signal_summary);
                    }
                    preference.a(value);
                }
                if (preference.B().equals("tuner_display_partials_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.autoStart = stringValue.equals("true");
                        value = preference.G().getResources().getString(R.string.pref_tuner_display_partials_summary);
                    }
                    preference.a(value);
                }
                if (preference.B().equals("tuner_display_strobe_pref")) {
                    String value;
                    if (!stringValue.equals("true") && !stringValue.equals("false")) {
                        value = stringValue;
                    } else {
                        Settings2.soundEnabled = stringValue.equals("true");
                        value = preference.G().getResources().getString(R.string.pref_tuner_display_strobe_summary);
                    }
                    preference.a(value);
                }
            } else {
                preference.a(stringValue);
            }
            // Always returning true lets the framework store every new value, including the manual
            // calls from initSummary.
            return true;
        }
    };

    @Override
    public void d(Bundle savedInstanceState) {

        // The host returned by j() must be an android.support.v7.app.e, or the cast throws. A
        // missing action bar is skipped.
        android.support.v7.app.ActionBar supportActionBar = ((android.support.v7.app.e) j()).f();
        if (supportActionBar != null)
            supportActionBar.a(k().getString(R.string.settings_activity_title));

        super.d(savedInstanceState);

    }


    @Override
    public void onCreatePreferences(Bundle bundle, String key) {
        // A null key loads the root screen. Otherwise the key names the nested screen to load,
        // compared here without regard to case. An unknown key gets no summaries.
        setPreferencesFromResource(R.xml.preferences, key);

        if (key == null) {
            initSummary(findPreference("precision_pref"));
            initSummary(findPreference("temperament_pref"));
            initSummary(findPreference("mode_pref"));
            initSummary(findPreference("pitch_notation_pref"));
            initSummary(findPreference("reference_frequency_pref"));
            initSummary(findPreference("transposition_pref"));
            initSummary(findPreference("notation_pref"));
        } else if (key.equalsIgnoreCase("tuner")) {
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
        // Only the listed preference types get their own dialog, and all others fall back to the
        // superclass handling. ModePreference is tested first so it wins over any later type it
        // may also match.
        q f = null;
        if (preference instanceof ModePreference) {
            f = ModeDialogs.newInstance(preference.B());
        } else if (preference instanceof KeyboardSoundPreference) {
            f = KeyboardSoundDialogs.newInstance(preference.B());
        } else if (preference instanceof MetronomeSoundPreference) {
            f = MetronomeSoundDialogs.newInstance(preference.B());
        } else if (preference instanceof TemperamentPreference) {
            f = TemperamentDialog.newInstance(preference.B());
        } else if (preference instanceof ReferenceFrequencyPreference) {
            f = ReferenceFrequencyDialog.newInstance(preference.B());
        } else if (preference instanceof PhoneCalibrationPreference) {
            f = PhoneCalibrationDialog.newInstance(preference.B());
        } else if (preference instanceof TranspositionPreference) {
            f = TranspositionDialog.newInstance(preference.B());
        }

        if (f != null) {
            f.a(this, 0);
            f.a(l(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

}
