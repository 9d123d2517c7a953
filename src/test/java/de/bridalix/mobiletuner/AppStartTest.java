/*
 * Checks app start end to end under Robolectric. Each test resets static state, drives the
 * launcher into the tuner screen, then reads the screen's views, the preferences and the static
 * tables. The first two tests show that a saved temperament and mode survive start only when their
 * features are unlocked, and the second also checks values loaded from the tuning database. The
 * third covers navigation from the drawer, the options menu and the shared menu handler.
 */
package de.bridalix.mobiletuner;

import static de.bridalix.mobiletuner.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;

import de.bridalix.mobiletuner.activities.PlayStoreActivity;
import de.bridalix.mobiletuner.activities.PreferenceActivity;
import de.bridalix.mobiletuner.activities.TunerActivity;
import de.bridalix.mobiletuner.database.Database;
import de.bridalix.mobiletuner.purchase.FeatureUnlocks;
import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.tuning.TemperamentTable;
import de.bridalix.mobiletuner.tuning.TuningTables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
    }


    @Test
    public void launcherOpensTunerWithToplineFromDatabaseAndSettings() throws Exception {
        // Set first so the unlock calls and preference edits below have a context before the
        // launcher has run.
        AppUtils.setContext(RuntimeEnvironment.getApplication());
        FeatureUnlocks.unlockTemperaments("token");
        FeatureUnlocks.unlockStringInstruments("token");
        // The reference frequency is stored in tenths of a hertz, so 4420 shows as 442.0 Hz.
        // apply() writes in the background, but the in-memory values are visible to the launch
        // below at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("temperament_pref", "3").putString("mode_pref", "4")
                .putInt("reference_frequency_pref", 4420).putInt("transposition_pref", -2).apply();

        TunerActivity tuner = AppDriver.launch().get();

        assertEquals("442.0 Hz", text(tuner, R.id.tuner_calibration));
        assertEquals("-2", text(tuner, R.id.tuner_transposition));
        assertEquals("Werckmeister III", text(tuner, R.id.tuner_temperament));
        assertEquals("Violin: G3 D4 A4 E5", text(tuner, R.id.tuner_mode));
    }

    @Test
    public void lockedSettingsAreResetAtStartAndRowsAreReadIntoTheTables() throws Exception {
        // The same saved choices as in the test above, but with neither feature unlocked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("temperament_pref", "3").putString("mode_pref", "4").apply();

        TunerActivity tuner = AppDriver.launch().get();

        // The locked choices fall back to equal temperament and chromatic, and the stored
        // temperament preference is rewritten to "0".
        assertEquals("Equal temperament", text(tuner, R.id.tuner_temperament));
        assertEquals("Chromatic", text(tuner, R.id.tuner_mode));
        assertEquals("0", AppUtils.getStringPreference("temperament_pref", ""));
        // Row 3 of the temperament table gives 11.7 cents for index 0 and 0 cents for index 9.
        assertEquals(11.7f, TemperamentTable.getCents(3, 0), 0.001f);
        assertEquals(0f, TemperamentTable.getCents(3, 9), 0.001f);
        assertEquals("S", TuningTables.getSymbol(4));
        // Instrument 4 has a row and a symbol but is hidden here, unlike instrument 1.
        assertFalse(TuningTables.isVisible(4));
        assertTrue(TuningTables.isVisible(1));
        // The guitar's strings within MIDI 57..93 are B3 and E4; chromatic mode is a slice of keys.
        float[] guitar = TuningTables.getFrequencies(1, false, false);
        assertEquals(2, guitar.length);
        // 246.94 Hz is B3: MIDI 59, index 38 in the 88-key table, 440 × 2^(-10/12).
        assertEquals(246.94f, guitar[0], 0.01f);
        // MIDI 57 to 93 inclusive is 93 - 57 + 1 = 37 keys.
        assertEquals(37, TuningTables.getFrequencies(0, false, false).length);

        // The higher octaves reach MIDI 108 (C8) for an instrument as well.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("tuning.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO instruments (_id, symbol, p1, p2) VALUES (?, ?, ?, ?)",
                new Object[] {14, "W", 74, 108});
        db.close();
        Database.initialize();
        TuningTables.load();
        // Only MIDI 74 falls in the default range. With the last flag set, MIDI 108 (index 87, 440
        // × 2^(39/12) = 4186.01 Hz) becomes the second entry.
        assertEquals(1, TuningTables.getFrequencies(14, false, false).length);
        assertEquals(4186.01f, TuningTables.getFrequencies(14, false, true)[1], 0.01f);
    }

    @Test
    public void drawerAndMenuOpenTheirScreens() throws Exception {
        TunerActivity tuner = AppDriver.launch().get();

        // The store item starts the store activity, while picking the tuner item on the tuner
        // screen starts nothing.
        tuner.onNavigationItemSelected(new RoboMenuItem(R.id.nav_store));
        assertEquals(PlayStoreActivity.class.getName(),
                shadowOf(tuner).getNextStartedActivity().getComponent().getClassName());
        tuner.onNavigationItemSelected(new RoboMenuItem(R.id.nav_tuner));
        assertNull(shadowOf(tuner).getNextStartedActivity());

        // The options menu opens the settings with key "tuner".
        tuner.onOptionsItemSelected(new RoboMenuItem(R.id.nav_tuner_settings));
        Intent settings = shadowOf(tuner).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("tuner", settings.getStringExtra("key"));

        // Through handleMenuItem, with nav_store as the third argument, the same id opens settings
        // without a key, and the call returns true.
        MenuItem drawerSettings = new RoboMenuItem(R.id.nav_tuner_settings);
        assertTrue(AppUtils.handleMenuItem(drawerSettings, tuner, R.id.nav_store));
        assertNull(shadowOf(tuner).getNextStartedActivity().getStringExtra("key"));
        // The home id finishes the activity.
        AppUtils.handleMenuItem(new RoboMenuItem(android.R.id.home), tuner, R.id.nav_tuner);
        assertTrue(tuner.isFinishing());
    }
}
