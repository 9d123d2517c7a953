package de.bridalix.mobiletuner.spectrum;

/**
 * Sorts ascending by the amplitude field. PeakTracker stores the refined frequency there, so a
 * sort orders peaks by pitch.
 */
public class Peak implements Comparable {
    public double frequency;
    public int bin;
    public short roundedValue;
    float amplitude;

    public int compareByAmplitude(Peak other) {
        if (this.amplitude > other.amplitude) {
            return 1;
        } else if (this.amplitude < other.amplitude) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareByAmplitude((Peak) o);
    }
}
