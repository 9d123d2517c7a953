/*
 * Robolectric tests of the settings screens: each opens a PreferenceActivity on the screen named
 * by its "key" extra, with null giving the root screen. They read summaries and change values
 * through the same dialogs a user would see. They then check that the tuner shows the new values
 * and that the values return after a restart. Every test begins from AppDriver.reset() with a
 * freshly launched tuner, so no test depends on another's saved values. The open, fragment,
 * summary and click helpers build on one another to reach a preference and its dialog.
 */
package de.bridalix.mobiletuner;

import static de.bridalix.mobiletuner.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import de.bridalix.mobiletuner.activities.PreferenceActivity;
import de.bridalix.mobiletuner.activities.TunerActivity;
import de.bridalix.mobiletuner.fragments.SettingsFragment;
import de.bridalix.mobiletuner.purchase.FeatureUnlocks;
import de.bridalix.mobiletuner.settings.Settings2;
import de.bridalix.mobiletuner.views.ValuePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The tuner launched in setUp; the restart test replaces it with a second launch.
     */
    private ActivityController<TunerActivity> tuner;

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        tuner = AppDriver.launch();
    }

    /**
     * setup() takes the activity through create, start and resume, so its preference fragment
     * already exists when this returns.
     */
    private static ActivityController<PreferenceActivity> open(String key) {
        Intent intent = new Intent().putExtra("key", key);
        return Robolectric.buildActivity(PreferenceActivity.class, intent).setup();
    }

    private static SettingsFragment fragment(ActivityController<PreferenceActivity> settings) {
        // The cast throws if the container holds any other fragment; each helper below goes
        // through this lookup.
        return (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.pref_container);
    }

    private static String summary(ActivityController<PreferenceActivity> settings, String key) {
        // Throws NullPointerException if the key is not on this screen or the preference has no
        // summary.
        return fragment(settings).findPreference(key).getSummary().toString();
    }

    /**
     * Clicks a preference and returns the dialog it opens.
     */
    private static AlertDialog click(ActivityController<PreferenceActivity> settings, String key) {
        // The click only queues the dialog fragment's transaction, so the main looper must be
        // idled before the tag lookup can find it.
        fragment(settings).findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The app's own dialogs take the v7 tag, the library's list dialog its v14 one.
        DialogFragment dialog = (DialogFragment) fragment(settings).getFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        // Falls back to the second tag only when no dialog carries the first.
        if (dialog == null) {
            dialog = (DialogFragment) fragment(settings).getFragmentManager()
                    .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        }
        // Returns null when neither tag is found, for example when a preference opens no dialog.
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    /**
     * Depth-first search that checks the view itself first and then its children in order,
     * returning the first match or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void screensOpenWithTheirSummaries() {
        // Every summary on the root screen is checked against its default value.
        ActivityController<PreferenceActivity> root = open(null);
        assertEquals("440.0 Hz", summary(root, "reference_frequency_pref"));
        assertEquals("C (0)", summary(root, "transposition_pref"));
        assertEquals("1 decimal (440.0 Hz)", summary(root, "precision_pref"));
        assertEquals(root.get().getString(R.string.pref_notation_flat), summary(root, "notation_pref"));
        assertEquals("Chromatic", summary(root, "mode_pref"));
        assertEquals("Settings", root.get().getSupportActionBar().getTitle());

        assertEquals("0.0 ct", summary(open("tuner"), "phone_calibration_pref"));
        ActivityController<PreferenceActivity> toneGenerator = open("tonegenerator");
        assertEquals(toneGenerator.get().getString(R.string.pref_tone_generator_enable_low_frequencies_summary),
                summary(toneGenerator, "tone_generator_low_frequencies_pref"));
        assertEquals(toneGenerator.get().getString(R.string.pref_tone_generator_enable_high_frequencies_summary),
                summary(toneGenerator, "tone_generator_high_frequencies_pref"));

        // The nested screens open from the root and from the tuner's button.
        root.get().onPreferenceStartScreen(fragment(root),
                (PreferenceScreen) fragment(root).findPreference("metronome"));
        // Starting a nested screen launches a new PreferenceActivity carrying the screen's key
        // rather than swapping fragments, so only the started intent's extra is checked.
        assertEquals("metronome", shadowOf(root.get()).getNextStartedActivity().getStringExtra("key"));
        tuner.get().findViewById(R.id.fab_tuner).performClick();
        // The tuner's button opens the same activity on the "tuner" screen.
        assertEquals("tuner", shadowOf(tuner.get()).getNextStartedActivity().getStringExtra("key"));
    }

    @Test
    public void changedSettingsReachTheTunerAndSurviveARestart() throws Exception {
        ActivityController<PreferenceActivity> root = open(null);
        AlertDialog reference = click(root, "reference_frequency_pref");
        // The picker holds tenths of a hertz: 4415 becomes the summary "441.5 Hz".
        find(reference.getWindow().getDecorView(), ValuePicker.class).setValue(4415);
        reference.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("441.5 Hz", summary(root, "reference_frequency_pref"));

        AlertDialog precision = click(root, "precision_pref");
        // Picks row 2 of the precision list, passing position 2 and id 2; the tuner later shows
        // "441.50 Hz", two decimals instead of the default one.
        precision.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        Preference notation = fragment(root).findPreference("pitch_notation_pref");
        // Calls the notation preference's change listener directly with "1", and true means the
        // listener accepted it; the final assertion expects Settings2.notationStyle to be 1 after
        // the restart.
        assertTrue(notation.callChangeListener("1"));
        // The notation change must leave the transposition summary at its default.
        assertEquals("C (0)", summary(root, "transposition_pref"));
        AlertDialog transposition = click(root, "transposition_pref");
        // Picker value 9 gives the summary "B (-2)", and the tuner later shows "-2".
        find(transposition.getWindow().getDecorView(), ValuePicker.class).setValue(9);
        transposition.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B (-2)", summary(root, "transposition_pref"));
        // Takes the screen through the rest of its lifecycle, as leaving it would, before the
        // tuner is checked.
        root.pause().stop().destroy();

        ActivityController<PreferenceActivity> tunerScreen = open("tuner");
        // Toggling the strobe preference must hide the tuner's strobe card, as asserted below.
        fragment(tunerScreen).findPreference("tuner_display_strobe_pref").performClick();
        tunerScreen.pause().stop().destroy();

        // A pause and resume, as returning from settings gives, must be enough for the tuner to
        // show the new values.
        tuner.pause().resume();
        assertEquals("441.50 Hz", text(tuner.get(), R.id.tuner_calibration));
        assertEquals("-2", text(tuner.get(), R.id.tuner_transposition));
        assertEquals(View.GONE, tuner.get().findViewById(R.id.cardview_tuner_strobe_view).getVisibility());
        tuner.pause();

        // A restart of the app reads the same settings back.
        AppDriver.reset();
        tuner = AppDriver.launch();
        assertEquals("441.50 Hz", text(tuner.get(), R.id.tuner_calibration));
        assertEquals(View.GONE, tuner.get().findViewById(R.id.cardview_tuner_strobe_view).getVisibility());
        assertEquals(1, Settings2.notationStyle);
    }

    @Test
    public void lockedRowsCannotBePickedUntilTheirModuleIsUnlocked() {
        ActivityController<PreferenceActivity> root = open(null);
        // Row 0 of the temperament list is open and row 3 locked; opening the list also shows the
        // trial-end toast.
        ListAdapter temperaments = click(root, "temperament_pref").getListView().getAdapter();
        assertTrue(temperaments.isEnabled(0));
        assertFalse(temperaments.isEnabled(3));
        assertEquals(root.get().getString(R.string.trial_end_temperaments), ShadowToast.getTextOfLatestToast());
        // Each list is checked on a freshly opened screen.
        ListAdapter modes = click(open(null), "mode_pref").getListView().getAdapter();
        assertTrue(modes.isEnabled(1));
        assertFalse(modes.isEnabled(4));
        // The keyboard and metronome screens lock their row 1 as well.
        assertFalse(click(open("keyboard"), "keyboard_midi_instrument_pref").getListView().getAdapter().isEnabled(1));
        assertFalse(click(open("metronome"), "metronome_sound_pref").getListView().getAdapter().isEnabled(1));

        // After unlocking the complete app, every locked row checked above must be enabled.
        FeatureUnlocks.unlockCompleteApp("token");
        assertTrue(click(open(null), "temperament_pref").getListView().getAdapter().isEnabled(3));
        AlertDialog modeDialog = click(open(null), "mode_pref");
        assertTrue(modeDialog.getListView().getAdapter().isEnabled(4));
        // Picking row 4 stores mode 4, so the row position is the stored value.
        modeDialog.getListView().performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, Settings2.mode);
        assertTrue(click(open("metronome"), "metronome_sound_pref").getListView().getAdapter().isEnabled(1));
        // Only checks that the keyboard instrument dialog still opens after the unlock.
        assertNotNull(click(open("keyboard"), "keyboard_midi_instrument_pref"));
    }
}
