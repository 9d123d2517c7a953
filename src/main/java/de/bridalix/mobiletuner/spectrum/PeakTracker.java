package de.bridalix.mobiletuner.spectrum;

import de.bridalix.mobiletuner.settings.AppUtils;

import java.util.Arrays;

/**
 * A fixed-size table of the strongest peaks: each holds its spectral magnitude and its refined
 * frequency in Hz.
 */
public class PeakTracker {
    public final Peak[] peaks;
    /**
     * Once the table is full, this is the smallest stored magnitude; a new peak must exceed it to
     * get in.
     */
    private double threshold = 0.0d;
    /**
     * While filling, this is the next free slot. Once full, it is the slot with the weakest peak.
     */
    private int writeIndex = 0;
    private int slotsLeft = 0;


    PeakTracker(int size) {
        peaks=new Peak[size]; //We limit the peak count to keep CPU under control.
        for (int p = 0; p < peaks.length; p++) {
            peaks[p] = new Peak();
        }
    }


    /**
     * Must run before each frame's add calls. Cleared slots have frequency 0 and sort first in
     * mergeNearbyPeaks.
     */
    void reset() {
        slotsLeft = peaks.length;
        threshold = 0.0;
        writeIndex = 0;

        for (Peak p : peaks) {
            p.roundedValue = 0;
            p.frequency = 0f;
            p.magnitude = 0.0d;
            p.bin = 0;
        }
    }

    /**
     * Example with size 3 holding magnitudes 5, 9 and 7: the threshold is 5 at slot 0. Adding 8
     * replaces it, and the threshold becomes 7 at slot 2. A magnitude equal to the threshold is
     * rejected.
     */
    void add(int bin, double magnitude, float frequency) {
        if (slotsLeft > 0) { //Peak table is not full yet.
            slotsLeft--;
            peaks[writeIndex].roundedValue = (short) Math.round(frequency);
            peaks[writeIndex].frequency = frequency;
            peaks[writeIndex].magnitude = magnitude;
            peaks[writeIndex].bin = bin;

            writeIndex++;
            // Finds the weakest slot so the next add knows what to replace.
            if (slotsLeft == 0) { //this was the last slot. Find threshold peak.
                threshold = Double.POSITIVE_INFINITY;
                for (int p = 0; p < peaks.length; p++) {
                    if (peaks[p].magnitude < threshold) {
                        threshold = peaks[p].magnitude;
                        writeIndex = p;
                    }
                }
            }

        } else { //Slots are full, test if this peak has a higher amplitude than the lowest in the peak table.
            if (magnitude > threshold) {
                peaks[writeIndex].roundedValue = (short) Math.round(frequency);
                peaks[writeIndex].frequency = frequency;
                peaks[writeIndex].magnitude = magnitude;
                peaks[writeIndex].bin = bin;

                threshold = Double.POSITIVE_INFINITY;
                for (int p = 0; p < peaks.length; p++) {
                    if (peaks[p].magnitude < threshold) {
                        threshold = peaks[p].magnitude;
                        writeIndex = p;
                    }
                }
            }

        }
    }


    /**
     * Sorts by pitch, then within each run of peaks under 100 cents apart keeps only the one with
     * the largest magnitude. Losing peaks are marked with roundedValue 0, not removed. Needs
     * at least two slots, since it reads peaks[1]. Call it only after all add calls, because
     * sorting leaves writeIndex pointing at an arbitrary slot.
     */
    public void mergeNearbyPeaks() {
        double previousPitch;
        Arrays.sort(peaks);


        previousPitch = AppUtils.toPitch(peaks[0].frequency);
        int startIndex;
        int a = 1;
        do {
            // Empty slots, with frequency 0, are stepped over.
            if (peaks[a].frequency == 0.0d || AppUtils.toPitch(peaks[a].frequency) - previousPitch >= 100) {
                previousPitch = AppUtils.toPitch(peaks[a].frequency);
                a++;
            } else { //Of peaks within 100 cents of each other only the strongest is kept.
                // The run starts at the peak before a, which is the first peak within 100 cents of
                // its predecessor.
                startIndex = a - 1;
                a = startIndex + 1;
                Boolean peaksDone = false;
                do {
                    if (a < peaks.length) {
                        // Width is measured from the run's first peak, so a chain of close peaks
                        // spanning more than 100 cents is split.
                        if (AppUtils.toPitch(peaks[a].frequency) - AppUtils.toPitch(peaks[startIndex].frequency) > 100) {
                            peaksDone = true;
                        } else {
                            a++;
                        }
                    }
                } while (peaksDone == false && a < peaks.length);

                int stopIndex = a;

                double maximumMagnitude = peaks[startIndex].magnitude;
                int maximumIndex = startIndex;
                for (int i = startIndex + 1; i < stopIndex; i++) {
                    if (peaks[i].magnitude > maximumMagnitude) {
                        maximumMagnitude = peaks[i].magnitude;
                        maximumIndex = i;
                    }
                }

                // roundedValue 0 is the only mark of a merged-away peak; its other fields stay as
                // they were.
                for (int i = startIndex; i < stopIndex; i++) {
                    if (maximumIndex != i) {
                        peaks[i].roundedValue = 0;
                    }

                }
                previousPitch = AppUtils.toPitch(peaks[maximumIndex].frequency);

            }
        } while (a < peaks.length);
    }

}
