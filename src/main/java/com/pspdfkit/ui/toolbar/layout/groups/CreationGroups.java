/*
 * Holds fixed layouts for the creation menu items, one table per range of toolbar slots. Each
 * table is an ordered list of MenuItemGroup entries that CreationMenuAdjuster picks and
 * GroupedMenuAdjuster turns into menu items in list order. An entry with an id array becomes a
 * submenu of those items, and an entry with a single id becomes one toolbar button. Entries naming
 * ids absent from the input are skipped, so a table may list items a toolbar lacks. From
 * firstGroups to allGroups, items leave the large submenus for smaller ones and then become their
 * own buttons. The lists are filled once in the static initializer and shared by every adjuster
 * instance.
 */
package com.pspdfkit.ui.toolbar.layout.groups;

import com.pspdfkit.IdResources;

import java.util.ArrayList;
import java.util.List;

public class CreationGroups {
    /**
     * Four top-level entries, chosen for exactly 4 slots. In each list the constructor argument is
     * only an initial capacity, not a limit.
     */
    public static final List<MenuItemGroup> firstGroups = new ArrayList<>(4);
    /**
     * Five entries, chosen for 5 slots.
     */
    public static final List<MenuItemGroup> secondGroups = new ArrayList<>(5);
    /**
     * Six entries, chosen for 6 or 7 slots.
     */
    public static final List<MenuItemGroup> thirdGroups = new ArrayList<>(6);
    /**
     * Eight entries, chosen for 8 or 9 slots.
     */
    public static final List<MenuItemGroup> fourthGroups = new ArrayList<>(8);
    /**
     * Ten entries, chosen for 10 or more slots while the input still has more top-level items than
     * slots.
     */
    public static final List<MenuItemGroup> fifthGroups = new ArrayList<>(10);
    /**
     * Every item as its own entry, 26 in all, so the list grows past its initial capacity of 20.
     * It is chosen below 4 slots or when all input items fit.
     */
    public static final List<MenuItemGroup> allGroups = new ArrayList<>(20);

