/*
 * Unit tests of the spectrum stages (PeakTracker, PeakDetector, BinCollector and
 * SpectrumAnalyzer), each fed synthetic numbers so that the expected peak or frequency can be
 * checked exactly.
 */
package de.bridalix.mobiletuner.spectrum;

import static org.junit.Assert.assertEquals;

import de.bridalix.mobiletuner.AppDriver;
import de.bridalix.mobiletuner.settings.AppInitializer;
import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.Settings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpectrumTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
    }

    @Test
    public void peakTrackerKeepsTheStrongestAndMergesPeaksWithinASemitone() {
        // With room for three peaks, the strengths 9, 8 and 7 are kept (300, 301 and 400 Hz) and 5
        // and 6 are dropped. Merging then keeps 300's rounded value and zeroes that of 301, which
        // is within a semitone of it.
        PeakTracker tracker = new PeakTracker(3);
        tracker.reset();
        tracker.add(10, 5, 200f);
        tracker.add(11, 9, 300f);
        tracker.add(12, 7, 400f);
        tracker.add(13, 8, 301f);
        tracker.add(14, 6, 500f);
        tracker.mergeNearbyPeaks();

        assertEquals(300f, tracker.peaks[0].frequency, 0f);
        assertEquals(300, tracker.peaks[0].roundedValue);
        assertEquals(301f, tracker.peaks[1].frequency, 0f);
        assertEquals(0, tracker.peaks[1].roundedValue);
        assertEquals(400, tracker.peaks[2].roundedValue);
    }

    @Test
    public void peakDetectorTakesTheStrongestPeakInsideTheSearchRange() {
        // Bins are 10 Hz apart; the far stronger bin 0 lies outside the search range, so bin 44,
        // at 440 Hz, wins.
        double[][] spectrum = new double[100][2];
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i][0] = i * 10.0;
        }
        spectrum[0][1] = 1e9;
        spectrum[44][1] = 1e8;
        PitchState state = new PitchState(8192);
        PeakDetector.detectPeaks(state, spectrum, state.shortPeaks, state.longPeaks, spectrum.length);

        assertEquals(440f, state.peakFrequency, 0f);
        assertEquals(440f, state.detectedFrequency, 0.5f);
    }

    @Test
    public void binCollectorTakesTheMajorityThenTheValueNearestItsNote() {
        BinCollector collector = new BinCollector();
        // 440.0 is added twice and 441.5 once, so the majority gives 440.0.
        collector.addValue(440.0);
        collector.addValue(441.5);
        collector.addValue(440.0);
        assertEquals(440.0, collector.estimateFrequency(440.0), 0.0);

        // With one vote each for 438 and 441, the value nearer to the 440 Hz note wins: 441 is 1
        // Hz away and 438 is 2 Hz away.
        collector.clearBins();
        collector.addValue(438.0);
        collector.addValue(441.0);
        assertEquals(441.0, collector.estimateFrequency(440.0), 0.0);
    }

    @Test
    public void spectrumFindsTheToneAndAppliesThePhoneCalibration() throws Exception {
        AppUtils.setContext(RuntimeEnvironment.getApplication());
        AppUtils.initialize();
        AppDriver.waitFor(() -> AppInitializer.ready);
        double[] window = new double[8192];
        for (int i = 0; i < window.length; i++) {
            window[i] = 16384 * Math.sin(2 * Math.PI * 440 * i / 44100.0);
        }
        PitchState state = new PitchState(window.length);
        SpectrumAnalyzer.computeSpectrum(window, 44100, state);
        assertEquals(440f, state.detectedFrequency, 0.7f);

        // A calibration offset of 4 moves the same 440 Hz tone's reading to 444.
        Settings2.calibrationOffset = 4f;
        state = new PitchState(window.length);
        SpectrumAnalyzer.computeSpectrum(window, 44100, state);
        assertEquals(444f, state.detectedFrequency, 0.7f);
    }
}
