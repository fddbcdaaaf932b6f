/*
 * Forwards each change of the push check box to the push registrar's setPushState with the new
 * state, passing the settings dialog along.
 */
package com.obnomex.cobi;

import android.widget.CompoundButton;

import com.obnomex.pushlib.PushRegistrar;

final class PushCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final PushSettingsDialog dialog;

    PushCheckedListener(PushSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PushRegistrar.getInstance().setPushState(isChecked, dialog);
    }

}
