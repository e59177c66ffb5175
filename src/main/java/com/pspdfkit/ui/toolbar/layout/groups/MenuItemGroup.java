/*
 * Describes one entry in a layout table: either a single button id, or a group id with the ids of
 * its submenu items. Only entries with item ids have their id checked against validGroupIds. An
 * unknown group id is logged as an error rather than thrown, and three alias ids are then replaced
 * by their canonical group ids.
 */
package com.pspdfkit.ui.toolbar.layout.groups;

import android.content.Context;
import android.util.Log;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import com.pspdfkit.IdResources;
import com.pspdfkit.internal.ContextProvider;
import com.pspdfkit.internal.ValidIdsFormatter;

import java.util.Arrays;
import java.util.List;

public class MenuItemGroup {
    @IdRes
    public final int id;
    /**
     * Null for a single-button entry; GroupedMenuAdjuster branches on this to build either a
     * button or a submenu.
     */
    @IdRes
    public final int[] itemIds;
    private static final List<Integer> validGroupIds = Arrays.asList(IdResources.creationFirstGroup, IdResources.creationSecondGroup, IdResources.creationThirdGroup, IdResources.creationFourthGroup, IdResources.creationFifthGroup, IdResources.secondaryThirdGroup, IdResources.secondaryFirstGroup, IdResources.secondarySecondGroup, IdResources.secondaryFourthGroup, IdResources.tertiaryGroup);

    /**
     * Builds a single-button entry, which skips the group id check.
     */
    public MenuItemGroup(@IdRes int id) {
        this(id, null);
    }

    public MenuItemGroup(@IdRes int id, @Nullable @IdRes int[] itemIds) {
        String resourceName;
        String validIds;
        if (!validGroupIds.contains(Integer.valueOf(id)) && itemIds != null) {
            int originalId = id;
            Context context = ContextProvider.getContext();
            // Without a context the resource name cannot be looked up, so fixed text goes into the
            // message instead.
            if (context != null) {
                resourceName = context.getResources().getResourceEntryName(originalId);
                validIds = "are " + ValidIdsFormatter.format(validGroupIds, context);
            } else {
                resourceName = "unknown";
                validIds = "start with pspdf__annotation_creation_toolbar_group or pspdf__annotation_editing_toolbar_group";
            }
            String message = String.format("Illegal id (%s) was passed in for group MenuItem. Valid ids %s. This will throw an exception starting with PSPDFKit for Android 7.0", resourceName, validIds);
            // The exception is only handed to the log for its stack trace and is never thrown, so
            // construction goes on.
            Log.e("PSPDFKit", message, new IllegalArgumentException(message));
            // Alias ids are swapped for their canonical ids; any other unknown id is stored as
            // passed.
            if (originalId == IdResources.creationFifthGroupAlias) {
                id = IdResources.creationFifthGroup;
            } else if (originalId == IdResources.secondaryThirdGroupAlias) {
                id = IdResources.secondaryThirdGroup;
            } else if (originalId == IdResources.tertiaryGroupAlias) {
                id = IdResources.tertiaryGroup;
            }
        }
        this.id = id;
        this.itemIds = itemIds;
    }
}
