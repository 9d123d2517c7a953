package de.bridalix.mobiletuner.tuning;

/**
 * The names of one note. letter, accidental and octave are its parts in scientific notation;
 * name, the prefixes and the postfixes are what the tuner shows in the notation chosen in the
 * settings (see AppUtils.noteInfoForKey).
 */
public class NoteInfo {
    public String fullName = "";
    public String shortName = "";
    public String letter = "";
    public String accidental = "";
    public String octave = "";
    public String suffix = "";
    public int key = 0;
    public String name = "";
    public String prefix = "";
    public String alternatePrefix = "";
    public String upperPostfix = "";
    public String alternateUpperPostfix = "";
    public String lowerPostfix = "";
    public boolean black = false;
}
