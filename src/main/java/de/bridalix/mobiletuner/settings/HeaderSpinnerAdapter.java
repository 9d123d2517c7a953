package de.bridalix.mobiletuner.settings;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * A container class for wrapping an existing adapter making it able to add a
 * header view.
 */
public class HeaderSpinnerAdapter implements ListAdapter, SpinnerAdapter {

    /**
     * The source adapter.
     */
    private final SpinnerAdapter adapter;

    /**
     * The context for inflating.
     */
    private final Context context;

    /**
     * The resource identifier for the custom header layout resource.
     */
    private final int headerLayoutId;

    /**
     * The resource identifier for the custom header dropdown layout resource.
     */
    private final int dropDownLayoutId;

    /**
     * The inflater.
     */
    private final LayoutInflater inflater;

    /**
     * The default constructor.
     *
     * @param adapter The source adapter
     * @param headerLayoutId The custom layout identifier to inflate
     * @param dropDownLayoutId The drop down layout identifier to inflate, or
     * -1 for default
     * @param context The context from which the inflater will be created and in
     * which the header will be used
     */
    private HeaderSpinnerAdapter(final SpinnerAdapter adapter, final int headerLayoutId, final int dropDownLayoutId,
                                 final Context context) {
        // Position 0 is the header and source item n appears at position n + 1, as long as the
        // source is not empty.
        this.adapter = adapter;
        this.context = context;
        this.headerLayoutId = headerLayoutId;
        this.dropDownLayoutId = dropDownLayoutId;
        inflater = LayoutInflater.from(context);
    }

    /**
     * The secondary constructor automatically set the {@code dropDownLayoutId}
     * for default usage.
     *
     * @param adapter The source adapter
     * @param headerLayoutId The custom layout identifier to inflate
     * @param context The context from which the inflater will be created and in
     * which the header will be used
     */
    public HeaderSpinnerAdapter(final SpinnerAdapter adapter, final int headerLayoutId, final Context context) {
        // Passing -1 means position 0 of the drop-down list gets an empty plain View instead of an
        // inflated layout.
        this(adapter, headerLayoutId, -1, context);
    }

    /**
     * Creates a header view.
     *
     * @param parent The parent in which to attach
     * @return The header view
     */
    private View createHeaderView(final ViewGroup parent) {
        return inflater.inflate(headerLayoutId, parent, false);
    }

    /**
     * Creates a dropdown header view.
     *
     * @param parent The parent in which to attach
     * @return The dropdown view
     */
    private View createDropDownHeaderView(final ViewGroup parent) {
        return inflater.inflate(dropDownLayoutId, parent, false);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // The header at position 0 is disabled. Returning false makes the list ask isEnabled for
        // each position.
        return false;
    }

    @Override
    public int getCount() {
        // An empty source stays at 0 so no lone header is shown. Otherwise one is added, e.g. 3
        // source items give 4 positions.
        int count = adapter.getCount();

        if (count == 0) {
            count = 0;
        } else {
            // Plus one for the header
            count++;
        }

        return count;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        final View view;

        if (position == 0) {
            if (dropDownLayoutId == -1) {
                // No custom layout is specified, so use an empty drop down view instead
                view = new View(context);
            } else {
                view = createDropDownHeaderView(parent);
            }
        } else {
            // Shift down by one into the source adapter. Passing null means a recycled header view
            // is never handed to the source.
            view = adapter.getDropDownView(position - 1, null, parent);
        }

        return view;
    }

    @Override
    public Object getItem(final int position) {
        if (position == 0) {
            // The header has no backing item.
            return null;
        }

        return adapter.getItem(position - 1);
    }

    @Override
    public long getItemId(final int position) {
        if (position >= 1) {
            return adapter.getItemId(position - 1);
        }
        // Only reached for the header, which gets id 0 - 1 = -1.
        return position - 1;
    }

    @Override
    public int getItemViewType(final int position) {
        // A single view type lets the list recycle any view, including the header. This is why
        // getView and getDropDownView never pass convertView on.
        return 0;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view;

        if (position == 0) {
            // A new header view is inflated on every call.
            view = createHeaderView(parent);
        } else {
            view = adapter.getView(position - 1, null, parent);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Follows the source, which matches getCount returning 0 when the source is empty.
        return adapter.isEmpty();
    }

    @Override
    public boolean isEnabled(final int position) {
        // Matches areAllItemsEnabled returning false: only the header is disabled.
        return position != 0;
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        // Observers go straight to the source, since the header adds no data of its own.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }
}
