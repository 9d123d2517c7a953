package de.bridalix.mobiletuner.spectrum;

import android.util.SparseArray;

import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.Settings2;
import de.bridalix.mobiletuner.settings.TuningConstants;
import de.bridalix.mobiletuner.tuning.TuningTables;

/**
 * This class is used for creating a spectrum of the data and to determine
 * the most likely frequency from that spectrum.
 *
 */
public class SpectrumAnalyzer
{
    /**
     * Returns the spectrum value of the last bin below the given position.
     *
     * @param time The position for which the value of the spectrum
     *             data is returned.
     * @param data The spectrum of the data
     *
     * @return The value of the bin below the given position or 0 if the
     *         position was out-of-range.
     */
    private static double valueAt(float time, double[][] data)
    {
        // Relies on column 0 rising row by row. A position below data[1][0] returns data[0][1],
        // and a position at or past the last row's column 0 returns 0.
        for (int i = 1; i < data.length; i++) {
            if (time < data[i][0]) {
                return data[i - 1][1];
            }
        }

        return 0;
    }

    /**
     * Guesses the actual fundamental frequency based on the given spectrum
     * by detecting harmonics and their amplitude.
     *
     * @param pitchState The pitch state.
     * @param minimumFrequency The current frequency estimate.
     * @param spectrum The spectrum.
     *
     * @return The estimated frequency.
     */
    private static float selectFundamental(PitchState pitchState,
                                           float minimumFrequency, double[][] spectrum)
    {
        // When the tuning symbol is "W", only odd harmonics that miss count as errors in the
        // scoring below.
        String tableName = TuningTables.getSymbol(Settings2.mode);
        boolean equalSize = tableName.equalsIgnoreCase("W");

        // The input is returned unchanged unless some filled long peak sits at a different
        // frequency.
        Boolean anyFound = false;
        // check if a long peak differs from the given frequency
        for (int i = pitchState.longPeaks.peaks.length - 1; i >= 0; i--) {
            if (pitchState.longPeaks.peaks[i].roundedValue != 0.0
                    && pitchState.longPeaks.peaks[i].frequency != minimumFrequency) {
                anyFound = true;
                break;
            }
        }

        if (!anyFound)
            return minimumFrequency;

        // determine number of candidates
        int steps = (int) Math.floor(minimumFrequency / TuningConstants.frequencies[0]);
        steps = Math.max(steps, 1);

        SparseArray<Peak[]> candidates = new SparseArray<Peak[]>();

        float maxAmp = pitchState.longPeaks.peaks[pitchState.longPeaks.peaks.length - 1].frequency;
        double maxFreq = AppUtils.toPitch(maxAmp);
        // Slots for every harmonic of the lowest candidate up to the last long peak. For example,
        // 200 Hz with 2 steps and a peak at 1000 Hz gives 1000 / 100 + 1 = 11. Every row gets this
        // length, so rows for higher bases leave their tail slots as constructed.
        int length = (int) (maxAmp / (minimumFrequency / steps)) + 1;

        for (int i = 0; i < steps; i++) {
            candidates.put(i, new Peak[length]);
            for (int j = 0; j < candidates.get(i).length; j++) {
                candidates.get(i)[j] = new Peak();
            }

            for (int j = 0; j < candidates.get(i).length; j++) {
                // shall we check this amplitude?
                float amp = minimumFrequency / (i + 1) * (j + 1);
                if (amp > maxAmp)
                    break;

                double toCents = AppUtils.toPitch(amp);

                // low values are taken from the spectrum, higher ones
                // from a matching long peak
                if (amp < TuningConstants.frequencies[27]) {
                    candidates.get(i)[j].frequency = amp;
                    candidates.get(i)[j].roundedValue = (short) candidates.get(i)[j].frequency;
                    candidates.get(i)[j].magnitude = valueAt(amp, spectrum);
                }
                else {
                    for (int k = 0; k < pitchState.longPeaks.peaks.length; k++) {
                        if (pitchState.longPeaks.peaks[k].roundedValue != 0) {
                                float peakFrequency = pitchState.longPeaks.peaks[k].frequency;
                                double peakCents = AppUtils.toPitch(peakFrequency);
                                if (peakCents > toCents - 50.0 && peakCents < 50.0 + toCents) {
                                    candidates.get(i)[j].frequency = peakFrequency;
                                    candidates.get(i)[j].roundedValue = (short) candidates.get(i)[j].frequency;
                                    candidates.get(i)[j].magnitude = pitchState.longPeaks.peaks[k].magnitude;
                                    break;
                                }
                        }
                    }
                }
            }
        }

        int[] error = new int[steps];
        int[] counter = new int[steps];
        int[] compliantValues = new int[steps];

        for (int i = 0; i < steps; i++) {
            // Starting at 1 counts the base itself as one match.
            counter[i] = 1;
            error[i] = 0;
        }

        // check for each candidate ...
        for (int i = 0; i < steps; i++) {
            // get base frequency
            float freqAt = candidates.get(i)[0].frequency;
            // check if there any peaks available for current base frequency
            if (freqAt != 0) {
                // check if current base frequency is compliant with the current tuning
                 if (Settings2.mode != 0)
                 {
                    // get key index of current base frequency
                    int index = AppUtils.toMidiNote(freqAt);

                    // The first candidate, taken from highest base down, whose key index is in the
                    // tuning table gets the full length as its score and ends the loop. Later
                    // candidates keep counter 1 and error 0, and its own harmonics are not
                    // checked.
                    Boolean match = false;
                    short[] values = TuningTables.getKeyIndices(Settings2.mode);
                    for (int j = 0; j < values.length; j++) {
                        if (index == values[j])
                        {
                            counter[i] = candidates.get(i).length;
                            error[i] = 0;
                            match = true;
                        }
                    }

                    // a candidate matching the current tuning
                    // ends the search
                    if (match)
                        break;
                }

                // check all other peaks of the
                // current candidate ...
                for (int k = 1; k < candidates.get(i).length; k++) {
                    double freq = AppUtils.toPitch(candidates.get(i)[k].frequency);

                    // estimate value
                    float amp = (k + 1) * freqAt;
                    double toCents = AppUtils.toPitch(amp);

                    // only values above the threshold are checked
                    if (amp <= TuningConstants.frequencies[27]) {
                        continue;
                    }

                    // check if reached more than the actual frequency
                    if (toCents >= maxFreq + 50)
                        break;

                    // check if the current candidate harmonic matches the
                    // harmonic with the peak frequency
                    if (toCents <= freq - 50 || toCents >= freq + 50) {
                        // check if tuning symbol is W
                        if (equalSize)
                        {
                            // only odd harmonics count as errors; slot k holds harmonic k + 1
                            if ((k % 2) == 0)
                                error[i] += 1;
                        }
                        else {
                            // no matching peak, increment error counter
                            error[i] += 1;
                        }
                    }
                    else {
                        // matching peak, do not increment error counter
                        counter[i] += 1;
                    }
                }
            }
        }

        // Score is matches minus misses, so a candidate can go negative.
        for (int i = 0; i < steps; i++)
                compliantValues[i] = counter[i] - error[i];

        int maximumError = -999;

        // request maximum number and position of candidates which match best
        for (int i = 0; i < steps; i++) {
            if (compliantValues[i] > maximumError)
                maximumError = compliantValues[i];
        }

        // does the best candidate match more than one value?
        int maximumPos = 0;

        // With a score above 1, the last candidate holding it wins, which is the lowest base
        // frequency. Otherwise the base with the largest spectrum magnitude wins, with ties kept
        // at the higher base and position 0 when all are 0.
        if (maximumError > 1) {
            for (int j = steps - 1; j >= 0; j--) {
                if (compliantValues[j] == maximumError) {
                    maximumPos = j;
                    break;
                }
            }
        }
        else {
            // no, if not, find candidate with highest amplitude value
            double maxMagnitude = 0;

            for (int h = 0; h < steps; h++) {
                Peak[] candidate = candidates.get(h);
                if (candidate[0].magnitude > maxMagnitude) {
                    maxMagnitude = candidate[0].magnitude;
                    maximumPos = h;
                }
            }
        }

        // A frequency of 0 means the chosen base slot was never filled.
        float retVal = candidates.get(maximumPos)[0].frequency;
        // if fundamental could not be determined, return the given frequency
        if (retVal != 0)
                minimumFrequency = retVal;

        return minimumFrequency;
    }

