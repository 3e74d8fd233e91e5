/*
 * A GridView that shows sub menu entries, opened and closed by switching its visibility between
 * VISIBLE and GONE. setItems wraps the entries in a MenuItemAdapter. setItemOnClickListener turns
 * the grid's item clicks into calls that carry the picker, the entry at that position and the
 * position itself.
 */
package com.torlaren.hzt.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.torlaren.hzt.yuan.ui.adapter.MenuItemAdapter;

/**
 * A grid of sub menu entries laid over the menu: open() shows it, close() hides it.
 */
public class GridMenuPicker extends GridView {

    public interface MenuItemOnClickListener {
        void onClick(GridMenuPicker menu, Object item, int position);
    }

    public GridMenuPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOpened() {
        // Only VISIBLE counts as open, so INVISIBLE reports closed just as GONE does.
        return getVisibility() == VISIBLE;
    }

    public void open() {
        setVisibility(VISIBLE);
    }

    public void close() {
        // GONE, unlike INVISIBLE, leaves the closed grid taking no room in the layout.
        setVisibility(GONE);
    }

    public void setItems(Object[] items) {
        // A new adapter on each call replaces the previous items entirely.
        MenuItemAdapter adapter = new MenuItemAdapter(true);
        adapter.setItems(items);
        setAdapter(adapter);
    }

    public void setItemOnClickListener(final MenuItemOnClickListener listener) {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is called without a null check, so it must be set to a non-null
                // value before a click arrives.
                listener.onClick(GridMenuPicker.this, getItemAtPosition(position), position);
            }
        });
    }
}
