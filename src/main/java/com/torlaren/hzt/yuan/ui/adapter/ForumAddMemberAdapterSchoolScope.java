/*
 * Lists the school's classes and then a single staff row. All of these rows are accessible, so a
 * click goes to the listener instead of toggling. No sections are registered, so the select-all
 * markers play no part here. Each row's summary reads the selection stored under that row's own
 * id.
 */
package com.torlaren.hzt.yuan.ui.adapter;

import android.content.Context;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.ClassDao;
import com.torlaren.hzt.yuan.entity.ClassEntity;

import java.util.List;

/**
 * The school's classes and its staff ("allStaff"), each opened to pick its members, with how many
 * are picked there.
 */
public class ForumAddMemberAdapterSchoolScope extends ForumAddMemberAbstractAdapter {

    public ForumAddMemberAdapterSchoolScope(Context context) {
        super(context, null);
    }

    @Override
    public int buildSections() {
        clearSections();
        List<ClassEntity> classes = ClassDao.getSchoolClasses(true);
        // With no classes, the classes title is left out, but the staff title and row are added
        // regardless.
        if (!classes.isEmpty()) {
            items.add(new Item(null, context.getString(R.string.forum_members_section_classes), false));
            for (ClassEntity c : classes) {
                items.add(new Item(c.userId, c.name, true));
            }
        }
        items.add(new Item(null, context.getString(R.string.forum_members_section_staff), false));
        items.add(new Item("allStaff", context.getString(R.string.forum_members_add_all_staffs), true));
        return items.size();
    }

    @Override
    protected String getSummary(Item item) {
        List<String> ids = selected.get(item.getId());
        if (ids == null) {
            return "";
        }
        // An empty list reads as all picked, following the empty-means-all rule of the selection.
        // For example, three stored ids give the count string with 3.
        return ids.isEmpty() ? context.getString(R.string.forum_members_selected_all)
                : context.getString(R.string.forum_members_selected_count, ids.size());
    }
}
