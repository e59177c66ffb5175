/*
 * Shows a list of probe snapshots, each as a numbered row with its aliases, its unit and a
 * minimum-to-maximum range. The list lives in a static field, so constructing any instance
 * replaces the data that every instance reads. The ArrayAdapter's own storage stays empty, and
 * getCount, getItem and getView read the static list instead.
 */
package com.norsarix.live.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norsarix.components.KaneApp;
import com.norsarix.i.sensor.ProbeSnapshot;
import com.norsarix.live.R;
import com.norsarix.util.AndroidUtils;

import java.util.ArrayList;

public class KacChooserAdapter extends ArrayAdapter<ProbeSnapshot> {
    private static ArrayList<ProbeSnapshot> items = new ArrayList<>();

    public KacChooserAdapter(Context context, ArrayList<ProbeSnapshot> items) {
        super(context, 0);
        // Keeps the caller's list itself, so later changes to it show after the adapter is
        // notified.
        KacChooserAdapter.items = items;
    }

    private static class KacViewHolder {
        TextView idView;
        TextView nameView;
        TextView otherView;
        RelativeLayout layout;
    }

    @Override
    public ProbeSnapshot getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public @NonNull
    View getView(int position, View view, @NonNull ViewGroup parent) {
        KacViewHolder holder;

        //	Is a row being reused?
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) KaneApp.appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.object_kac_chooser_entry, parent, false);
            holder = new KacViewHolder();
            holder.layout = view.findViewById(R.id.layout_kac_item);
            holder.idView = view.findViewById(R.id.textView_kac_id);
            holder.nameView = view.findViewById(R.id.textView_kac_name);
            holder.otherView = view.findViewById(R.id.textView_kac_other);
            view.setTag(holder);
        } else {
            holder = (KacViewHolder) view.getTag();
        }

        // Joins the string forms of aliases and unit as "aliases (unit)".
        String name = items.get(position).getAliases() + " (" + items.get(position).getUnit() + ")";
        holder.nameView.setText(name);
        StringBuilder value = new StringBuilder(KaneApp.appContext.getString(R.string.label_config_version))
                .append(": ").append(items.get(position).getMinimum());
        // A maximum of exactly 10000 is shown as open-ended: the minimum followed by the "upwards"
        // label. Any other maximum gives "minimum - maximum", for example 5 and 40 give "5 - 40"
        // after the label.
        if (items.get(position).getMaximum() == 10000) {
            value.append(" ").append(KaneApp.appContext.getString(R.string.label_config_version_upwards));
        } else {
            value.append(" - ").append(items.get(position).getMaximum());
        }
        holder.otherView.setText(value.toString());
        // Row numbers are 1-based and padded to three characters, so position 8 shows "  9".
        holder.idView.setText(org.apache.commons.lang3.StringUtils.leftPad(String.valueOf(position + 1), 3, " "));
        // The selector background is set on every bind, so recycled rows also get it.
        holder.layout.setBackground(AndroidUtils.getDrawable(getContext(), R.drawable.listview_selector));
        return view;
    }
}
