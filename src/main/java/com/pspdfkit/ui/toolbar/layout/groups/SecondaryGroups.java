/*
 * Holds fixed layouts for the secondary menu items, as ordered lists of MenuItemGroup entries with
 * 4, 5, 6, 7 and 11 top-level entries. When a GroupedMenuAdjuster builds from a list, entries with
 * item ids become submenus and single-id entries become buttons. Wider lists first take items out
 * of the fourth group, then split every group, ending in a list with no submenus. The lists are
 * filled once in the static initializer and shared as public static state.
 */
package com.pspdfkit.ui.toolbar.layout.groups;

import com.pspdfkit.IdResources;

import java.util.ArrayList;
import java.util.List;

public class SecondaryGroups {
    /**
     * Four groups that together cover every secondary item.
     */
    public static final List<MenuItemGroup> firstGroups = new ArrayList<>(4);
    public static final List<MenuItemGroup> secondGroups = new ArrayList<>(5);
    public static final List<MenuItemGroup> thirdGroups = new ArrayList<>(6);
    public static final List<MenuItemGroup> fourthGroups = new ArrayList<>(7);
    /**
     * Eleven single entries, one per item, so the list grows past its initial capacity of 9.
     */
    public static final List<MenuItemGroup> fifthGroups = new ArrayList<>(9);

    static {
        // Narrowest layout: each of the four group ids holds all of its items, two, three, two and
        // four respectively.
        firstGroups.add(new MenuItemGroup(IdResources.secondaryFirstGroup, new int[]{IdResources.secondaryFirstGroupFirstItem, IdResources.secondaryFirstGroupSecondItem}));
        firstGroups.add(new MenuItemGroup(IdResources.secondarySecondGroup, new int[]{IdResources.secondarySecondGroupFirstItem, IdResources.secondarySecondGroupSecondItem, IdResources.secondarySecondGroupThirdItem}));
        firstGroups.add(new MenuItemGroup(IdResources.secondaryThirdGroup, new int[]{IdResources.secondaryThirdGroupFirstItem, IdResources.secondaryThirdGroupSecondItem}));
        firstGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroup, new int[]{IdResources.secondaryFourthGroupFirstItem, IdResources.secondaryFourthGroupSecondItem, IdResources.secondaryFourthGroupThirdItem, IdResources.secondaryFourthGroupFourthItem}));
        // With five entries, the fourth group's first item becomes its own button, placed last.
        // The rest of the fourth group moves ahead of the third group.
        secondGroups.add(new MenuItemGroup(IdResources.secondaryFirstGroup, new int[]{IdResources.secondaryFirstGroupFirstItem, IdResources.secondaryFirstGroupSecondItem}));
        secondGroups.add(new MenuItemGroup(IdResources.secondarySecondGroup, new int[]{IdResources.secondarySecondGroupFirstItem, IdResources.secondarySecondGroupSecondItem, IdResources.secondarySecondGroupThirdItem}));
        secondGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroup, new int[]{IdResources.secondaryFourthGroupSecondItem, IdResources.secondaryFourthGroupThirdItem, IdResources.secondaryFourthGroupFourthItem}));
        secondGroups.add(new MenuItemGroup(IdResources.secondaryThirdGroup, new int[]{IdResources.secondaryThirdGroupFirstItem, IdResources.secondaryThirdGroupSecondItem}));
        secondGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroupFirstItem));
        // With six entries, the fourth group's third item gets its own button after the second
        // group. The fourth group keeps items 2 and 4 after the third group, and its first item
        // stays last.
        thirdGroups.add(new MenuItemGroup(IdResources.secondaryFirstGroup, new int[]{IdResources.secondaryFirstGroupFirstItem, IdResources.secondaryFirstGroupSecondItem}));
        thirdGroups.add(new MenuItemGroup(IdResources.secondarySecondGroup, new int[]{IdResources.secondarySecondGroupFirstItem, IdResources.secondarySecondGroupSecondItem, IdResources.secondarySecondGroupThirdItem}));
        thirdGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroupThirdItem));
        thirdGroups.add(new MenuItemGroup(IdResources.secondaryThirdGroup, new int[]{IdResources.secondaryThirdGroupFirstItem, IdResources.secondaryThirdGroupSecondItem}));
        thirdGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroup, new int[]{IdResources.secondaryFourthGroupSecondItem, IdResources.secondaryFourthGroupFourthItem}));
        thirdGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroupFirstItem));
        // With seven entries, the fourth group is dissolved. Its second, third and fourth items
        // are placed around the third group, and its first item is still last.
        fourthGroups.add(new MenuItemGroup(IdResources.secondaryFirstGroup, new int[]{IdResources.secondaryFirstGroupFirstItem, IdResources.secondaryFirstGroupSecondItem}));
        fourthGroups.add(new MenuItemGroup(IdResources.secondarySecondGroup, new int[]{IdResources.secondarySecondGroupFirstItem, IdResources.secondarySecondGroupSecondItem, IdResources.secondarySecondGroupThirdItem}));
        fourthGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroupSecondItem));
        fourthGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroupThirdItem));
        fourthGroups.add(new MenuItemGroup(IdResources.secondaryThirdGroup, new int[]{IdResources.secondaryThirdGroupFirstItem, IdResources.secondaryThirdGroupSecondItem}));
        fourthGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroupFourthItem));
        fourthGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroupFirstItem));
        // Widest layout: the seven-entry order with each remaining group expanded into its items,
        // so the fourth group's first item remains last.
        fifthGroups.add(new MenuItemGroup(IdResources.secondaryFirstGroupFirstItem));
        fifthGroups.add(new MenuItemGroup(IdResources.secondaryFirstGroupSecondItem));
        fifthGroups.add(new MenuItemGroup(IdResources.secondarySecondGroupFirstItem));
        fifthGroups.add(new MenuItemGroup(IdResources.secondarySecondGroupSecondItem));
        fifthGroups.add(new MenuItemGroup(IdResources.secondarySecondGroupThirdItem));
        fifthGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroupSecondItem));
        fifthGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroupThirdItem));
        fifthGroups.add(new MenuItemGroup(IdResources.secondaryThirdGroupFirstItem));
        fifthGroups.add(new MenuItemGroup(IdResources.secondaryThirdGroupSecondItem));
        fifthGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroupFourthItem));
        fifthGroups.add(new MenuItemGroup(IdResources.secondaryFourthGroupFirstItem));
    }
}
