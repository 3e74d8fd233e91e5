/*
 * Models the main menu as a tree one level deep. Each MenuGridItem holds one MenuItemType, whose
 * nameRes is the string resource for its label, and a list of sub entries built by chaining add()
 * calls. The count, array and index accessors all read that one list in the order the entries were
 * added.
 */
package com.torlaren.hzt.yuan.ui.grid_item;

import com.torlaren.hzt.yuan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the main menu; a multi entry holds the sub entries that its picker shows.
 */
public class MenuGridItem {

    public enum MenuItemType {
        HOME(R.string.menu_item_home),
        SCHOOL_MANAGE(R.string.menu_item_school_manage),
        NOTIFY(R.string.menu_item_notify),
        SECRETARY(R.string.menu_item_secretary),
        MEDAL(R.string.menu_item_medal),
        FAVORITE(R.string.menu_item_favorite),
        COMMU_MULTI(R.string.menu_item_commu),
        COMMU_SUB_CHAT(R.string.menu_item_chat),
        COMMU_SUB_FORUM(R.string.menu_item_forum),
        POINT_MULTI(R.string.menu_item_point),
        POINT_MY_SUB(R.string.menu_item_point_my),
        POINT_TEACHER_SUB(R.string.menu_item_point_teacher),
        POINT_CLASS_SUB(R.string.menu_item_point_class),
        POINT_Parents_SUB(R.string.menu_item_point_parents),
        DAILY_CHECK_MULTI(R.string.menu_item_daily_check),
        DAILY_CHECK_SUB_IN(R.string.menu_item_check_in),
        DAILY_CHECK_SUB_OUT(R.string.menu_item_check_out),
        DAILY_CHECK_SUB_HEALTH(R.string.menu_item_check_health),
        CLASS_MANAGER(R.string.menu_item_class_manager);

        public final int nameRes;

        MenuItemType(int nameRes) {
            this.nameRes = nameRes;
        }
    }

    public final MenuItemType mMenuType;
    /**
     * Starts empty and grows only through add(), so an entry that was never given sub entries
     * reports a count of 0 and an empty array.
     */
    private final List<MenuGridItem> subItems = new ArrayList<MenuGridItem>();

    public MenuGridItem(MenuItemType type) {
        mMenuType = type;
    }

    /**
     * Adds a sub entry of the given type; returns this entry.
     */
    public MenuGridItem add(MenuItemType subType) {
        // Each sub entry is created with its own empty list, so this method never nests deeper
        // than one level. Returning this lets calls chain: new
        // MenuGridItem(COMMU_MULTI).add(COMMU_SUB_CHAT).add(COMMU_SUB_FORUM) gives a count of 2.
        subItems.add(new MenuGridItem(subType));
        return this;
    }

    public int getSubItemCount() {
        return subItems.size();
    }

    public MenuGridItem[] getSubItemAsArray() {
        // Fills a new array sized to the list, so changing the array leaves the entry's sub
        // entries as they are.
        return subItems.toArray(new MenuGridItem[subItems.size()]);
    }

    public MenuGridItem getSubItemAt(int index) {
        // An index outside 0..getSubItemCount()-1 throws IndexOutOfBoundsException.
        return subItems.get(index);
    }
}
