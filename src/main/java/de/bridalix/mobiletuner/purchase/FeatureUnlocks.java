/*
 * Tracks which modules are unlocked as strings in a private SharedPreferences file, cached in a
 * static array that is loaded on first access. A slot is locked while empty, and every module also
 * reads as unlocked once the complete-app slot is non-empty. Each change rewrites all slots and
 * the installation date, so the cache and the file stay in step. Trial days are counted from the
 * stored installation date, which the first load writes as today.
 */
package de.bridalix.mobiletuner.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import de.bridalix.mobiletuner.settings.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The unlocked modules, kept in the app's "unlocks" preferences: each module holds the purchase
 * token (or the date the helper screen unlocked it), empty while locked. The complete app unlocks
 * every module. The tuner can be used for a trial period from the installation date.
 */
public class FeatureUnlocks {
    /**
     * This is both the trial length and the cap on the days reported as remaining.
     */
    private static final int TRIAL_DAYS = 14;
    private static final String INSTALLATION_DATE = "installation_date";
    private static final String[] MODULES = {"tuner", "metronome", "keyboard", "tone_generator",
            "drum_loops", "keyboard_sounds", "metronome_sounds", "temperaments", "string_instruments",
            "woodwind_instruments", "brass_instruments", "complete_app"};
    /**
     * These are indexes into MODULES and unlocks and must follow MODULES' order.
     */
    private static final int TUNER = 0, METRONOME = 1, KEYBOARD = 2, TONE_GENERATOR = 3,
            DRUM_LOOPS = 4, KEYBOARD_SOUNDS = 5, METRONOME_SOUNDS = 6, TEMPERAMENTS = 7,
            STRING_INSTRUMENTS = 8, WOODWIND_INSTRUMENTS = 9, BRASS_INSTRUMENTS = 10, COMPLETE_APP = 11;

    /**
     * This is null until the first load; slot i holds the value stored under MODULES[i].
     */
    private static String[] unlocks;
    private static String installationDate;

    private static SharedPreferences preferences() {
        // AppUtils.context must be set before any read or write here.
        return AppUtils.context.getSharedPreferences("unlocks", Context.MODE_PRIVATE);
    }

    /**
     * Reads the unlocks back; on the first run the installation date is set to today.
     */
    public static synchronized void refresh() {
        SharedPreferences preferences = preferences();
        unlocks = new String[MODULES.length];
        for (int i = 0; i < MODULES.length; i++) {
            // A key that was never stored reads as "", so its module starts locked.
            unlocks[i] = preferences.getString(MODULES[i], "");
        }
        installationDate = preferences.getString(INSTALLATION_DATE, null);
        if (installationDate == null) {
            installationDate = dateFormat().format(new Date());
            // The first run stores the date at once, so later runs count the trial from the same
            // day.
            applyChanges();
        }
    }

    public static synchronized void applyChanges() {
        SharedPreferences.Editor editor = preferences().edit();
        for (int i = 0; i < MODULES.length; i++) {
            editor.putString(MODULES[i], unlocks[i]);
        }
        editor.putString(INSTALLATION_DATE, installationDate).apply();
    }

    /**
     * Reads the unlocks on first use.
     */
    private static synchronized void loaded() {
        if (unlocks == null) {
            refresh();
        }
    }

    private static synchronized boolean isUnlocked(int module) {
        loaded();
        // For example, an empty keyboard slot still reads as unlocked when the complete_app slot
        // holds a token.
        return !unlocks[module].isEmpty() || !unlocks[COMPLETE_APP].isEmpty();
    }

    private static synchronized void set(int module, String value) {
        loaded();
        unlocks[module] = value;
        applyChanges();
    }

    private static SimpleDateFormat dateFormat() {
        // A fixed pattern and locale keep the stored day.month.year text independent of the
        // device's locale.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        // Strict parsing rejects impossible dates such as month 13, which getTrialRemaining then
        // treats as 0 days.
        format.setLenient(false);
        return format;
    }

    public static synchronized String getInstallationDate() {
        loaded();
        return installationDate;
    }

    /**
     * The date must match the dd.MM.yyyy pattern; anything else makes the trial read as 0.
     */
    public static synchronized void setInstallationDate(String date) {
        loaded();
        installationDate = date;
        applyChanges();
    }