    /**
     * Finds the start of the data which should be used later to perform an FFT.
     *
     * @return The index of the data sample which should be used as the first sample.
     */
    private static int findStartIndex(double[] soundSamples)
    {
        int startIndex = 0;

        // Needs at least two samples. If no suitable crossing exists, the result can reach
        // soundSamples.length + 1, and computeSpectrum then copies no samples.
        if (soundSamples[0] >= -6000 && soundSamples[0] <= 6000 && soundSamples[0] < soundSamples[1])
        {
            // we are between -6000 and 6000 and rising
            // -> do nothing
        }
        else if (soundSamples[0] >= 0.0)
        {
            // we are above 0 and need to go down first
            do
            {
                startIndex++;
            }
            while(startIndex < soundSamples.length && soundSamples[startIndex] >= 0.0);

            // then go up again
            do
            {
                startIndex++;
            }
            while(startIndex < soundSamples.length && soundSamples[startIndex] < 0.0);
        }
        else if (soundSamples[0] < 0.0)
        {
            // we are below 0 and need to go up first
            do
            {
                // Stops on the first non-negative sample, so the window starts just after a rising
                // zero crossing, as the branch above also does.
                startIndex++;
            }
            while(startIndex < soundSamples.length && soundSamples[startIndex] < 0.0);
        }

        return startIndex;
    }

