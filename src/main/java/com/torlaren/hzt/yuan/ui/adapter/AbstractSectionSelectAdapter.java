package com.torlaren.hzt.yuan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list in sections: each section title is followed by its items. An item is either picked by a
 * click (shown with a check box) or, when accessible, opened by a click through the listener.
 */
public abstract class AbstractSectionSelectAdapter extends BaseAdapter {

    public interface OnAccessibleItemClickListener {
        void onItemClicked(View view, Item item, int position);
    }

    /**
     * A row: a section title when it has no id, else an item.
     */
    public static class Item {
        private final String id;
        public final String name;
        public final boolean accessible;

        public Item(String id, String name, boolean accessible) {
            this.id = id;
            this.name = name;
            this.accessible = accessible;
        }

        public String getId() {
            return id;
        }
    }

    protected final Context context;
    protected final List<Item> items = new ArrayList<Item>();
    private OnAccessibleItemClickListener listener;

    public AbstractSectionSelectAdapter(Context context) {
        this.context = context;
    }

    public void setOnAccessibleItemClickListener(OnAccessibleItemClickListener listener) {
        this.listener = listener;
    }

    protected abstract boolean isSelected(Item item);

    /** Picks the item, or drops it when it is picked. */
    protected abstract void toggle(Item item);

    /** The text an accessible item shows after its name. */
    protected abstract String getSummary(Item item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).id != null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Item item = items.get(position);
        CheckedTextView view = new CheckedTextView(context);
        view.setPadding(24, 24, 24, 24);
        view.setTextColor(0xFF333333);
        if (item.id == null) {
            view.setText(item.name);
            view.setBackgroundColor(0xFFEEEEEE);
            return view;
        }
        if (item.accessible) {
            view.setText(item.name + "  " + getSummary(item));
        } else {
            view.setText(item.name);
            view.setChecked(isSelected(item));
            view.setCheckMarkDrawable(isSelected(item) ? android.R.drawable.checkbox_on_background
                    : android.R.drawable.checkbox_off_background);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.accessible) {
                    if (listener != null) {
                        listener.onItemClicked(v, item, position);
                    }
                } else {
                    toggle(item);
                    notifyDataSetChanged();
                }
            }
        });
        return view;
    }
}
