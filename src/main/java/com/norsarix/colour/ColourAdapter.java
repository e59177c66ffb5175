/*
 * Shows a list of colour entries as hexagon-shaped tiles and reports taps, by list position, to
 * one registered listener. A 192x192 filled-rectangle bitmap is drawn once in the constructor.
 * Each bind passes that shared bitmap through BitmapUtils to tint it with the item's colour and
 * cut it to a hexagon mask, then sets the result as the tile's background. The adapter keeps the
 * caller's list object itself, so items the owner adds later still appear.
 */
package com.norsarix.colour;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norsarix.live.R;
import com.norsarix.util.BitmapUtils;

import java.util.List;

public class ColourAdapter extends RecyclerView.Adapter<ColourAdapter.ColourViewHolder> {
  private final Context context;
  private final List<ColourItem> colours;
  private final Resources resources;
  private ColourSelectListener listener;
  /**
   * Base shape drawn once in the constructor and used as the source for every tile.
   */
  private final Bitmap bitmap;


  public ColourAdapter(Context context, Resources resources, List<ColourItem> colours) {
    this.context = context;
    this.resources = resources;
    this.colours = colours;
    bitmap = BitmapUtils.drawableToBitmap(context, R.drawable.mask_rect_filled, 192, 192);
  }


  /**
   * Taps that arrive before a listener is set are dropped.
   */
  private void notifyColourClicked(int position, View view) {
    if (listener != null) {
      listener.onColourClicked(view, position);
    }
  }


  @Override
  public int getItemCount() {
    return colours.size();
  }


  /**
   * Throws IndexOutOfBoundsException for a position outside the list.
   */
  public ColourItem getColour(int position) {
    return colours.get(position);
  }


  @Override
  public void onBindViewHolder(ColourViewHolder holder, int position) {
    final ColourItem colourItem = colours.get(position);

    // Both gradient stops use the same colour, so the shader paints a solid fill. The gradient
    // runs vertically over a length equal to the text view's width, and CLAMP extends it past that
    // length.
    LinearGradient colourTileGradient = new LinearGradient(0f, 0f, 0f, holder.colourText.getWidth(),
                                                           ContextCompat.getColor(context, colourItem.getColour()),
                                                           ContextCompat.getColor(context, colourItem.getColour()),
                                                           Shader.TileMode.CLAMP);

    // SRC_ATOP keeps the base bitmap's alpha, so only its opaque pixels take the colour; the
    // hexagon mask then trims the shape.
    Bitmap coloredBitmap = BitmapUtils.applyShader(this.bitmap, colourTileGradient, PorterDuff.Mode.SRC_ATOP);
    final Bitmap maskedBitmap = BitmapUtils.maskWithDrawable(context, coloredBitmap, R.drawable.mask_hex_filled_svg);

    BitmapDrawable tileBackground = new BitmapDrawable(resources, maskedBitmap);

    holder.colourText.setBackground(tileBackground);

    // The click handler captures the position at bind time. It is set again on every rebind, so a
    // recycled view reports the item it currently shows.
    holder.itemView.setOnClickListener(view -> notifyColourClicked(position, view));
  }


  @Override
  public ColourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.object_entry_colour, parent, false);

    return new ColourViewHolder(itemView);
  }


  public void setOnColourClickListener(ColourSelectListener listener) {
    this.listener = listener;
  }


  public interface ColourSelectListener {
    void onColourClicked(View view, int position);
  }


  /**
   * Keeps the tile's text view, found once when the holder is created, so binds do no view lookup.
   */
  class ColourViewHolder extends RecyclerView.ViewHolder {

    final TextView colourText;


    ColourViewHolder(View view) {
      super(view);
      ConstraintLayout colourItemLayout = view.findViewById(R.id.layout_colour_item);
      colourText = view.findViewById(R.id.textView_colour);
    }
  }
}
