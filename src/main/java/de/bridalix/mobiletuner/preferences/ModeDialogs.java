/*
 * Replaces the list preference dialog's list with one whose rows ask isSelectable, so subclasses
 * only change which positions can be picked. A tap on an enabled row stores its index, counts as
 * the positive button and dismisses the dialog; onDialogClosed then writes the matching entry
 * value if the change listener accepts it.
 */
package de.bridalix.mobiletuner.preferences;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.tuning.TuningTables;

/**
 * Single-choice list over the mode preference's entries, where a mode can be picked only when
 * TuningTables shows it (its instrument module is unlocked). Locked rows are greyed out.
 */
public class ModeDialogs extends ListPreferenceDialogFragmentCompat {
    private int selectedIndex;

    public static ModeDialogs newInstance(String key) {
        return withKey(new ModeDialogs(), key);
    }

    /**
     * Generic so that each subclass's newInstance returns its own type. The "key" argument is how
     * the base fragment finds its preference.
     */
    static <T extends ModeDialogs> T withKey(T fragment, String key) {
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    protected boolean isSelectable(int position) {
        return TuningTables.isVisible(position);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final ListPreference preference = (ListPreference) getPreference();
        // This is -1 when the stored value is not among the entry values; then no row starts
        // checked.
        selectedIndex = preference.findIndexOfValue(preference.getValue());
        builder.setSingleChoiceItems(new ArrayAdapter<CharSequence>(getContext(),
                R.layout.select_dialog_singlechoice_material, preference.getEntries()) {
            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes the list ask isEnabled per row, so locked rows ignore
                // taps.
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return isSelectable(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(ContextCompat.getColor(getContext(),
                        isSelectable(position) ? R.color.colorPrimary : R.color.colorDisabledPrimary));
                return view;
            }
        }, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                selectedIndex = position;
                // Recording the tap as the positive button makes the base fragment report
                // positiveResult true to onDialogClosed when the dialog is dismissed.
                ModeDialogs.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // A tap already commits the choice, so the dialog shows no OK button.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        final ListPreference preference = (ListPreference) getPreference();
        // The guard skips the write when nothing was ever selected (index -1).
        if (positiveResult && selectedIndex >= 0) {
            String value = preference.getEntryValues()[selectedIndex].toString();
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
        }
    }
}
