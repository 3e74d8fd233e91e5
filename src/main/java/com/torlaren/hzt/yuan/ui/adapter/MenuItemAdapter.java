/*
 * Fills a grid of MenuGridItem cells, each showing its type's name and a badge of unread items. A
 * main-menu adapter builds its list from the current profile in the constructor and again on every
 * notifyDataSetChanged, so role or secretary changes show on the next refresh. A sub-menu adapter
 * keeps whatever setItems gave it. Unread counts are read from DictionaryDao each time a cell is
 * drawn and are never stored.
 */
package com.torlaren.hzt.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.DictionaryDao;
import com.torlaren.hzt.yuan.dao.ProfileDao;
import com.torlaren.hzt.yuan.entity.Profile;
import com.torlaren.hzt.yuan.ui.grid_item.MenuGridItem;
import com.torlaren.hzt.yuan.ui.grid_item.MenuGridItem.MenuItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of a menu grid, each with its name and unread count. The main menu (subMenu false)
 * holds the entries of the signed-in user's role, built again on each change; a sub menu holds
 * the entries given to setItems.
 */
public class MenuItemAdapter extends BaseAdapter {
    private final boolean subMenu;
    private List<MenuGridItem> items = new ArrayList<MenuGridItem>();

    public MenuItemAdapter(boolean subMenu) {
        this.subMenu = subMenu;
        if (!subMenu) {
            items = buildMainItems(ProfileDao.getCurrent());
        }
    }

    /**
     * Each element must be a MenuGridItem or the cast fails. On a main-menu adapter the given list
     * does not last, because the notifyDataSetChanged below replaces it with the built main items.
     */
    public void setItems(Object[] subItems) {
        items = new ArrayList<MenuGridItem>();
        for (Object item : subItems) {
            items.add((MenuGridItem) item);
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilding here means any refresh of the grid also picks up a changed profile or
        // secretary.
        if (!subMenu) {
            items = buildMainItems(ProfileDao.getCurrent());
        }
        super.notifyDataSetChanged();
    }

    private static List<MenuGridItem> buildMainItems(Profile profile) {
        List<MenuGridItem> list = new ArrayList<MenuGridItem>();
        // With no profile the menu comes out empty.
        if (profile == null) {
            return list;
        }
        // Only the role string "parent" hides daily check, medals and class manager, and cuts
        // points down to the own entry. Any other role, including a null one, gets the full set.
        boolean parent = "parent".equals(profile.role);
        list.add(new MenuGridItem(MenuItemType.HOME));
        if (profile.isManagingSchool()) {
            list.add(new MenuGridItem(MenuItemType.SCHOOL_MANAGE));
        }
        list.add(new MenuGridItem(MenuItemType.NOTIFY));
        // The secretary cell appears only while AccountDao.secretaryId is set.
        if (AccountDao.secretaryId != null) {
            list.add(new MenuGridItem(MenuItemType.SECRETARY));
        }
        list.add(new MenuGridItem(MenuItemType.COMMU_MULTI).add(MenuItemType.COMMU_SUB_CHAT)
                .add(MenuItemType.COMMU_SUB_FORUM));
        // points is built here but added after the daily check cell, so for a parent the list runs
        // HOME, NOTIFY, COMMU_MULTI, POINT_MULTI, FAVORITE, plus school manage and secretary when
        // they apply.
        MenuGridItem points = new MenuGridItem(MenuItemType.POINT_MULTI).add(MenuItemType.POINT_MY_SUB);
        if (!parent) {
            list.add(new MenuGridItem(MenuItemType.DAILY_CHECK_MULTI).add(MenuItemType.DAILY_CHECK_SUB_IN)
                    .add(MenuItemType.DAILY_CHECK_SUB_OUT).add(MenuItemType.DAILY_CHECK_SUB_HEALTH));
            // For a school manager who is not a parent, the teacher entry comes before the class
            // and parents entries.
            if (profile.isManagingSchool()) {
                points.add(MenuItemType.POINT_TEACHER_SUB);
            }
            points.add(MenuItemType.POINT_CLASS_SUB).add(MenuItemType.POINT_Parents_SUB);
        }
        list.add(points);
        if (!parent) {
            list.add(new MenuGridItem(MenuItemType.MEDAL));
            list.add(new MenuGridItem(MenuItemType.CLASS_MANAGER));
        }
        list.add(new MenuGridItem(MenuItemType.FAVORITE));
        return list;
    }

    private static int getUnreadCount(MenuItemType type) {
        switch (type) {
            case NOTIFY:
                return DictionaryDao.getPostUnreadCount();
            case SECRETARY:
                return DictionaryDao.getServiceNoteCount();
            case COMMU_SUB_CHAT:
                return DictionaryDao.getChatUnreadCount();
            case COMMU_SUB_FORUM:
                return DictionaryDao.getTopicUnreadCount();
            case COMMU_MULTI:
                // The combined cell shows the sum of its two sub counts; for example, 3 chats and
                // 2 topics give 5.
                return DictionaryDao.getChatUnreadCount() + DictionaryDao.getTopicUnreadCount();
            default:
                return 0;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuGridItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_grid_item, parent, false);
        }
        MenuGridItem item = items.get(position);
        ((TextView) view.findViewById(R.id.menu_grid_name)).setText(item.mMenuType.nameRes);
        TextView badge = (TextView) view.findViewById(R.id.menu_grid_badge);
        int unread = getUnreadCount(item.mMenuType);
        badge.setText(String.valueOf(unread));
        // The badge hides at zero. Its text is set even then, so a recycled view never keeps an
        // old count.
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        return view;
    }
}
