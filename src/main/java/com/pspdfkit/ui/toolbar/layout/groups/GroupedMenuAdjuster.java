/*
 * Rebuilds a toolbar's items from a layout table before fitting them. getGroups supplies an
 * ordered list of MenuItemGroup entries. adjustItems looks up each id among the input items and
 * their direct children, and assembles single buttons and submenus in table order. The rebuilt
 * list then goes to MenuItemAdjuster.adjustItems to fit maxItemCount. Entries whose ids match
 * nothing are skipped, so the rebuilt list can be shorter than the table.
 */
package com.pspdfkit.ui.toolbar.layout.groups;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.ui.toolbar.MenuItem;
import com.pspdfkit.ui.toolbar.layout.MenuItemAdjuster;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupedMenuAdjuster extends MenuItemAdjuster {
    /**
     * Receives the slot count and the number of top-level input items, and returns the ordered
     * entries to build from.
     */
    public abstract List<MenuItemGroup> getGroups(int maxToolbarItems, int totalToolbarItems);

    public GroupedMenuAdjuster(@NonNull Context context) {
        super(context);
    }

    /**
     * Searches only one level deep, checking each top-level item before its children. Returns the
     * first match, or null if nothing matches.
     */
    @Nullable
    private MenuItem findItemById(List<MenuItem> menuItems, int id) {
        for (MenuItem menuItem : menuItems) {
            if (menuItem.getId() == id) {
                return menuItem;
            }
            if (menuItem.getSubMenuItems() != null) {
                for (MenuItem subMenuItem : menuItem.getSubMenuItems()) {
                    if (subMenuItem.getId() == id) {
                        return subMenuItem;
                    }
                }
            }
        }
        return null;
    }

    @Override // com.pspdfkit.ui.toolbar.layout.MenuItemAdjuster, com.pspdfkit.ui.toolbar.layout.MenuAdjuster
    @NonNull
    public List<MenuItem> adjustItems(@NonNull List<MenuItem> menuItems, int maxItemCount) {
        List<MenuItemGroup> groups = getGroups(maxItemCount, menuItems.size());
        List<MenuItem> itemList = new ArrayList<>(groups.size());
        for (MenuItemGroup group : groups) {
            if (group.itemIds == null) {
                MenuItem item = findItemById(menuItems, group.id);
                if (item != null) {
                    itemList.add(item);
                }
            } else {
                List<MenuItem> subMenuItems = new ArrayList<>(group.itemIds.length);
                for (int childId : group.itemIds) {
                    MenuItem item2 = findItemById(menuItems, childId);
                    if (item2 != null) {
                        subMenuItems.add(item2);
                    }
                }
                // A group entry with none of its children present adds nothing, not even an
                // existing group item with that id.
                if (!subMenuItems.isEmpty()) {
                    MenuItem groupItem = findItemById(menuItems, group.id);
                    if (groupItem == null) {
                        // When the group id is not among the input items, a new group is built
                        // from the found children at the first child's position. Opening the
                        // submenu on click is turned off for it.
                        groupItem = MenuItem.createGroup(group.id, subMenuItems.get(0).getPosition(), isGroupingEnabled(), subMenuItems, subMenuItems.get(0));
                        groupItem.setOpenSubmenuOnClick(false);
                    } else {
                        // An existing group item is reused, and its children are replaced in place
                        // while its current default selection is passed back unchanged.
                        groupItem.setSubMenuItems(subMenuItems, groupItem.getDefaultSelectedMenuItem());
                    }
                    itemList.add(groupItem);
                }
            }
        }
        // The assembled list can still differ in size from maxItemCount, so the base class groups
        // or flattens it further.
        return super.adjustItems(itemList, maxItemCount);
    }
}
