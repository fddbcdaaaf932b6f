/*
 * Builds a row of segment views from a SegmentAdapter and marks the current choice by disabling
 * its view while every other view stays enabled. The constructor clears the container, asks the
 * adapter for count views and registers itself as each view's click listener. A click finds the
 * clicked child's position and passes it to select with the callback on, so the adapter hears of
 * every user choice. The starting selection is index 0 and is set without calling onSelected.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

public final class ButtonGroup implements View.OnClickListener {

    private ViewGroup container;
    private SegmentAdapter listener;
    private boolean reversed = false;
    /**
     * Logical index of the current choice; only select changes it after construction.
     */
    private int selected;
    private int count;
    
    
    public ButtonGroup(ViewGroup container, SegmentAdapter listener, int count) {
        this(container, listener, count, false);
    }

    private ButtonGroup(ViewGroup layout, SegmentAdapter listener, int count, boolean reverse) {
        super();
        this.container = layout;
        this.listener = listener;
        this.reversed = false;
        this.selected = 0;
        this.count = count;

        // Clearing first means child positions count from 0 in creation order, which select and
        // onClick rely on.
        this.container.removeAllViews();

        int sel = reversed ? count - 1 - selected : selected;

        for (int n = 0; n < count; n++) {
        	View v = listener.createView();
        	if (v != null) {
            	v.setOnClickListener(this);
                this.container.addView(v);         
                // Marks index 0 as selected without notifying the adapter.
                if (n == sel) {
                    v.setEnabled(false);
                } else {
                    v.setEnabled(true);
                }
        	}
        }
    }

    
    /**
     * idx is not range-checked: a value outside 0 to count-1 matches no child, so all views end up
     * enabled, and the value is still stored and passed to onSelected.
     */
    public synchronized void select(int idx, boolean callback) {
        this.selected = idx;
        // Maps the logical index to a child position; when reversed, count 4 and selected 1 give
        // child 2.
        int sel = reversed ? count - 1 - selected : selected;
        for (int n = 0; n < container.getChildCount(); n++) {
            if (n == sel) {
                container.getChildAt(n).setEnabled(false);
            } else {
                container.getChildAt(n).setEnabled(true);
            }
        }
        if (callback) listener.onSelected(this.selected); 
    }

    @Override
    public void onClick(View v) {
        // Matches by identity; a view that is not a child here is ignored, and the disabled
        // selected view raises no clicks under Android's rules.
        for (int n = 0; n < container.getChildCount(); n++) {
            if (container.getChildAt(n) == v) {
            	if (reversed) {
            		select(count - 1 - n, true);
            	} else {
            		select(n, true);
            	}
            	break;
            }
        }
    }

    
    
}
