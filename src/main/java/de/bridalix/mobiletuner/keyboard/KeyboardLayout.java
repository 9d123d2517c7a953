/*
 * Builds the 88 piano keys once, in order: key i is MIDI note i + 21, takes
 * TuningConstants.frequencies[i], and is colored black or white from its note info.
 */
package de.bridalix.mobiletuner.keyboard;

import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.TuningConstants;

public class KeyboardLayout {
    private final int keyCount = 88;
    public final KeyInfo[] keys = new KeyInfo[keyCount];

    public KeyboardLayout() {
        for(int i=0;i<keys.length;i++) {
            KeyInfo layout = new KeyInfo();
            layout.index = i;

            layout.noteInfo = AppUtils.noteInfoForKey(i + 21);

            layout.frequency = TuningConstants.frequencies[i];

            if (layout.noteInfo.black) {
                layout.color = KeyColor.black;
            } else {
                layout.color = KeyColor.white;
            }

            keys[i]=layout;
        }

    }

    public enum KeyColor {
        white,
        black,
        /**
         * The constructor never assigns this value; every key it builds is white or black.
         */
        none
    }


}
