/*
 * Holds fixed layouts for the tertiary menu items, as ordered lists of MenuItemGroup entries with
 * 4, 5, 6 and 8 top-level entries. The first, second and last items are always their own buttons.
 * Between them, the five members of the tertiary group move out in order: one in the five-entry
 * list, two in the six-entry list and all five in the eight-entry list. The submenu holds whatever
 * members remain. The lists are filled once in the static initializer and shared by every reader.
 */
package com.pspdfkit.ui.toolbar.layout.groups;

import com.pspdfkit.IdResources;

import java.util.ArrayList;
import java.util.List;

public class TertiaryGroups {
    public static final List<MenuItemGroup> firstGroups = new ArrayList<>(4);
    public static final List<MenuItemGroup> secondGroups = new ArrayList<>(5);
    public static final List<MenuItemGroup> thirdGroups = new ArrayList<>(6);
    /**
     * Eight entries, so the list grows past its initial capacity of 7.
     */
    public static final List<MenuItemGroup> fourthGroups = new ArrayList<>(7);

    static {
        // Four entries: the whole five-member group sits in one submenu between the second and
        // last items.
        firstGroups.add(new MenuItemGroup(IdResources.tertiaryFirstItem));
        firstGroups.add(new MenuItemGroup(IdResources.tertiarySecondItem));
        firstGroups.add(new MenuItemGroup(IdResources.tertiaryGroup, new int[]{IdResources.tertiaryGroupFirstItem, IdResources.tertiaryGroupSecondItem, IdResources.tertiaryGroupThirdItem, IdResources.tertiaryGroupFourthItem, IdResources.tertiaryGroupFifthItem}));
        firstGroups.add(new MenuItemGroup(IdResources.tertiaryLastItem));
        secondGroups.add(new MenuItemGroup(IdResources.tertiaryFirstItem));
        secondGroups.add(new MenuItemGroup(IdResources.tertiarySecondItem));
        // The group's first member is lifted to its own button, ahead of the group that holds the
        // other four.
        secondGroups.add(new MenuItemGroup(IdResources.tertiaryGroupFirstItem));
        secondGroups.add(new MenuItemGroup(IdResources.tertiaryGroup, new int[]{IdResources.tertiaryGroupSecondItem, IdResources.tertiaryGroupThirdItem, IdResources.tertiaryGroupFourthItem, IdResources.tertiaryGroupFifthItem}));
        secondGroups.add(new MenuItemGroup(IdResources.tertiaryLastItem));
        thirdGroups.add(new MenuItemGroup(IdResources.tertiaryFirstItem));
        thirdGroups.add(new MenuItemGroup(IdResources.tertiarySecondItem));
        thirdGroups.add(new MenuItemGroup(IdResources.tertiaryGroupFirstItem));
        thirdGroups.add(new MenuItemGroup(IdResources.tertiaryGroupSecondItem));
        // With two members lifted, the group keeps only its third, fourth and fifth members.
        thirdGroups.add(new MenuItemGroup(IdResources.tertiaryGroup, new int[]{IdResources.tertiaryGroupThirdItem, IdResources.tertiaryGroupFourthItem, IdResources.tertiaryGroupFifthItem}));
        thirdGroups.add(new MenuItemGroup(IdResources.tertiaryLastItem));
        // No submenus remain, and the tertiary group id is not used in this list.
        fourthGroups.add(new MenuItemGroup(IdResources.tertiaryFirstItem));
        fourthGroups.add(new MenuItemGroup(IdResources.tertiarySecondItem));
        fourthGroups.add(new MenuItemGroup(IdResources.tertiaryGroupFirstItem));
        fourthGroups.add(new MenuItemGroup(IdResources.tertiaryGroupSecondItem));
        fourthGroups.add(new MenuItemGroup(IdResources.tertiaryGroupThirdItem));
        fourthGroups.add(new MenuItemGroup(IdResources.tertiaryGroupFourthItem));
        fourthGroups.add(new MenuItemGroup(IdResources.tertiaryGroupFifthItem));
        fourthGroups.add(new MenuItemGroup(IdResources.tertiaryLastItem));
    }
}
