package de.bridalix.mobiletuner.preferences;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A DialogPreference subclass with no behavior of its own; its constructor only forwards context
 * and attributes to DialogPreference.
 */
public class TranspositionPreference extends DialogPreference {

    public TranspositionPreference(Context ctxt, AttributeSet set) {
        super(ctxt, set);
    }

}
