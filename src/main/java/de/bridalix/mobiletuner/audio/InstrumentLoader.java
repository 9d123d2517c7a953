package de.bridalix.mobiletuner.audio;

import de.bridalix.mobiletuner.settings.Settings2;

/**
 * The keyboard's General MIDI program for the sound chosen in keyboard_midi_instrument_pref
 * (piano, organ, strings, choir).
 */
public class InstrumentLoader {
    private static final int[] PROGRAMS = {0, 19, 48, 52};
    public static int program;

    public static void init() {
        program = PROGRAMS[Math.max(0, Math.min(Settings2.keyboardInstrument, PROGRAMS.length - 1))];
    }
}
