package de.bridalix.mobiletuner.preferences;

import de.bridalix.mobiletuner.purchase.FeatureUnlocks;

/**
 * The metronome sound list: every sound but the first needs the metronome sounds module.
 */
public class MetronomeSoundDialogs extends ModeDialogs {

    public static MetronomeSoundDialogs newInstance(String key) {
        return withKey(new MetronomeSoundDialogs(), key);
    }

    @Override
    protected boolean isSelectable(int position) {
        return position == 0 || FeatureUnlocks.isMetronomeSoundsUnlocked();
    }
}
