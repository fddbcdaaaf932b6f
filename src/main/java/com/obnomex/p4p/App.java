/*
 * Acts as the process-wide hub of the reader app: it keeps the singleton, the current
 * initialization result and two encrypted local stores, one for purchase entitlements (issueStore)
 * and one for downloaded issues (downloadStore). Startup runs in a set order: onCreate installs
 * the config and the singleton, initApp prepares caches and the payment library, startInit or
 * startInitWithKey launch an AppInitTask, and handleInitResult turns the result into dialogs or a
 * listener callback. Store callbacks record purchases through processAction, handleSubscription or
 * scheduleAbo, and flushInappMessages then checks unfinished entries with the server, on a
 * VectorThread or inline. applyState rebuilds entitlements from the server's payments list, and
 * downloadIssue and sendReports track downloads and upload entitlement records.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.obnomex.R;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.appconfig.ItemComparators;
import com.obnomex.p4p.appconfig.CachedItem;
import com.obnomex.p4p.appconfig.DateRange;
import com.obnomex.p4p.appconfig.EditionDownload;
import com.obnomex.p4p.appconfig.ExpiringPurchase;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.appconfig.ItemCache;
import com.obnomex.p4p.appconfig.ItemFilter;
import com.obnomex.p4p.appconfig.OneTimePurchase;
import com.obnomex.p4p.appconfig.PeriodType;
import com.obnomex.p4p.appconfig.Product;
import com.obnomex.p4p.appconfig.ProductDetails;
import com.obnomex.p4p.appconfig.ProductGroup;
import com.obnomex.p4p.appconfig.PurchaseDetails;
import com.obnomex.p4p.appconfig.StorePurchase;
import com.obnomex.p4p.appconfig.SubscriptionCache;
import com.obnomex.p4p.appconfig.SubscriptionPurchase;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.p4p.sso.SsoSession;
import com.obnomex.paylib.AccountListener;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.paylib.PaymentManager;
import com.obnomex.pdf.PpdStartListener;
import com.obnomex.pushlib.PushRegistrar;
import com.obnomex.util.AppLog;
import com.obnomex.util.DateUtils;
import com.obnomex.util.ProcessUtils;
import com.obnomex.util.TextAssetStore;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.download.ZipDownloadManager;
import com.obnomex.util.download.ZipTask;
import com.obnomex.util.download.ZipTaskListener;
import com.obnomex.util.gui.ActivityTask;
import com.obnomex.util.bitmapcache.ImageCache;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Subclasses must supply createConfig and getResourceString. Store account callbacks, sign-in
 * changes and zip task completion all come back to this object through the implemented interfaces.
 */
public abstract class App extends Application implements RefreshCallback,AccountListener,ZipTaskListener {
    /**
     * Set in onCreate, so it stays null until then. Every static helper and every use of instance
     * below depends on onCreate having run first.
     */
    private static App instance=null;
    protected static int maxAgeDays=7;
    /**
     * Upper bound on InitResult.getAttempts for reusing a retryable result in startInit and
     * startInitWithKey. With 3, attempts 0 to 2 are re-handled and a 4th call starts a new task.
     */
    public static int maxRetries=3;
    public static int expiryDays=90;
    protected static boolean isDebug=false;

    /**
     * handleInitResult calls onUpdate on this listener. When it is null, a DocumentReadyTask is
     * posted to the activity instead.
     */
    private UpdateListener initListener;
    private TextAssetStore monitor;
    private P4PActivity activity;

    /**
     * Created and loaded in initStorage. processAction, flushInappMessages, downloadIssue and the
     * other purchase paths dereference it without a check, so initStorage must run before any of
     * them.
     */
    private ItemCache issueStore;
    private SubscriptionCache downloadStore;
    /**
     * Replaced by setState and read by almost every server call here. handleInitResult replaces a
     * null value with InitResult(-1000).
     */
    private InitResult initState;

    /**
     * Holds one worker thread, so submitted tasks run one at a time in submission order.
     */
    private static ExecutorService executor= Executors.newSingleThreadExecutor();

    /**
     * startInit only creates a task while this is null, so the field blocks overlapping
     * initializations. handleInitResult clears it when the result is not complete, which lets the
     * next startInit retry.
     */
    ExecutorAsyncTask<Boolean,Void,InitResult> initTask=null;

    /**
     * Filled on the first startInit from the Android id plus the SD card CID. initStorage mixes it
     * into the key derivation for both stores and for the push registrar.
     */
    protected String storageKey=null;
    /**
     * Guards initApp so its setup runs at most once per App instance.
     */
    private boolean initialized=false;
    /**
     * Non-null while a VectorThread is verifying purchases. processInappMessages clears it at the
     * end, and flushInappMessages will not start a second run while it is set.
     */
    private Thread messageThread =null;
    /**
     * Works like messageThread for download reports: set in sendReports and cleared at the end of
     * reportDownloads.
     */
    private Thread reportThread =null;
    private Class<?> activityClass =null;
    private SsoSession ssoSession;
    /**
     * handleInitResult shows this dialog and then clears it. If it is null, the call throws and
     * the exception is swallowed.
     */
    ExitDialog pendingTask =null;
    /**
     * Lazy cache for isFeatureEnabled. handleInitResult sets it back to null so the next lookup
     * re-reads the features from the new config.
     */
    private HashSet<String> enabledFeatures=null;

    public App() {
        super();
    }

    /**
     * Attaches an existing Application as the base context, so every Context call on this object
     * is delegated to it.
     */
    public App(Application previous) {
        this.attachBaseContext(previous);
    }

    public static Date currentDate(){
        return new Date();
    }

    /**
     * Integer division truncates, so 1999 ms gives 1 second, not 2.
     */
    public static long currentTimeSeconds(){
        return System.currentTimeMillis()/1000;
    }

    public static void notifyDocAccessUpdated() {
        EventBus.post("evDocAccessUpdated",null);
    }

    /**
     * Static, so it can only be hidden, not overridden. Because it returns false, processAction
     * sets allow to true and skips the immediate server check of new purchases.
     */
    protected static boolean isFreeMode(){
        return false;
    }



    private boolean hasSso(){
        return this.ssoSession!=null;
    }

    /**
     * Returns null and starts nothing when the store product's uid differs from the target id,
     * ignoring case. When they match, the id is rewritten with PaymentManager.appendConfigValue,
     * the custom data is cleared, and the method returns whatever PaymentManager.startPurchase
     * returns.
     */
    public static String startPurchase(Activity activity,
                                       PurchaseListener listener,
                                       Product targetProd ,
                                       com.obnomex.paylib.Product purchaseProd,
                                       Object state) {


        String result=null;
        // only a store product with the same id is purchased
        if (purchaseProd.getUid().equalsIgnoreCase(targetProd.getProductId())) {
            purchaseProd.setId(PaymentManager.getInstance().appendConfigValue(targetProd.getProductId()));
            purchaseProd.setCustomData(null);
            result = PaymentManager.getInstance().startPurchase(activity,listener,purchaseProd,state);
        }
        return result;
    }


