/*
 * Backs a list of Bluetooth devices and heading rows. Every entry is kept in allItems, and
 * visibleItems holds only the subset that passes a name filter. Each add method appends to
 * allItems and reruns the filter with the stored filter text; the Android Filter works off the UI
 * thread, and publishResults then swaps visibleItems and refreshes the list. getView draws each
 * visible row with an icon chosen by category and type, a background that marks the selected
 * address, and a state line when advanced options are on. upsertDevice lets a scanner update
 * devices it already listed and reports when a device is new.
 */
package com.norsarix.live.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.norsarix.PreferenceStore;
import com.norsarix.bluetooth.BluetoothDevice2;
import com.norsarix.components.KaneApp;
import com.norsarix.live.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Filterable list adapter for bluetooth device listings.
 */
public class DeviceListAdapter extends ArrayAdapter<BluetoothDevice2> implements Filterable {
    private final int selectedColor;
    private final int deselectedColor;
    private DeviceFilter filter = new DeviceFilter();
    //The text the list is filtered by
    private String filterText;
    /**
     * When true, the filter keeps only entries whose name does not contain the filter text.
     */
    private boolean filterInverted = false;
    /**
     * Taken by clear and by the empty-constraint branch of performFiltering while they touch the
     * lists.
     */
    private final Object lock = new Object();
    /**
     * Holds every entry, heading rows included; it is only appended to or cleared, never replaced.
     */
    private final ArrayList<BluetoothDevice2> allItems = new ArrayList<>();
    /**
     * The rows getView draws and getCount counts. publishResults replaces this list wholesale, so
     * it can lag allItems until an asynchronous filter pass finishes.
     */
    private ArrayList<BluetoothDevice2> visibleItems = new ArrayList<>();
    /**
     * getView compares this to each row's address ignoring case to pick the highlighted
     * background.
     */
    private String selectedAddress;

    public DeviceListAdapter(Context context) {
        super(context, 0);
        this.selectedColor = ContextCompat.getColor(KaneApp.appContext, R.color.white_05_percent);
        this.deselectedColor = ContextCompat.getColor(KaneApp.appContext, R.color.transparent);
    }

    private static class DeviceViewHolder {
        TextView idView;
        TextView nameView;
        TextView stateView;
        ImageView icon;
        ConstraintLayout layout;
    }

    /**
     * Updates a listed device from a fresh scan. A newly learned name is copied together with the
     * RSSI, so the second check then sees equal values and only one refresh happens. Example:
     * stored name null with RSSI -70, scan has a name and -60, so the name is set, RSSI becomes
     * -60 and the list refreshes once. If the name was already known and RSSI moves from -70 to
     * -60, only the second block runs.
     */
    private void refreshDevice(BluetoothDevice result, BluetoothDevice2 existingDevice, int rssi) {
        if (existingDevice.getName() == null && result.getName() != null) {
            existingDevice.setName(result.getName());
            existingDevice.setRssi(rssi);
            notifyDataSetChanged();
        }
        //	Update the RSSI if it changed
        if (existingDevice.getRssi() != rssi) {
            existingDevice.setRssi(rssi);
            notifyDataSetChanged();
        }
    }

