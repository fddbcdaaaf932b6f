/*
 * Settings page with a push check box and a back button. The check box is enabled only when the
 * registrar exists and reports that it is registered. It starts with the value from fetchPushState
 * and sends changes through PushCheckedListener. A state reported later through onPushStateChanged
 * is applied by posting to the check box. The back button pops the page from its container.
 */
package com.obnomex.cobi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obnomex.cobispiele.R;
import com.obnomex.pushlib.PushRegistrar;
import com.obnomex.pushlib.PushStateListener;
import com.obnomex.uilib.clouddialog.NavigationPage;

final class PushSettingsDialog extends NavigationPage implements View.OnClickListener, PushStateListener {

    private View view;
    private Button backButton;
    CheckBox pushCheckBox;
    /**
     * Field initializers run before the constructor body, so this listener already exists when it
     * is attached.
     */
    private CompoundButton.OnCheckedChangeListener listener = new PushCheckedListener(this); 

    public PushSettingsDialog(Context context) {

        super(context);

        // Inflated without a parent; createView returns this same view every time.
        view = LayoutInflater.from(getContext()).inflate(R.layout.sett_push, null);

        backButton = (Button) view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);

        pushCheckBox = (CheckBox) view.findViewById(R.id.pushCheckBox);
        if (PushRegistrar.getInstance() != null) {
            pushCheckBox.setEnabled(PushRegistrar.getInstance().isRegistered());
            pushCheckBox.setChecked(PushRegistrar.getInstance().fetchPushState(this));
            // The listener is attached after setChecked, so setting the starting value does not
            // call setPushState.
            pushCheckBox.setOnCheckedChangeListener(listener);
        } else {
            pushCheckBox.setEnabled(false);
        }

    }

    @Override
    public final void onPushStateChanged(boolean v) {
        // post runs the update on the check box's UI thread, whatever thread calls this method.
        pushCheckBox.post(new SetPushCheckedRunnable(this, v));
    }

    @Override
    public final View createView() {
        return view;
    }

    @Override
    public final void onClick(View v) {

        if (v == backButton) {
            getContainer().pop(true);
        }
    }

}
