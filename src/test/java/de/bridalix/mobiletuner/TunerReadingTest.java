/*
 * Robolectric tests of the tuner's readings. The end-to-end tests install a synthesized tone or a
 * missing microphone, launch the tuner and wait for its views: note name, cents, deviation steps,
 * fading in silence, the four drawing views and the microphone permission flow. The unit tests set
 * Settings2's static fields and call NoteUpdater.updateNoteInfo on a fresh PitchState to check
 * note naming and target frequencies. Every test starts from AppDriver.reset() in setUp.
 */
package de.bridalix.mobiletuner;

import static de.bridalix.mobiletuner.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.bridalix.mobiletuner.activities.TunerActivity;
import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.Settings2;
import de.bridalix.mobiletuner.spectrum.NoteUpdater;
import de.bridalix.mobiletuner.spectrum.PitchState;
import de.bridalix.mobiletuner.tuning.NoteInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TunerReadingTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
    }


    /**
     * Strips everything but digits, dots and signs before parsing, so "440.0 Hz" gives 440.0; an
     * empty text throws NumberFormatException.
     */
    private static float number(TunerActivity tuner, int id) {
        return Float.parseFloat(text(tuner, id).replaceAll("[^0-9.+-]", ""));
    }

    /**
     * Plays a tone into the tuner and waits for its reading.
     */
    private static ActivityController<TunerActivity> play(double frequency) throws Exception {
        // The tone is installed before launch, so it is in place when the tuner begins reading.
        AppDriver.sine(frequency, 1.5).install();
        ActivityController<TunerActivity> controller = AppDriver.launch();
        TunerActivity tuner = controller.get();
        // The frequency view stays empty until the first reading arrives.
        AppDriver.waitFor(() -> !text(tuner, R.id.tuner_frequency).isEmpty());
        return controller;
    }

    @Test
    public void a440ReadsAInTune() throws Exception {
        ActivityController<TunerActivity> controller = play(440);
        TunerActivity tuner = controller.get();

        assertEquals("A", text(tuner, R.id.tuner_note_name));
        assertEquals("4", text(tuner, R.id.tuner_note_upper_postfix));
        assertEquals(440.0f, number(tuner, R.id.tuner_frequency), 0.3f);
        assertEquals("440.0 Hz", text(tuner, R.id.tuner_target_frequency));
        // An in-tune reading lights the middle deviation step.
        assertTrue(tuner.findViewById(R.id.tuner_deviation_0).isEnabled());
        // The volume readout is a negative number for this tone.
        assertTrue(number(tuner, R.id.tuner_vol_val) < 0);
    }

    @Test
    public void sharpToneShowsCentsAndStepThenSilenceFades() throws Exception {
        ActivityController<TunerActivity> controller = play(446);
        TunerActivity tuner = controller.get();

        assertEquals("A", text(tuner, R.id.tuner_note_name));
        // 446 Hz is 23.4 cents above A; the spectrum resolves 1.35 Hz (5 cents) steps.
        assertEquals(23.4f, number(tuner, R.id.tuner_deviation_cent), 2.5f);
        // At about 23 cents sharp the second step above centre lights and the middle one goes
        // dark.
        assertTrue(tuner.findViewById(R.id.tuner_deviation_p2).isEnabled());
        assertFalse(tuner.findViewById(R.id.tuner_deviation_0).isEnabled());

        // After the tone the microphone hears silence: no step is lit and the reading fades.
        AppDriver.waitFor(() -> {
            // Advances the main looper 500 ms per poll until the note name has fully faded.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return tuner.findViewById(R.id.tuner_note_name).getAlpha() == 0f;
        });
        assertFalse(tuner.findViewById(R.id.tuner_deviation_p2).isEnabled());
        // The microphone icon is back at full opacity once the reading has faded.
        assertEquals(1f, tuner.findViewById(R.id.tuner_icon_mic).getAlpha(), 0f);
    }

    @Test
    public void theFourViewsDrawAReading() throws Exception {
        // Turns on the wave, spectrum and partials displays before launch; the strobe card needs
        // no preference here because its default leaves it shown.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tuner_display_wave_pref", true).putBoolean("tuner_display_fft_pref", true)
                .putBoolean("tuner_display_partials_pref", true).apply();
        ActivityController<TunerActivity> controller = play(440);
        TunerActivity tuner = controller.get();

        for (int id : new int[]{R.id.tuner_signal_view, R.id.tuner_spectrum_view, R.id.tuner_partials_view,
                R.id.tuner_strobe_view}) {
            View view = tuner.findViewById(id);
            // The view's parent card must be visible, not just the view.
            assertEquals(View.VISIBLE, ((View) view.getParent()).getVisibility());
            CountingCanvas canvas = new CountingCanvas();
            // Only lines and rectangles are counted, so a view that draws only paths or text would
            // fail here.
            view.draw(canvas);
            assertTrue("view " + id + " drew nothing", canvas.shapes > 0);
        }
    }

    @Test
    public void microphonePermissionIsAskedForAndItsGrantAnnounced() throws Exception {
        // Denies the permission before launch so the tuner must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        TunerActivity tuner = AppDriver.launch().get();

        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(tuner).getLastRequestedPermission().requestedPermissions[0]);
        // No reading is shown while the permission is missing.
        assertTrue(text(tuner, R.id.tuner_frequency).isEmpty());
        // Grant result 0 is PackageManager.PERMISSION_GRANTED, so this simulates the user allowing
        // the request with request code 1.
        tuner.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(tuner.getString(R.string.permission_mic_granted), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A phone whose microphone opens at no sample rate.
     */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        @Implementation
        protected static int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat) {
            // Every rate the app tries reports ERROR_BAD_VALUE, so no recorder can be opened.
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void missingMicrophoneIsReportedAndTurnsTheMicOff() throws Exception {
        TunerActivity tuner = AppDriver.launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tuner.getString(R.string.error_no_mic),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The dialog's neutral button turns the microphone off, which shows the mic-off icon and
        // leaves the reading empty.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_mic_off_black,
                shadowOf(((ImageView) tuner.findViewById(R.id.tuner_icon_mic)).getDrawable()).getCreatedFromResId());
        assertTrue(text(tuner, R.id.tuner_frequency).isEmpty());
    }

    /**
     * NoteUpdater names the detected note in the chosen notation, with the transposition.
     */
    @Test
    public void notesAreNamedInTheChosenNotation() {
        // AppUtils gets the application context before NoteUpdater runs without a launched
        // activity.
        AppUtils.setContext(RuntimeEnvironment.getApplication());
        // With flats, 233.08 Hz is named B with a flat upper postfix and octave 3.
        Settings2.useFlats = true;
        NoteInfo scientific = noteFor(233.08f);
        assertEquals("B", scientific.name);
        assertEquals("♭", scientific.upperPostfix);
        assertEquals("3", scientific.lowerPostfix);
        assertEquals("B♭3", scientific.fullName);

        // Style 1 writes "b" with no postfix, names 246.94 Hz "h", and gives 440 Hz the alternate
        // postfix "1"; without flats, 233.08 Hz becomes "ais".
        Settings2.notationStyle = 1;
        NoteInfo german = noteFor(233.08f);
        assertEquals("b", german.name);
        assertEquals("", german.upperPostfix);
        assertEquals("h", noteFor(246.94f).name);
        assertEquals("1", noteFor(440f).alternateUpperPostfix);
        Settings2.useFlats = false;
        assertEquals("ais", noteFor(233.08f).name);

        // Style 4 names 440 Hz "La", in octave 3 rather than 4.
        Settings2.notationStyle = 4;
        NoteInfo french = noteFor(440f);
        assertEquals("La", french.name);
        assertEquals("3", french.lowerPostfix);

        // A B-flat instrument (transposition -2) reads concert A as B.
        Settings2.notationStyle = 0;
        Settings2.transposition = -2;
        assertEquals("B", noteFor(440f).name);
    }

    private static NoteInfo noteFor(float frequency) {
        // A note index of 0 means no note was found, as the 10 Hz case shows, so this helper
        // rejects it.
        PitchState state = new PitchState(16);
        state.detectedFrequency = frequency;
        NoteUpdater.updateNoteInfo(state);
        assertNotEquals(0, state.noteIndex);
        return state.noteInfo;
    }

    /**
     * The target follows the reference frequency, the temperament and the notes' range.
     */
    @Test
    public void targetFollowsReferenceAndTemperament() throws Exception {
        AppUtils.setContext(RuntimeEnvironment.getApplication());
        // Initialization finishes asynchronously; the test polls AppInitializer.ready before
        // setting values.
        AppUtils.initialize();
        AppDriver.waitFor(() -> de.bridalix.mobiletuner.settings.AppInitializer.ready);

        // With a 415 Hz reference, 415 Hz is an A whose target is exactly the reference.
        Settings2.referenceFrequency = 415f;
        PitchState state = new PitchState(16);
        state.detectedFrequency = 415f;
        NoteUpdater.updateNoteInfo(state);
        assertEquals("A", state.noteInfo.name);
        assertEquals(415f, state.targetFrequency, 0.01f);

        Settings2.referenceFrequency = 440f;
        // Under temperament 3, C's target is 11.7 cents above equal temperament: 261.63 ×
        // 2^(11.7/1200) ≈ 263.40 Hz, so the equal-tempered input sits below the target and gives
        // deviation level -1.
        Settings2.temperament = 3;
        state = new PitchState(16);
        state.detectedFrequency = 261.63f;
        NoteUpdater.updateNoteInfo(state);
        assertEquals(261.63f * Math.pow(2, 11.7 / 1200), state.targetFrequency, 0.01f);
        assertEquals(-1, state.deviationLevel);

        // The same state is reused: 10 Hz matches no note, which resets the index to 0 and the
        // level to -99.
        state.detectedFrequency = 10f;
        NoteUpdater.updateNoteInfo(state);
        assertEquals(0, state.noteIndex);
        assertEquals(-99, state.deviationLevel);
    }

    /**
     * Counts drawLine and drawRect calls without drawing anything, so a test can tell whether a
     * view drew a reading.
     */
    private static class CountingCanvas extends Canvas {
        int shapes;

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            shapes++;
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            shapes++;
        }
    }
}
