package de.bridalix.mobiletuner.audio;

import de.bridalix.mobiletuner.settings.Settings2;

/**
 * The metronome's click, made for the sound chosen in metronome_sound_pref: a 30 ms decaying
 * tone at 44.1 kHz whose pitch tells the sounds apart.
 */
public class SampleLoader {
    private static final int[] CLICK_FREQUENCIES = {2000, 800, 560, 1000};
    public static int sound;
    public static short[] sample;

    public static void init() {
        sound = Math.max(0, Math.min(Settings2.metronomeSound, CLICK_FREQUENCIES.length - 1));
    }

    public static void load() {
        short[] click = new short[1323];
        for (int i = 0; i < click.length; i++) {
            click[i] = (short) (Math.sin(2 * Math.PI * CLICK_FREQUENCIES[sound] * i / 44100.0)
                    * Math.exp(-i / 200.0) * Short.MAX_VALUE);
        }
        sample = click;
    }
}
