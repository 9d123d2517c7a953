/*
 * Holds one spectral peak: its bin, magnitude, frequency in Hz and that frequency rounded to a
 * whole number, which PeakTracker sets to 0 for peaks it discards.
 */
package de.bridalix.mobiletuner.spectrum;

/**
 * Sorts ascending by frequency, so a sort orders peaks by pitch.
 */
public class Peak implements Comparable {
    public double magnitude;
    public int bin;
    public short roundedValue;
    float frequency;

    public int compareByFrequency(Peak other) {
        if (this.frequency > other.frequency) {
            return 1;
        } else if (this.frequency < other.frequency) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareByFrequency((Peak) o);
    }
}
