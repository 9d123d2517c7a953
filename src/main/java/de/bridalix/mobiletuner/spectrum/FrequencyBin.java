/*
 * Holds the rounded frequency values that fell on one MIDI note, stored in bin. Its natural order
 * is descending by value count: a bin with more values compares as smaller.
 */
package de.bridalix.mobiletuner.spectrum;

import java.util.ArrayList;
import java.util.List;

class FrequencyBin implements Comparable {
    public int bin;
    List<Double> values = new ArrayList<>();

    public int compareByCount(FrequencyBin other) {
        if (this.values.size() < other.values.size()) {
            return 1;
        } else if (this.values.size() > other.values.size()) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareByCount((FrequencyBin) o);
    }
}
