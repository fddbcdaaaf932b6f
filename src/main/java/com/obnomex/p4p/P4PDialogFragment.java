/*
 * Dialog fragment base that keeps a DismissClickListener built with itself as its click listener.
 */
package com.obnomex.p4p;

import android.view.View;

import com.obnomex.p4p.compat.P4PDialogFragmentBase;

public class P4PDialogFragment extends P4PDialogFragmentBase {
    private View.OnClickListener clickListener = new DismissClickListener(this);
}
