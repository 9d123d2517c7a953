/*
 * Holds the working state of one analysis stream: spectrum history, collected note candidates, two
 * peak tables, twelve chroma bins, and the current detection results that NoteUpdater and
 * PeakDetector fill in.
 */
package de.bridalix.mobiletuner.spectrum;

import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.Settings2;
import de.bridalix.mobiletuner.tuning.NoteInfo;

public class PitchState {
    public final double[] spectrumHistory;
    public final BinCollector noteHistory;
    public final PeakTracker shortPeaks;
    final PeakTracker longPeaks;
    public final double[] chromaBins;
    public long processingTime;
    float crossingFrequency = 0.0f;
    float peakFrequency = 0.0f;
    float peakAmplitude = 0.0f;
    public float detectedFrequency = 0.0f;
    public float targetFrequency = 0.0f;
    public int noteIndex = 0;
    int lastNote = 0;
    String noteName = "";
    public NoteInfo noteInfo=new NoteInfo();
    public int deviationLevel = 0;
    public float deviationCents = 0.0f;


    public PitchState(int bufferSize) {
        // Each construction recomputes these shared static offsets from the current settings;
        // NoteUpdater adds referenceOffset when it computes target frequencies.
        AppUtils.referenceOffset = AppUtils.toPitch(Settings2.referenceFrequency) - AppUtils.toPitch(440.0);
        AppUtils.targetOffset = AppUtils.toPitch(Settings2.calibrationOffset + 440.0) - AppUtils.toPitch(440.0);

        spectrumHistory = new double[bufferSize];

        noteHistory = new BinCollector();
        shortPeaks = new PeakTracker(10); //Keeps the 10 strongest peaks.
        longPeaks = new PeakTracker(50); //Keeps the 50 strongest peaks.
        chromaBins = new double[12];
    }

}
