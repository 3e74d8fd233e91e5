/*
 * Picks among the school staff under the key allStaff, the same key the school scope's staff row
 * reads its summary from. It has a single section, marked all_teachers.
 */
package com.torlaren.hzt.yuan.ui.adapter;

import android.content.Context;

import com.torlaren.hzt.yuan.R;

/**
 * The school's staff to pick, under the key "allStaff".
 */
public class ForumAddMembersAdapterStaff extends ForumAddMemberAbstractAdapter {

    public ForumAddMembersAdapterStaff(Context context) {
        super(context, "allStaff");
    }

    @Override
    public int buildSections() {
        clearSections();
        addSection(context.getString(R.string.forum_members_section_staff), "all_teachers",
                context.getString(R.string.forum_members_all_teachers), staff());
        return endSections();
    }
}
