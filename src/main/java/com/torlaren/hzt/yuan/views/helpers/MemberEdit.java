/*
 * Rebuilds a grid of member cells from scratch on every change. populateMembersView stores the
 * list and owner id, while setEditType and hideDeleteView change the mode; each of them calls
 * build, which clears the group and inflates one cell per non-null user, then the add cell. The
 * edit type decides whether the add cell appears and whether a long press turns on delete mode.
 * The deleting flag is the only other state, and it survives rebuilds until it is cleared.
 */
package com.torlaren.hzt.yuan.views.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.entity.User;
import com.torlaren.hzt.yuan.system.ImageLoader;
import com.torlaren.hzt.yuan.ui.activity.ChatSettingActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the member grid of the chat settings: a cell per member (the owner marked), and an add
 * cell unless the chat is a system one. The owner long-presses a member to enter delete mode, in
 * which every other member shows a delete mark.
 */
public class MemberEdit {
    /**
     * SYSTEM leaves out the add cell, MEMBER keeps it without the long press, and OWNER also gets
     * the long press that turns on delete mode.
     */
    public static final int EDIT_TYPE_SYSTEM = 1;
    public static final int EDIT_TYPE_MEMBER = 2;
    public static final int EDIT_TYPE_OWNER = 3;

    private final Context context;
    private final ChatSettingActivity activity;
    private final ViewGroup group;
    private int editType;
    private boolean deleting;
    /**
     * Starts empty, so a build before populateMembersView shows only the add cell, or nothing at
     * all for a system chat.
     */
    private List<User> users = new ArrayList<User>();
    private String ownerId;

    public MemberEdit(Context context, ChatSettingActivity activity, ViewGroup group, int editType) {
        this.context = context;
        this.activity = activity;
        this.group = group;
        this.editType = editType;
    }

    public void setEditType(int editType) {
        this.editType = editType;
        // Delete mode only exists for the owner type, so leaving that type clears the flag;
        // otherwise delete marks would still show after a downgrade.
        if (editType != EDIT_TYPE_OWNER) {
            deleting = false;
        }
        build();
    }

    public void populateMembersView(List<User> users, String ownerId) {
        // The caller's list is kept, not copied, so later changes to it show on the next build.
        this.users = users;
        this.ownerId = ownerId;
        build();
    }

    public void hideDeleteView() {
        // Rebuilds only when actually leaving delete mode, so calling this while not deleting does
        // nothing.
        if (deleting) {
            deleting = false;
            build();
        }
    }

    private void build() {
        // Clearing first keeps cell order equal to list order. The add cell's index is then the
        // number of non-null users: three members put it at index 3.
        group.removeAllViews();
        for (final User user : users) {
            if (user == null) {
                continue;
            }
            View cell = newCell(user.getFullName());
            ImageLoader.loadUserIcon((ImageView) cell.findViewById(R.id.member_icon), activity, user.icon, user.gender);
            // user.id must be non-null; a null ownerId marks no one as owner.
            boolean owner = user.id.equals(ownerId);
            cell.findViewById(R.id.member_owner_mark).setVisibility(owner ? View.VISIBLE : View.GONE);
            View delete = cell.findViewById(R.id.member_delete);
            // The owner's cell never gets a delete mark, even in delete mode.
            delete.setVisibility(deleting && !owner ? View.VISIBLE : View.GONE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.deleteChatMember(user.id);
                }
            });
            if (editType == EDIT_TYPE_OWNER) {
                cell.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        deleting = true;
                        // The rebuild inside the long press replaces this very cell with new ones
                        // that show delete marks.
                        build();
                        return true;
                    }
                });
            }
        }
        if (editType != EDIT_TYPE_SYSTEM) {
            View add = newCell(context.getString(R.string.chat_member_add));
            ((ImageView) add.findViewById(R.id.member_icon)).setImageResource(R.drawable.chat_member_add);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves delete mode before the member picker opens, so the grid is back to
                    // normal on return.
                    hideDeleteView();
                    activity.startChatWithActivity();
                }
            });
        }
    }

    private View newCell(String name) {
        // The group is passed as parent for layout params but the cell is attached by addView, so
        // cells land in call order.
        View cell = LayoutInflater.from(context).inflate(R.layout.chat_member_item, group, false);
        ((TextView) cell.findViewById(R.id.member_name)).setText(name);
        group.addView(cell);
        return cell;
    }
}
