/*
 * Shows one issue for sale: its cover, release date and info text, offers loaded from the payment
 * manager, a preview download and a data-policy link. onCreate reads the current issue from app
 * state, starts the cover thumbnail and asks PaymentManager for the publication's visible
 * products. onProductsLoaded later fills the offer list and the single-purchase button. A purchase
 * runs through App.startPurchase and ends in onPurchaseResult, which clears the purchasing flag.
 * The preview either opens at once or follows a ZipTask whose progress callbacks drive the
 * progress bar and open the preview when done.
 */
package com.obnomex.cobi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.appconfig.PurchaseDetails;
import com.obnomex.paylib.PaymentManager;
import com.obnomex.paylib.Product;
import com.obnomex.paylib.ProductsListener;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.uilib.RateAppHelper;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.download.ZipTask;
import com.obnomex.util.download.ZipTaskProgressListener;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbFilter;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class BuyActivity extends CBActivity implements View.OnClickListener, ProductsListener, PurchaseListener, ZipTaskProgressListener, ThumbFilter {

	View previewButton;

	ProgressBar previewProgress;

	ZipTask downloadTask;

	BuyAboAdapter aboAdapter;

	View dataPolicyButton;

	Button singlePurchaseButton;

	ListView aboList;

	Thumb coverLoader;

	ImageView coverImage;

	Issue issue2;

	TextView issueDateText;

	TextView issueDateText2;

	TextView infoText;

	String issueDateTemplate;

	String issueDateText3;

	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Set when a single purchase starts and cleared in onPurchaseResult. While it is set, further
	 * taps on the purchase button are ignored.
	 */
	boolean purchasing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (App.getInstance().getState() == null) {
			
			super.isInappFullScreen();

			return;
			
		}
		
		super.setContentView(R.layout.act_buy);

		issue2 = App.getInstance().getState().getItem();

		// A missing app state and a missing current issue both finish the activity before any
		// listener or view field is wired.
		if (issue2 == null) {
			
			super.isInappFullScreen();

			return;
			
		}

		singlePurchaseButton = (Button) this.findViewById(R.id.buySinglePurchaseBtn);

		singlePurchaseButton.setOnClickListener(this);

		dataPolicyButton = this.findViewById(R.id.buyDataPolicyBtn);

		dataPolicyButton.setOnClickListener(this);

		previewButton = this.findViewById(R.id.buyPreviewBtn);
		
		previewButton.setOnClickListener(this);

		issueDateText = (TextView) this.findViewById(R.id.buyIssueDateTextView);

		issueDateText2 = (TextView) this.findViewById(R.id.buyIssueDateTextView2);

		infoText = (TextView) this.findViewById(R.id.buyInfoTextTextView);

		previewProgress = (ProgressBar) this.findViewById(R.id.buyPreviewProgress);

		aboList = (ListView) this.findViewById(R.id.buyAboListView);

		coverImage = (ImageView) this.findViewById(R.id.buyCoverImageView);

		// The thumb key is the issue base path plus the PDF update time in milliseconds, so a
		// different update time gives a different key. This activity is passed as the ThumbFilter.
		coverLoader = ThumbsManager.getInstance().getThumb2(issue2.getBasePath(false), Long.toString(issue2.getPdfUpdate().getTime()), this);

		Bitmap thumb = coverLoader.getBitmap2();

		// A bitmap that is already loaded is shown at once; otherwise the image stays empty until
		// accept is called with this thumb.
		if (thumb != null) coverImage.setImageBitmap(thumb);

		issueDateTemplate = getString(R.string.buyIssueDateTextTemplate);

		Calendar cal = Calendar.getInstance();

		cal.setTime(issue2.getReleaseDate());

		// The template gets the medium-length weekday name and the date in dd.MM.yyyy form, and
		// the same text goes into both date views.
		issueDateText3 = String.format(issueDateTemplate, DateUtils.getDayOfWeekString(cal.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM), dateFormat.format(cal.getTime()));

		issueDateText.setText(issueDateText3);

		issueDateText2.setText(issueDateText3);

		infoText.setText(issue2.getPublication().getProperties().getInfoText());

		PaymentManager paymentManager = PaymentManager.getInstance();

		List<String> productIds = com.obnomex.p4p.appconfig.Product.toProductIds(issue2.getPublication().getVisibleProducts());

		Session.getInstance().getLocaleCode();

		// Results arrive in onProductsLoaded, and aboAdapter stays null until then.
		paymentManager.loadProducts(this, productIds);

	}

	@Override
	protected void onPause() {

		super.onPause();

		// While paused the task is given a null listener, and onResume gives it this activity
		// again.
		if (downloadTask != null) downloadTask.addProgressListener((ZipTaskProgressListener) null);

	}

	@Override
	protected void onResume() {

		super.onResume();

		if (downloadTask != null) downloadTask.addProgressListener(this);

	}

	@Override
	public void onClick(View v) {

		 if (v == singlePurchaseButton) {

			 if (!purchasing) {

				 super.showProgress();

				 purchasing = true;

				 // The header item's product and purchase go both to the purchase call and into
				 // the PurchaseDetails built with this issue.
				 App.getInstance().startPurchase(this, this, aboAdapter.headerItem.product, aboAdapter.headerItem.purchase, new PurchaseDetails(aboAdapter.headerItem.product, issue2, aboAdapter.headerItem.purchase));

			 }

		 } else if (v == dataPolicyButton) {
			 
			 // The string in PriceConfig.pendingProductId is opened as a URL through a view
			 // intent; when it is null, nothing happens.
			 String privacyUrl = PriceConfig.pendingProductId;
			 
			 if (privacyUrl != null) {
				 
				 Intent intent = new Intent(Intent.ACTION_VIEW);

				 intent.setData(Uri.parse(privacyUrl));

				 this.startActivity(intent);
				 
			 }
			 
		 } else if (v == previewButton) {

			Adjust.trackEvent(PriceConfig.previewEventToken);

			ZipDirectory zipDir = App.getInstance().createPreviewTask(issue2);

			// State 3 on the preview ZIP opens the preview at once with the preview flag true. Any
			// other state swaps the button for the progress bar and follows a task acquired from
			// the ZIP directory.
			if (zipDir.getState() == 3) {

				this.openIssuePdf(issue2, 0, true);

			} else {

				previewButton.setVisibility(View.INVISIBLE);

				previewProgress.setVisibility(View.VISIBLE);

				downloadTask = zipDir.acquireTask(false);

				downloadTask.addProgressListener(BuyActivity.this);

				downloadTask.isFinished();

			}

		 }

	}

	@Override
	public final boolean accept(Thumb thumb) {

		// Only the cover thumb updates the image, and returning true accepts every thumb.
		if (this.coverLoader == thumb) this.coverImage.setImageBitmap(thumb.getBitmap2());

		return true;

	}

	@Override
	public final void onProductsLoaded(List<Product> products) {

		aboAdapter = new BuyAboAdapter(this, products);

		// With no header item there is no single purchase, so the button is hidden; otherwise it
		// reads description, colon, SKU.
		if (aboAdapter.headerItem != null) {

			singlePurchaseButton.setText(aboAdapter.headerItem.product.getDescription() + ": " + aboAdapter.headerItem.purchase.getSku());

		} else {

			singlePurchaseButton.setVisibility(View.INVISIBLE);

		}

		this.aboList.setAdapter(this.aboAdapter);

		this.aboList.setOnItemClickListener(this.aboAdapter);

	}

	@Override
	public final void onStarted(ZipTask task) {

		this.previewButton.setVisibility(View.VISIBLE);

		this.previewProgress.setVisibility(View.INVISIBLE);

	}

	@Override
	public final void onProgress(ZipTask task, int state, int description) {

		// Callbacks for other ZIPs are ignored. Below state 1000 the bar shows task.getProgress()
		// out of 1000, so a progress of 250 fills a quarter of it. A state of 1000 or more
		// restores the button and opens the preview.
		if (task.getZip() == downloadTask.getZip()) {

			if (state < 1000) {

				this.previewButton.setVisibility(View.INVISIBLE);

				this.previewProgress.setVisibility(View.VISIBLE);

				this.previewProgress.setMax(1000);

				this.previewProgress.setProgress(task.getProgress());

			} else {

				this.previewButton.setVisibility(View.VISIBLE);

				this.previewProgress.setVisibility(View.INVISIBLE);

				this.openIssuePdf(this.issue2, 0, true);

			}

		}

	}

	@Override
	public final void onPurchaseResult(Product product, boolean success, Object result) {

		if (success) {

			// On success the rate-app helper is told and the purchase is processed and its revenue
			// tracked. Then the loading dialog is hidden and the activity finishes.
			RateAppHelper.onLaunch(this);
			App.getInstance().processAction((PurchaseDetails) result, product.getTitle(), true);
			this.trackPurchaseRevenue((PurchaseDetails) result);
			super.hideProgress();
			this.isInappFullScreen();

		} else {

			// Failure is handled by PaymentFailedRunnable2, run on the UI thread.
			this.runOnUiThread(new PaymentFailedRunnable2(this));

		}

		// Cleared in both branches, so the button works again after a failed purchase.
		purchasing = false;

	}

}
