package com.pspdfkit.ui.toolbar.layout;

import androidx.annotation.NonNull;

import com.pspdfkit.ui.toolbar.MenuItem;

import java.util.List;

/**
 * Interface used for adjusting list of menu items to a different list of menu items that would fit a specific amount of menu items.
 */
public interface MenuAdjuster {

    /**
     * Adjust the passed in menu items, so they fit the given maxItemCount.
     */
    @NonNull
    List<MenuItem> adjustItems(@NonNull List<MenuItem> menuItems, int maxItemCount);
}
