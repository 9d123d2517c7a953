package de.bridalix.mobiletuner.settings;

/**
 * The equal-tempered frequencies of the 88 piano keys, index 0 = A0 (MIDI 21) to index 87 = C8
 * (MIDI 108), with A4 (index 48) at 440 Hz.
 */
public class TuningConstants {

    public static final float[] frequencies = new float[88];

    static {
        for (int i = 0; i < frequencies.length; i++) {
            frequencies[i] = (float) (440.0 * Math.pow(2.0, (i - 48) / 12.0));
        }
    }
}
