/*
 * Runnable that sets the dialog's push check box to a state captured at construction, so the
 * update can be posted to the check box's thread.
 */
package com.obnomex.cobi;

final class SetPushCheckedRunnable implements Runnable {
    final PushSettingsDialog dialog; 
    final boolean checked;
    
    SetPushCheckedRunnable(PushSettingsDialog dialog, boolean checked) {
        this.dialog = dialog;
        this.checked = checked;
    }
    
    @Override
    public final void run() {
        dialog.pushCheckBox.setChecked(checked);
    }

}
