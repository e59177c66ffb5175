// Stand-in for PSPDFKit's toolbar menu item, com.pspdfkit.ui.toolbar.MenuItem (proprietary SDK,
// not served): a toolbar button or a group of buttons shown as a submenu, as arranged by the
// app's menu adjusters.
package com.pspdfkit.ui.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class MenuItem {

    public enum Position { START, END }

    private final int id;
    private final Position position;
    private final boolean defaultSelectable;
    private boolean selectable;
    private boolean openSubmenuOnClick;
    private List<MenuItem> subMenuItems;
    private MenuItem defaultSelectedMenuItem;
    private Drawable icon;
    private String title;
    private int width;
    private int height;

    private MenuItem(int id, Position position, boolean selectable) {
        this.id = id;
        this.position = position;
        this.defaultSelectable = selectable;
        this.selectable = selectable;
    }

    public static MenuItem createButton(Context context, int id, Drawable icon, String title, int width, int height, Position position, boolean selectable) {
        MenuItem item = new MenuItem(id, position, selectable);
        item.icon = icon;
        item.title = title;
        item.width = width;
        item.height = height;
        return item;
    }

    public static MenuItem createGroup(int id, Position position, boolean openSubmenuOnClick, List<MenuItem> subMenuItems, MenuItem defaultSelectedMenuItem) {
        MenuItem item = new MenuItem(id, position, false);
        item.openSubmenuOnClick = openSubmenuOnClick;
        item.setSubMenuItems(subMenuItems, defaultSelectedMenuItem);
        return item;
    }

    public int getId() {
        return id;
    }

    public Position getPosition() {
        return position;
    }

    /** A button that is not a group is a primary item: it may be lifted out of a group. */
    public boolean isPrimary() {
        return subMenuItems == null;
    }

    public List<MenuItem> getSubMenuItems() {
        return subMenuItems;
    }

    public MenuItem getDefaultSelectedMenuItem() {
        return defaultSelectedMenuItem;
    }

    public void setSubMenuItems(List<MenuItem> items, MenuItem defaultSelected) {
        this.subMenuItems = items == null ? null : new ArrayList<>(items);
        this.defaultSelectedMenuItem = defaultSelected != null ? defaultSelected
                : (subMenuItems != null && !subMenuItems.isEmpty() ? subMenuItems.get(0) : null);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isDefaultSelectable() {
        return defaultSelectable;
    }

    public void setOpenSubmenuOnClick(boolean openSubmenuOnClick) {
        this.openSubmenuOnClick = openSubmenuOnClick;
    }
}
