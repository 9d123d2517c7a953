package de.bridalix.mobiletuner.tuning;

/**
 * One row of the instruments table. The four names are the instrument's tuning in the four
 * notations (see TuningTables.getLocalizedName); pitches are MIDI keys, ended by the first 0.
 */
public class Instrument {
    public int id;
    public String nameDefault;
    public String nameShort;
    public int type;
    public String tuning;
    public String notes;
    public String nameLocalized;
    public String symbol;
    public String group;
    public String range;
    public String nameAlt;
    public final short[] pitches = new short[25];
}