    /**
     * Days of the tuner's trial left, at most the trial length; 0 or less once it has run out or
     * when the installation date can't be read.
     */
    public static int getTrialRemaining() {
        try {
            // toDays truncates, so 13 days and 23 hours of use count as 13.
            long used = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()
                    - dateFormat().parse(getInstallationDate()).getTime());
            // For example, 3 days used gives 11 left; a date 2 days in the future gives -2 used
            // and is capped at min(14, 16) = 14.
            return (int) Math.min(TRIAL_DAYS, TRIAL_DAYS - used);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The key of the app's store listing that the billing service checks purchases with. None
     * ships with this code: the billing stand-in takes none.
     */
    public static String getLicenseKey() {
        return "";
    }

    public static boolean isTunerUnlocked() {
        return isUnlocked(TUNER);
    }

    public static boolean isMetronomeUnlocked() {
        return isUnlocked(METRONOME);
    }

    public static boolean isKeyboardUnlocked() {
        return isUnlocked(KEYBOARD);
    }

    public static boolean isToneGeneratorUnlocked() {
        return isUnlocked(TONE_GENERATOR);
    }

    public static boolean isDrumLoopsUnlocked() {
        return isUnlocked(DRUM_LOOPS);
    }

    public static boolean isKeyboardSoundsUnlocked() {
        return isUnlocked(KEYBOARD_SOUNDS);
    }

    public static boolean isMetronomeSoundsUnlocked() {
        return isUnlocked(METRONOME_SOUNDS);
    }

    public static boolean isTemperamentsUnlocked() {
        return isUnlocked(TEMPERAMENTS);
    }

    public static boolean isStringInstrumentsUnlocked() {
        return isUnlocked(STRING_INSTRUMENTS);
    }

    public static boolean isWoodwindInstrumentsUnlocked() {
        return isUnlocked(WOODWIND_INSTRUMENTS);
    }

    public static boolean isBrassInstrumentsUnlocked() {
        return isUnlocked(BRASS_INSTRUMENTS);
    }

    public static boolean isCompleteAppUnlocked() {
        return isUnlocked(COMPLETE_APP);
    }


    /**
     * Every unlock method stores its token verbatim, and an empty token leaves the module locked.
     */
    public static void unlockTuner(String token) {
        set(TUNER, token);
    }

    public static void unlockMetronome(String token) {
        set(METRONOME, token);
    }

    public static void unlockKeyboard(String token) {
        set(KEYBOARD, token);
    }

    public static void unlockToneGenerator(String token) {
        set(TONE_GENERATOR, token);
    }

    public static void unlockDrumLoops(String token) {
        set(DRUM_LOOPS, token);
    }

    public static void unlockKeyboardSounds(String token) {
        set(KEYBOARD_SOUNDS, token);
    }

    public static void unlockMetronomeSounds(String token) {
        set(METRONOME_SOUNDS, token);
    }

    public static void unlockTemperaments(String token) {
        set(TEMPERAMENTS, token);
    }

    public static void unlockStringInstruments(String token) {
        set(STRING_INSTRUMENTS, token);
    }

    public static void unlockWoodwindInstruments(String token) {
        set(WOODWIND_INSTRUMENTS, token);
    }

    public static void unlockBrassInstruments(String token) {
        set(BRASS_INSTRUMENTS, token);
    }

    public static void unlockCompleteApp(String token) {
        set(COMPLETE_APP, token);
    }


    /**
     * Every lock method clears only its own slot; a non-empty complete_app slot still unlocks the
     * module.
     */
    public static void lockTuner() {
        set(TUNER, "");
    }

    public static void lockMetronome() {
        set(METRONOME, "");
    }

    public static void lockKeyboard() {
        set(KEYBOARD, "");
    }

    public static void lockToneGenerator() {
        set(TONE_GENERATOR, "");
    }

    public static void lockDrumLoops() {
        set(DRUM_LOOPS, "");
    }

    public static void lockKeyboardSounds() {
        set(KEYBOARD_SOUNDS, "");
    }

    public static void lockMetronomeSounds() {
        set(METRONOME_SOUNDS, "");
    }

    public static void lockTemperaments() {
        set(TEMPERAMENTS, "");
    }

    public static void lockStringInstruments() {
        set(STRING_INSTRUMENTS, "");
    }

    public static void lockWoodwindInstruments() {
        set(WOODWIND_INSTRUMENTS, "");
    }

    public static void lockBrassInstruments() {
        set(BRASS_INSTRUMENTS, "");
    }

    public static void lockCompleteApp() {
        set(COMPLETE_APP, "");
    }
}
