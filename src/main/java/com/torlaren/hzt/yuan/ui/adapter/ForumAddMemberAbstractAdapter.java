package com.torlaren.hzt.yuan.ui.adapter;

import android.content.Context;

import com.torlaren.hzt.yuan.dao.AccountDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum member picker's list. The selection maps a class user id or "allStaff" to the user ids
 * chosen there; an empty list means all of them. A picking scope keeps its choice under its own
 * key, where each section also has a select-all marker ("all_teachers", "all_parents") that is
 * picked while all of the section is.
 */
public abstract class ForumAddMemberAbstractAdapter extends AbstractSectionSelectAdapter {
    protected final HashMap<String, List<String>> selected = new HashMap<String, List<String>>();
    /** The key of a picking scope; null in the school scope. */
    protected final String key;
    /** Each section's marker with the user ids of the section. */
    private final Map<String, List<String>> sections = new LinkedHashMap<String, List<String>>();

    public ForumAddMemberAbstractAdapter(Context context, String key) {
        super(context);
        this.key = key;
    }

    /**
     * Builds the rows from the stored data, answering how many there are.
     */
    public abstract int buildSections();

    public void setSelection(Map<String, List<String>> map) {
        selected.clear();
        if (map != null) {
            for (Map.Entry<String, List<String>> e : map.entrySet()) {
                setSelection(e.getKey(), e.getValue());
            }
        }
    }

    public void setSelection(String key, List<String> userIds) {
        if (userIds == null) {
            selected.remove(key);
        } else {
            selected.put(key, new ArrayList<String>(userIds));
        }
    }

    public Map<String, List<String>> getSelected() {
        return selected;
    }

    /**
     * Whether every section of a picking scope is picked whole.
     */
    public boolean isSelectedAll() {
        List<String> list = selected.get(key);
        return !sections.isEmpty() && list != null && list.containsAll(sections.keySet());
    }

    /** Drops the rows before they are built again. */
    protected void clearSections() {
        items.clear();
        sections.clear();
    }

    /**
     * Adds a section of users (id to shown name) led by its select-all row; none when empty.
     */
    protected void addSection(String title, String marker, String allName, Map<String, String> users) {
        if (users.isEmpty()) {
            return;
        }
        items.add(new Item(null, title, false));
        items.add(new Item(marker, allName, false));
        for (Map.Entry<String, String> u : users.entrySet()) {
            items.add(new Item(u.getKey(), u.getValue(), false));
        }
        sections.put(marker, new ArrayList<String>(users.keySet()));
    }

    /**
     * Ends building a picking scope: an empty choice stored for the key means all of it; each
     * section's marker follows whether all of the section is picked.
     */
    protected int endSections() {
        List<String> list = selected.get(key);
        if (list != null && list.isEmpty()) {
            for (List<String> ids : sections.values()) {
                list.addAll(ids);
            }
        }
        for (String marker : sections.keySet()) {
            mark(marker);
        }
        return items.size();
    }

    /** The staff of the school, id to name. */
    protected static Map<String, String> staff() {
        Map<String, String> users = new LinkedHashMap<String, String>();
        for (User u : UserDao.getSchoolStaff(AccountDao.getCurrentSchoolId())) {
            users.put(u.id, u.getFullName());
        }
        return users;
    }

    @Override
    protected boolean isSelected(Item item) {
        List<String> list = selected.get(key);
        return list != null && list.contains(item.getId());
    }

    @Override
    protected void toggle(Item item) {
        List<String> list = selected.get(key);
        if (list == null) {
            list = new ArrayList<String>();
            selected.put(key, list);
        }
        String id = item.getId();
        if (sections.containsKey(id)) {
            list.removeAll(sections.get(id));
            if (!list.remove(id)) {
                list.addAll(sections.get(id));
            }
        } else if (!list.remove(id)) {
            list.add(id);
        }
        for (String marker : sections.keySet()) {
            mark(marker);
        }
    }

    private void mark(String marker) {
        List<String> list = selected.get(key);
        if (list != null) {
            list.remove(marker);
            if (list.containsAll(sections.get(marker))) {
                list.add(marker);
            }
        }
    }

    @Override
    protected String getSummary(Item item) {
        return "";
    }
}
