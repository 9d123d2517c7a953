/*
 * Twelve cent offsets, one per pitch class, plus list position, custom flag, code, count and
 * label.
 */
package de.bridalix.mobiletuner.tuning;

public class Temperament {
    public final float[] centsPerStep = new float[12];
    public int index = 0;
    public boolean isCustom = false;
    public String code = "5";
    public int count = 0;
    public String label = "";
}
