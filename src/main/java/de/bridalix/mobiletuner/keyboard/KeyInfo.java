/*
 * Data for one keyboard key: its position, color, frequency, up to three labels and note details,
 * filled in by KeyboardLayout.
 */
package de.bridalix.mobiletuner.keyboard;

import de.bridalix.mobiletuner.settings.KeyLabel;
import de.bridalix.mobiletuner.tuning.NoteInfo;

public class KeyInfo {
    public int index;
    public KeyboardLayout.KeyColor color;
    public float frequency;
    public KeyLabel labelPrimary;
    public KeyLabel labelSecondary;
    public KeyLabel labelTertiary;
    public NoteInfo noteInfo;
}
