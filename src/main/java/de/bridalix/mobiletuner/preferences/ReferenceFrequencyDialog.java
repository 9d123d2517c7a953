/*
 * Shows a number-picker dialog for the reference frequency, which is held as an integer in tenths
 * of a hertz, and saves the pick when the dialog is confirmed. onCreateDialog reads the stored
 * value, using 4400 when nothing is saved. It limits the picker to 4000 through 4800, shown as
 * 400.0 to 480.0 followed by the hz string, and updates the title as the picker moves. No offset
 * is applied, so the picker position and the stored value are the same number. onDialogClosed
 * saves the value through AppUtils only after the change listener accepts it.
 */
package de.bridalix.mobiletuner.preferences;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.widget.NumberPicker;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.views.ValuePicker;

import java.util.Locale;

public class ReferenceFrequencyDialog extends android.support.v7.preference.PreferenceDialogFragmentCompat {

    /**
     * Static, so onDialogClosed reads the picker built by the most recently created dialog.
     */
    private static ValuePicker picker;

    /**
     * Stores the key under "key", where PreferenceDialogFragmentCompat looks it up to resolve
     * getPreference().
     */
    public static ReferenceFrequencyDialog newInstance(String key) {
        final ReferenceFrequencyDialog
                fragment = new ReferenceFrequencyDialog();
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
        final Context context = getActivity();
        final DialogPreference preference = getPreference();
        final ValuePicker.ValuePickerBuilder builder = new ValuePicker.ValuePickerBuilder(this.getContext());
        // The default 4400 is shown as 440.0; the stored value goes to the builder as is, with no
        // shift.
        int curval = AppUtils.getIntPreference(preference.getKey(), 4400);
        builder.setMin(4000);
        builder.setMax(4800);
        builder.setValue(curval);
        builder.setDisabledColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.colorDisabledPrimary));
        builder.setPrimaryColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
        builder.setTextSize(25.0f);
        // Divides by 10 for one decimal place, e.g. position 4415 is shown as 441.5, followed by
        // the hz string.
        final android.widget.NumberPicker.Formatter formatter = new android.widget.NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(),
                        "%3.1f" + context.getResources().getString(R.string.hz),
                        (float) value / 10.0f);
            }
        };
        builder.setFormatter(formatter);
        picker = builder.build();
        // The initial title uses the same division as the formatter, so it matches the picker's
        // first label.
        final String title = preference.getDialogTitle() + String.format(Locale.getDefault(),
                ": %3.1f" + context.getResources().getString(R.string.hz),
                (float) curval / 10.0f);
        final CharSequence text_positive = preference.getPositiveButtonText();
        final CharSequence text_negative = preference.getNegativeButtonText();
        final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setView(picker)
                .setPositiveButton(text_positive, this)
                .setNegativeButton(text_negative, this)
                .create();
        // Rewrites the title from each new position so it always shows the value the picker is on.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                String title = preference.getDialogTitle() + String.format(Locale.getDefault(),
                        ": %3.1f" + context.getResources().getString(R.string.hz),
                        (float) newVal / 10.0f);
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
            // Nothing to undo here: position 4415 is stored as 4415. A negative result leaves the
            // stored value unchanged.
            int setting = picker.getValue();
            if (preference.callChangeListener(setting)) {
                AppUtils.saveInt(preference.getKey(), setting);
            }
        }
    }

}
