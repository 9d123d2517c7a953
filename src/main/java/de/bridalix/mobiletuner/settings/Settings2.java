/*
 * Keeps app settings as mutable static fields with their starting values, read and written
 * directly by other classes. The transposition dialog, for example, reads useFlats and
 * notationStyle, and app start may reset fields such as temperament or mode.
 */
package de.bridalix.mobiletuner.settings;

public class Settings2 {

    public static int precision = 1;
    public static int octaveCount = 4;
    public static int defaultKeyCount = 21;
    /**
     * Held as a float in hertz, so the starting value is 440.0 itself.
     */
    public static float referenceFrequency = 440.0f;
    public static String frequencyFormat = "%.1f";
    public static int keyboardInstrument = 0;
    public static int mode = 0;
    public static boolean showSignalView = false;
    public static boolean showSpectrumView = false;
    public static boolean showPartialsView = false;

    public static boolean showStrobeView = true;
    public static boolean useFlats = true;
    public static float calibrationOffset = 0.0f;
    /**
     * TranspositionDialog maps 0 to scientific, 1 and 2 to german, 3 to international and 4 to
     * france labels; any other value falls back to scientific.
     */
    public static int notationStyle = 0;
    public static int metronomeSound = 0;
    /**
     * Written as a product, which evaluates to 7500000.0f.
     */
    public static float sensitivity = 7500.0f * 1000.0f;
    public static int selectedSound = 1;
    public static int temperament = 0;
    public static int transposition = 0;
    public static int keyboardSound = 0;
    public static int gain = 50;
    public static int toneGeneratorWave = 0;
    public static boolean toneGeneratorLowFrequencies = false;
    public static boolean toneGeneratorHighFrequencies = false;
    public static int keyCountSetting = 21;
    public static int modeSetting = 1;
    public static int pitchMode = 1;

}
