/*
 * Settings page that inflates the coupon form once and returns it from createView; the back button
 * pops the page off its container. SettingsActivity.sendRedeemCoupon reads the code field from
 * this form.
 */
package com.obnomex.cobi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.obnomex.cobispiele.R;
import com.obnomex.uilib.clouddialog.NavigationPage;

final class RedeemCouponDialog extends NavigationPage implements View.OnClickListener {

    View view;
    View backButton;

    public RedeemCouponDialog(Context context) {
        super(context);

        view = LayoutInflater.from(context).inflate(R.layout.sett_redeem_coupon, null);
        backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);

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