    /**
     * Walks every downloaded zip directory and reads its directory name as an issue id. The id is
     * looked up first in the current catalog and then in downloadStore. An unknown id has its
     * files deleted; a known issue rejected by cfg is also removed from downloadStore, and its
     * bookmark group is dropped. A non-numeric directory name throws NumberFormatException, which
     * is caught, so that directory is left alone.
     */
    private synchronized void removeStaleIssues(ItemFilter cfg) {
        for (ZipDirectory zip : ZipDownloadManager.getInstance().listZips()) {
            try{
                int issueId = Integer.parseInt(zip.getDirectoryName());
                Issue entry = null;

                entry = initState.getPdfPlaces().getDocumentById(issueId);
                if (entry==null){
                    entry=getDownloadStore().getSubscription(issueId);
                }

                if (entry == null) {
                    zip.delete();
                }
                else {
                    if (!cfg.accepts(entry)) {
                        App.getInstance().getDownloadStore().removeSubscription(entry);
                        zip.delete();
                        if (PageStore.getInstance() != null) {
                            PageStore.getInstance().removeGroup(entry.getIssueId());
                        }
                    }
                }
            }
            catch (Throwable t){
            }
        }
    }



    /**
     * Verifies one unfinished purchase with PrintAboApi.fetchSubscriptionStatus and applies the
     * answer to the entry in place. The period argument is the day span for subscriptions, 1 for
     * one-time purchases and 0 for expiring ones. The fourth argument is the start issue id, the
     * quantity or the version. Entry types other than the three handled return false.
     */
    private boolean processPendingEntry(StorePurchase entry){
        boolean status=false;
        if (entry instanceof SubscriptionPurchase){
            SubscriptionPurchase pe=(SubscriptionPurchase) entry;
            // The span from purchase date to end date is sent as the period length, together with
            // the start issue found below.
            int days=ItemCache.daysBetween(pe.getDate(),pe.getEndDate());
            ProductGroup pg=this.initState.getPdfPlaces().getGroupById(pe.getDbId());
            // If the group is no longer in the catalog, the entry counts as verified and no
            // request is sent.
            if (pg==null) {
                status=true;
            }
            else {
                Issue startIssue = pg.findClosestDocument(pe.getDate());
                // Stays 0 when no issue lies near the purchase date, and 0 is then sent as the
                // start issue id.
                int startIssueId=0;
                if (startIssue!=null){
                    startIssueId=startIssue.getIssueId();
                }

                Result<Subscription> result = PrintAboApi.fetchSubscriptionStatus(
                        pe.getProductId(),
                        days,
                        pe.getDbId(),
                        startIssueId,
                        pe.getDate(),
                        pe.getTransactionId(),
                        this.initState.getMainJson().getPaymentsBuyV2(),
                        pe.getGpToken(),
                        pe.getOriginalProductId(),
                        pe.getPriceAmount(),
                        pe.getPriceCurrency()
                );
                if (result.success && result.data.trial) {
                    pe.applyResult(result.data);
                    status=result.data.isActive();
                }
                // Outcomes: a trial result is applied and its isActive value is returned. An
                // inactive non-trial result is applied unless it is marked deleted, and false is
                // returned. An active non-trial result leaves the entry untouched, and status
                // stays false.
                if (result.success){
                    if (result.data.trial){
                        pe.applyResult(result.data);
                        status=result.data.isActive();
                    }
                    else {
                        if (!result.data.isActive()){
                            if (!result.data.deleted){
                                pe.applyResult(result.data);
                            }
                            status=false;
                        }
                    }
                }
                else{
                    status=false;
                }

            }
        }
        else if (entry instanceof OneTimePurchase){
            OneTimePurchase pe=(OneTimePurchase) entry;
            Result<Subscription> result = PrintAboApi.fetchSubscriptionStatus(
                    pe.getProductId(),
                    1,
                    pe.getDbId(),
                    pe.getQuantity(),
                    pe.getDate(),
                    pe.getTransactionId(),
                    this.initState.getMainJson().getPaymentsBuyV2(),
                    pe.getGpToken(),
                    pe.getOriginalProductId(),
                    pe.getPriceAmount(),
                    pe.getPriceCurrency()
            );
            // One-time purchases return true only for an active trial. For non-trial results the
            // entry is updated only when it is neither active nor deleted, and the method returns
            // false.
            if (result.success){
                if (result.data.trial){

                    pe.applyResult(result.data);
                    status=result.data.isActive();
                }
                else{
                    if (!(result.data.isActive() || result.data.deleted)){
                        pe.applyResult(result.data);
                    }
                }
            }
        }
        else if (entry instanceof ExpiringPurchase){
            // No token or price data is sent for expiring purchases. Only a successful trial
            // answer consumes the entry and returns true.
            ExpiringPurchase ep=(ExpiringPurchase) entry;
            Result<Subscription> result = PrintAboApi.fetchSubscriptionStatus(
                    ep.getProductId(),
                    0,
                    ep.getDbId(),
                    ep.getVersion(),
                    ep.getDate(),
                    ep.getTransactionId(),
                    this.initState.getMainJson().getPaymentsBuyV2(),
                    null,null,null,null
            );
            if (result.success && result.data.trial){
                ep.markConsumed();
                status=true;
            }
            else{
                status=false;
            }
        }
        return status;
    }

    /**
     * Turns a store-reported subscription into a date-range entitlement for the product's
     * publication. If no latest document exists, the end is the given end, or else the install
     * date shifted by one unit; when that shifted date falls before start, nothing is added.
     * Otherwise start is pulled back to the latest release date, so a start after that release
     * still covers the latest issue. A null end becomes that release shifted by one unit, and the
     * range is added only when end is not before start. Any exception returns false.
     */
    private synchronized boolean scheduleAbo(String productId, String txId, Date start, Date end) {
        boolean status=false;
        try{
            Product product=initState.getPdfPlaces().findProduct(productId);
            if (product!=null) {

                // Types NONE to SINGLE are not date ranges and are ignored.
                switch (product.getType()) {
                    case PeriodType.NONE:
                    case PeriodType.TRIAL:
                    case PeriodType.WEEK:
                    case PeriodType.SINGLE:
                        break;
                    default:
                        Issue current = product.getPlace().getLatestDocument();
                        if (current==null) {
                            Date refTime=end;
                            if (refTime==null) {
                                Session.getInstance();
                                refTime= DateUtils.shift(Session.getInstallDate(), 1);
                                if (refTime.before(start)) {
                                    break;
                                }
                            }
                            // With no documents yet, the range is stored as given (or as derived
                            // above), without clamping.
                            issueStore.addAbo(product.getPlace(), start, refTime, txId);
                            status=true;
                        } else {
                            if (start.after(current.getReleaseDate())) {
                                start = current.getReleaseDate();
                            }
                            if (end == null) {
                                end = DateUtils.shift(current.getReleaseDate(), 1);
                            }
                            if (end.before(start) == false) {
                                issueStore.addAbo(product.getPlace(), start, end, txId);
                                status=true;
                            }
                        }
                        break;
                }
            }
        }
        catch (Throwable t){
        }
        return status;
    }

