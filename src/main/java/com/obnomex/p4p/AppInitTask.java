/*
 * Loads the app's startup configuration in the background and publishes it as an InitResult.
 * initialize resolves the user id and fetches the main config. For each dataset whose server stamp
 * is newer than the stamp stored in Session, or after the companies URL changed, it downloads and
 * stores the fresh body; otherwise it reparses the cached body. A required download that gets a
 * non-ok reply falls back to loadCachedData, while parse or lookup failures go through
 * resetOnError. Online and cached successes end in finishInit, which installs the result on App
 * and starts PostInitThread; onPostExecute installs the returned result again and lets App react.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.c.MediaStore;
import com.obnomex.p4p.appconfig.Catalog;
import com.obnomex.p4p.appconfig.ForceUpdateCheck;
import com.obnomex.p4p.appconfig.CountryPdfPlace;
import com.obnomex.p4p.appconfig.PositionList;
import com.obnomex.p4p.appconfig.ProductList;
import com.obnomex.p4p.appconfig.PurchaseList;
import com.obnomex.paylib.PaymentManager;
import com.obnomex.pdf.PdfReaderConfig;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class AppInitTask extends ExecutorAsyncTask
{

	/**
	 * Null until the slow path in initialize obtains it from PaymentManager; finishInit passes it
	 * to initStorage.
	 */
	protected String userId;
	/**
	 * Set in initialize when the companies URL differs from the one stored under Session key 3; it
	 * forces every dataset below to be refetched and is read again by finishInit.
	 */
	protected boolean languageChanged;
	/**
	 * Taken from the task argument on the normal path, or forced true after Session.init succeeds;
	 * finishInit combines it with languageChanged to request a full reprocess.
	 */
	protected boolean forceReload;

	public AppInitTask(String userId)
	{
		this.userId = userId;
	}

	/**
	 * Rebuilds a result from the bodies cached in Session without network access. Keys 100 and 101
	 * must both be present. Returns the status 2 result after finishInit has run, or status -1
	 * when a required key is missing or any step throws.
	 */
	private InitResult loadCachedData()
	{
		InitResult r;
		// cached main json (100) and pdf places json (101) are required
		if ((Session.getInstance().getString(100, null) != null) && (Session.getInstance().getString(101, null) != null))
		{
			final String mj = Session.getInstance().getString(100, null);
			final String pp = Session.getInstance().getString(101, null);
			final String pj = Session.getInstance().getString(103, null);
			final String impr = Session.getInstance().getString(102, null);
			final String pdj = Session.getInstance().getString(104, null);
			try
			{
				com.obnomex.p4p.appconfig.AppConfig mainJson;
				Catalog pdfPlaces;
				long tim = System.currentTimeMillis();
				// status 2: started from cached data
				r = new InitResult(2);
				mainJson = com.obnomex.p4p.appconfig.AppConfig.fromJson(mj);
				Log.e("SPEED", "ParsedMainJson in: " + (System.currentTimeMillis() - tim));

				tim = System.currentTimeMillis();
				pdfPlaces = Catalog.parse(pp, Session.getInstance().getString(1, "de"));
				Log.e("SPEED", "Parsed PdfPlacesJson in: " + (System.currentTimeMillis() - tim));

				r.setMainJson(mainJson);
				r.setPdfPlaces(pdfPlaces);

				App.getInstance().clearState(r);
				// Each optional dataset is parsed only when its feature flag is on: purchases with
				// dataLoaded, positions with paymentEnabled, products with logEnabled.
				if (AppConfig.dataLoaded)
				{
					r.setPrivacyData(PurchaseList.parse(pj));
				}
				// Uses the same clear, filter, keep order as the online path, and purchase data is
				// set before filterState runs on both paths.
				App.getInstance().filterState(r);
				App.getInstance().keepState(r);
				if (AppConfig.paymentEnabled)
				{
					r.setImpressumData(PositionList.parse(impr));
				}
				if (AppConfig.logEnabled)
				{
					r.setExtraPlaces(ProductList.parse(pdj, pdfPlaces));
				}

				finishInit(r);
			}
			catch (Throwable t)
			{
				// A cache that fails to parse is dropped: the cached bodies and their update
				// stamps are removed and saved, so the next start cannot reuse it and has to fetch
				// again.
				Session.getInstance().remove(100);
				Session.getInstance().remove(101);
				Session.getInstance().remove(2);
				Session.getInstance().remove(103);
				Session.getInstance().remove(7);
				Session.getInstance().remove(102);
				Session.getInstance().remove(6);
				Session.getInstance().remove(104);
				Session.getInstance().remove(10);
				Session.getInstance().save();
				r = new InitResult(-1);
			}
		}
		else
		{
			r = new InitResult(-1);
		}
		return r;
	}

	/**
	 * Runs on the background thread. A non-null Boolean argument together with a known userId
	 * selects the normal path. Otherwise the slow path waits for the account uid and opens the
	 * Session before any dataset is loaded.
	 */
	private InitResult initialize(Boolean... forceInit)
	{
		if (forceInit.length > 0 && forceInit[0] != null && this.userId != null)
		{
			Log.i("AppInitTask", "init NORMAL procedure, userId:" + this.userId);
			forceReload = forceInit[0];
		}
		else
		{
			Log.i("AppInitTask", "init SLOW procedure");
			this.userId = PaymentManager.getInstance().getAccountUid();
			// Polls up to 200 times with 75 ms sleeps, so at most about 15 seconds (200 × 75 ms)
			// pass before it gives up through resetOnError.
			int trials = 200;
			while (userId == null && trials > 0)
			{
				try
				{
					Thread.sleep(75);
				}
				catch (Exception ignored)
				{
				}
				userId = PaymentManager.getInstance().getAccountUid();
				trials--;
				Log.i("AppInitTask", "init SLOW - userId:" + userId + " trials left: " + trials);
			}
			if (this.userId == null)
			{
				App.getInstance().isOffline();
				return resetOnError();
			}
			// When Session.init returns true, a reload is forced and onAppStart runs. The previous
			// result is marked done, so it is no longer pending and cannot be replayed by the
			// check below.
			if (Session.init(App.getInstance().getApplicationContext(), userId, App.getInstance().getKey()))
			{
				this.forceReload = Boolean.TRUE;
				if (App.getInstance().getState() != null)
				{
					App.getInstance().getState().markInitDone();
				}
				App.getInstance().onAppStart();
			}
			else
			{
				InitResult r = App.getInstance().getState();
				// reuse a fresh online result, or a cached one while still offline
				if (((r != null && r.getStatus() == 1 && r.isPending()) && r.getElapsedMillis() < AppConfig.instance.sessionTimeoutMs) || ((r != null && r.getStatus() == 2) && (!Session.isNetworkAvailable())))
				{
					return r;
				}
			}
		}

		com.obnomex.p4p.appconfig.AppConfig mainJson;
		Catalog pdfPlaces;
		InitResult r;
		{
			languageChanged = false;
			// The stored value is null on the first run, and equalsIgnoreCase treats that as
			// different, so a first start counts as a language change.
			if (!AppConfig.instance.companiesUrl.equalsIgnoreCase(Session.getInstance().getString(3, null)))
			{
				languageChanged = true;
				Session.getInstance().putString(3, AppConfig.instance.companiesUrl);
			}

			if (Session.isNetworkAvailable())
			{
				try
				{
					HttpResult<String> mainJsonTextHolder = HttpHelper.get(AppConfig.instance.companiesUrl);
					// A non-ok reply starts a sync for that URL and falls back to the cache; an
					// exception instead resets the whole session.
					if (!mainJsonTextHolder.isOk())
					{
						Session.startSync(AppConfig.instance.companiesUrl);
						return loadCachedData();
					}

					// The selected config is cached under key 100 before anything else, so a later
					// fallback to loadCachedData can use it.
					mainJson = com.obnomex.p4p.appconfig.AppConfig.findByAppId(mainJsonTextHolder.getBody(), AppConfig.instance.getBaseUrl());
					Session.getInstance().putString(100, mainJson.toString());
				}
				catch (Exception e)
				{
					return resetOnError();
				}

				r = new InitResult(1);
				r.setMainJson(mainJson);
				App.getInstance().getApplicationContext();
				final String mavs = AppConfig.instance.getVersion();
				final ForceUpdateCheck check = new ForceUpdateCheck(mainJson);
				// An outdated app version yields status 100, carrying only the main config; all
				// later fetches, finishInit and the Session save are skipped.
				if (check.needsUpdate(mavs))
				{
					r = new InitResult(100);
					r.setMainJson(mainJson);
				}
				else
				{
					final String la = Session.getInstance().getString(1, "de");
					final SimpleDateFormat sdf;
					Date pdft = new Date(0L);
					Date tempDate = new Date(0L);
					Date ppdft = new Date(0L);
					Date rmdft = new Date(0L);
					Date dpdft = new Date(0L);
					Date dprdf = new Date(0L);
					String tstring;
					// A stamp that is missing or fails to parse keeps its epoch default (0 ms)
					// here. For example, a parsed server stamp compared with a missing stored
					// stamp is after it, so the body is fetched.
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					if (AppConfig.dataLoaded)
					{
						try
						{
							tstring = mainJson.getCategoriesJSONUpdate();
							pdft = sdf.parse(tstring);
						}
						catch (Exception ignored)
						{
						}

						try
						{
							tstring = Session.getInstance().getString(7, null);
							tempDate = sdf.parse(tstring);
						}
						catch (Exception ignored)
						{
						}

						// Purchases are refetched only on a language change or a newer categories
						// stamp; otherwise the body stored under key 103 is reparsed.
						if (languageChanged || pdft.after(tempDate))
						{
							// Uses the country entry for the current language, with "de" as
							// fallback; if there is no entry at all, the session is reset.
							CountryPdfPlace u = mainJson.getCountryPdfPlace(la);
							if (u == null)
							{
								u = mainJson.getCountryPdfPlace("de");
							}

							if (u != null)
							{
								try
								{
									HttpResult<String> purchaseJson = HttpHelper.get(u.getPurchasesUrl());
									if (!purchaseJson.isOk())
									{
										Session.startSync(u.getPurchasesUrl());
										return loadCachedData();
									}
									r.setPrivacyData(PurchaseList.parse(purchaseJson.getBody()));
									Session.getInstance().putString(103, purchaseJson.getBody());
									Session.getInstance().putString(7, mainJson.getCategoriesJSONUpdate());
								}
								catch (Exception e)
								{
									return resetOnError();
								}
							}
							else
							{
								return resetOnError();
							}
						}
						else
						{
							try
							{
								r.setPrivacyData(PurchaseList.parse(Session.getInstance().getString(103, null)));
							}
							catch (Exception e)
							{
								return resetOnError();
							}
						}
					}
					try
					{
						tstring = mainJson.getPdfPlacesJSONUpdate();
						pdft = sdf.parse(tstring);
					}
					catch (Exception ignored)
					{
						pdft = new Date(0L);
					}
					try
					{
						tstring = Session.getInstance().getString(2, null);
						ppdft = sdf.parse(tstring);
					}
					catch (Exception ignored)
					{
					}

					try
					{
						tstring = mainJson.getRichmediaIconsZipModified();
						rmdft = sdf.parse(tstring);
					}
					catch (Exception ignored)
					{
					}

					try
					{
						tstring = Session.getInstance().getString(9, null);
						dprdf = sdf.parse(tstring);
					}
					catch (Exception ignored)
					{
					}

					// Icons are fetched when the server's zip stamp is newer than the one under
					// key 9. That stamp is written only after the download and the unzip both
					// succeed, and a throw clears it so the next start tries again; icon failures
					// never stop init.
					if (rmdft.after(dprdf))
					{
						try
						{
							File tmpFile = new File(App.getInstance().getExternalCacheDir(), "rmicons.zip");
							if (HttpHelper.download(mainJson.getRichmediaIconsZipUrl(), tmpFile).isSuccess())
							{
								if (FileUtils.unzip(tmpFile, MediaStore.getInstance().getIconDir(), true))
								{
									Session.getInstance().putString(9, mainJson.getRichmediaIconsZipModified());
								}
							}
						}
						catch (Throwable ignored)
						{
							Session.getInstance().remove(9);
						}
					}

					// The template directory's lastModified serves as its version. If the download
					// and unzip fail, the directory is deleted and init ends with status -1.
					if (mainJson.getAvTemplateZipUrl() != null)
					{
						File tmpDir = PdfReaderConfig.getTemplateDirectory();
						if (tmpDir.lastModified() < mainJson.getAvTemplateZipModifiedTime())
						{
							if (!FileUtils.downloadAndUnzip(mainJson.getAvTemplateZipUrl(), tmpDir, true))
							{
								FileUtils.deleteRecursive(tmpDir);
								r = new InitResult(-1);
								return r;
							}
						}
					}

					// The place list is downloaded with getZipText. After parsing, the same clear,
					// filter, keep order runs before the body (key 101) and its stamp (key 2) are
					// stored.
					if (languageChanged || pdft.after(ppdft))
					{
						CountryPdfPlace u = mainJson.getCountryPdfPlace(la);
						if (u == null)
						{
							u = mainJson.getCountryPdfPlace("de");
						}

						if (u != null)
						{
							try
							{
								HttpResult<String> pplacesJsonTextHolder = HttpHelper.getZipText(u.getPdfPlacesUrl());
								if (!pplacesJsonTextHolder.isOk())
								{
									Session.startSync(u.getPdfPlacesUrl());
									return loadCachedData();
								}

								pdfPlaces = Catalog.parse(pplacesJsonTextHolder.getBody(), la);
								r.setPdfPlaces(pdfPlaces);
								App.getInstance().clearState(r);
								App.getInstance().filterState(r);
								App.getInstance().keepState(r);
								Session.getInstance().putString(101, pplacesJsonTextHolder.getBody());
								Session.getInstance().putString(2, mainJson.getPdfPlacesJSONUpdate());
							}
							catch (Exception e)
							{
								return resetOnError();
							}
						}
						else
						{
							return resetOnError();
						}
					}
					else
					{
						try
						{
							// Both branches either assign pdfPlaces or return, which the products
							// step relies on when it parses products against it.
							pdfPlaces = Catalog.parse(Session.getInstance().getString(101, null), la);
							r.setPdfPlaces(pdfPlaces);
							App.getInstance().clearState(r);
							App.getInstance().filterState(r);
							App.getInstance().keepState(r);
						}
						catch (Exception e)
						{
							return resetOnError();
						}
					}

					if (mainJson.isInAppMsg())
					{
						InappMessageManager.init(mainJson.getInAppMessages(), mainJson.getInAppMessagesConfirm(), AppConfig.cacheVersion);
						InappMessageManager.getInstance().refresh();
					}
					if (AppConfig.paymentEnabled)
					{
						try
						{
							tstring = mainJson.getAdvertisementsJSONUpdate();
							pdft = sdf.parse(tstring);
						}
						catch (Exception ignored)
						{
							pdft = new Date(0L);
						}
						try
						{
							tstring = Session.getInstance().getString(6, null);
							tempDate = sdf.parse(tstring);
						}
						catch (Exception ignored)
						{
							tempDate = new Date(0L);
						}

						if (languageChanged || pdft.after(tempDate))
						{
							CountryPdfPlace u = mainJson.getCountryPdfPlace(la);
							if (u == null)
							{
								u = mainJson.getCountryPdfPlace("de");
							}
							if (u != null)
							{
								try
								{
									HttpResult<String> aboJsonHolder = HttpHelper.get(u.getPositionsUrl());
									// A non-ok reply is not fatal: an empty list is built from
									// null, and the reply body and the stamp are still stored.
									if (aboJsonHolder.isOk())
									{
										PositionList abo = PositionList.parse(aboJsonHolder.getBody());
										r.setImpressumData(abo);
										Session.getInstance().putString(102, aboJsonHolder.getBody());
										Session.getInstance().putString(6, mainJson.getAdvertisementsJSONUpdate());
									}
									else
									{
										final PositionList null_abo = PositionList.parse((String) null);
										r.setImpressumData(null_abo);
										Session.getInstance().putString(102, aboJsonHolder.getBody());
										Session.getInstance().putString(6, mainJson.getAdvertisementsJSONUpdate());
									}
								}
								catch (Exception e)
								{
									return resetOnError();
								}
							}
							else
							{
								return resetOnError();
							}
						}
						else
						{
							try
							{
								r.setImpressumData(PositionList.parse(Session.getInstance().getString(102, null)));
							}
							catch (Exception e)
							{
								return resetOnError();
							}
						}
					}
					if (AppConfig.logEnabled)
					{
						try
						{
							tstring = mainJson.getProductsJSONUpdate();
							pdft = sdf.parse(tstring);
						}
						catch (Exception ignored)
						{
							pdft = new Date(0L);
						}
						try
						{
							tstring = Session.getInstance().getString(10, null);
							dpdft = sdf.parse(tstring);
						}
						catch (Exception ignored)
						{
							// A missing stored stamp defaults to -1 ms, one below the epoch. So
							// even a server stamp that failed to parse (0 ms) counts as newer,
							// because 0 is after -1, and products are fetched whenever none were
							// stored.
							dpdft = new Date(-1L);
						}

						if (languageChanged || pdft.after(dpdft))
						{
							// Without a products URL, an empty list is built from "" and key 104
							// is set to "", while the stamp under key 10 is left unchanged.
							if (mainJson.getProductsJSON() != null && mainJson.getProductsJSON().length() > 0)
							{
								try
								{
									final HttpResult<String> productsJsonHolder = HttpHelper.get(mainJson.getProductsJSON());
									if (!productsJsonHolder.isOk())
									{
										Session.startSync(mainJson.getProductsJSON());
										return loadCachedData();
									}
									else
									{
										// Products are parsed against pdfPlaces, so they depend on
										// the place list loaded above.
										r.setExtraPlaces(ProductList.parse(productsJsonHolder.getBody(), pdfPlaces));
										Session.getInstance().putString(104, productsJsonHolder.getBody());
										Session.getInstance().putString(10, mainJson.getProductsJSONUpdate());
									}
								}
								catch (Exception e)
								{
									return resetOnError();
								}
							}
							else
							{
								try
								{
									r.setExtraPlaces(ProductList.parse("", pdfPlaces));
									Session.getInstance().putString(104, "");
								}
								catch (Exception e)
								{
									return resetOnError();
								}
							}
						}
						else
						{
							try
							{
								r.setExtraPlaces(ProductList.parse(Session.getInstance().getString(104, null), pdfPlaces));
							}
							catch (Exception e)
							{
								return resetOnError();
							}
						}
					}
					// The legal texts and the price list are optional. Each is fetched only if its
					// URL is set and the monitor reports the local copy as stale for its stamp,
					// and any failure is ignored.
					String iu = mainJson.getImpressumUrl();
					String ipdf = mainJson.getImpressumModified();
					try
					{
						tempDate = sdf.parse(ipdf);
					}
					catch (Exception ignored)
					{
						tempDate = new Date(0L);
					}
					if (iu != null && iu.length() > 0)
					{
						if (App.getInstance().getMonitor().isTextStale("impressum.html", tempDate))
						{
							try
							{
								HttpResult<String> impressumTextHolder = HttpHelper.getText(iu);

								if (impressumTextHolder.isSuccess())
								{
									App.getInstance().getMonitor().storeText("impressum.html", impressumTextHolder.getBody(), tempDate);
								}

							}
							catch (Throwable ignored)
							{
								// nothing more todo here...
							}
						}
					}
					String pu = mainJson.getPrivacyUrl();
					String ppdfu = mainJson.getPrivacyModified();
					try
					{
						tempDate = sdf.parse(ppdfu);
					}
					catch (Exception ignored)
					{
						tempDate = new Date(0L);
					}
					if (pu != null && pu.length() > 0)
					{
						if (App.getInstance().getMonitor().isTextStale("privacy.html", tempDate))
						{
							try
							{
								HttpResult<String> privacyTextHolder = HttpHelper.getText(pu);

								if (privacyTextHolder.isSuccess())
								{
									App.getInstance().getMonitor().storeText("privacy.html", privacyTextHolder.getBody(), tempDate);
								}
							}
							catch (Throwable ignored)
							{
								// nothing more todo here...
							}
						}
					}
					App.getInstance().isOffline();
					String pc = mainJson.getAndroidPricesCsvUrl();
					String ppcsv = mainJson.getAndroidPricesCsvModified();
					try
					{
						tempDate = sdf.parse(ppcsv);
					}
					catch (Exception ignored)
					{
						tempDate = new Date(0L);
					}
					if (pc != null && pc.length() > 0)
					{
						if (App.getInstance().getMonitor().isTextStale("prices.csv", tempDate))
						{
							try
							{
								HttpResult<String> pricesTextHolder = HttpHelper.getText(pc);

								if (pricesTextHolder.isSuccess())
								{
									App.getInstance().getMonitor().storeText("prices.csv", pricesTextHolder.getBody(), tempDate);
								}
							}
							catch (Throwable ignored)
							{
								// nothing more todo here...
							}
						}
					}

					// Finishes like the cached path, then saves the Session with the bodies and
					// stamps written above.
					this.finishInit(r);
					Session.getInstance().save();
				}
			}
			else
			{
				// Without network, the cached data is used directly.
				return loadCachedData();
			}
		}
		return r;
	}

	/**
	 * Installs the result on App, then runs the follow-up setup in order: region, payment config,
	 * prices asset, storage for userId and in-app messages. It then does either a session refresh
	 * or a state reprocess, and lastly sends reports and starts PostInitThread.
	 */
	private void finishInit(InitResult r)
	{
		try
		{
			// Any null along this chain is swallowed, which leaves the region unchanged.
			if (r.getItem().getPublication().getProperties().getPrintCountry().equalsIgnoreCase("ch"))
			{
				Session.getInstance().setRegion(AppConfig.instance.updateUrl);
			}
		}
		catch (Throwable ignored)
		{
		}

		// Set here so that PostInitThread, started at the end, reads this result back through App.
		App.getInstance().setState(r);

		System.currentTimeMillis();
		App.getInstance().isOffline();
		PaymentManager.loadConfig(r.getMainJson().getGoogleSubsConfig());
		App.getInstance().getMonitor().loadAsset("prices.csv");
		System.currentTimeMillis();
		App.getInstance().initStorage(this.userId);
		System.currentTimeMillis();
		App.getInstance().flushInappMessages(false);
		System.currentTimeMillis();
		if (AppConfig.refreshSessionOnInit)
		{
			r.refreshResult = App.getInstance().refreshSession(false);
			// Only an online result (status 1) whose app changed becomes status 3, and this early
			// return skips sendReports and PostInitThread.
			if (r.getStatus() == 1)
			{
				if (r.refreshResult != null && r.refreshResult.appChanged)
				{
					// status 3: the shelf has to be opened again
					r.setStatus(3);
					return;
				}
			}
		}
		else
		{
			if (App.getInstance().getIssueStore().getIssues().isEmpty())
			{
				// State is reprocessed only while the issue store is still empty; the reload flag
				// is true after a language change or a forced reload.
				App.getInstance().processState(r, App.getInstance().getIssueStore(), App.getInstance().getDownloadStore(), false, this.languageChanged || this.forceReload);
			}
		}
		App.getInstance().sendReports(true);

		(new PostInitThread(this)).start();

	}

	/**
	 * Resets and saves the whole Session, ignoring any failure, and returns status -1000, which
	 * onPostExecute hands to App.
	 */
	private static InitResult resetOnError()
	{
		try
		{
			Session.getInstance().reset();
			Session.getInstance().save();
		}
		catch (Throwable t)
		{
		}

		return new InitResult(-1000);
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		// The params array must really be a Boolean[] for this cast to succeed; an empty array
		// selects the slow path.
		return initialize((Boolean[]) params);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		final InitResult resInt;
		// The result is installed even when the task was cancelled, but only an uncancelled task
		// lets App handle it.
		super.onPostExecute(resInt = (InitResult) result);

		App.getInstance().setState(resInt);
		if (!this.isCancelled())
		{
			App.getInstance().handleInitResult();
		}
	}

	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
	}
}
