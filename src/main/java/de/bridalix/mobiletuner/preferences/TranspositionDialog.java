package de.bridalix.mobiletuner.preferences;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.b.s;
import android.support.v7.preference.DialogPreference;
import android.widget.NumberPicker;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.Settings2;
import de.bridalix.mobiletuner.views.ValuePicker;

/**
 * The stored offset ranges from -11 to 11 and is shown shifted into picker range 0..22.
 */
public class TranspositionDialog extends android.support.v7.preference.d {

    /**
     * Static, so h reads the picker built by the most recently created dialog.
     */
    private static ValuePicker picker;

    public static TranspositionDialog newInstance(String key) {
        final TranspositionDialog
                fragment = new TranspositionDialog();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.g(b);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        final s activity = j();
        final DialogPreference preference = W();
        final ValuePicker.ValuePickerBuilder builder = new ValuePicker.ValuePickerBuilder(this.i());
        final String[] entries;
        // The label set depends on useFlats and notationStyle. Styles 1 and 2 share the German
        // arrays, and unknown styles fall back to scientific.
        if (Settings2.useFlats) {
            switch (Settings2.notationStyle) {
                case 0:
                    entries = i().getResources().getStringArray(R.array.transpose_flat_scientific);
                    break;
                case 1:
                    entries = i().getResources().getStringArray(R.array.transpose_flat_german);
                    break;
                case 2:
                    entries = i().getResources().getStringArray(R.array.transpose_flat_german);
                    break;
                case 3:
                    entries = i().getResources().getStringArray(R.array.transpose_flat_international);
                    break;
                case 4:
                    entries = i().getResources().getStringArray(R.array.transpose_flat_france);
                    break;
                default:
                    entries = i().getResources().getStringArray(R.array.transpose_flat_scientific);
                    break;
            }
        } else {
            switch (Settings2.notationStyle) {
                case 0:
                    entries = i().getResources().getStringArray(R.array.transpose_sharp_scientific);
                    break;
                case 1:
                    entries = i().getResources().getStringArray(R.array.transpose_sharp_german);
                    break;
                case 2:
                    entries = i().getResources().getStringArray(R.array.transpose_sharp_german);
                    break;
                case 3:
                    entries = i().getResources().getStringArray(R.array.transpose_sharp_international);
                    break;
                case 4:
                    entries = i().getResources().getStringArray(R.array.transpose_sharp_france);
                    break;
                default:
                    entries = i().getResources().getStringArray(R.array.transpose_sharp_scientific);
                    break;
            }
        }
        int curval = AppUtils.loadInt(preference.B(), 0);
        // Stored -3 becomes picker 8, and stored 0 becomes the middle value 11.
        curval += 11;
        builder.setMin(0);
        builder.setMax(22);
        builder.setDisabledColor(android.support.v4.c.a_2.c(this.i(), R.color.colorDisabledPrimary));
        builder.setPrimaryColor(android.support.v4.c.a_2.c(this.i(), R.color.colorPrimary));
        builder.setTextSize(25.0f);
        builder.setValue(curval);
        final android.widget.NumberPicker.Formatter formatter = new android.widget.NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // The formatter also undoes the +11 shift: picker 14 formats as transposition 3.
                return AppUtils.formatTransposition(value - 11);
            }
        };
        builder.setFormatter(formatter);
        picker = builder.build();
        // entries covers picker values 0..22, which is 23 labels, in the same order.
        picker.setDisplayedValues(entries);
        // The title uses formatTransposition rather than the entries label.
        String title = preference.e() + ": " + AppUtils.formatTransposition(curval - 11);
        final CharSequence text_positive = preference.h();
        final CharSequence text_negative = preference.i();
        final Dialog dialog = new android.support.v7.app.d.a_2(activity)
                .a(title)
                .b(picker)
                .a(text_positive, this)
                .b(text_negative, this)
                .b();
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Keeps the title in step with the picker while it moves.
                String title = preference.e() + ": " + AppUtils.formatTransposition(newVal - 11);
                dialog.setTitle(title);
                dialog.show();
            }
        });
        return dialog;
    }

    @Override
    public void h(boolean positiveResult) {
        final DialogPreference preference = W();
        if (positiveResult) {
            int setting = picker.getValue();
            // Undo the +11 shift before saving: picker 14 saves 3.
            setting -= 11;
            if (preference.a(setting)) {
                AppUtils.saveInt(preference.B(), setting);
            }
        }
    }

}
