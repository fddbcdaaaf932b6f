/*
 * Base activity for the app's screens. It moves between the home, archive, bookmarks, info and
 * settings screens, owns a shared loading dialog, and ties each screen's resume and pause to push
 * registration and Adjust tracking. isInappFullScreen finishes the activity with no transition. It
 * is the exit path for the back key, for finishFromLayout and for subclasses that lack state.
 * trackPurchaseRevenue maps a purchase's product type to one of four Adjust revenue events.
 */
package com.obnomex.cobi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnFinishedListener;
import com.obnomex.cobispiele.R;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.appconfig.PurchaseDetails;
import com.obnomex.pushlib.PushService;
import com.obnomex.uilib.RateAppHelper;
import com.obnomex.util.gui.StateListener;

public class CBActivity extends P4PActivity implements StateListener {

	private static final String TAG2 = CBActivity.class.getSimpleName();
	
	private ProgressDialog loadingDialog;
	
	private final OnFinishedListener adjustFinishedListener = new TrackingFinishedListener(this);	
	
	/**
	 * Product type 2 reads BuyStateOrdinals.map[1]. A mapped value of 1 to 4 tracks the matching
	 * PriceConfig price and product id, and any other value tracks nothing. A type of 0 would
	 * index -1 and throw; the catch swallows that and any other error, so tracking never breaks
	 * the caller.
	 */
	protected static void trackPurchaseRevenue(PurchaseDetails purchaseDetails) {
	 
		try {

			// the product type selects which revenue entry is tracked
			switch (BuyStateOrdinals.map[purchaseDetails.product.getType() - 1]) {
			
				case 1:
					
					Adjust.trackRevenue(PriceConfig.priceA, PriceConfig.productIdA);
					
					break;
					
				case 2:
					
					Adjust.trackRevenue(PriceConfig.priceB, PriceConfig.productIdB);
					
					break;
				
				case 3:
					
					Adjust.trackRevenue(PriceConfig.priceC, PriceConfig.productIdC);					
					break;
									
				case 4:
					
					Adjust.trackRevenue(PriceConfig.priceD, PriceConfig.productIdD);					
					break;	
					
				default:
					
					break;
					
			}       
			
		} catch (Exception ignored) {
			
		}
	    
	}

	/**
	 * Info and settings finish each other when switching, so only one of the two stays on the back
	 * stack. Settings fades in, while info appears with no animation.
	 */
	public void launchSettingsActivity(View view) {

		this.startActivity(new Intent(this.getApplicationContext(), SettingsActivity.class));

		if (this instanceof InfoActivity) {
			
			this.finish();
		
		}
		
		this.overridePendingTransition(R.anim.fade_in, 0);

	}

	public void launchInfoActivity(View view) {

		this.startActivity(new Intent(this.getApplicationContext(), InfoActivity.class));

		if (this instanceof SettingsActivity) {
		
			this.finish();
		
		}
		
		this.overridePendingTransition(0, 0);

	}

	public void launchArchiveActivity(View view) {

		this.startActivity(new Intent(this.getApplicationContext(), ArchiveActivity.class));

		// Every screen except the main one finishes when opening archive or bookmarks, so the main
		// screen stays below and the other screens replace each other.
		if (!(this instanceof MainActivity)) this.finish();
		
		this.overridePendingTransition(0, 0);

	}
	
	public void launchBookmarksActivity(View view) {

		this.startActivity(new Intent(this.getApplicationContext(), BookmarksActivity.class));

		if (!(this instanceof MainActivity)) this.finish();
		
		this.overridePendingTransition(0, 0);

	}

	public void launchFeedback(View view) {

		this.sendSupportEmail(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate);

	}

	public void launchHomeActivity(View view) {

		this.startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
		
		this.overridePendingTransition(0, 0);

	}

	/**
	 * Looks the view up by id and disables it.
	 */
	protected final void disableButton(int resId, boolean active) {

		View btnViewParent = this.findViewById(resId);

		btnViewParent.setEnabled(false);

	}

	@Override
	protected void onPause() {

		super.onPause();

    	// Registering here and unregistering in onPause keeps each activity registered only
    	// between resume and pause.
    	GCMIntentService.unregisterActivity(this);

		Adjust.onPause();

	}

	@Override
	protected void onResume() {
		
		super.onResume();

    	GCMIntentService.registerActivity(this);
    	
		// Clears any shown push notification whenever a screen comes to the front.
		PushService.clearNotification(this);
    	
		Adjust.onResume(this);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is consumed: the activity finishes with no transition, and returning true
		// stops the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			this.isInappFullScreen();
			
			return true;
			
		}
		
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected final void showUpdateDialog(String title, String description, String updateUrl) {

		// Only the description is shown and the dialog cannot be cancelled, so the user must press
		// OK, whose listener gets updateUrl.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(description);

		builder.setPositiveButton(R.string.ok, new UrlDialogClickListener(this, updateUrl));

		builder.setCancelable(false);

		builder.create().show();

	}

	protected final void isInappFullScreen() {

		this.finish();

		this.overridePendingTransition(0, 0);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
		
		// Built here so that showProgress and hideProgress can use it once super.onCreate has
		// returned in a subclass.
		this.loadingDialog = new ProgressDialog(this);
		
		this.loadingDialog.setMessage(this.getText(R.string.appLoading));
		
		this.loadingDialog.setIndeterminate(true);
		
		this.loadingDialog.setCanceledOnTouchOutside(false);

		this.loadingDialog.setOnCancelListener(new DialogCancelListener(this));

	}

	@Override
	public final void showProgress() {
		
		// The null check covers calls made before onCreate has built the dialog.
		if (this.loadingDialog != null) this.loadingDialog.show();
		
	}

	@Override
	public final void hideProgress() {
		
		// Dismisses only while showing, so a call with the dialog already closed does nothing.
		if (this.loadingDialog != null && this.loadingDialog.isShowing()) this.loadingDialog.dismiss();
		
	}

	@Override
	public void onUserInteraction() {

		super.onUserInteraction();
		
		RateAppHelper.onUserInteraction(this);
		
	}
	
	/**
	 * Has the public void method shape with a View parameter that an android:onClick attribute
	 * calls.
	 */
	public void finishFromLayout(View view) {
		
		this.isInappFullScreen();

	}

}
