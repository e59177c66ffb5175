/*
 * Fits a list of toolbar menu items to a given number of slots. When there are too many items, the
 * trailing ones move into a new overflow group at the end. When there are too few, primary
 * children of submenus are lifted to the top level to fill the free slots. adjustItems picks one
 * of the two private passes by comparing the list size with maxItemCount, then replaces any group
 * left with a single child by that child. Subclasses override adjustItems and isGroupingEnabled to
 * build the list from layout tables first.
 */
package com.pspdfkit.ui.toolbar.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.pspdfkit.AttrResources;
import com.pspdfkit.DrawableResources;
import com.pspdfkit.IdResources;
import com.pspdfkit.internal.ItemDimensions;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.ui.toolbar.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the {@link MenuAdjuster} that selects menu items that will fit in maxItemCount
 * and groups the leftover icons under a new submenu, that will be accessible.
 */
public class MenuItemAdjuster implements MenuAdjuster {
    /**
     * Used to load the overflow icon and to resolve its label attribute when trailing items are
     * grouped.
     */
    protected Context context;
    /**
     * Width and height are read once from ItemDimensions in the constructor and passed to the
     * overflow button.
     */
    protected int itemWidth;
    protected int itemHeight;

    public MenuItemAdjuster(@NonNull Context context) {
        Preconditions.checkNotNull(context, "context");
        this.context = context;
        ItemDimensions itemDimensions = new ItemDimensions(context);
        this.itemWidth = itemDimensions.getItemWidth();
        this.itemHeight = itemDimensions.getItemHeight();
    }

    /**
     * Keeps the leading items and moves the last overflowCount + 1 into a group appended at the
     * end, so the result has size - overflowCount entries. Example: with 7 items and overflowCount
     * 2, items 4 to 6 are grouped, and the 4 kept items plus the group give 5. Returns the input
     * list itself when it is empty or nothing overflows.
     */
    private List<MenuItem> groupTrailingItems(List<MenuItem> items, int overflowCount) {
        if (items.isEmpty() || overflowCount <= 0) {
            return items;
        }
        List<MenuItem> result = new ArrayList<>();
        // One item more than the overflow is grouped, so the overflow button itself gets a slot.
        List<MenuItem> itemsToGroup = new ArrayList<>(overflowCount);
        // Walks backwards from the end, so itemsToGroup holds the trailing items in reverse order.
        // It needs items.size() to be at least overflowCount + 1, which adjustItems gives whenever
        // maxItemCount is at least 1.
        for (int i = 0; i < overflowCount + 1; i++) {
            itemsToGroup.add(items.get(items.size() - i - 1));
        }
        if (itemsToGroup.isEmpty()) {
            result.addAll(items);
            return result;
        }
        Drawable drawable = AppCompatResources.getDrawable(this.context, DrawableResources.overflowIcon);
        if (drawable == null) {
            return result;
        }
        // The grouped items become the submenu of a new group at the end position. The group's own
        // button shows the overflow icon and the label resolved from the overflowLabel attribute,
        // sized by itemWidth and itemHeight.
        MenuItem moreItem = MenuItem.createGroup(IdResources.overflowGroup, MenuItem.Position.END, false, itemsToGroup, MenuItem.createButton(this.context, IdResources.tertiaryGroup, drawable, Preconditions.resolveAttribute(this.context, AttrResources.overflowLabel, null), this.itemWidth, this.itemHeight, MenuItem.Position.END, false));
        // contains compares with equals, so kept items stay in their original order and any item
        // equal to a grouped one is dropped too.
        for (MenuItem item : items) {
            if (!itemsToGroup.contains(item)) {
                result.add(item);
            }
        }
        result.add(moreItem);
        return result;
    }

    /**
     * Fills up to toFill free slots by lifting primary submenu children to the top level, just
     * ahead of their group. Children that are not lifted stay in the group, and a group whose
     * children were all lifted is left out. Example: toFill 2 and a group with primary A, primary
     * B and non-primary C gives A, B, then the group holding only C. Groups are changed in place
     * through setSubMenuItems.
     */
    private List<MenuItem> flattenSubMenus(List<MenuItem> items, int toFill) {
        List<MenuItem> result = new ArrayList<>(items.size());
        int remainingCount = toFill;
        for (MenuItem item : items) {
            List<MenuItem> subMenuItems = item.getSubMenuItems();
            // Once remainingCount reaches 0, every later item, including groups, is copied through
            // unchanged.
            if (subMenuItems != null && remainingCount > 0) {
                List<MenuItem> remainingItems = new ArrayList<>(subMenuItems.size());
                for (MenuItem subItem : subMenuItems) {
                    if (subItem.isPrimary() && remainingCount > 0) {
                        result.add(subItem);
                        remainingCount--;
                    } else {
                        remainingItems.add(subItem);
                    }
                }
                // The group's default selection is kept only while it is still one of its
                // children; otherwise it is cleared so it cannot point at a lifted item.
                if (!remainingItems.isEmpty()) {
                    MenuItem defaultItem = item.getDefaultSelectedMenuItem();
                    if (defaultItem == null || remainingItems.contains(defaultItem)) {
                        item.setSubMenuItems(remainingItems, defaultItem);
                    } else {
                        item.setSubMenuItems(remainingItems, null);
                    }
                    result.add(item);
                }
            } else {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * When the size already equals maxItemCount, out is the caller's own list, so the single-child
     * replacement below writes into it. Otherwise it is a list built by one of the two passes.
     */
    @Override // com.pspdfkit.ui.toolbar.layout.MenuAdjuster
    @NonNull
    public List<MenuItem> adjustItems(@NonNull List<MenuItem> menuItems, int maxItemCount) {
        List<MenuItem> out = menuItems;
        if (menuItems.size() != maxItemCount) {
            if (menuItems.size() < maxItemCount) {
                int toFill = maxItemCount - menuItems.size();
                out = flattenSubMenus(menuItems, toFill);
            } else {
                out = groupTrailingItems(menuItems, menuItems.size() - maxItemCount);
            }
        }
        // A group with exactly one child is replaced by that child at the group's index, with the
        // child's selectable flag reset to its default. On an ArrayList, set does not change the
        // structure, so the for-each loop keeps going.
        for (MenuItem item : out) {
            List<MenuItem> subItems = item.getSubMenuItems();
            if (subItems != null && subItems.size() == 1) {
                MenuItem leastPriority = subItems.get(0);
                leastPriority.setSelectable(leastPriority.isDefaultSelectable());
                int index = out.indexOf(item);
                out.set(index, leastPriority);
            }
        }
        return out;
    }

    /**
     * Off in this class. GroupedMenuAdjuster passes the value to the groups it creates, and
     * CreationMenuAdjuster turns it on.
     */
    public boolean isGroupingEnabled() {
        return false;
    }
}
