/*
 * Orders FrequencyBin objects by descending value count, delegating to compareByCount, so the
 * fullest bins sort first.
 */
package de.bridalix.mobiletuner.spectrum;

import java.util.Comparator;

class BinComparator implements Comparator {
    public int compareBins(FrequencyBin c1, FrequencyBin c2) {
        return c1.compareByCount(c2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareBins((FrequencyBin) o1, (FrequencyBin) o2);
    }


}