    /**
     * Finds the end of the data which should be used later to perform an FFT.
     *
     * @return The index of the data sample which should be used as the last sample.
     */
    private static int findEndIndex(double[] soundSamples)
    {
        int endIndex = soundSamples.length-1;

        // Needs at least two samples. Both stepping branches end on a negative sample that is
        // directly followed by a non-negative one, or at index 0.
        if (soundSamples[endIndex] >= -6000 && soundSamples[endIndex] <= 6000 && soundSamples[endIndex] > soundSamples[endIndex-1])
        {
            // we are between -6000 and 6000 and rising
            // -> do nothing
        }
        else if (soundSamples[endIndex] < 0.0)
        {
            // we are below 0 and step back over the negative samples first
            do
            {
                endIndex--;
            }
            while(endIndex > 0 && soundSamples[endIndex] < 0.0);

            // then over the non-negative samples
            do
            {
                endIndex--;
            }
            while(endIndex > 0 && soundSamples[endIndex] >= 0.0);
        }
        else if (soundSamples[endIndex] >= 0.0)
        {
            // we are at or above 0 and step back over the non-negative samples
            do
            {
                endIndex--;
            }
            while(endIndex > 0 && soundSamples[endIndex] >= 0.0);
        }

        return endIndex;
    }

    /**
     * Computes the spectrum and calculates the most likely frequency.
     *
     * @param soundSamples Contains the input samples.
     * @param samplingRate The sampling rate.
     * @param pitchState The pitch state.
     */
    public static void computeSpectrum(double[] soundSamples, int samplingRate,
                                       PitchState pitchState)
    {
        // Fft uses 1-based data, so 32768 real samples go into indices 1..32768 and index 0 is
        // unused. Shorter input leaves the rest as zero padding.
        double[] fftArray = new double[16384 * 2 + 1];
        double[][] freqArray = new double[16384 + 1][2];

        int firstUsedSample = findStartIndex(soundSamples);
        int lastUsedSample = findEndIndex(soundSamples);

        // copy data from current handler to array and add an initial 0
        fftArray[0] = 0;
        int j = 1;

        int switchPointCount = 0;

        for (int i = firstUsedSample; i <= lastUsedSample && j < fftArray.length; i++) {
            fftArray[j++] = soundSamples[i];

            // Only pairs before the last two samples are counted as crossings.
            if (i < soundSamples.length -2) {
                if (soundSamples[i] > 0 && soundSamples[i+1] <= 0)
                    switchPointCount++;

                else if (soundSamples[i] < 0 && soundSamples[i+1] >= 0)
                    switchPointCount++;
            }
        }

        // perform fft
        Fft.realFft(fftArray);

        freqArray[16384][0] = ((double) samplingRate) / 2;
        freqArray[16384][1] = Math.abs(fftArray[1]);
        // Clearing the DC term leaves row 0 with the Nyquist term, fftArray[2], alone; the peak
        // search never reaches row 0.
        fftArray[1] = 0;

        // Hz per row. For example, 44100 Hz gives 44100 / 32768 ≈ 1.346 Hz.
        double samplingRateToIndexScale = samplingRate / (16384.0 * 2);

        // only use left half of the calculated values
        for (int i = 0; i < 16384; i++) {
            int re = i * 2 + 1;
            int im = re + 1;
            freqArray[i][0] = i * samplingRateToIndexScale;
            freqArray[i][1] = Math.sqrt(fftArray[re] * fftArray[re] + fftArray[im] * fftArray[im]);
        }

        pitchState.peakFrequency = 0f;
        pitchState.targetFrequency = 0f;
        // Crossing-rate frequency: half the crossings per second of the used window. For example,
        // 440 crossings over 0.5 s gives 440. switchPointCount / 2 is integer division.
        pitchState.crossingFrequency = switchPointCount/2 / ((float)(lastUsedSample-firstUsedSample)/samplingRate);
        pitchState.deviationLevel = 0;
        pitchState.deviationCents = 0;

        // detect peaks
        PeakDetector.detectPeaks(pitchState, freqArray, pitchState.shortPeaks,
                pitchState.longPeaks, 16384);

        float programFrequency = 0;

        // peakFrequency is reset above, so a 0 here means detectPeaks found no peak.
        if (pitchState.peakFrequency != 0)
        {
                programFrequency = selectFundamental(pitchState,
                                pitchState.detectedFrequency, freqArray);
        }

        if (programFrequency == 0)
        {
                // fundamental was not found -> clear all notes
                pitchState.noteHistory.clearBins();
                pitchState.detectedFrequency = 0f;
                pitchState.lastNote = 0;
        } else {

                int note = AppUtils.toMidiNote(programFrequency);

                // key index changed by less than 8 -
                // drop all saved frequencies
                if (Math.abs(pitchState.lastNote - note) > 0
                                && Math.abs(pitchState.lastNote - note) < 8)
                {
                    pitchState.noteHistory.clearBins();
                }

                pitchState.lastNote = note;

                // remember detected frequency
                // for this round of calculation
                pitchState.noteHistory.addValue(programFrequency);
                double fundamentalFreq = pitchState.noteHistory.estimateFrequency(pitchState.crossingFrequency);
                pitchState.detectedFrequency = (float) fundamentalFreq;
        }

        for (j=0; j < pitchState.spectrumHistory.length
                && j < freqArray.length-1; j++)
        {
            // Row 0 is skipped; entry j takes row j + 1.
            pitchState.spectrumHistory[j] = freqArray[j+1][1];
        }

        for (j=0; j < pitchState.chromaBins.length; j++)
        {
                // shall we check this amplitude?
                float amp = (float)(pitchState.detectedFrequency * (j + 1));
                if (amp > TuningConstants.frequencies[TuningConstants.frequencies.length - 1])
                        break;

                float val = (float) Math.log(valueAt(amp, freqArray));
                // replace infinite values by 0
                if (val != Float.NaN && val != Float.NEGATIVE_INFINITY && val != Float.POSITIVE_INFINITY)
                {
                        pitchState.chromaBins[j] = val;
                }
                else
                {
                        pitchState.chromaBins[j] = 0.0;
                }
        }
    }

}
