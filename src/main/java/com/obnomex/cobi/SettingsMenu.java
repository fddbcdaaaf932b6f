/*
 * Root settings page. The constructor inflates the menu, wires its buttons and hides entries whose
 * feature is unavailable. onClick pushes the matching sub-page onto the navigation container. Each
 * sub-page is created on first use and kept in a field, so later visits reuse the same instance.
 * The subscription list and the app ID label are refreshed just before their pages are pushed.
 */
package com.obnomex.cobi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.appconfig.AppMessages;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.uilib.clouddialog.NavigationPage;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;

final class SettingsMenu extends NavigationPage implements View.OnClickListener {

	View settingsView;
	
	View unusedView;
	View nullView;
	
	View redeemCouponButton;
	View activeAbosButton;
	
	View pushButton;	
	View appIdButton;	
	
	
	View helloMsgButton;
	
	View inAppMsgButton;
	View inAppMsgDivider;
	
	View helloDivider;
	
	
	AppIdDialog appIdDialog;
	
	RedeemCouponDialog couponDialog;
	
	PushSettingsDialog pushDialog;
	
	
	ActiveAbosDialog activeAbosDialog;
	
	public SettingsMenu(Context context) {
		super(context);
		settingsView = LayoutInflater.from(context).inflate(
				R.layout.sett_main, null);

		activeAbosButton = settingsView.findViewById(R.id.settActiveAbosBtn);
		activeAbosButton.setOnClickListener(this);
		
		
		redeemCouponButton = settingsView.findViewById(R.id.settRedeemCouponBtn);
		// The coupon entry and its separator are kept only when PriceConfig.debugEnabled;
		// otherwise both are removed from the layout.
		if(PriceConfig.debugEnabled)
			redeemCouponButton.setOnClickListener(this);
		else
		{
			redeemCouponButton.setVisibility(View.GONE);
			settingsView.findViewById(R.id.settCouponRedeemSeparator).setVisibility(View.GONE);
		}
			
		
		pushButton = settingsView.findViewById(R.id.settPushBtn);
		pushButton.setOnClickListener(this);
		appIdButton = settingsView.findViewById(R.id.settAppIdBtn);
		appIdButton.setOnClickListener(this);
		
		helloMsgButton = settingsView.findViewById(R.id.settHelloMsgBtn);
		helloDivider = settingsView.findViewById(R.id.settHelloBtnDivider);
		
		inAppMsgButton = settingsView.findViewById(R.id.settInAppMsgBtn);
		inAppMsgDivider = settingsView.findViewById(R.id.settInAppMsgBtnDivider);
		
		// The hello entry shows only when the main config has hello messages and at least one of
		// AppMessages' normal, Eol or update messages is non-null.
		if(App.getInstance().getState().getMainJson().getHelloMessages() != null && (AppMessages.getNormalMessage() != null || AppMessages.getEolMessage() != null || AppMessages.getUpdateMessage() != null))
		{
			helloDivider.setVisibility(View.VISIBLE);
			helloMsgButton.setVisibility(View.VISIBLE);	
			
		}
		else
		{
			helloDivider.setVisibility(View.GONE);
			helloMsgButton.setVisibility(View.GONE);
		}
		
		// isInitialized is tested first, so getInstance is reached only after it returns true; an
		// empty message list hides the entry.
		if(InappMessageManager.isInitialized() && InappMessageManager.getInstance().getMessages().size()>0)
		{
			inAppMsgDivider.setVisibility(View.VISIBLE);
			inAppMsgButton.setVisibility(View.VISIBLE);	
		}
		else
		{
			inAppMsgDivider.setVisibility(View.GONE);
			inAppMsgButton.setVisibility(View.GONE);	
		}
	}
	
	@Override
	public View createView() {
		return settingsView;
	}
	
	@Override
	public void onClick(View v) {
		
		// nullView is never assigned here, so it stays null and this test passes for any non-null
		// view.
		if(v != nullView)
		{
			if(v == activeAbosButton)
			{
				final NavigationViewContainer container = getContainer();
	
				if (activeAbosDialog == null) {
					activeAbosDialog = new ActiveAbosDialog(getContext());
				}
				// The page instance is reused, but loadAbos runs on every visit, so the list is
				// rebuilt each time.
				activeAbosDialog.loadAbos();
				
				container.push(activeAbosDialog, true);
			}
			else if(v == redeemCouponButton)
			{
				final NavigationViewContainer container = getContainer();
	
				if (couponDialog == null) {
					couponDialog = new RedeemCouponDialog(getContext());
				}
				container.push(couponDialog, true);
			}
			else if(v == pushButton)
			{
				final NavigationViewContainer container = getContainer();
	
				if (pushDialog == null) {
					pushDialog = new PushSettingsDialog(getContext());
				}
				container.push(pushDialog, true);
			}
			else if(v == appIdButton)
			{
				final NavigationViewContainer container = getContainer();
	
				if (appIdDialog == null) {
					appIdDialog = new AppIdDialog(getContext());
				}
				// Set from Session before every push, so the label shows the current ID even if it
				// changed since the last visit.
				appIdDialog.currentIdText.setText(Session.getInstance().getAppId());
				container.push(appIdDialog, true);
			}
			else if(v == unusedView)
			{
				
			}
		}
	}
}
