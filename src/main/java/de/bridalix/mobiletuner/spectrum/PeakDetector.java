package de.bridalix.mobiletuner.spectrum;

import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.Settings2;
import de.bridalix.mobiletuner.settings.TuningConstants;

class PeakDetector {
    /**
     * spectrumData[i][0] is frequency in Hz and [1] is magnitude. shortPeakTracker gets every
     * local maximum between 20 and 7100 Hz above Settings2.sensitivity. longPeakTracker gets
     * local maxima above 10% of the strongest one, within the frequency table's range. Both
     * trackers are reset first, so a frame with no peak leaves them empty while state keeps its
     * previous peak values.
     */
    static void detectPeaks(PitchState state, double[][] spectrumData, PeakTracker shortPeakTracker, PeakTracker longPeakTracker, int binCount) {
        int maxPeakIndex=0;

        Boolean foundValidPeak=false;
        shortPeakTracker.reset();
        longPeakTracker.reset();
        // The first and last bins are skipped because each candidate is compared with both of its
        // neighbours.
        for (int i = 1; i < binCount - 1; i++) {
            if ((spectrumData[i][1] > Settings2.sensitivity) &&
                    ((spectrumData[i][0] > 20) && 											//Do not search for peaks in the 19Hz band.
                            (spectrumData[i][0] < 7100)) && 															//Do not search for peaks above 7100Hz.
                    ((spectrumData[i][1] > spectrumData[i - 1][1]) && (spectrumData[i][1] > spectrumData[i + 1][1]))){ 		//Only select local maximums.
                int maximum = i;
                // Tracks the strongest candidate, which sets detectedFrequency and the long-peak
                // threshold. The first candidate replaces row 0, which lies outside the search.
                if (!foundValidPeak || spectrumData[maxPeakIndex][1] < spectrumData[i][1]) {
                    maxPeakIndex = maximum;
                }

                shortPeakTracker.add(maximum, spectrumData[maximum][1], (float) AppUtils.refineFrequency(spectrumData[maximum][0], AppUtils.roundToKey(spectrumData[maximum][0])));	//Add frequency and round to new key.
                foundValidPeak=true;
            }
        }

        if (foundValidPeak) {
            state.peakFrequency = (float) spectrumData[maxPeakIndex][0];
            state.peakAmplitude = (float) spectrumData[maxPeakIndex][1];

            if (state.peakFrequency != 0) {
                state.detectedFrequency = (float) AppUtils.refineFrequency(state.peakFrequency, AppUtils.roundToKey((state.peakFrequency)));
            }

            // Merging happens only after the loop, because mergeNearbyPeaks sorts the slots.
            shortPeakTracker.mergeNearbyPeaks();

            // For example, a strongest magnitude of 800 gives a threshold of 80.
            double threshold = state.peakAmplitude / 10.0;  //Only peaks which are above 10% of the highest peak amplitude are counted.

            for (int i = 1; i < binCount - 1; i++) {
                if ((spectrumData[i][1] > threshold) &&
                        (((spectrumData[i][0] > TuningConstants.frequencies[27]) &&	//Do not search for peaks at or below C3.
                                (spectrumData[i][0] < TuningConstants.frequencies[TuningConstants.frequencies.length-1]))&&											//Do not search for peaks above the limits of frequency table.
                        ((spectrumData[i][1] > spectrumData[i - 1][1]) && (spectrumData[i][1] > spectrumData[i + 1][1])))) { 		//Only select local maximums.

                    longPeakTracker.add(i, spectrumData[i][1], (float) AppUtils.refineFrequency(spectrumData[i][0], AppUtils.roundToKey(spectrumData[i][0])));	//Add frequency and round to new key.
                }
            }
            longPeakTracker.mergeNearbyPeaks(); //Needs to be called after all the peaks have been detected.
        }
    }


}
