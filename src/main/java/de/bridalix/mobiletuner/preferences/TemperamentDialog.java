/*
 * Shows the temperament list as a single-choice dialog where only the first row can be picked
 * until temperaments are unlocked. onPrepareDialogBuilder fills the list through
 * TemperamentAdapter, which greys out and disables locked rows. A tap on an enabled row records
 * its index, reports a positive click and dismisses the dialog, so no OK button is needed.
 * onDialogClosed then maps the recorded index to an entry value and sets it on the ListPreference
 * if the change listener accepts it. Each time the dialog starts, the trial_end_temperaments toast
 * appears while temperaments are locked.
 */
package de.bridalix.mobiletuner.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.Toast;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.purchase.FeatureUnlocks;
import de.bridalix.mobiletuner.settings.AppUtils;

public class TemperamentDialog extends android.support.v7.preference.ListPreferenceDialogFragmentCompat {

    /**
     * Static and set in onPrepareDialogBuilder() before the adapter is built. The adapter's getView inflates this
     * layout.
     */
    private static int itemLayoutId = 0;
    /**
     * Holds the preference's entry values, assigned in onPrepareDialogBuilder; onDialogClosed
     * picks the value to save from it by selectedIndex.
     */
    private CharSequence[] entries;
    /**
     * Index of the chosen row. It starts at findIndexOfValue of the current value, which is -1
     * when nothing matches, and in that case onDialogClosed saves nothing unless a row is tapped.
     */
    private int selectedIndex;

    /**
     * Stores the key under "key", which PreferenceDialogFragmentCompat reads to resolve
     * getPreference().
     */
    public static TemperamentDialog newInstance(String key) {
        final TemperamentDialog
                fragment = new TemperamentDialog();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    @SuppressLint("PrivateResource")
    protected void onPrepareDialogBuilder(final android.support.v7.app.AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        final ListPreference preference = (ListPreference) this.getPreference();
        selectedIndex = preference.findIndexOfValue(preference.getValue());
        // The labels shown come from preference.getEntries(), but onDialogClosed saves from preference.getEntryValues() at the same
        // index. Both arrays must line up in length and order.
        final CharSequence[] entries = preference.getEntries();
        this.entries = preference.getEntryValues();
        itemLayoutId = R.layout.select_dialog_singlechoice_material;
        // selectedIndex marks the current row as checked. The click handler records the tapped
        // position before simulating the positive button, so the dismissal ends in
        // onDialogClosed(true) with the new index.
        builder.setSingleChoiceItems(new TemperamentAdapter(getContext(),
                itemLayoutId, entries), selectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        selectedIndex = position;
                        TemperamentDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
        // Clears any positive button set earlier on this builder, since tapping a row already
        // confirms the choice.
        builder.setPositiveButton((CharSequence) null, (DialogInterface.OnClickListener) null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        final ListPreference preference = (ListPreference) this.getPreference();
        // The index check covers the -1 case; locked rows are disabled by the adapter, so a tap
        // cannot record their index.
        if (positiveResult && selectedIndex >= 0) {
            String value = entries[selectedIndex].toString();
            if (preference.callChangeListener((Object) value)) {
                preference.setValue(value);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shown after super.onStart() every time, as long as temperaments are locked.
        showTrialMessage();
    }

    private void showTrialMessage() {
        if (!FeatureUnlocks.isTemperamentsUnlocked()) {
            // Both the string and the toast use the app-wide AppUtils.context, not this fragment's
            // context.
            String message = AppUtils.context.getResources().getString(R.string.trial_end_temperaments);
            Toast toast = new Toast(AppUtils.context);
            AppUtils.showToast(toast, AppUtils.context, message);
        }
    }

    /**
     * Renders the labels in rows inflated from itemLayoutId. Row 0 is always enabled; every other
     * row is enabled only while temperaments are unlocked.
     */
    private class TemperamentAdapter extends ArrayAdapter<CharSequence> implements ListAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private final CharSequence[] items;
        private final int enabledColor;
        private final int disabledColor;

        private TemperamentAdapter(final Context context, final int textViewResourceId,
                                   final CharSequence[] objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            enabledColor = android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary);
            disabledColor = android.support.v4.content.ContextCompat.getColor(context, R.color.colorDisabledPrimary);
        }

        /**
         * Returning false makes the list ask isEnabled for each row, which lets it refuse clicks
         * on locked rows.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v;

            // All rows use the one layout, so any recycled convertView can be reused as it is.
            if (convertView == null) {
                v = inflater.inflate(itemLayoutId, parent, false);
            } else {
                v = convertView;
            }

            final CheckedTextView textView = (CheckedTextView) v;
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setText(items[position]);

            // The text color follows the same rule as isEnabled: the disabled color for locked
            // rows and the primary color for usable ones.
            if (position != 0 && !FeatureUnlocks.isTemperamentsUnlocked()) {
                textView.setTextColor(disabledColor);
            } else {
                textView.setTextColor(enabledColor);
            }

            return v;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Same rule as the color in getView: row 0, or any row once temperaments are unlocked.
            return position == 0 || FeatureUnlocks.isTemperamentsUnlocked();
        }
    }
}
