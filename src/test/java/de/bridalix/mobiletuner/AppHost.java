/*
 * Runs the whole app under Robolectric against a WAV file and reports what the tuner screen
 * displays. reset clears static state, the file's microphone is installed, and AppDriver drives
 * the launcher until the tuner activity is up. The test then waits on the microphone's playback
 * position before reading the views. The readout goes to standard output as text lines, and the
 * decor view is rendered into a bitmap for the PNG.
 */
package de.bridalix.mobiletuner;

import static de.bridalix.mobiletuner.AppDriver.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.bridalix.mobiletuner.activities.TunerActivity;
import de.bridalix.mobiletuner.stubs.WavMicrophone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): Robolectric as host opens the app's launcher with the WAV file
 * named by -Dwav as the microphone, then prints what the tuner screen shows 0.3 s before the input
 * ends, while its last windows are analysed, and writes a PNG of the screen to target/tuner.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        AppDriver.reset();
        // The microphone is installed before launch so that the tuner screen reads from this file
        // as soon as it starts.
        WavMicrophone microphone = WavMicrophone.fromFile(System.getProperty("wav"));
        microphone.install();
        ActivityController<TunerActivity> controller = AppDriver.launch();
        TunerActivity tuner = controller.get();
        // waitFor idles the main looper between checks, which lets results posted by the analysis
        // reach the views before they are read.
        AppDriver.waitFor(() -> microphone.played() > microphone.duration() - 0.3);
        System.out.println("Tuner screen: " + text(tuner, R.id.tuner_calibration) + " | "
                + text(tuner, R.id.tuner_transposition) + " | " + text(tuner, R.id.tuner_temperament)
                + " | " + text(tuner, R.id.tuner_mode));
        // The note is pieced together from prefix, name and upper postfix, with the lower postfix
        // after a space.
        System.out.println("Note:        " + text(tuner, R.id.tuner_note_prefix) + text(tuner, R.id.tuner_note_name)
                + text(tuner, R.id.tuner_note_upper_postfix) + " " + text(tuner, R.id.tuner_note_lower_postfix));
        System.out.println("Frequency:   " + text(tuner, R.id.tuner_frequency));
        System.out.println("Target:      " + text(tuner, R.id.tuner_target_frequency));
        System.out.println("Deviation:   " + text(tuner, R.id.tuner_deviation_hz) + ", "
                + text(tuner, R.id.tuner_deviation_cent));
        // Only a fully VISIBLE clipping marker counts; INVISIBLE and GONE both print nothing.
        System.out.println("Volume:      " + text(tuner, R.id.tuner_vol_val) + " " + text(tuner, R.id.tuner_vol_db)
                + (tuner.findViewById(R.id.tuner_clipping).getVisibility() == View.VISIBLE ? " (clipping)" : ""));
        // Any Throwable, native graphics errors included, is caught, so the text readout above
        // stands even when no PNG can be made.
        try {
            View screen = tuner.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must exist;
            // otherwise opening the stream fails and the catch below reports no PNG.
            try (OutputStream out = new FileOutputStream("target/tuner.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen:      target/tuner.png");
        } catch (Throwable e) {
            System.out.println("Screen:      no PNG, native graphics did not run here (" + e + ")");
        }
        // Pausing the activity first ends its pitch task before the test returns.
        controller.pause().stop().destroy();
    }

}