    static {
        // Narrowest layout. The first, third and fourth item sets are merged into one 13-item
        // submenu under the first group id. That submenu sits next to the 10-item second group,
        // the standalone button and the 2-item fifth group.
        firstGroups.add(new MenuItemGroup(IdResources.creationFirstGroup, new int[]{IdResources.creationFirstGroupFirstItem, IdResources.creationFirstGroupSecondItem, IdResources.creationFirstGroupThirdItem, IdResources.creationFirstGroupFourthItem, IdResources.creationFirstGroupFifthItem, IdResources.creationThirdGroupFirstItem, IdResources.creationThirdGroupSecondItem, IdResources.creationThirdGroupThirdItem, IdResources.creationThirdGroupFourthItem, IdResources.creationFourthGroupFirstItem, IdResources.creationFourthGroupSecondItem, IdResources.creationFourthGroupThirdItem, IdResources.creationFourthGroupFourthItem}));
        firstGroups.add(new MenuItemGroup(IdResources.creationSecondGroup, new int[]{IdResources.creationSecondGroupFirstItem, IdResources.creationSecondGroupSecondItem, IdResources.creationSecondGroupThirdItem, IdResources.creationSecondGroupFourthItem, IdResources.creationSecondGroupFifthItem, IdResources.creationSecondGroupSixthItem, IdResources.creationSecondGroupSeventhItem, IdResources.creationSecondGroupEighthItem, IdResources.creationSecondGroupNinthItem, IdResources.creationSecondGroupTenthItem}));
        // A single-id entry. GroupedMenuAdjuster finds it among the top-level items or among their
        // direct children.
        firstGroups.add(new MenuItemGroup(IdResources.creationStandaloneItem));
        firstGroups.add(new MenuItemGroup(IdResources.creationFifthGroup, new int[]{IdResources.creationFifthGroupFirstItem, IdResources.creationFifthGroupSecondItem}));
        // With one more slot, the first group keeps only its own 5 items. The third and fourth
        // sets share an 8-item submenu under the third group id, placed before the second group.
        secondGroups.add(new MenuItemGroup(IdResources.creationFirstGroup, new int[]{IdResources.creationFirstGroupFirstItem, IdResources.creationFirstGroupSecondItem, IdResources.creationFirstGroupThirdItem, IdResources.creationFirstGroupFourthItem, IdResources.creationFirstGroupFifthItem}));
        secondGroups.add(new MenuItemGroup(IdResources.creationThirdGroup, new int[]{IdResources.creationThirdGroupFirstItem, IdResources.creationThirdGroupSecondItem, IdResources.creationThirdGroupThirdItem, IdResources.creationThirdGroupFourthItem, IdResources.creationFourthGroupFirstItem, IdResources.creationFourthGroupSecondItem, IdResources.creationFourthGroupThirdItem, IdResources.creationFourthGroupFourthItem}));
        secondGroups.add(new MenuItemGroup(IdResources.creationSecondGroup, new int[]{IdResources.creationSecondGroupFirstItem, IdResources.creationSecondGroupSecondItem, IdResources.creationSecondGroupThirdItem, IdResources.creationSecondGroupFourthItem, IdResources.creationSecondGroupFifthItem, IdResources.creationSecondGroupSixthItem, IdResources.creationSecondGroupSeventhItem, IdResources.creationSecondGroupEighthItem, IdResources.creationSecondGroupNinthItem, IdResources.creationSecondGroupTenthItem}));
        secondGroups.add(new MenuItemGroup(IdResources.creationStandaloneItem));
        secondGroups.add(new MenuItemGroup(IdResources.creationFifthGroup, new int[]{IdResources.creationFifthGroupFirstItem, IdResources.creationFifthGroupSecondItem}));
        // At six entries, the third and fourth sets split into their own groups of 4, on either
        // side of the second group.
        thirdGroups.add(new MenuItemGroup(IdResources.creationFirstGroup, new int[]{IdResources.creationFirstGroupFirstItem, IdResources.creationFirstGroupSecondItem, IdResources.creationFirstGroupThirdItem, IdResources.creationFirstGroupFourthItem, IdResources.creationFirstGroupFifthItem}));
        thirdGroups.add(new MenuItemGroup(IdResources.creationThirdGroup, new int[]{IdResources.creationThirdGroupFirstItem, IdResources.creationThirdGroupSecondItem, IdResources.creationThirdGroupThirdItem, IdResources.creationThirdGroupFourthItem}));
        thirdGroups.add(new MenuItemGroup(IdResources.creationSecondGroup, new int[]{IdResources.creationSecondGroupFirstItem, IdResources.creationSecondGroupSecondItem, IdResources.creationSecondGroupThirdItem, IdResources.creationSecondGroupFourthItem, IdResources.creationSecondGroupFifthItem, IdResources.creationSecondGroupSixthItem, IdResources.creationSecondGroupSeventhItem, IdResources.creationSecondGroupEighthItem, IdResources.creationSecondGroupNinthItem, IdResources.creationSecondGroupTenthItem}));
        thirdGroups.add(new MenuItemGroup(IdResources.creationFourthGroup, new int[]{IdResources.creationFourthGroupFirstItem, IdResources.creationFourthGroupSecondItem, IdResources.creationFourthGroupThirdItem, IdResources.creationFourthGroupFourthItem}));
        thirdGroups.add(new MenuItemGroup(IdResources.creationStandaloneItem));
        thirdGroups.add(new MenuItemGroup(IdResources.creationFifthGroup, new int[]{IdResources.creationFifthGroupFirstItem, IdResources.creationFifthGroupSecondItem}));
        // At eight entries, the second group's tenth item and both fifth-set items become their
        // own buttons. The second group shrinks to 9 items, and the fifth group id is no longer
        // used.
        fourthGroups.add(new MenuItemGroup(IdResources.creationFirstGroup, new int[]{IdResources.creationFirstGroupFirstItem, IdResources.creationFirstGroupSecondItem, IdResources.creationFirstGroupThirdItem, IdResources.creationFirstGroupFourthItem, IdResources.creationFirstGroupFifthItem}));
        fourthGroups.add(new MenuItemGroup(IdResources.creationThirdGroup, new int[]{IdResources.creationThirdGroupFirstItem, IdResources.creationThirdGroupSecondItem, IdResources.creationThirdGroupThirdItem, IdResources.creationThirdGroupFourthItem}));
        fourthGroups.add(new MenuItemGroup(IdResources.creationSecondGroup, new int[]{IdResources.creationSecondGroupFirstItem, IdResources.creationSecondGroupSecondItem, IdResources.creationSecondGroupThirdItem, IdResources.creationSecondGroupFourthItem, IdResources.creationSecondGroupFifthItem, IdResources.creationSecondGroupSixthItem, IdResources.creationSecondGroupSeventhItem, IdResources.creationSecondGroupEighthItem, IdResources.creationSecondGroupNinthItem}));
        fourthGroups.add(new MenuItemGroup(IdResources.creationFourthGroup, new int[]{IdResources.creationFourthGroupFirstItem, IdResources.creationFourthGroupSecondItem, IdResources.creationFourthGroupThirdItem, IdResources.creationFourthGroupFourthItem}));
        fourthGroups.add(new MenuItemGroup(IdResources.creationSecondGroupTenthItem));
        fourthGroups.add(new MenuItemGroup(IdResources.creationStandaloneItem));
        fourthGroups.add(new MenuItemGroup(IdResources.creationFifthGroupFirstItem));
        fourthGroups.add(new MenuItemGroup(IdResources.creationFifthGroupSecondItem));
        // At ten entries, the third set's third item joins the first group's submenu. Its first,
        // second and fourth items become separate buttons, and the third group id no longer
        // appears.
        fifthGroups.add(new MenuItemGroup(IdResources.creationFirstGroup, new int[]{IdResources.creationFirstGroupFirstItem, IdResources.creationFirstGroupSecondItem, IdResources.creationFirstGroupThirdItem, IdResources.creationFirstGroupFourthItem, IdResources.creationFirstGroupFifthItem, IdResources.creationThirdGroupThirdItem}));
        fifthGroups.add(new MenuItemGroup(IdResources.creationThirdGroupFirstItem));
        fifthGroups.add(new MenuItemGroup(IdResources.creationThirdGroupSecondItem));
        fifthGroups.add(new MenuItemGroup(IdResources.creationThirdGroupFourthItem));
        // The second group keeps items 1 to 9, as in the eight-entry table.
        fifthGroups.add(new MenuItemGroup(IdResources.creationSecondGroup, new int[]{IdResources.creationSecondGroupFirstItem, IdResources.creationSecondGroupSecondItem, IdResources.creationSecondGroupThirdItem, IdResources.creationSecondGroupFourthItem, IdResources.creationSecondGroupFifthItem, IdResources.creationSecondGroupSixthItem, IdResources.creationSecondGroupSeventhItem, IdResources.creationSecondGroupEighthItem, IdResources.creationSecondGroupNinthItem}));
        fifthGroups.add(new MenuItemGroup(IdResources.creationFourthGroup, new int[]{IdResources.creationFourthGroupFirstItem, IdResources.creationFourthGroupSecondItem, IdResources.creationFourthGroupThirdItem, IdResources.creationFourthGroupFourthItem}));
        fifthGroups.add(new MenuItemGroup(IdResources.creationSecondGroupTenthItem));
        fifthGroups.add(new MenuItemGroup(IdResources.creationStandaloneItem));
        fifthGroups.add(new MenuItemGroup(IdResources.creationFifthGroupFirstItem));
        fifthGroups.add(new MenuItemGroup(IdResources.creationFifthGroupSecondItem));
        // Flat list with no submenus, in the same item order as the wider tables. The order is:
        // first set, third set, second set items 1 to 9, fourth set, the second set's tenth item,
        // the standalone item, then the fifth set.
        allGroups.add(new MenuItemGroup(IdResources.creationFirstGroupFirstItem));
        allGroups.add(new MenuItemGroup(IdResources.creationFirstGroupSecondItem));
        allGroups.add(new MenuItemGroup(IdResources.creationFirstGroupThirdItem));
        allGroups.add(new MenuItemGroup(IdResources.creationFirstGroupFourthItem));
        allGroups.add(new MenuItemGroup(IdResources.creationFirstGroupFifthItem));
        allGroups.add(new MenuItemGroup(IdResources.creationThirdGroupFirstItem));
        allGroups.add(new MenuItemGroup(IdResources.creationThirdGroupSecondItem));
        allGroups.add(new MenuItemGroup(IdResources.creationThirdGroupThirdItem));
        allGroups.add(new MenuItemGroup(IdResources.creationThirdGroupFourthItem));
        allGroups.add(new MenuItemGroup(IdResources.creationSecondGroupFirstItem));
        allGroups.add(new MenuItemGroup(IdResources.creationSecondGroupSecondItem));
        allGroups.add(new MenuItemGroup(IdResources.creationSecondGroupThirdItem));
        allGroups.add(new MenuItemGroup(IdResources.creationSecondGroupFourthItem));
        allGroups.add(new MenuItemGroup(IdResources.creationSecondGroupFifthItem));
        allGroups.add(new MenuItemGroup(IdResources.creationSecondGroupSixthItem));
        allGroups.add(new MenuItemGroup(IdResources.creationSecondGroupSeventhItem));
        allGroups.add(new MenuItemGroup(IdResources.creationSecondGroupEighthItem));
        allGroups.add(new MenuItemGroup(IdResources.creationSecondGroupNinthItem));
        allGroups.add(new MenuItemGroup(IdResources.creationFourthGroupFirstItem));
        allGroups.add(new MenuItemGroup(IdResources.creationFourthGroupSecondItem));
        allGroups.add(new MenuItemGroup(IdResources.creationFourthGroupThirdItem));
        allGroups.add(new MenuItemGroup(IdResources.creationFourthGroupFourthItem));
        allGroups.add(new MenuItemGroup(IdResources.creationSecondGroupTenthItem));
        allGroups.add(new MenuItemGroup(IdResources.creationStandaloneItem));
        allGroups.add(new MenuItemGroup(IdResources.creationFifthGroupFirstItem));
        allGroups.add(new MenuItemGroup(IdResources.creationFifthGroupSecondItem));
    }
}
