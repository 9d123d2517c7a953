/*
 * Builds a NumberPicker through a builder that collects range, start value, colours, text size and
 * formatter, then applies them all in build(). The picker keeps both colours so that every
 * setEnabled call can switch the text colour. The text colour and size are only set on API level Q
 * and later, where NumberPicker gained those setters; older devices keep the platform defaults.
 */
package de.bridalix.mobiletuner.views;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.widget.NumberPicker;

/**
 * A NumberPicker whose text shows the primary colour while enabled and the disabled colour while
 * not; built with ValuePickerBuilder.
 */
public class ValuePicker extends NumberPicker {
    /**
     * Copied in by build() before setEnabled is first called.
     */
    private int primaryColor;
    private int disabledColor;

    public ValuePicker(Context context) {
        super(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Below Q the enabled state still changes, but the text colour stays as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextColor(enabled ? primaryColor : disabledColor);
        }
    }

    public static class ValuePickerBuilder {
        private final Context context;
        private int min;
        private int max;
        private int value;
        private int disabledColor;
        private int primaryColor;
        private float textSize;
        private Formatter formatter;

        public ValuePickerBuilder(Context context) {
            this.context = context;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public void setMax(int max) {
            this.max = max;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public void setDisabledColor(int disabledColor) {
            this.disabledColor = disabledColor;
        }

        public void setPrimaryColor(int primaryColor) {
            this.primaryColor = primaryColor;
        }

        /**
         * In sp.
         */
        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public void setFormatter(Formatter formatter) {
            this.formatter = formatter;
        }

        public ValuePicker build() {
            ValuePicker picker = new ValuePicker(context);
            picker.primaryColor = primaryColor;
            picker.disabledColor = disabledColor;
            // The value is set after both bounds, so it is taken against the final range.
            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setValue(value);
            picker.setFormatter(formatter);
            // With wrapping off, scrolling stops at min and max instead of jumping from one end to
            // the other.
            picker.setWrapSelectorWheel(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // textSize is given in sp and converted to pixels with the display metrics; for
                // example, 20 sp at a scaled density of 2 becomes 40 px.
                picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                        context.getResources().getDisplayMetrics()));
            }
            // Calling setEnabled here applies the primary colour to the text right away.
            picker.setEnabled(true);
            return picker;
        }
    }
}
