/*
 * Collects candidate frequencies grouped by MIDI note and picks one estimate from them. addValue
 * rounds each value to two decimals and files it in the bin of its MIDI note. estimateFrequency
 * picks the bin holding the most values, breaking ties by closeness to the note of its argument.
 * resolveBinValue then picks that bin's most frequent value, breaking ties by closeness to the
 * bin's own note. clearBins empties the collection.
 */
package de.bridalix.mobiletuner.spectrum;

import de.bridalix.mobiletuner.settings.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BinCollector {
    private List<FrequencyBin> bins = new ArrayList<>();

    /**
     * Returns the mode of the bin's values. For example, 440.0, 441.5, 440.0 sorts to 440.0,
     * 440.0, 441.5 with counts 2 and 1, so 440.0 is returned. With 440.0 and 441.5 once each, the
     * value closer in pitch to the bin note's frequency wins, and on equal distance the lower,
     * earlier one. Sorts bin.values in place and needs at least one value.
     */
    private double resolveBinValue(FrequencyBin bin) {

        // Pick most often used frequency.
        Collections.sort(bin.values);

        // The first pass only counts distinct values, so the value and count arrays can be sized
        // exactly.
        double last = bin.values.get(0);
        int uniques = 1;

        for (int i = 1; i < bin.values.size(); i++) {
            if (last != bin.values.get(i)) {
                uniques++;
                last = bin.values.get(i);
            }
        }

        double[] values = new double[uniques];
        int[] counts = new int[uniques];
        counts[0] = 1;
        values[0] = bin.values.get(0);
        int index = 0;

        last = bin.values.get(0);

        for (int i = 1; i < bin.values.size(); i++) {
            if (last == bin.values.get(i)) {
                counts[index] = counts[index] + 1;
            } else {
                index++;
                values[index] = bin.values.get(i);
                counts[index] = 1;
                last = bin.values.get(i);
            }
        }

        // maxCount2 is the largest count at any index other than the first maximum; starting it at
        // -1 makes a lone distinct value a clear winner.
        int maxCount = 0;
        int maxIndex = 0;
        int maxCount2 = -1;
        for (int i = 0; i < counts.length; i++) {
            if (maxCount < counts[i]) {
                maxCount = counts[i];
                maxIndex = i;
            }
        }
        for (int i = 0; i < counts.length; i++) {
            if ((maxCount2 < counts[i]) && (i != maxIndex)) {
                maxCount2 = counts[i];
            }
        }
        if (maxCount > maxCount2) {
            return values[maxIndex];
        } else {
            double fundamental = AppUtils.midiToFrequency(bin.bin);
            double minDiff = Double.MAX_VALUE;
            int minIndex = 0;
            double diff;
            for (int i = 0; i < values.length; i++) {
                if (counts[i] == maxCount) {
                    diff = AppUtils.toPitch(values[i]) - AppUtils.toPitch(fundamental);
                    if (Math.abs(minDiff) > Math.abs(diff)) {
                        minIndex = i;
                        minDiff = diff;
                    }
                }
            }

            return values[minIndex];
        }
    }

    void clearBins() {
        if (bins == null) {
            bins = new ArrayList<>();
        } else {
            bins.clear();
        }

    }

    /**
     * m is rounded to two decimals, so 440.126 becomes 440.13 and near-identical readings count as
     * equal in resolveBinValue.
     */
    void addValue(double m) {
        Boolean found = false;
        int index = AppUtils.toMidiNote(m);

        for (int b = 0; b < bins.size(); b++) {
            if (bins.get(b).bin == index) {
                bins.get(b).values.add(Math.round(m * 100d) / 100d);
                found = true;
                break;
            }
        }

        if (found == false) {
            if (bins == null) {
                bins = new ArrayList<>();
            }
            FrequencyBin q = new FrequencyBin();
            q.values = new ArrayList<>();
            q.values.add(Math.round(m * 100d) / 100d);
            q.bin = index;
            bins.add(q);
        }

    }

    /**
     * Needs at least one bin, since bins.get runs even on an empty list. The sort puts the fullest
     * bins first, and Collections.sort is stable, so maxIndex is the first-added of the largest
     * bins. For example, with bins of 3, 3 and 1 values, each 3-value bin's resolved value is
     * compared in pitch with the frequency of m's MIDI note, and the closer one is returned.
     */
    double estimateFrequency(double m) {
        Collections.sort(bins, new BinComparator());
        int[] counts = new int[bins.size()];
        for (int i = 0; i < bins.size(); i++) {
            counts[i] = bins.get(i).values.size();
        }

        int maxCount = 0;
        int maxIndex = 0;
        int maxCount2 = -1;
        for (int i = 0; i < counts.length; i++) {
            if (maxCount < counts[i]) {
                maxCount = counts[i];
                maxIndex = i;
            }
        }


        for (int i = 0; i < counts.length; i++) {
            if ((maxCount2 < counts[i]) && (i != maxIndex)) {
                maxCount2 = counts[i];
            }
        }

        //Only one value is the majority, that value is chosen.
        if (maxCount > maxCount2) {
            return resolveBinValue(bins.get(maxIndex));
        } else { //Multiple values are the majority, we will choose the value that comes closest to the midi note.
            int midiIndex = AppUtils.toMidiNote(m);
            // Outside MIDI 21..108 there is no reference note, so the first largest bin is used.
            if ((midiIndex >= 21) && (midiIndex <= 108)) {
                double fundamental = AppUtils.midiToFrequency(midiIndex);

                double minDiff = Double.MAX_VALUE;
                int minIndex = 0;
                double diff;
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] == maxCount) {
                        diff = AppUtils.toPitch(resolveBinValue(bins.get(i))) - AppUtils.toPitch(fundamental);
                        if (Math.abs(minDiff) > Math.abs(diff)) {
                            minIndex = i;
                            minDiff = diff;
                        }
                    }
                }

                return resolveBinValue(bins.get(minIndex));

            } else {
                return resolveBinValue(bins.get(maxIndex));
            }
        }
    }
}
