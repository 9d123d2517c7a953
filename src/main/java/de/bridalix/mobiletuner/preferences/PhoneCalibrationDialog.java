/*
 * Shows a number-picker dialog for a calibration preference stored as a signed integer in tenths
 * of a cent, and saves the pick when the dialog is confirmed. onCreateDialog reads the stored
 * value and shifts it by 500, so the picker range 0 to 1000 shows as -50.0 to +50.0 followed by
 * the cent_sign string. It also updates the title each time the picker moves. onDialogClosed
 * removes the shift from the static picker's value and saves it through AppUtils once the change
 * listener accepts it.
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

public class PhoneCalibrationDialog extends android.support.v7.preference.PreferenceDialogFragmentCompat {

    /**
     * Static, so onDialogClosed reads the picker built by the most recently created dialog.
     */
    private static ValuePicker picker;

    /**
     * Puts the preference key under "key", the argument PreferenceDialogFragmentCompat reads to
     * find its preference, so getPreference() works later.
     */
    public static PhoneCalibrationDialog newInstance(String key) {
        final PhoneCalibrationDialog
                fragment = new PhoneCalibrationDialog();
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

        // With nothing saved, 0 is used, meaning no offset; adding 500 turns a saved -25 into
        // picker position 475, which is shown as -2.5.
        int curval = AppUtils.getIntPreference(preference.getKey(), 0);
        curval += 500;
        builder.setMin(0);
        builder.setMax(1000);
        builder.setValue(curval);
        builder.setDisabledColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.colorDisabledPrimary));
        builder.setPrimaryColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
        builder.setTextSize(25.0f);
        // Turns a picker position back into cents with one decimal, e.g. position 515 gives (515 -
        // 500) / 10 = 1.5, followed by the cent_sign string.
        final android.widget.NumberPicker.Formatter formatter = new android.widget.NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(),
                        "%2.1f" + context.getResources().getString(R.string.cent_sign),
                        (float) (value - 500) / 10.0f);
            }
        };
        builder.setFormatter(formatter);
        picker = builder.build();
        // curval is already shifted, so the title subtracts 500 again to show the same number as
        // the formatter.
        String title = preference.getDialogTitle() + String.format(Locale.getDefault(),
                ": %2.1f" + context.getResources().getString(R.string.cent_sign),
                (float) (curval - 500) / 10.0f);
        final CharSequence text_positive = preference.getPositiveButtonText();
        final CharSequence text_negative = preference.getNegativeButtonText();
        final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setView(picker)
                .setPositiveButton(text_positive, this)
                .setNegativeButton(text_negative, this)
                .create();
        // Rebuilds the title from each new position with the same formula as the formatter, so the
        // heading always matches the picker.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                String title = preference.getDialogTitle() + String.format(Locale.getDefault(),
                        ": %2.1f" + context.getResources().getString(R.string.cent_sign),
                        (float) (newVal - 500) / 10.0f);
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
            // Subtracting 500 undoes the shift from onCreateDialog, so position 475 is stored as
            // -25 and position 500 as 0.
            int setting = picker.getValue();
            setting -= 500;
            // Saved only when preference.callChangeListener(setting) returns true.
            if (preference.callChangeListener(setting)) {
                AppUtils.saveInt(preference.getKey(), setting);
            }
        }
    }

}