    /**
     * Returns true at once when issueStore already holds this product id, so repeated store
     * callbacks add nothing. It returns false for an unknown product, a non-SUBSCRIPTION type or a
     * product without a matching document. Otherwise it records the purchase through processAction
     * without downloading; processAction's result is not passed on, so the method returns true
     * unless something throws.
     */
    private synchronized boolean handleSubscription(String productId, String transactionId,String title, String price) {
        boolean result=true;
        try{
            if (issueStore.containsPurchase(productId)) {
                return true;
            }
            Product product=this.initState.getPdfPlaces().findProduct(productId);
            if (product==null) {
                return false;
            }
            if (product.getType()!= PeriodType.SUBSCRIPTION){
                return false;
            }
            Issue nextIssue=product.getPlace().findDocumentForProduct(product);
            if (nextIssue==null){
                return false;
            }
            PurchaseDetails action=new PurchaseDetails(product,nextIssue,title,price);
            this.processAction(action,transactionId,false);
        }
        catch (Throwable t){
            result=false;
        }
        return result;

    }


    /**
     * Mutates the passed object by clearing its av data and returns the same instance. keepState
     * returns it untouched.
     */
    public static InitResult clearState(InitResult currentState){
        currentState.setAvData((ItemComparators)null);
        return currentState;
    }

    public static InitResult keepState(InitResult currentState){
        return currentState;
    }

    /**
     * Builds an SsoSession from the result. An existing session is replaced only when the new one
     * is not equal to it, so an unchanged session keeps its object and state. If construction
     * fails, the session becomes null, and hasSso then makes disposeSso and refreshSession skip
     * their SSO steps.
     */
    private boolean initSso(InitResult result){
        boolean status=false;
        try {
            if (ssoSession==null){
                this.ssoSession=new SsoSession(result);
            }
            else{
                SsoSession session=new SsoSession(result);
                if (session.equals(ssoSession)){
                    // no changes, nothing has to be done here
                }
                else{
                    this.ssoSession=session;
                }
            }
            status=true;
        }
        catch (Throwable t){
            this.ssoSession=null;
            status=false;
        }
        return status;
    }

    /**
     * Picks the zip source for an issue, keyed by its id string and version key. A demo issue
     * whose publication supports demos while AppConfig.updateRequired is set uses the issue name
     * as a format string with "1" (for example "Issue %s" becomes "Issue 1") and size 0.
     * Otherwise, when a published URL exists it is listed before the zip path as a candidate name;
     * if not, only the zip path is used.
     */
    public static ZipDirectory createDownloadTask(Issue issue) {
        ZipDirectory task;
        if (issue.isDemo() && issue.getPublication().getProperties().hasDemo() && AppConfig.updateRequired){
            task=ZipDownloadManager.getInstance().getOrCreate(issue.getIssueIdString(),String.format(issue.getName(),Integer.toString(1)), issue.getVersionKey(),0);
        }
        else{
            String preview=null;
            String fname=issue.getPublishedUrl();
            if (fname!=null){
                preview=fname;
            }
            if (preview==null){
                task=ZipDownloadManager.getInstance().getOrCreate(issue.getIssueIdString(),issue.getZipPath(), issue.getVersionKey(),issue.getPdfSize());
            }
            else{
                task=ZipDownloadManager.getInstance().getOrCreateWithNames(issue.getIssueIdString(), new String[]{preview,issue.getZipPath()}, issue.getVersionKey(),issue.getPdfSize());
            }
        }
        return task;
    }

