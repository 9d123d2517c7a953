/*
 * Shows a picker for the transposition setting, a signed integer from -11 to +11, and saves the
 * pick when the dialog is confirmed. onCreateDialog chooses a label array from Settings2.useFlats
 * and Settings2.notationStyle. It then shifts the stored value by 11 into the picker range 0 to 22
 * and keeps the title in step with the picker through AppUtils.formatTransposition. onDialogClosed
 * removes the shift from the static picker's value and saves it through AppUtils once the change
 * listener accepts it.
 */
package de.bridalix.mobiletuner.preferences;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.DialogPreference;
import android.widget.NumberPicker;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.Settings2;
import de.bridalix.mobiletuner.views.ValuePicker;

public class TranspositionDialog extends android.support.v7.preference.PreferenceDialogFragmentCompat {

    /**
     * Static, so onDialogClosed reads the picker built by the most recently created dialog.
     */
    private static ValuePicker picker;

    /**
     * Puts the key under "key", where PreferenceDialogFragmentCompat looks it up for
     * getPreference().
     */
    public static TranspositionDialog newInstance(String key) {
        final TranspositionDialog
                fragment = new TranspositionDialog();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final DialogPreference preference = getPreference();
        final ValuePicker.ValuePickerBuilder builder = new ValuePicker.ValuePickerBuilder(this.getContext());
        final String[] entries;
        // The sharp or flat array family is chosen by useFlats, then the notation by
        // notationStyle. Styles 1 and 2 share the german arrays, and any style outside 0 to 4
        // falls back to the scientific arrays.
        if (Settings2.useFlats) {
            switch (Settings2.notationStyle) {
                case 0:
                    entries = getContext().getResources().getStringArray(R.array.transpose_flat_scientific);
                    break;
                case 1:
                    entries = getContext().getResources().getStringArray(R.array.transpose_flat_german);
                    break;
                case 2:
                    entries = getContext().getResources().getStringArray(R.array.transpose_flat_german);
                    break;
                case 3:
                    entries = getContext().getResources().getStringArray(R.array.transpose_flat_international);
                    break;
                case 4:
                    entries = getContext().getResources().getStringArray(R.array.transpose_flat_france);
                    break;
                default:
                    entries = getContext().getResources().getStringArray(R.array.transpose_flat_scientific);
                    break;
            }
        } else {
            switch (Settings2.notationStyle) {
                case 0:
                    entries = getContext().getResources().getStringArray(R.array.transpose_sharp_scientific);
                    break;
                case 1:
                    entries = getContext().getResources().getStringArray(R.array.transpose_sharp_german);
                    break;
                case 2:
                    entries = getContext().getResources().getStringArray(R.array.transpose_sharp_german);
                    break;
                case 3:
                    entries = getContext().getResources().getStringArray(R.array.transpose_sharp_international);
                    break;
                case 4:
                    entries = getContext().getResources().getStringArray(R.array.transpose_sharp_france);
                    break;
                default:
                    entries = getContext().getResources().getStringArray(R.array.transpose_sharp_scientific);
                    break;
            }
        }
        // With nothing saved, 0 is used; adding 11 moves it to the middle of the range, and a
        // saved -3 becomes position 8.
        int curval = AppUtils.getIntPreference(preference.getKey(), 0);
        curval += 11;
        builder.setMin(0);
        builder.setMax(22);
        builder.setDisabledColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.colorDisabledPrimary));
        builder.setPrimaryColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
        builder.setTextSize(25.0f);
        builder.setValue(curval);
        // Undoes the shift before formatting, e.g. position 14 is formatted as
        // formatTransposition(3).
        final android.widget.NumberPicker.Formatter formatter = new android.widget.NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return AppUtils.formatTransposition(value - 11);
            }
        };
        builder.setFormatter(formatter);
        picker = builder.build();
        // Labels are given by picker position, so entry 0 stands for -11 and entry 22 for +11 in
        // whichever array was chosen above.
        picker.setDisplayedValues(entries);
        // curval is already shifted, so 11 is subtracted again, matching the formatter and the
        // value-change listener.
        String title = preference.getDialogTitle() + ": " + AppUtils.formatTransposition(curval - 11);
        final CharSequence text_positive = preference.getPositiveButtonText();
        final CharSequence text_negative = preference.getNegativeButtonText();
        final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(picker)
                .setPositiveButton(text_positive, this)
                .setNegativeButton(text_negative, this)
                .create();
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Refreshes the title from each new position with the same shift the formatter
                // uses.
                String title = preference.getDialogTitle() + ": " + AppUtils.formatTransposition(newVal - 11);
                dialog.setTitle(title);
                dialog.show();
            }
        });
        return dialog;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        final DialogPreference preference = getPreference();
        if (positiveResult) {
            // Subtracting 11 restores the signed value, so position 8 is stored as -3 and position
            // 11 as 0.
            int setting = picker.getValue();
            setting -= 11;
            if (preference.callChangeListener(setting)) {
                AppUtils.saveInt(preference.getKey(), setting);
            }
        }
    }

}
