/*
 * Supplies the segment views for ButtonGroup and receives the chosen index.
 */
package com.obnomex.util.gui;

import android.view.View;

public interface SegmentAdapter {

    View createView();

    void onSelected(int idx);
}