    /**
     * Works like createDownloadTask for previews, keyed by the preview file name with size 0. A
     * published URL "x" adds "x.preview.zip" as the first candidate before the preview path.
     */
    public static ZipDirectory createPreviewTask(Issue issue) {
        ZipDirectory preview=null;
        String fname=issue.getPublishedUrl();
        String previewZipName=null;
        if (fname==null){
            previewZipName=null;
        }
        else{
            previewZipName=fname+".preview.zip";
        }

        if (previewZipName==null){
            preview=ZipDownloadManager.getInstance().getOrCreate(issue.getPreviewFileName(),issue.getPreviewPath(), issue.getVersionKey(),0);
        }
        else{
            preview=ZipDownloadManager.getInstance().getOrCreateWithNames(issue.getPreviewFileName(), new String[]{previewZipName,issue.getPreviewPath()}, issue.getVersionKey(),0);
        }
        return preview;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static App getInstance(){
        return instance;
    }

    protected static void onAppStart(){

    }

    public static boolean isLite(){
        return false;
    }

    public static boolean isBeta(){
        return false;
    }

    /**
     * Runs applyAction on every cached item that reports itself expired; items that have not
     * expired are skipped.
     */
    public static void resumeDownloads() {
        for (CachedItem ci : CachedItem.getAll()){
            if (ci.isExpired()){
                ci.applyAction();
            }
        }
    }

    public static boolean isOffline() {
        return false;
    }

    /**
     * Hook run by P4PWebViewClient before each URL load; the base framework has nothing to do.
     */
    public static void onUrlLoading() {
    }

    public static boolean isKiosk() {
        return false;
    }

    public static String getFlavor() {
        return "";
    }


    /**
     * Does nothing without a session; otherwise it logs out only if a user is logged in.
     */
    public final void disposeSso() {
        if (this.hasSso()){
            this.ssoSession.logoutIfLoggedIn();

        }
    }


    /**
     * Returns its input unchanged; this is a public, non-final hook that subclasses can override.
     */
    public InitResult filterState(InitResult init){
        return init;
    }


    /**
     * Called first in onCreate. The result becomes AppConfig.instance, which most other methods
     * read.
     */
    protected abstract AppConfig createConfig();

    public abstract String getResourceString(int key);

    /**
     * Does nothing when the resource string for AppConfig.libraryCode is null or empty. Otherwise
     * it passes the activity, that id and a HockeyAppAdapter bound to this app to the library
     * call.
     */
    public final void checkForUpdates(Activity activity) {
        String id = getResourceString(AppConfig.libraryCode);
        if (id!=null && id.length()!=0){
            net.hockeyapp.android.b_2.a(activity,id,new HockeyAppAdapter(this));
        }
    }

    /**
     * handleInitResult only shows its dialogs and posts its UI tasks when this is non-null.
     */
    final void setActivity(P4PActivity act) {
        this.activity=act;
    }

    /**
     * Records a probe entitlement for the product named by item.url in the publication's root. The
     * probe is named "android.probeAbo.<publication id>.<ISO release date>", and its range comes
     * from ItemCache.rangeFor with the item's modified date. An asynchronous flush then sends it
     * to the server for verification. Note that it uses the singleton's issueStore, not this
     * object's.
     */
    public final void sendProbe(Issue entry, ContentInfo item, boolean demoMode){
        Product product=entry.getPublication().getRoot().findProductByName(item.url);

        StringBuilder sb=new StringBuilder();
        sb.append("android");
        sb.append(".").append("probeAbo").append(".").append(entry.getPublication().getId());
        sb.append(".").append(AppConfig.isoDateFormat.format(entry.getReleaseDate()));
        String probeName=sb.toString();

        DateRange range = ItemCache.rangeFor(product,item.modified,entry);
        App.getInstance().issueStore.addEntry(entry.getPublication().getRoot(),product,range.start,range.end,probeName,null,null,null,null);
        App.getInstance().flushInappMessages(true);
    }





    /**
     * Deliberately empty. downloadIssue registers this object, but the real completion work is
     * done by the other listeners attached there.
     */
    @Override
    public final void onDone(ZipTask task) {
    }


    public final void setActivityClass(Class<?> cls) {this.activityClass =cls;}

    /**
     * Store file names are MD5 hashes of the stream key, the Wi-Fi MAC and a suffix (".am",
     * ".arch", ".push"), so each stream key and device pair gets its own files in the external
     * files directory. The encryption keys are derived from the stream key plus storageKey, which
     * startInit or startInitWithKey sets. The push registrar shares the download store's key.
     */
    public synchronized void initStorage(String streamKey) {
        String session = Session.getWifiMac(this.getApplicationContext());
        String purSuffix =Session.md5(streamKey+session + ".am");
        String archSuffix =Session.md5(streamKey+session + ".arch");

        File purFile = new File(getExternalDir(),purSuffix);
        File archFile = new File(getExternalDir(),archSuffix);

        this.issueStore = new ItemCache(purFile.getAbsolutePath(), AppConfig.instance.deriveKey2(streamKey+this.storageKey));
        this.issueStore.load();

        this.downloadStore = new SubscriptionCache(archFile.getAbsolutePath(), AppConfig.instance.deriveKey3(streamKey+this.storageKey));
        this.downloadStore.ensureLoaded();

        String pushSuffix = Session.md5(streamKey+session + ".push");
        File registrarFile = new File(getExternalDir(),pushSuffix);

        PushRegistrar.start(registrarFile.getAbsolutePath(), AppConfig.instance.deriveKey3(streamKey+this.storageKey));
    }



    @Override
    public final void onAccountInfo(String s, String s2,String title,String price) {
        // The boolean result of handleSubscription is dropped.
        handleSubscription(s,s2,title,price);
    }

    /**
     * The end date is passed as null, so scheduleAbo always derives the end itself. title and
     * price are not used.
     */
    @Override
    public final void onSubscriptionInfo(String id, String txid, Date start, Date end,String title,String price){
        this.scheduleAbo(id,txid,start,null);
    }

    /**
     * Runs on the ListThread that sendReports starts. Entries are marked uploaded only when the
     * request succeeds and the returned token is valid. Saving happens in every case, and
     * reportThread is cleared last so a later sendReports can run again.
     */
    final synchronized void reportDownloads(List<EditionDownload> entries){
        try{
            Result<Token> result= PrintAboApi.sendReport(this.initState.getMainJson().getDownloadsReportUrl(), entries);
            if (result.success && result.data.valid){
                for (EditionDownload p:entries){
                    p.markUploaded();
                }
                Log.i("PdfDownloadReport","Downloaded issues reported: "+entries.size());

            }
        }
        catch (Throwable t){
            Log.e("PdfDownloadReport","Error sending reports",t);
        }
        this.getDownloadStore().save();
        this.reportThread =null;
    }

    /**
     * Applies page entries as entitlements: pageNumber is the group id, and the product id is
     * couponPrefix plus the title. Status 1 grants a single issue, chosen by position when it is 0
     * or more and otherwise the latest document; if no issue is found, nothing is added. Any other
     * status adds a date range from rangeFor, using a product rebuilt with range.days. The final
     * flush runs synchronously on the caller's thread.
     */
    public final synchronized void syncAbos(Vector<PageEntry> pages) {
        Product product;

        for (int i=0;i<pages.size();i++){

            PageEntry entry=pages.get(i);
            ProductGroup group = this.initState.getPdfPlaces().getGroupById(entry.pageNumber);

            if (group ==null) {
                continue;
            }
            product=new Product(group,AppConfig.instance.couponPrefix+entry.title,entry.status);
            if (entry.status==1){
                Issue startIssue=null;
                if (entry.position>=0){
                    startIssue=group.findDocumentById(entry.position);
                }
                else{
                    startIssue=group.getLatestDocument();
                }
                if (startIssue!=null){
                    this.issueStore.addPage(startIssue, product, "", null, null, null, null);
                }
            }
            else{
                DateRange range = ItemCache.rangeFor(product,entry.date,group.getLatestDocument());
                Product subsProd=new Product(group,AppConfig.instance.couponPrefix+entry.title,range.days);
                this.issueStore.addEntry(group, subsProd,range.start,range.end,"",null,null,null,null);
            }
        }
        this.flushInappMessages(false);
    }

    @Override
    public void onRefreshed(boolean isResumed) {
        // The NoSuchMethodException cause marks this as an unimplemented hook; subclasses that use
        // it must override.
        throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
    }

    /**
     * Records a store purchase and returns whether access is allowed. A null action returns false
     * with no effect. SINGLE adds one page for the document. The period types add a
     * publication-wide range, and any other type records nothing. In every non-null case an
     * asynchronous flush starts server checks of unfinished entries. The download starts only when
     * startDownload and allow are both true.
     */
    public final boolean processAction(PurchaseDetails action,String transactionId,boolean startDownload){
        StorePurchase purchase=null;
        boolean allow=false;
        if (action!=null){
            allow=!App.isFreeMode();
            int pt =action.product.getType();
            switch (pt){
                case PeriodType.SINGLE:
                    purchase= instance.issueStore.addPage(action.document,action.product,
                            transactionId,action.getTitle(),action.getPrice(),action.getAmount(),action.getCurrency());
                    if (App.isFreeMode()){
                        allow=processPendingEntry(purchase);
                    }
                    break;
                case PeriodType.MONTH:
                case PeriodType.TWO_MONTHS:
                case PeriodType.THREE_MONTHS:
                case PeriodType.SIX_MONTHS:
                case PeriodType.YEAR:
                case PeriodType.CUSTOM:
                    Product product = action.product;
                    Session.getInstance();
                    // The range is anchored at the install date, not at the purchase time.
                    DateRange range = ItemCache.rangeFor(product,Session.getInstallDate(),action.document);
                    purchase= instance.issueStore.addEntry(action.document.getPublication(),action.product,range.start, range.end,
                            transactionId,action.getTitle(),action.getPrice(),action.getAmount(),action.getCurrency());
                    if (App.isFreeMode()){
                        allow=processPendingEntry(purchase);
                    }
                    break;
                default:
                    break;
            }
            instance.flushInappMessages(true);
            if (startDownload && allow){
                downloadIssue(action.document);
            }
        }
        return allow;
    }

    /**
     * Requires a listener and always stores it as initListener, even when a task is already
     * running; then it returns true and starts nothing new. Without a PaymentManager it returns
     * false. When Session.init reports a change, forceClear is set and the old state is marked
     * done. An existing result is re-handled synchronously (return false) when it is retryable
     * with status 1 or 3 under maxRetries, when it has status 2 and the network is down, or when
     * it has status 2 under maxRetries with the network up but the session not ready. Otherwise a
     * new AppInitTask starts for the account uid.
     */
    public final synchronized boolean startInit(UpdateListener listener) {
        boolean success=true;
        if (listener==null){
            throw new IllegalArgumentException("Valid instance of AppInitListener must be supplied..");
        }
        this.initListener=listener;

        if (this.initTask==null){
            Boolean forceClear=false;
            if (this.storageKey==null){
                this.storageKey= Session.getAndroidId(this.getApplicationContext())+Session.getSdCardCid();
            }

            if (PaymentManager.getInstance()==null){
                success=false;
            }
            else{
                final String key = PaymentManager.getInstance().getAccountUid();
                if (Session.init(this.getApplicationContext(), key, storageKey)){
                    forceClear=true;
                    if (this.initState!=null){
                        this.initState.markInitDone();
                    }
                }
                // Example: status 1, retryable, attempts 2, maxRetries 3 re-handles the old
                // result. With attempts 3 the later checks need status 2, so a new task starts.
                if ((this.initState!=null && this.initState.isRetryable()) &&
                        (this.initState.getStatus()==1 ||
                                this.initState.getStatus()==3) &&
                                this.initState.getAttempts()<maxRetries){

                    handleInitResult();
                    success=false;
                }
                else{
                    if (this.initState!=null && this.initState.getStatus()==2 && Session.isNetworkAvailable()==false){
                        handleInitResult();
                        success=false;
                    }
                    else{
                        if (this.initState!=null && this.initState.getStatus()==2 && this.initState.getAttempts()<maxRetries && Session.isNetworkAvailable()==true && Session.isReady()==false){
                            handleInitResult();
                            success=false;
                        }
                        else{
                            this.initTask = new AppInitTask(key);
                            this.initTask.executeTask(new Boolean[]{forceClear});
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Variant of startInit with a caller-supplied key and no PaymentManager check. Session.init
     * runs even when a task already exists. Only a retryable status 1 under maxRetries, or status
     * 2 while offline, re-handles the old result, returning false. Otherwise it returns true,
     * starting a task through execute if none exists.
     */
    public final synchronized boolean startInitWithKey(UpdateListener listener,String key) {
        boolean success=false;
        if (listener==null){
            throw new IllegalArgumentException("Valid instance of AppInitListener must be supplied..");
        }
        this.initListener=listener;
        Boolean forceClear=false;
        if (this.storageKey==null){
            this.storageKey= Session.getAndroidId(this.getApplicationContext())+Session.getSdCardCid();
        }

        if (Session.init(this.getApplicationContext(), key, storageKey)){
            forceClear=true;
            if (this.initState!=null){
                this.initState.markInitDone();
            }
        }
        if (this.initState!=null &&
                this.initState.getStatus()==1 &&
                (this.initState.isRetryable()) &&
                this.initState.getAttempts()<maxRetries)
        {
            handleInitResult();
        }
        else{
            if (this.initState!=null && this.initState.getStatus()==2 && Session.isNetworkAvailable()==false){
                handleInitResult();
            }
            else{
                if (this.initTask !=null){
                    success=true;
                }
                else{
                    this.initTask = new AppInitTask(key);
                    this.initTask.execute(new Boolean[]{forceClear});
                    success=true;
                }
            }
        }
        return success;
    }

    /**
     * Fetches the payments list from the config URL. On failure it returns false without touching
     * either store.
     */
    public synchronized boolean processState(InitResult state,ItemCache localState, SubscriptionCache subCache,boolean refresh,boolean removeOld) {
        Result<Vector<BookInfo>> json= PrintAboApi.fetchPaymentsList(state.getMainJson().getPaymentsList());
        if (json.success){
            return applyState(json.data,state,localState,subCache,refresh,removeOld);
        }
        else{
            return false;
        }
    }

    /**
     * Rebuilds local entitlements from the server's book list and returns the result of saving
     * localState. The expiring purchases are copied before clearPurchases, so entries the server
     * still lists can be restored as the same objects.
     */
    public synchronized boolean applyState(List<BookInfo> books,InitResult state, ItemCache localState, SubscriptionCache subCache,boolean refresh,boolean removeOld) {
        Date date;
        Calendar cal;
        boolean success=true;
        localState.getItems();
        localState.getIssues();
        localState.getCoupons();
        localState.getPurchases();
        localState.getDownloads();
        List<ExpiringPurchase> ppdCopy=new ArrayList<ExpiringPurchase>(localState.getExpiringPurchases());

        if (removeOld){
            localState.clearPurchases();
        }

        // refresh clears subCache's pending entries; it does not touch localState.
        if (refresh){
            subCache.clearPending(true);
        }

        // Books whose group is not in the catalog are skipped. entries must not be empty wherever
        // firstElement is read, because Vector.firstElement throws on an empty vector.
        for (BookInfo ap:books){
            ProductGroup group=state.getPdfPlaces().getGroupById(ap.id);
            if (group==null){
                continue;
            }
            Product aboProd=group.findProductByName(ap.name);
            if (aboProd==null){
                if (Product.isValidProductId(ap.name)){
                    cal=Calendar.getInstance();
                    DatedValue dateVal = ap.entries.firstElement();
                    cal.setTime(dateVal.parsedDate);
                    // The end is the first entry's date plus its count in days, rolling over the
                    // year: 20 December plus 20 days gives 9 January.
                    cal.add(Calendar.DAY_OF_YEAR, dateVal.count);

                    Product normAbo=new Product(group,ap.name,ap.count);

                    // A position of 0 or more restores a single issue, found in the group or else
                    // in downloadStore; if neither has it, nothing is saved. A negative position
                    // restores a date range instead.
                    if (ap.position>=0){
                        Issue startIssue=group.findDocumentById(ap.position);
                        if (startIssue==null){
                            startIssue=downloadStore.getSubscription(ap.position);
                        }
                        if (startIssue!=null){
                            localState.savePage(startIssue,normAbo,AppConfig.instance.restoredAboPrefix+normAbo.getProductId(),null,null);
                        }
                    }
                    else{
                        localState.putEntry(group,normAbo,dateVal.parsedDate,cal.getTime(), AppConfig.instance.restoredAboPrefix+normAbo.getProductId(),null,null);
                    }
                }
                else{

                    // Server names with the "PrintAbo." prefix are restored only when removeOld is
                    // set and the name parses as a cache key. When no cached item has that name,
                    // an old expiring purchase with the same name and db id is re-added; otherwise
                    // a new item is built from the parsed parts and the first entry's date.
                    if (ap.name.startsWith("PrintAbo.") && removeOld && removeOld) {
                        String[] purDetails = PrintAboApi.parseCacheKey(ap.name);
                        if (purDetails!=null){
                            CachedItem ci = localState.findItem(ap.name);
                            if (ci==null){
                                ExpiringPurchase oldPurchase = ItemCache.findByName(ap.name,ppdCopy);
                                if (oldPurchase!=null && oldPurchase.getDbId()==ap.id){
                                    localState.getExpiringPurchases().add(oldPurchase);
                                }
                                else{
                                    localState.putItem(group,purDetails[0],purDetails[1],ap.entries.firstElement().parsedDate);
                                }

                            }
                        }
                    }

                }
            }
            else{
                for (DatedValue val : ap.entries){
                    cal=Calendar.getInstance();
                    cal.setTime(val.parsedDate);
                    cal.add(Calendar.DAY_OF_YEAR,val.count);
                    date=cal.getTime();

                    switch (aboProd.getType()){
                        case PeriodType.SINGLE:

                            // A SINGLE product locates its issue by position in the group, then in
                            // downloadStore, then by the entry's date if that issue's date product
                            // matches the name (ignoring case). If none is found, a placeholder
                            // page is stored only when AppConfig.skipNetwork is set.
                            Issue startIssue=group.findDocumentById(ap.position);
                            if (startIssue==null){
                                startIssue=downloadStore.getSubscription(ap.position);
                            }

                            if (startIssue==null){
                                Issue tempIss=group.findDocumentByDate(val.parsedDate);
                                if (tempIss!=null){
                                    Product tempProd=tempIss.getProductForDate();
                                    if (tempProd!=null && tempProd.getProductId().equalsIgnoreCase(ap.name)){
                                        startIssue=tempIss;
                                    }
                                }
                            }

                            if (startIssue!=null){
                                localState.savePage(startIssue,aboProd, AppConfig.instance.restoredAboPrefix+ap.position,null,null);
                            }
                            else{
                                if (AppConfig.skipNetwork) {
                                    localState.putPage(group,ap.position,val.parsedDate,aboProd.getProductId(), AppConfig.instance.restoredAboPrefix+ap.position,null,null);
                                }
                            }
                            break;
                        default:
                            // Other product types are restored in every group that offers the same
                            // product id, not only in the book's own group.
                            for (ProductGroup pg:state.getPdfPlaces().getGroups()) {
                                if (pg.hasProduct(aboProd.getProductId())){
                                    localState.putEntry(pg,aboProd,val.parsedDate,date, AppConfig.instance.restoredAboPrefix+aboProd.getProductId(),null,null);
                                }
                            }

                    }
                }
            }
        }


        // After visitAll, pruning with removeOld checks against the app's current initState, not
        // the state passed in.
        CachedItem.visitAll(localState);

        if (removeOld){
            localState.pruneItems(this.initState);
        }
        success = localState.save();
        return success;
    }

    /**
     * Called once from initApp. The base version hands this app to PaymentManager.initNoOp, and
     * subclasses may override it.
     */
    protected void initPaylib() {
        PaymentManager.initNoOp(this);
    }

    /**
     * Every state change also rebuilds or keeps the SSO session through initSso.
     */
    final synchronized void setState(InitResult initResult) {
        this.initState = initResult;
        this.initSso(this.initState);
    }

    /**
     * handleInitResult lets this exception through when its cause is NoSuchMethodException, so a
     * status-3 result without an override fails loudly.
     */
    public void onSetResourceId(String id) {
        throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
    }

    /**
     * Verifies entries one after another, and the per-entry results are not kept; changes persist
     * only through the mutated entries and the save below. An exception ends the loop early, but
     * the save and the clearing of messageThread still run.
     */
    final synchronized void processInappMessages(Vector<StorePurchase> vector) {
        try {
            for (int i=0;i<vector.size();i++){
                processPendingEntry(vector.get(i));
            }
        }
        catch (Throwable t){

        }

        this.issueStore.save();
        this.messageThread =null;
    }


    /**
     * Returns true only when unfinished entries exist and no verification thread is running. async
     * starts a VectorThread; otherwise the entries are verified on the caller's thread while the
     * lock is held. If a thread is already running, the call is skipped in either mode.
     */
    public final synchronized boolean flushInappMessages(boolean async) {
        Vector<StorePurchase> pending=this.issueStore.getUnfinished();
        boolean status=false;
        if (pending.size()!=0 && this.messageThread ==null){
            if (async==true){
                this.messageThread =new VectorThread(this,pending);
                this.messageThread.start();
            }
            else{
                this.processInappMessages(pending);
            }
            status=true;
        }
        return status;
    }


    public ProductDetails createLabels() {
        // The label order must match the ProductDetails constructor: single, week, month, quarter,
        // half year, year, unlimited.
        ProductDetails config=new ProductDetails(
                getText(R.string.p4p_label_single),
                getText(R.string.p4p_label_week),
                getText(R.string.p4p_label_month),

                getText(R.string.p4p_label_quarter),
                getText(R.string.p4p_label_half_year),
                getText(R.string.p4p_label_year),
                getText(R.string.p4p_label_unlimited)
        );
        return config;
    }

    /**
     * Parses the config's "features" parameter once, as a JSON array of strings; for example
     * ["a","b"] makes "a" enabled. The set is created before parsing, so a missing parameter or a
     * parse error leaves an empty cached set. Every lookup then returns false until
     * handleInitResult clears the cache.
     */
    public final boolean isFeatureEnabled(String name){
        boolean result=false;
        try{
            if (this.enabledFeatures==null){
                this.enabledFeatures=new HashSet<String>();
                String json=this.initState.getMainJson().getParameter("features");
                if (json==null){
                    return result;
                }
                JSONArray items=new JSONArray(json);
                for(int i=0;i<items.length();i++){
                    this.enabledFeatures.add(items.getString(i));
                }
            }
            result=this.enabledFeatures.contains(name);
        }
        catch (Throwable t){

        }
        return result;
    }

    /**
     * Needs an active session. It uploads only when entitlement records exist and no report thread
     * is running, always on a new ListThread. The log line also appears when a thread is still
     * running.
     */
    public final synchronized boolean sendReports(boolean async) {
        boolean status=false;
        if (AppConfig.instance.isSessionActive()){
            List<EditionDownload> entries = this.getDownloadStore().getEntitlements();
            if (entries.size()!=0 && this.reportThread ==null){
                this.reportThread =new ListThread(this,entries);
                this.reportThread.start();
                status=true;
            }
            else{
                Log.i("PdfDownloadReport","Download reports not sent - no complete reports");
            }
        }
        return status;
    }

    /**
     * Asks the server for the app status by device id and returns null unless both success flags
     * are set. A reset adopts the new app id and SSO id, re-applies the server purchases with old
     * ones removed, reports the reset flag and opens the paywall. A new app does the same without
     * the reset report. A known, valid app returns at once with no changes; a known, invalid one
     * keeps its app id but updates the SSO id, re-applies the purchases and shows the paywall.
     */
    public final AppStatusInfo refreshSession(boolean purge) {
        AppStatusInfo result=null;
        Result<AppStatusInfo> status = PrintAboApi.fetchAppStatus(this.initState.getMainJson().getAppIdLookupUrl(), Session.getInstance().getDeviceId());
        if (status.success && status.data.success){
            if (status.data.isReset){
                Session.getInstance().setAppId(status.data.appId);
                if (hasSso()){
                    this.ssoSession.setSsoId(status.data.p4pSsoId);
                }
                processState(this.initState,this.issueStore,this.downloadStore,purge,true);
                PrintAboApi.checkStatus(this.initState.getMainJson().getSetResetFlagUrl(),status.data.appId,Session.getInstance().getDeviceId());
                instance.showPaywall();
            }
            else{
                if (status.data.isNew){
                    Session.getInstance().setAppId(status.data.appId);
                    if (hasSso()){
                        this.ssoSession.setSsoId(status.data.p4pSsoId);
                    }
                    processState(this.initState,this.issueStore,this.downloadStore,purge,true);
                    instance.showPaywall();
                }
                else{
                    if (status.data.valid){
                        return status.data;
                    }
                    if (hasSso()){
                        this.ssoSession.setSsoId(status.data.p4pSsoId);
                    }
                    processState(this.initState,this.issueStore,this.downloadStore,purge,true);
                    instance.showPaywall();
                }
            }
            result=status.data;
        }
        return result;
    }


    final String getKey() {
        return this.storageKey;
    }

    public final InitResult getState() {
        return this.initState;
    }

    /**
     * Signing in restarts initialization with the last listener; signing out does nothing.
     * startInit throws if no listener was ever set.
     */
    @Override
    public final void onSignedInChanged(boolean isSignedIn) {
        if (isSignedIn){
            this.startInit(this.initListener);
        }
    }

    /**
     * Prepares the issue's zip task and registers this object for completion. When a session is
     * active and the task is not in state 3, an entitlement record built from the issue's purchase
     * ids is attached as a listener too. The issue is always added to downloadStore and saved. It
     * is queued as pending when it is available, or, if not, when its publication has an item from
     * the install date. A plain zip also gets a PpdStartListener. The method returns whether the
     * task is already finished, or false in state 3.
     */
    public final boolean downloadIssue(Issue issue){
        boolean result=false;
        SubscriptionCache store=App.getInstance().getDownloadStore();
        ZipDirectory task = App.createDownloadTask(issue);

        ZipTask snapshot = task.acquireTask(true);
        snapshot.addCompletionListener(this);
        if (AppConfig.instance.isSessionActive() && task.getState()!= 3){
            EditionDownload record = store.getOrCreateEntitlement(issue, this.issueStore.getIds(issue));
            if (record!=null){
                snapshot.addCompletionListener(record);
            }
        }
        store.addSubscription(issue,true);
        store.save();
        if (this.issueStore.isAvailable(issue)==false){
            ProductGroup group=issue.getPublication();
            Session.getInstance();
            if (issueStore.hasItem(group,Session.getInstallDate())) {
                issueStore.addPendingId(issue);
            }
        }
        else{
            this.issueStore.addPendingId(issue);
        }
        if (task.getState()!= 3){
            if (Issue.isPlainZip(task.getEntryName())){
                snapshot.addCompletionListener(new PpdStartListener(task.getDirectory(), issue.getName(),false));
            }
            result=snapshot.isFinished();
        }
        return result;
    }


    public final ItemCache getIssueStore(){
        return this.issueStore;
    }

    public synchronized final SubscriptionCache getDownloadStore() {
        return this.downloadStore;
    }

    /**
     * Android returns null here when external storage is not available, and the store and download
     * setup would then get a null directory.
     */
    public final File getExternalDir() {
        return this.getApplicationContext().getExternalFilesDir(null);
    }

    public final P4PActivity getActivity() {
        return this.activity;
    }

    /**
     * Set-up order: global monitor, thumbnail and image caches in the external cache directory,
     * zip download manager in the external files directory, text asset store, and then the payment
     * library.
     */
    public final void initApp() {
        if (initialized==false){
            GlobalAppMonitor.start2(this);
            long start= System.currentTimeMillis();
            ThumbsManager.init2(getApplicationContext(),getExternalCacheDir());
            ImageCache.init(getApplicationContext(),getExternalCacheDir());

            start= System.currentTimeMillis();
            ZipDownloadManager.init(getApplicationContext(), getExternalDir());

            start=System.currentTimeMillis();
            this.monitor=new TextAssetStore(getApplicationContext());

            start=System.currentTimeMillis();
            this.initPaylib();
            this.initialized=true;
        }
    }

    /**
     * Shows and clears the pending dialog and resets the feature cache. An incomplete result
     * clears initTask so a later startInit can retry. Status 3 forwards the refreshed app id to
     * onSetResourceId and returns without notifying anyone. Statuses 100, -1, -1000 and -1001 show
     * a dialog and return, but only when an activity is attached; without one they fall through to
     * the notification. A null state becomes InitResult(-1000) and skips the dialogs, so the
     * listener still hears about the failure.
     */
    public final synchronized void handleInitResult() {
        try{
            this.pendingTask.show();
        }
        catch (Throwable t){
            ;
        }
        this.pendingTask=null;
        this.enabledFeatures=null;

        if (this.initState!=null){
            if(this.initState.isComplete()==false){
                this.initTask=null;
            }
        }

        if (this.initState==null){
            this.initState=new InitResult(-1000);
        }
        else{
            if (this.initState.getStatus()==3) {
                try {
                    this.onSetResourceId(this.initState.refreshResult.appId);
                }
                catch (IllegalStateException e){
                    if (e.getCause() instanceof NoSuchMethodException) {
                        throw e;
                    }
                }
                catch (Throwable d){

                }
                return;
            }

            if (this.initState.getStatus()==100 && this.activity!=null){
                com.obnomex.p4p.appconfig.AppConfig config=this.initState.getMainJson();
                String url = config.getAndroidStoreLink();
                this.activity.showUpdateDialog(null,config.getUpdateText(),url);
                return;
            }
            if (this.initState.getStatus()==-1 && this.activity!=null) {
                final P4PActivity a=this.activity;
                try {
                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(a);

                    b.setMessage(a.getText(R.string.p4p_client_id_error).toString());

                    b.setNegativeButton("Ok", new CloseClickListener(a));
                    b.setOnCancelListener(new CloseOnCancelListener(a));
                    b.create().show();
                }
                catch (Throwable t){

                }
                return;
            }

            if (this.initState.getStatus()== -1000 && this.activity!=null){
                final P4PActivity a=this.activity;
                try {
                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(a);

                    b.setMessage(R.string.p4p_init_error);

                    b.setNegativeButton(R.string.p4p_close, new CloseButtonListener(a));
                    b.setOnCancelListener(new CloseCancelListener(a));
                    b.create().show();
                }
                catch (Throwable t){

                }
                return;
            }

            if (this.initState.getStatus()== -1001 && this.activity!=null){
                final P4PActivity a=this.activity;
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(a);

                    b.setMessage(R.string.p4p_maintenance);

                    b.setNegativeButton(R.string.p4p_close, new FinishClickListener(a));
                    b.setOnCancelListener(new FinishCancelListener(a));
                    b.create().show();
                }
                catch (Throwable t) {

                }
                return;
            }

            // Status 2 shows the first-run dialog only when an activity exists, while status 1
            // sets the firstRun flag even without one. Both create the cloud manager when
            // analytics is on and none exists yet.
            if (this.initState.getStatus()==2 && this.activity!=null){
                this.activity.showFirstRunDialog();
                if (AppConfig.analyticsEnabled && CloudManager.getInstance()==null){
                    CloudManager.swapInstance();
                }
            }
            else if (this.initState.getStatus()==1){
                P4PActivity.firstRun=true;
                if (AppConfig.analyticsEnabled  && CloudManager.getInstance()==null){
                    CloudManager.swapInstance();
                }
            }
        }

        // The event goes out for every result that reaches this point, before the listener or the
        // activity task runs.
        EventBus.post("evAppInitDone",this.initState);

        // With no listener, the result reaches the activity through a DocumentReadyTask posted to
        // the decor view, followed by a redraw.
        if (this.initListener==null){
            if (this.activity!=null){
                final P4PActivity a=this.activity;
                InitResult s=this.initState;
                ActivityTask nextTask = new DocumentReadyTask(a, s);
                nextTask.attach(a);

                this.activity.getWindow().getDecorView().post(nextTask);
                this.activity.getWindow().getDecorView().postInvalidate();
            }
        }
        else{
            this.initListener.onUpdate(this.initState);
        }
        // Only with a resumed activity: each pending COUPON message is shown on the UI thread,
        // then a refresh task runs; the fallback layout adds hello messages.
        if (AppConfig.defaultLayout!=0 && this.activity!=null &&  this.activity.isActivityResumed()){
            List<InappMessage> items = InappMessageManager.getInstance().getPendingMessages();
            for (int i=0;i<items.size();i++) {
                InappMessage item=items.get(i);
                if (item.getType().equals("COUPON")){
                    this.activity.runOnUiThread(new InappRunnable(this,item));
                }
            }
            activity.runOnUiThread(new InappRefreshTask(this));
        }
        if (AppConfig.fallbackLayout!=0 && this.activity!=null &&  this.activity.isActivityResumed()){
            this.activity.runOnUiThread(new ShowHelloMessagesRunnable(this));
        }

    }

    public final TextAssetStore getMonitor() {
        return this.monitor;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try{
            // A locale that no longer matches the one the state was built for marks the state
            // done. The labels are then rebuilt from the new configuration's resources.
            if (this.initState!=null){
                String localeStr = newConfig.locale.toString();
                if (localeStr.equals(this.initState.getLocale())==false) {
                    this.initState.markInitDone();
                }
            }
            AppConfig.sessionHolder=this.createLabels();
        }
        catch (Throwable t){
        }
    }

    /**
     * The order matters: the config and labels must exist before the singleton is published and
     * logging starts. The installed version must start with the config's version; for example
     * "3.2.1" passes for "3.2" but "3.3.0" throws, which aborts startup.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("AppLifeCycle","App.onCreate: "+ProcessUtils.getCurrentProcessInfo(this.getApplicationContext()).processName);

        AppBootstrap.init();
        long start=System.currentTimeMillis();

        AppConfig.instance=this.createConfig();
        AppConfig.sessionHolder=this.createLabels();
        this.instance=this;

        AppLog.init();

        String version = AppConfig.getAppVersion(this);
        String expected = AppConfig.instance.getVersion();
        if (!version.startsWith(expected)){
            throw new IllegalArgumentException("app version IS: "+expected+" SHOULD BE: "+version);
        }

        InappBrowserActivity.ensureDeclared(this);
    }

    public final Class<?> getActivityClass() {
        return this.activityClass;
    }
    
    /**
     * Below API 9 this always returns false. API 9 to 12 use the screen-layout size bits, where
     * LARGE or above counts as a tablet. From API 13, a smallest width of 530dp or more counts,
     * and so does 0, the undefined value; for example 600dp gives true and 360dp false.
     */
    public final boolean isTablet(){
        boolean result=false;
        if (Build.VERSION.SDK_INT>=9) {
            if (Build.VERSION.SDK_INT < 13){
                int size=this.getResources().getConfiguration().screenLayout & 0x0f;
                if(size >= Configuration.SCREENLAYOUT_SIZE_LARGE){
                    result=true;
                }
            }
            else{
                int width=this.getResources().getConfiguration().smallestScreenWidthDp;
                if(width == 0 || width >= 530){
                    result=true;
                }
            }
        }
        return result;
    }

    /**
     * Starts PaymentManager's login flow with this app and no listener, so PaymentManager must
     * already be initialized.
     */
    public final void showPaywall() {
        PaymentManager.getInstance().startLogin(this,null);
    }

    /**
     * Needs both the singleton and its initState to be non-null, or this throws.
     */
    protected final void invalidateState() {
        instance.initState.markInitDone();
        Log.i("AppLifeCycle","state invalidated");
    }

    public final SsoSession getSsoSession() {
        return this.ssoSession;
    }

}
