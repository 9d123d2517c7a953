package de.bridalix.mobiletuner.preferences;

import de.bridalix.mobiletuner.purchase.FeatureUnlocks;

/**
 * The keyboard sound list: every sound but the first needs the keyboard sounds module.
 */
public class KeyboardSoundDialogs extends ModeDialogs {

    public static KeyboardSoundDialogs newInstance(String key) {
        return withKey(new KeyboardSoundDialogs(), key);
    }

    @Override
    protected boolean isSelectable(int position) {
        return position == 0 || FeatureUnlocks.isKeyboardSoundsUnlocked();
    }
}
