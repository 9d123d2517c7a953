package de.bridalix.mobiletuner.audio;

/**
 * The sounds the settings chose, gathered for the metronome and the keyboard.
 */
public class SoundBank {
    public static int metronomeSound;
    public static int keyboardProgram;

    public static void init() {
        metronomeSound = SampleLoader.sound;
        keyboardProgram = InstrumentLoader.program;
    }
}