    @UiThread
    @Override
    public void clear() {
        // Both lists are emptied directly, so the list shows nothing at once without waiting for a
        // filter pass.
        synchronized (lock) {
            if (allItems != null) {
                allItems.clear();
            }
            visibleItems.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public void add(@NonNull BluetoothDevice2 object) {
        allItems.add(object);
        // Refiltering with the stored text hides the new entry if it does not match. visibleItems
        // only changes when publishResults runs later, so this notify still reflects the old
        // visible rows.
        getFilter().filter(filterText);
        notifyDataSetChanged();
    }

    public void addHeader(String headingText) {
        // Heading rows carry the text as their name, an empty address, type 0, RSSI -666 and
        // category 0; getView centres category-0 names and hides their icon.
        allItems.add(new BluetoothDevice2(headingText, "", 0,
                -666, "", 0));
        getFilter().filter(filterText);
        notifyDataSetChanged();
    }

    public void addEntry(String name, String address, int type, int rssi, String stateText, int category) {
        allItems.add(new BluetoothDevice2(name, address, type, rssi, stateText, category));
        getFilter().filter(filterText);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleItems != null ? visibleItems.size() : 0;
    }

    @Override
    public @NonNull Filter getFilter() {
        if (filter == null) {
            filter = new DeviceFilter();
        }
        return filter;
    }

    @Override
    public @NonNull
    View getView(int position, View view, @NonNull ViewGroup parent) {
        DeviceViewHolder holder;

        // Is a row being reused?
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(KaneApp.appContext);
            if (inflater != null) {
                view = inflater.inflate(R.layout.object_entry_device_list, parent, false);
            } else {
                return new View(KaneApp.appContext);
            }
            holder = new DeviceViewHolder();
            holder.layout = view.findViewById(R.id.layout_deviceList);
            holder.idView = view.findViewById(R.id.textView_id);
            holder.icon = view.findViewById(R.id.imageView_deviceList);
            holder.nameView = view.findViewById(R.id.textView_deviceList_name);
            holder.stateView = view.findViewById(R.id.textView_deviceList_state);
            view.setTag(holder);
        } else {
            holder = (DeviceViewHolder) view.getTag();
        }

        final int type = visibleItems.get(position).getType();
        final int category = visibleItems.get(position).getCategory();
        //	Icon depends on category and type; other categories show blank space
        switch (category) {
            // Category 2 and categories 3 and 4 use different icon pairs for types 10 and 12, and
            // type 0 clears the icon. A type other than 0, 10 or 12 loads nothing, so a recycled
            // row keeps the icon it showed before.
            case 2:
                switch (type) {
                    case 0:
                        Picasso.get().load(R.color.transparent).into(holder.icon);
                        break;
                    case 10:
                        Picasso.get().load(2131230998).into(holder.icon);
                        break;
                    case 12:
                        Picasso.get().load(2131231000).into(holder.icon);
                        break;
                }
                break;
            case 3:
            case 4:
                switch (type) {
                    case 0:
                        Picasso.get().load(R.color.transparent).into(holder.icon);
                        break;
                    case 10:
                        Picasso.get().load(2131230999).into(holder.icon);
                        break;
                    case 12:
                        Picasso.get().load(2131231001).into(holder.icon);
                        break;
                }
                break;
            default:
                Picasso.get().load(R.color.transparent).into(holder.icon);
                break;
        }
        // equalsIgnoreCase returns false for a null selectedAddress, so no row counts as selected
        // until one is set.
        boolean currentPair = visibleItems.get(position).getAddress().equalsIgnoreCase(selectedAddress);
        // From API 21 the row gets a ripple over a tinted background. Type-12 rows are tinted
        // green when selected and faint white otherwise, and other types get a dark ripple. Older
        // versions only set a flat colour and do not mark the selection.
        if (Build.VERSION.SDK_INT >= 21) {
            if (type == 12) {
                if (currentPair) {
                    holder.layout.setBackground(new RippleDrawable(ColorStateList.valueOf(
                            ContextCompat.getColor(KaneApp.appContext, R.color.white)),
                            new ColorDrawable(ContextCompat.getColor(KaneApp.appContext, R.color.eggshell_green_40_percent)), null));
                } else {
                    holder.layout.setBackground(new RippleDrawable(ColorStateList.valueOf(
                            ContextCompat.getColor(KaneApp.appContext, R.color.white)),
                            new ColorDrawable(ContextCompat.getColor(KaneApp.appContext, R.color.white_05_percent)), null));
                }
            } else {
                holder.layout.setBackground(new RippleDrawable(ColorStateList.valueOf(
                        ContextCompat.getColor(KaneApp.appContext, R.color.clay_black)),
                        new ColorDrawable(ContextCompat.getColor(KaneApp.appContext, R.color.black_05_percent)), null));
            }
        } else {
            if (type == 12) {
                holder.layout.setBackgroundColor(ContextCompat.getColor(
                        this.getContext(),
                        R.color.white_05_percent));
            } else {
                holder.layout.setBackgroundColor(ContextCompat.getColor(
                        this.getContext(),
                        R.color.transparent));
            }
        }

        // Row numbers are 1-based and left-padded to five characters: position 0 shows "    1" and
        // position 41 shows "   42".
        holder.idView.setText(org.apache.commons.lang3.StringUtils.leftPad(String.valueOf(position + 1), 5, " "));
        holder.nameView.setText(visibleItems.get(position).getName());
        if (category == 0) {
            holder.nameView.setGravity(Gravity.CENTER);
            holder.icon.setVisibility(View.GONE);
        } else {
            // With advanced options on, the name sits toward the bottom next to the state text
            // that is made visible further down.
            if ((PreferenceStore.INSTANCE).advancedOptionsEnabled) {
                holder.nameView.setGravity(Gravity.START | Gravity.BOTTOM);
            } else {
                holder.nameView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }
            holder.icon.setVisibility(View.VISIBLE);
        }

        if ((PreferenceStore.INSTANCE).advancedOptionsEnabled) {
            holder.stateView.setVisibility(View.VISIBLE);
            if (visibleItems.get(position).getRssi() != -666) {
                holder.stateView.setText(visibleItems.get(position).getStateText());
            } else {
                holder.stateView.setText(visibleItems.get(position).getStateText());
            }
        } else {
            holder.stateView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Appends a whole scan result, then refilters and refreshes once rather than once per device.
     */
    public void addEntries(@NonNull ArrayList<BluetoothDevice2> lastScanResult) {
        allItems.addAll(lastScanResult);
        getFilter().filter(filterText);
        notifyDataSetChanged();
    }

    /**
     * Searches allItems, not only visible rows, by exact address. Returns false after refreshing a
     * device that is already listed, and true when the address is new, leaving it to the caller to
     * add the device.
     */
    public boolean upsertDevice(@NonNull BluetoothDevice result, int rssi) {
        for (BluetoothDevice2 device : allItems) {
            if (device.getAddress().equals(result.getAddress())) {
                refreshDevice(result, device, rssi);
                return false;
            }
        }
        return true;
    }

    public String getFilterText() {
        return filterText;
    }

    @Override
    public BluetoothDevice2 getItem(int position) {
        return position < visibleItems.size() ? visibleItems.get(position) : null;
    }

    public String getSelectedAddress() {
        return selectedAddress;
    }

    /**
     * Takes effect on the next filter pass, not immediately.
     */
    public void enableInvertedFilter() {
        filterInverted = true;
    }

    public void disableInvertedFilter() {
        filterInverted = false;
    }

    /**
     * Only stores the text. The list is refiltered with it on the next add call, or when the
     * caller runs getFilter().filter itself.
     */
    public void setFilterText(String text) {
        filterText = text;
    }

    /**
     * Assigns the currently selected device address; the matching row is highlighted.
     * @param selectedAddress currently selected device address
     */
    public void setSelectedAddress(String selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread, so
     * only publishResults assigns visibleItems.
     */
    private class DeviceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                // The constraint is lowercased and trimmed, but names are only lowercased. For
                // example "  Sens " becomes "sens" and matches "Sensor A", while the inverted
                // filter drops that row and keeps headings without "sens". A constraint of only
                // spaces trims to "", which every name contains. Null names count as "" and so
                // pass only an inverted non-empty filter.
                String filterString = constraint.toString().toLowerCase().trim();
                // The loop works on a snapshot of allItems, so appends during the pass do not
                // change what it iterates.
                List<BluetoothDevice2> filterableList = new ArrayList<>(allItems);
                int count = filterableList.size();
                ArrayList<BluetoothDevice2> newValues = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    BluetoothDevice2 device = filterableList.get(i);
                    String name = device.getName() != null ? device.getName().toLowerCase() : "";
                    if (filterInverted) {
                        if (!name.contains(filterString)) {
                            newValues.add(device);
                        }
                    } else {
                        if (name.contains(filterString)) {
                            newValues.add(device);
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            } else {
                // A null or empty constraint shows every entry, whether or not inversion is on.
                synchronized (lock) {
                    ArrayList<BluetoothDevice2> newValues = new ArrayList<>(allItems);
                    results.values = newValues;
                    results.count = newValues.size();
                }
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With zero matches, visibleItems becomes empty and the list is only invalidated.
            visibleItems = (ArrayList<BluetoothDevice2>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
