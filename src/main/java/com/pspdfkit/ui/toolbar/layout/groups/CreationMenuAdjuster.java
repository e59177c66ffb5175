/*
 * Picks one of the CreationGroups tables from the slot count, and lets GroupedMenuAdjuster build
 * and fit the items, creating new groups with grouping turned on.
 */
package com.pspdfkit.ui.toolbar.layout.groups;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

public class CreationMenuAdjuster extends GroupedMenuAdjuster {
    public CreationMenuAdjuster(@NonNull Context context) {
        super(context);
    }

    /**
     * Examples: 7 slots gives thirdGroups. 12 slots with 20 input items gives fifthGroups. Both 3
     * slots and 12 slots with 12 input items give allGroups.
     */
    @Override // com.pspdfkit.ui.toolbar.layout.groups.GroupedMenuAdjuster
    @NonNull
    public List<MenuItemGroup> getGroups(int maxToolbarItems, int totalToolbarItems) {
        if (maxToolbarItems == 4) {
            return CreationGroups.firstGroups;
        }
        if (maxToolbarItems == 5) {
            return CreationGroups.secondGroups;
        }
        if (maxToolbarItems >= 6 && maxToolbarItems < 8) {
            return CreationGroups.thirdGroups;
        }
        if (maxToolbarItems >= 8 && maxToolbarItems < 10) {
            return CreationGroups.fourthGroups;
        }
        return (maxToolbarItems < 10 || maxToolbarItems >= totalToolbarItems) ? CreationGroups.allGroups : CreationGroups.fifthGroups;
    }

    @Override // com.pspdfkit.ui.toolbar.layout.groups.GroupedMenuAdjuster, com.pspdfkit.ui.toolbar.layout.MenuItemAdjuster
    public boolean isGroupingEnabled() {
        return true;
    }
}
