/*
 * A ListPreference subclass with no behavior of its own; its constructor only passes context and
 * attributes to ListPreference.
 */
package de.bridalix.mobiletuner.preferences;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

public class MetronomeSoundPreference extends ListPreference {

    public MetronomeSoundPreference(Context ctxt, AttributeSet set) {
        super(ctxt, set);
    }

}
