/*
 * Backs a list of today's checked-in children grouped under letter rows. Each child row holds a
 * HealthCheck whose type is set by three radio buttons and whose detail text opens the editor.
 * buildItems makes the rows, and setItems installs them and refills the submit list with the same
 * HealthCheck objects, so edits through the rows change that list too. Type changes are written
 * onto the HealthCheck and reported to the activity with the old and new type. Detail taps pass
 * the row position to activity.editDetail.
 */
package com.torlaren.hzt.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torlaren.hzt.yuan.R;
import com.torlaren.hzt.yuan.entity.HealthCheck;
import com.torlaren.hzt.yuan.entity.Student;
import com.torlaren.hzt.yuan.ui.activity.HealthCheckActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The children checked in today, under a row for each first letter; each row shows the three
 * health types and the detail, which opens the editor.
 */
public class HealthCheckAdapter extends BaseAdapter {
    /**
     * Index i holds the button for health type i. getView uses this both to check the button of a
     * type and to give each button its type.
     */
    private static final int[] TYPE_IDS = {R.id.health_check_type_0, R.id.health_check_type_1, R.id.health_check_type_2};

    /** A child's row, or a letter's row when healthCheck is null (name is then the letter). */
    public static class HealthCheckItem {
        public HealthCheck healthCheck;
        public String name;

        HealthCheckItem(HealthCheck healthCheck, String name) {
            this.healthCheck = healthCheck;
            this.name = name;
        }
    }

    private final HealthCheckActivity activity;
    private List<HealthCheckItem> items = new ArrayList<HealthCheckItem>();

    public HealthCheckAdapter(HealthCheckActivity activity) {
        this.activity = activity;
    }

    /**
     * The rows of the checked-in children among students (sorted by letter), each with its check
     * from checks, or a new unmarked one.
     */
    public List<HealthCheckItem> buildItems(List<Student> students, List<HealthCheck> checks, List<String> checkedInIds) {
        List<HealthCheckItem> list = new ArrayList<HealthCheckItem>();
        String letter = null;
        for (Student s : students) {
            // Children who are not checked in are skipped, so a letter with no checked-in child
            // gets no row.
            if (!checkedInIds.contains(s.id)) {
                continue;
            }
            // letter starts null, so the first child always opens a letter row. Because students
            // arrive sorted by letter, each letter then gets one row; unsorted input would repeat
            // a letter's row for each run.
            if (!s.letter.equals(letter)) {
                letter = s.letter;
                list.add(new HealthCheckItem(null, letter));
            }
            HealthCheck hc = null;
            // Linear search in which the first check with a matching userId wins.
            for (HealthCheck c : checks) {
                if (c.userId.equals(s.id)) {
                    hc = c;
                    break;
                }
            }
            if (hc == null) {
                // A child with no saved check gets a fresh one tied to its id. Every child row
                // therefore has a non-null healthCheck, which the other methods use to tell child
                // rows from letter rows.
                hc = new HealthCheck();
                hc.userId = s.id;
            }
            list.add(new HealthCheckItem(hc, s.name));
        }
        return list;
    }

    /** Shows items; checks is refilled with their children's checks and returned: the list to submit. */
    public List<HealthCheck> setItems(List<HealthCheckItem> items, List<HealthCheck> checks) {
        this.items = items;
        // checks is cleared and refilled in place, so a caller holding this list sees the new
        // content.
        checks.clear();
        for (HealthCheckItem item : items) {
            if (item.healthCheck != null) {
                checks.add(item.healthCheck);
            }
        }
        return checks;
    }

    public HealthCheck getHealthCheckByUserId(String userId) {
        for (HealthCheckItem item : items) {
            if (item.healthCheck != null && item.healthCheck.userId.equals(userId)) {
                return item.healthCheck;
            }
        }
        return null;
    }

    public int getStudentCount() {
        int n = 0;
        for (HealthCheckItem item : items) {
            if (item.healthCheck != null) {
                n++;
            }
        }
        return n;
    }

    /** How many children have each health type. */
    public int[] countStatus() {
        int[] counts = new int[3];
        for (HealthCheckItem item : items) {
            // Types outside 0 to 2, such as a negative unmarked type, are not counted. For
            // example, types 0, 0, 2 and -1 give {2, 0, 1}.
            if (item.healthCheck != null && item.healthCheck.type >= 0 && item.healthCheck.type < 3) {
                counts[item.healthCheck.type]++;
            }
        }
        return counts;
    }

    /** The child's item at position, or null on a letter's row. */
    public HealthCheckItem getRealItem(int position) {
        HealthCheckItem item = items.get(position);
        return item.healthCheck != null ? item : null;
    }

    /** The position of the letter's row, or -1 when no child's name starts with it. */
    public int getSelectedPosition(char letter) {
        for (int i = 0; i < items.size(); i++) {
            // The letter is compared case-insensitively, so 'a' finds the row named A.
            if (items.get(i).healthCheck == null && items.get(i).name.equalsIgnoreCase(String.valueOf(letter))) {
                return i;
            }
        }
        return -1;
    }

    public void setSelection(int position, ListView listView) {
        listView.setSelection(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a letter row and type 1 is a child row. getView relies on this so that a
        // recycled view always has the layout it expects.
        return items.get(position).healthCheck == null ? 0 : 1;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final HealthCheckItem item = items.get(position);
        if (item.healthCheck == null) {
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.health_check_letter_item, parent, false);
            }
            ((TextView) view).setText(item.name);
            return view;
        }
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.health_check_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.health_check_item_name)).setText(item.name);
        RadioGroup types = (RadioGroup) view.findViewById(R.id.health_check_types);
        // A negative type clears the group with check(-1). Setting it on each bind also clears any
        // state left on a recycled view.
        types.check(item.healthCheck.type >= 0 ? TYPE_IDS[item.healthCheck.type] : -1);
        for (int i = 0; i < TYPE_IDS.length; i++) {
            final int type = i;
            // Listeners are set again on each bind so that they capture this row's item, not the
            // item of a recycled row.
            view.findViewById(TYPE_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int old = item.healthCheck.type;
                    // Tapping the type already set does nothing, so the activity is told only of
                    // real changes.
                    if (old != type) {
                        item.healthCheck.type = type;
                        activity.onItemHealthChanged(old, type);
                    }
                }
            });
        }
        TextView detail = (TextView) view.findViewById(R.id.health_check_item_detail);
        detail.setText(item.healthCheck.detail);
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured when this row was bound, not the item itself.
                activity.editDetail(position);
            }
        });
        return view;
    }
}
