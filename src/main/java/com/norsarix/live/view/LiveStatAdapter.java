/*
 * Binds a list of LiveStat objects to RecyclerView tiles showing each stat's name, minimum,
 * maximum and average, and passes row taps to one optional listener. The adapter keeps the
 * caller's list, so new values appear once the stats in it are updated and the adapter is
 * notified. Helpers find stats by id, by position or by instance.
 */
package com.norsarix.live.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norsarix.live.R;
import com.norsarix.live.printout.LiveStat;

import java.util.List;

public class LiveStatAdapter extends RecyclerView.Adapter<LiveStatAdapter.StatViewHolder> {
    private final List<LiveStat> stats;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public LiveStatAdapter(List<LiveStat> stats) {
        this.stats = stats;
    }

    class StatViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView minView;
        final TextView maxView;
        final TextView averageView;

        StatViewHolder(View itemView) {
            super(itemView);
            ConstraintLayout layout = itemView.findViewById(R.id.layout_live_stat_item);
            nameView = itemView.findViewById(R.id.stat_tile_name);
            minView = itemView.findViewById(R.id.stat_tile_min);
            maxView = itemView.findViewById(R.id.stat_tile_max);
            averageView = itemView.findViewById(R.id.stat_tile_average);
        }
    }

    private void dispatchClick(int position, View view) {
        if (listener != null) listener.onItemClick(view, position);
    }

    /**
     * Compares ids ignoring case and returns the first match, or null when none matches.
     */
    public LiveStat findStatById(String id) {
        for (LiveStat stat : stats) {
            if (stat.getId().equalsIgnoreCase(id)) return stat;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return stats.size();
    }

    public LiveStat getStat(int position) {
        return stats.get(position);
    }

    /**
     * LiveStat does not override equals, so this finds the same instance and returns -1 for any
     * other object.
     */
    public int indexOfStat(LiveStat stat) {
        return stats.indexOf(stat);
    }

    @Override
    public void onBindViewHolder(@NonNull StatViewHolder holder, int position) {
        LiveStat item = stats.get(position);
        // A null entry leaves the recycled tile's old text in place but still gets a click
        // listener.
        if (item != null) {
            holder.nameView.setText(item.getName());
            // Each NaN value shows "----"; the format helpers would otherwise pass NaN straight to
            // String.format.
            if (Double.isNaN(item.getMinValue())) {
                holder.minView.setText("----");
            } else {
                holder.minView.setText(item.formatMin());
            }
            if (Double.isNaN(item.getMaxValue())) {
                holder.maxView.setText("----");
            } else {
                holder.maxView.setText(item.formatMax());
            }
            if (Double.isNaN(item.getAverageValue())) {
                holder.averageView.setText("----");
            } else {
                holder.averageView.setText(item.formatAverage());
            }
        }
        // The lambda keeps the position from this bind, and clicks report that value.
        holder.itemView.setOnClickListener(view -> dispatchClick(position, view));
    }

    @NonNull
    @Override
    public StatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.object_entry_live_stat, parent, false);
        return new StatViewHolder(v);
    }

    /**
     * Passing null stops click forwarding, because dispatchClick ignores taps when no listener is
     * set.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
