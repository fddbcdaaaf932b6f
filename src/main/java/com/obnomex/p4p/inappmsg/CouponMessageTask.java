/*
 * Turns a coupon message into a local HTML page. It redeems the message's couponCode extra through
 * PrintAboApi and syncs the returned subscriptions into the app. It then downloads the HTML
 * template named by the message text, fills its placeholders from the matching store purchases,
 * and writes the result as index.html in the message directory. On success the message type
 * becomes HTML, and onPostExecute asks the current activity to show new messages. Every failure
 * returns false. requeue decides whether the message is also confirmed at the server: this happens
 * for a missing code, an empty access list or an unexpected error, but not for a failed
 * access-list call or template download.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.res.Strings;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.ExecutorAsyncTask;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.p4p.Result;
import com.obnomex.p4p.appconfig.Catalog;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.appconfig.OneTimePurchase;
import com.obnomex.p4p.appconfig.ProductGroup;
import com.obnomex.p4p.appconfig.StorePurchase;
import com.obnomex.p4p.appconfig.SubscriptionPurchase;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Vector;

public final class CouponMessageTask extends ExecutorAsyncTask {
	
	/**
	 * Only messages[0] is used. An empty array throws inside the try and reaches requeue with a
	 * null message, which confirms nothing.
	 */
	private Boolean buildCouponMessage( InappMessage... messages )
	{
		InappMessage message = null;
		FileOutputStream out = null;
		try
		{
			message = messages[0];
			
			String couponCode = message.getExtra( "couponCode", null );
			// A message with no couponCode extra is confirmed at the server and reported as a
			// failure.
			if( couponCode == null)
				return requeue(message, true);
			
			Result result = PrintAboApi.fetchAccessList( couponCode );
			
			// A failed lookup returns without confirming, so the message's confirmed state is left
			// as it was.
			if( ! result.success)
				return requeue(message, false);
			
			// A successful lookup with no entries is treated as a coupon that grants nothing: the
			// message is confirmed and no page is built.
			if( result.data == null || ((Vector) result.data).isEmpty())
				return requeue(message, true);
			
			// sync abonnements
			{
				Vector abos = (Vector) result.data;
				App.getInstance().syncAbos(abos);
			}
			
			// The coupon strings are format patterns. couponSub takes the group name, days, start
			// date and end date. couponPdfPlace takes the group name. The two issue patterns take
			// the issue name and the formatted release date.
			SimpleDateFormat df = new SimpleDateFormat( App.getInstance().getString( Strings.couponDateFormat));
			String couponSub = App.getInstance().getString( Strings.couponSubscription);
			String couponPdfPlace = App.getInstance().getString( Strings.couponPdfPlace );
			String couponIssue1 = App.getInstance().getString( Strings.couponSingleIssue );
			String couponIssue2 = App.getInstance().getString( Strings.couponSingleIssues );
			
			// The message text holds the template's URL.
			HttpResult< String > htmlResult = HttpHelper.get( message.getText());
			
			if( ! htmlResult.isSuccess())
				return requeue(message, false);
			
			Catalog catalog = App.getInstance().getState().getPdfPlaces();
			
			StringBuilder issues = new StringBuilder();
			StringBuilder pdfPlaces = new StringBuilder();
			
			String singlePdfPlace = null;
			String singleIssue = null;
			String cCouponDays = null;
			String cCouponAboStartDate = null;
			String cCouponAboEndDate = null;
			
			for( StorePurchase p : App.getInstance().getIssueStore().getPurchases())
			{
				// Only purchases whose product id is exactly the configured coupon prefix followed
				// by this coupon code are used. For example, with prefix P and code C the id must
				// equal PC.
				if( p.getProductId().equals( AppConfig.instance.couponPrefix + couponCode))
				{
					if( p instanceof SubscriptionPurchase )
					{
						SubscriptionPurchase sp = (SubscriptionPurchase) p;
						
						ProductGroup pa = catalog.getGroupById( sp.getDbId());
						
						// Only the first subscription fills the single-place text and the day and
						// date fields, while every subscription adds one entry to the place list.
						// For example, a subscription with quantity 30 sets COUPON_DAYS to "30",
						// and a missing start or end date becomes an empty string.
						if( singlePdfPlace == null)
						{
							cCouponDays = Integer.toString( sp.getQuantity());
							cCouponAboStartDate = sp.getDate() == null ? "" : df.format( sp.getDate());
							cCouponAboEndDate = sp.getEndDate() == null ? "" : df.format( sp.getEndDate());
							
							singlePdfPlace = String.format( couponSub, pa.getName(), cCouponDays, cCouponAboStartDate, cCouponAboEndDate );
						}
						pdfPlaces.append( String.format( couponPdfPlace, pa.getName() ));
					}
					else
						if( p instanceof OneTimePurchase  )
						{
							OneTimePurchase otp = (OneTimePurchase) p;
							
							// The issue is looked up in the catalog using the purchase's quantity
							// value as the document id.
							Issue i = catalog.getDocumentById( otp.getQuantity());
							
							// The first issue fills the single-issue text, and every issue appends
							// one entry to the issue list.
							if( singleIssue == null)
								singleIssue = String.format( couponIssue1, i.getName(), df.format( i.getReleaseDate()));
							
							issues.append( String.format( couponIssue2, i.getName(), df.format( i.getReleaseDate())));
						}
				}
			}
			
			String html = htmlResult.getBody();
			// A placeholder with no matching purchase is replaced by an empty string, so none of
			// the seven markers handled here survive into the page.
			html = cCouponDays == null ? html.replace( "{{COUPON_DAYS}}", "") : html.replace( "{{COUPON_DAYS}}", cCouponDays);
			html = cCouponAboStartDate == null ? html.replace( "{{COUPON_ABO_START_DATE}}", "") : html.replace( "{{COUPON_ABO_START_DATE}}", cCouponAboStartDate);
			html = cCouponAboEndDate == null ? html.replace( "{{COUPON_ABO_END_DATE}}", "") : html.replace( "{{COUPON_ABO_END_DATE}}", cCouponAboEndDate);
			html = singlePdfPlace == null ? html.replace( "{{COUPON_PDF_PLACE}}", "") : html.replace( "{{COUPON_PDF_PLACE}}", singlePdfPlace );
			html = singleIssue == null ? html.replace( "{{COUPON_SINGLE_ISSUE}}", "") : html.replace( "{{COUPON_SINGLE_ISSUE}}", singleIssue );
			html = html.replace( "{{COUPON_SINGLE_ISSUES}}", issues.toString());
			html = html.replace( "{{COUPON_PDF_PLACES}}", pdfPlaces.toString());
			
			File targetDir = message.getDirectory();
			// The result of mkdirs is not checked. If it fails, the error appears when the file is
			// created or opened and ends in requeue with confirm.
			if( ! targetDir.isDirectory() )
			{
				targetDir.mkdirs();
			}
			
			File indexFile = new File( targetDir, "index.html");
			if( ! indexFile.exists())
				indexFile.createNewFile();
			
			// Opening the stream truncates any earlier index.html, and the page is written as
			// UTF-8.
			out = new FileOutputStream( indexFile);
			OutputStreamWriter writer = new OutputStreamWriter( out, "utf-8");
			
			PrintWriter printWriter = new PrintWriter( writer);
			
			printWriter.print( html);
			
			printWriter.flush();
			// Closing the PrintWriter also closes out, so the second close in finally has no
			// further effect.
			printWriter.close();
			
			// Setting the type to HTML lets InappMessage.getFileUrl return this file. The change
			// is not saved to the cache here.
			message.setType( "HTML" );
			return true;
		}
		catch( Throwable t)
		{
			// Any other error also confirms the message at the server and reports failure.
			return requeue(message, true);
		}
		finally
		{
			// This close is best-effort: any error here is ignored, including out still being null
			// when the failure came before the file was opened.
			try { out.close();
			} catch( Throwable t2) {}
		}
	}
	
	/**
	 * Always returns false, so callers can return its result directly. confirm selects whether the
	 * message is also confirmed at the server through the manager.
	 */
	private static boolean requeue( InappMessage message, boolean confirm)
	{
		if( message != null && confirm)
			InappMessageManager.getInstance().confirmMessage( null, message);
		return false;
	}
	
	@Override
	protected final Object doInBackground( Object... messages )
	{
		return buildCouponMessage( (InappMessage[]) messages);
	}
	
	@Override
	protected final void onPostExecute( Object messages )
	{
		// New messages are shown only after a page was built, and any error from the activity call
		// is ignored.
		if( (Boolean) messages )
		{
			try
			{
				App.getInstance().getActivity().layoutShowNewInappMessages( null );
			}
			catch( Throwable t)
			{
			}
		}
	}
}
