/*
 * Settings screen that hosts a navigation container, starting with the settings menu, and reports
 * the outcome of restore and coupon requests. launchRestore and sendRedeemCoupon take a View, the
 * signature Android uses for onClick handlers named in layouts. Their results come back through
 * onResult and onPagesLoaded, and each result is shown as a dialog.
 */
package com.obnomex.cobi;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.LoginAsyncTask;
import com.obnomex.p4p.LoginResultListener;
import com.obnomex.p4p.PageEntry;
import com.obnomex.p4p.PageListTask;
import com.obnomex.p4p.PageListener;
import com.obnomex.p4p.Result;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;

import java.util.Vector;

public class SettingsActivity extends CBActivity implements LoginResultListener,
        PageListener {

    NavigationViewContainer navContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);

        navContainer = (NavigationViewContainer) findViewById(R.id.settNavViewContainer);
        navContainer.push(new SettingsMenu(this), false);
    }

    @Override
    public final void onResult(boolean success) {

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        // Shows one of two messages with a plain OK button and no listener.
        b.setMessage(success ? R.string.aboRestoredOK : R.string.aboRestoreFailed);
        b.setPositiveButton(android.R.string.ok, null);
        b.create().show();
    }

    public void launchRestore(View v) {

        LoginAsyncTask login = new LoginAsyncTask(this, this);
        login.execute(new Boolean[] { true });
    }

    public void sendRedeemCoupon(View v) {

        // The field is found through the root view, so the clicked view must sit in the same
        // window as the coupon field.
        EditText edit = (EditText) v.getRootView().findViewById(R.id.couponRedeemAboCodeEdit);
        String couponCode = edit.getText().toString();
        // Codes shorter than eight characters are rejected without a request. Example: a
        // 7-character code shows the too-short message.
        if (couponCode.length() >= 8) {
            PageListTask plt = new PageListTask(this, this);
            plt.execute(new String[] { couponCode });
        } else {
            showMessageDialog(0, R.string.couponCodeToShort, 0, null);
        }
    }

    @Override
    public final void onPagesLoaded(Result<Vector<PageEntry>> r) {

        // Success needs both a successful request and at least one page; a successful empty result
        // shows the failed-coupon message, and a failed request shows the network error.
        if (r.success && r.data.size() > 0) {

            // Pressing the dialog button then pops the coupon page from the navigation container.
            showMessageDialog(0, R.string.couponCodeSuccess, 0, new CouponSuccessListener(this));

        } else {

            showMessageDialog(0, r.success ? R.string.couponCodeFailed : R.string.networkErrorTryAgain, 0, null);
        }
    }

    public void showHelloMsg(View v) {
        layoutShowAllHelloMessages(v);
    }
}
