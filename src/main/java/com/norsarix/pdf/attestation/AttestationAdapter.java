/*
 * Shows AttestationData records as rows in a RecyclerView, each with a "#" number, the record's
 * toString summary and a background that reflects its selection flag. Selection lives on the data
 * objects rather than in the adapter, so onBindViewHolder can restore the right background
 * whenever a row is recycled. A click toggles the record's flag, animates the background swap and
 * then reports the view and position to the single registered listener. Without a listener, clicks
 * do nothing. The adapter keeps the list reference it is given, so changes to that list show up
 * after the usual RecyclerView notify calls.
 */
package com.norsarix.pdf.attestation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norsarix.components.KaneApp;
import com.norsarix.live.R;

import androidx.transition.TransitionManager;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class AttestationAdapter extends RecyclerView.Adapter<AttestationAdapter.LogViewHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }

    private final List<AttestationData> items;
    /**
     * When 0, bound rows show the log number plus one; any other value shows it unchanged.
     */
    private int oneBasedNumbering;

    private OnItemClickListener listener;

    public AttestationAdapter(List<AttestationData> dataSet, int offset)
    {
        this.items = dataSet;
        oneBasedNumbering = offset;
    }

    // *** Item view-holder and supporting methods ***
    private void toggleSelection(LogViewHolder holder, int position)
    {
        AttestationData data = getItem(position);
        if(data != null)
        {
            // Must run before the background changes so the swap is animated inside the row
            // layout.
            TransitionManager.beginDelayedTransition(holder.rowLayout);
            if(data.isSelected())
            {
                data.setSelected(false);
                holder.rowLayout.setBackground(ContextCompat.getDrawable(KaneApp.appContext, R.drawable.bk_rounded_dark));
            }
            else
            {
                data.setSelected(true);
                holder.rowLayout.setBackground(ContextCompat.getDrawable(KaneApp.appContext, R.drawable.bk_rounded_selected));
            }
        }
    }

    /**
     * Toggles before notifying, so the listener already sees the new selection state.
     */
    private void onItemClicked(LogViewHolder holder, int position, View v)
    {
        // Make sure the listener is valid
        if (listener != null)
        {
            toggleSelection(holder, position);
            listener.onItemClick(v, position);
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Returns null only for an empty list; a position out of range on a non-empty list still
     * throws from List.get.
     */
    public AttestationData getItem(int position)
    {
        if(items.size() == 0)
            return null;
        else
            return items.get(position);
    }

    @Override
    public void onBindViewHolder(LogViewHolder holder, final int position)
    {
        AttestationData item = items.get(position);

        int offset = 0;
        if(oneBasedNumbering == 0)
            offset = 1;
        // Example: log number 4 with oneBasedNumbering 0 gives offset 1 and shows "#5".
        holder.numberText.setText(String.format("#%s", String.valueOf(item.getLogNumber() + offset)));
        holder.detailText.setText(item.toString());

        // Make the background match the current selection state
        if (item.isSelected())
        {
            holder.rowLayout.setBackground(ContextCompat.getDrawable(KaneApp.appContext, R.drawable.bk_rounded_selected));
        }
        else
        {
            holder.rowLayout.setBackground(ContextCompat.getDrawable(KaneApp.appContext, R.drawable.bk_rounded_dark));
        }

        // Now hook up the listener in the bind phase
        holder.itemView.setOnClickListener(v -> onItemClicked(holder, position, v));
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        v = inflater.inflate(R.layout.object_entry_log_di, parent, false);

        return new LogViewHolder(v);
    }

    public void setOnItemClickListener(final OnItemClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * The structure for an item view-holder
     */
    class LogViewHolder extends RecyclerView.ViewHolder
    {
        final TextView numberText;
        final TextView detailText;
        final ConstraintLayout rowLayout;

        LogViewHolder(View view)
        {
            super(view);
            rowLayout = view.findViewById(R.id.layout_di_item);
            numberText = view.findViewById(R.id.textView_log_number);
            detailText = view.findViewById(R.id.textView_log_detail);
        }
    }
}
