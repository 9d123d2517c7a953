package de.bridalix.mobiletuner.settings;

import de.bridalix.mobiletuner.audio.InstrumentLoader;
import de.bridalix.mobiletuner.audio.SampleLoader;
import de.bridalix.mobiletuner.audio.SoundBank;
import de.bridalix.mobiletuner.database.Database;
import de.bridalix.mobiletuner.purchase.FeatureUnlocks;
import de.bridalix.mobiletuner.purchase.ModuleUpdater;
import de.bridalix.mobiletuner.tuning.TemperamentTable;
import de.bridalix.mobiletuner.tuning.TuningTables;

/**
 * Does different tasks on app start; the preloading runs on a background thread
 *
 */
public class AppInitializer {

    // This is initially false and set to true when the initialization is complete
    public static volatile boolean ready;

    /**
     * Everything up to starting the preloader runs on the calling thread. ready stays false until
     * preload() completes.
     */
    public static void initialize() {
        // Cleared so a repeated call reports not ready until the new preload finishes.
        ready = false;
        // Refresh the unlock states before they are checked
        FeatureUnlocks.refresh();
        // Reset the premium settings that are not unlocked
        boolean changed = false;
        if (!FeatureUnlocks.isTemperamentsUnlocked()) {
            Settings2.temperament = 0;
            changed = true;
        }
        if (!FeatureUnlocks.isKeyboardSoundsUnlocked()) {
            Settings2.keyboardInstrument = 0;
            changed = true;
        }
        if (!FeatureUnlocks.isMetronomeSoundsUnlocked()) {
            Settings2.metronomeSound = 0;
            changed = true;
        }
        // mode is kept if any one of the string, woodwind or brass modules is unlocked.
        if (!FeatureUnlocks.isStringInstrumentsUnlocked()
                && !FeatureUnlocks.isWoodwindInstrumentsUnlocked()
                && !FeatureUnlocks.isBrassInstrumentsUnlocked()) {
            Settings2.mode = 0;
            changed = true;
        }
        // changed is set whenever a feature is locked, even if its value was already 0.
        if (changed) AppUtils.saveSettings();

        SampleLoader.init();
        InstrumentLoader.init();
        SoundBank.init();
        Thread preloader = new Thread("Preloader") {
            public void run() {
                // An exception leaves ready false, because ready is only set at the end of
                // preload().
                try {
                    preload();
                } catch (Exception e) {
                    // Ignore if preloading fails
                }
            }
        };
        preloader.start();
    }

    private static void preload() {
        Database.initialize();
        try {
            SampleLoader.load();
            // Create the temperament table
            TemperamentTable.load();
            // Create the tuning tables
            TuningTables.load();
        } finally {
            // Closed after both tables are loaded, or after a load fails, and before the module
            // updater starts.
            Database.close();
        }
        ModuleUpdater.start();
        // Set last, so ready reads true only after every step above succeeded.
        ready = true;
    }

}
