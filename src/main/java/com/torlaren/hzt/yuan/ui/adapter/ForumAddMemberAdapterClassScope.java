/*
 * Builds the picker rows for one class, keyed by the class user id. The rows form a teachers
 * section from the school staff under the marker all_teachers, then a parents section under
 * all_parents. Parents are gathered from the class found for that user id by walking its students
 * in sorted order and looking up each parent id.
 */
package com.torlaren.hzt.yuan.ui.adapter;

import android.content.Context;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.dao.ClassDao;
import com.torlaren.hzt.yuan.dao.StudentDao;
import com.torlaren.hzt.yuan.dao.UserDao;
import com.torlaren.hzt.yuan.entity.ClassEntity;
import com.torlaren.hzt.yuan.entity.Student;
import com.torlaren.hzt.yuan.entity.User;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One class's members to pick: the school's teachers and the parents of the class's children.
 */
public class ForumAddMemberAdapterClassScope extends ForumAddMemberAbstractAdapter {

    public ForumAddMemberAdapterClassScope(Context context, String classUserId) {
        super(context, classUserId);
    }

    @Override
    public int buildSections() {
        clearSections();
        addSection(context.getString(R.string.forum_members_section_teachers), "all_teachers",
                context.getString(R.string.forum_members_all_teachers), staff());
        Map<String, String> parents = new LinkedHashMap<String, String>();
        // When no class matches the key, parents stays empty and addSection leaves the parents
        // section out.
        ClassEntity ce = ClassDao.getClassByUserId(key);
        if (ce != null) {
            for (Student s : StudentDao.getStudentByClassIdSorted(ce.id)) {
                for (String id : s.parentIds) {
                    User u = UserDao.getUserByID(id);
                    // Parent ids that have no stored user are skipped.
                    if (u != null) {
                        // The map is keyed by parent id, so a parent of two children appears once,
                        // in the first place met but labeled with the last child visited.
                        parents.put(id, context.getString(R.string.forum_members_parent_of, u.getFullName(), s.name));
                    }
                }
            }
        }
        addSection(context.getString(R.string.forum_members_section_parents), "all_parents",
                context.getString(R.string.forum_members_all_parents), parents);
        return endSections();
    }
}
