/*
 * Configures the app at startup and reshapes each loaded state before screens use it. createConfig
 * loads AppValues, builds the AppConfig from them, registers the main and PDF reader activities
 * and sets up the media and bookmark stores. filterState merges the documents of every product
 * group into one date-ordered archive list and picks the top item. It then adds the first group's
 * sub-group documents as free issues when the install predates a server-given date. The free-issue
 * id set is shared state that accepts, isFreeIssue and getIds read, so their answers change only
 * when filterState runs again.
 */
package com.obnomex.cobi;

import com.adjust.sdk.Adjust;
import com.obnomex.cobispiele.AppValues;
import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.appconfig.ItemCache;
import com.obnomex.p4p.appconfig.ItemFilter;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.appconfig.ProductDetails;
import com.obnomex.p4p.appconfig.ProductGroup;
import com.obnomex.p4p.appconfig.SubscriptionCache;
import com.obnomex.p4p.c.MediaStore;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.paylib.AccountListener;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReaderConfigBuilder;
import com.obnomex.pushlib.PushRegistrar;
import com.obnomex.uilib.StringInputDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class CBApplication extends App implements ItemFilter, AccountListener {

    /**
     * Ids of the free special issues from the last filterState run; cleared and refilled there,
     * looked up by isFreeIssue.
     */
    private HashSet<Integer> freeIssueIds = new HashSet<>();
    /**
     * The same free issues as the id set, kept in group order.
     */
    private List<Issue> freeIssues = new ArrayList<>();

    /**
     * Gives the date fragment used by issueDateRegex, e.g. a release date of 7 March 2015 becomes
     * 2015_03_07.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");

    /**
     * Matches any run of non-whitespace that contains the date, e.g. \S*2015_03_07\S* matches the
     * id abc_2015_03_07_pdf but not one split by a space.
     */
    public static String issueDateRegex(final Issue issue) {
        return "\\S*" + dateFormat.format(issue.getReleaseDate()) + "\\S*";
    }

    /**
     * The id of the issue's single-issue product (found by the issue's date in its id), or null.
     */
    public static String getMainProductId(final Issue issue) {
        // When no product of the publication matches the date pattern, findProductMatching's null
        // is passed on as the result.
        final com.obnomex.p4p.appconfig.Product product = issue.getPublication().findProductMatching(issueDateRegex(issue));
        return product == null ? null : product.getProductId();
    }

    /**
     * Rewrites lastState in place and returns the same object. With at least one group, the top
     * item becomes the first issue in mediaDateOrder, and the archive list holds all group
     * documents plus any free sub-group documents. With no groups, the archive list is emptied and
     * the top item keeps its old value. The page store is reloaded in both branches.
     */
    @Override
    public final InitResult filterState(final InitResult lastState) {
        //SPECIAL LOGIC FOR COBI
        if (lastState.getPdfPlaces().getGroups().size() > 0) {
            // Only this first group's sub-groups are searched for free issues further down.
            final ProductGroup root = lastState.getPdfPlaces().getGroups().firstElement();
            final Vector<Issue> newArchList = new Vector<Issue>();
            for (ProductGroup pg : lastState.getPdfPlaces().getGroups())
                newArchList.addAll(pg.getDocuments());
            // Sorting before taking index 0 picks the first issue in mediaDateOrder, and because
            // free documents are added only afterwards, a free issue is never chosen as top item
            // here.
            Collections.sort(newArchList, Issue.mediaDateOrder);
            if (newArchList.size() > 0) lastState.setItem(newArchList.get(0));
            else
                lastState.setItem(null);

            // The parameter is expected in the same yyyy_MM_dd form as the parser below.
            final String disableSonderAt = lastState.getMainJson().getParameter("disableSonderAt");

            // Cleared on every run so issues missing from the new data stop counting as free.
            freeIssueIds.clear();
            freeIssues.clear();

            Date disableSonderatDate = null;
            // A missing or malformed parameter makes parse throw, for null a NullPointerException,
            // and the empty catch leaves the date null, which the check below treats as no
            // cut-off.
            try {
                disableSonderatDate = new SimpleDateFormat("yyyy_MM_dd").parse(disableSonderAt);
            } catch (Throwable e) {
            }
            // free special issues are only listed for installs before "disableSonderAt"
            if (disableSonderatDate == null ||
                    Session.getInstance().getInstallDate().before(disableSonderatDate)) {

                final List<ProductGroup> subGroups = root.getSubGroups();
                if (subGroups != null) {
                    for (ProductGroup g : subGroups) {
                        final List<Issue> freeDocs = g.getDocuments();
                        for (Issue i : freeDocs) {
                            freeIssueIds.add(i.getIssueId());
                            freeIssues.add(i);
                        }
                        // Free documents join the archive list after the top item was picked.
                        newArchList.addAll(freeDocs);
                    }
                }
            }

            // Sorted again so the added free issues fall into date order among the rest.
            Collections.sort(newArchList, Issue.mediaDateOrder);
            lastState.setArchives(newArchList);

        } else {
            // Without groups there is nothing to merge, so an empty list replaces the archives.
            final Vector<Issue> newArchList = new Vector<Issue>();
            lastState.setArchives(newArchList);
        }

        // Reloaded after each filter so bookmark lookups by issue id see the store's current
        // contents.
        PageStore.getInstance().reload();

        return lastState;
    }

    /**
     * AppValues.load runs first because every later value is read from AppValues.current. The
     * method then writes static settings in AppConfig and PriceConfig as side effects besides
     * returning the config.
     */
    @Override
    protected AppConfig createConfig() {
        AppValues.load();
        final AppConfig cfg = new AppConfig(AppValues.current.appId,
                AppValues.current.appSecret, AppValues.current.serverUrl,
                AppValues.current.dataUrl, AppValues.current.shopUrl,
                AppValues.current.contentUrl,
                AppValues.current.publicationId,
                AppValues.current.appVersion, AppValues.current.pushSenderId,
                AppValues.current.trackingId,
                AppValues.current.licenseKey,
                AppValues.current.storeUrl,
                AppValues.current.helpUrl,
                null);
        PriceConfig.debugEnabled = AppValues.current.debugEnabled;

        cfg.udidSuffix = AppValues.current.udidSuffix;
        cfg.stickyFlag = AppValues.current.stickyFlag;
        cfg.gcmSenderId = AppValues.current.gcmSenderId;
        // Set only after the config's own fields are filled from AppValues.
        AppConfig.dataLoaded = true;

        PriceConfig.pendingProductId = AppValues.current.pendingProductId;

        setActivityClass(MainActivity.class);

        final PdfReaderConfigBuilder readerCfg = new PdfReaderConfigBuilder(this, CBPdfReaderActivity.class);
        readerCfg.setIndexActivity(PdfIndexActivity.class);
        readerCfg.setHtml5Activity(PdfHTML5Activity.class);

        // build is called after both extra activity classes are set, so the builder sees them.
        readerCfg.build();

        AppConfig.defaultLayout = R.layout.in_app_message_dialog2;
        AppConfig.fallbackLayout = R.layout.in_app_message_dialog2;

        File extBase = getExternalFilesDir(null);
        // Downloaded issue archives are kept in a .zips folder under the app's external files
        // directory.
        MediaStore.init(new File(extBase, ".zips"));
        PageStore.init(getApplicationContext());

        Adjust.setEnabled(true);

        return cfg;
    }

    /**
     * The id is shifted by one into AppStateOrdinals.map, so it must be at least 1 and inside the
     * table. The mapped values 1 to 3 select a resource string from AppValues, and any other value
     * gives null.
     */
    @Override
    public String getResourceString(int id) {
        switch (AppStateOrdinals.map[id - 1]) {
            case 1:
                return AppValues.current.appNameResource;
            case 2:
                return AppValues.current.securityTokenResource;
            case 3:
                return AppValues.current.apiBaseUrlResource;
        }
        return null;
    }

    @Override
    public final synchronized void initStorage(String usernameToken) {
        // The base storage setup runs before the push registrar is started with a key derived from
        // storageKey.
        super.initStorage(usernameToken);
        // one push registration file per device and user
        final File dbFileDir = new File(getExternalDir(), Session.md5(usernameToken + Session.getWifiMac(getApplicationContext()) + ".push"));
        PushRegistrar.start(dbFileDir.getAbsolutePath(),
                AppConfig.instance.deriveKey3(usernameToken + storageKey));
    }

    /**
     * Status 3 is set back to 1 and handleInitResult runs again; for any other status only the
     * progress indicator is hidden.
     */
    @Override
    public final void onRefreshed(boolean updateHappened) {
        getActivity().hideProgress();
        if (getState().getStatus() == 3) {
            getState().setStatus(1);
            handleInitResult();
        }
    }

    @Override
    public final synchronized boolean processState(InitResult state, ItemCache cache, SubscriptionCache list,
                                             boolean alwaysHighQuality, boolean doNotFilterTopItem) {
        final boolean b = super.processState(state, cache, list, alwaysHighQuality, doNotFilterTopItem);
        // This application is added as a cache listener on every call, after the base processing,
        // whose result is returned unchanged.
        cache.addListener(this);
        return b;
    }

    @Override
    protected void initPaylib() {
        com.obnomex.paylib.PaymentManager.init(getApplicationContext(), AppValues.current.paylibKey, false);
    }

    /**
     * Non-null once the dialog has been created, which makes later onSetResourceId calls return
     * without showing another.
     */
    StringInputDialog oldAppIdDialog = null;

    /**
     * The method is synchronized together with the null check, so concurrent calls create at most
     * one dialog.
     */
    @Override
    public final synchronized void onSetResourceId(final String finalOldAppId) {
        if (oldAppIdDialog == null) {
            oldAppIdDialog = StringInputDialog.create(getActivity(),
                    R.layout.get_string_old_appid_dialog, null,
                    getString(R.string.settAppIdEnterId),
                    getString(R.string.settAppIdOldIdVerifyBtn),
                    getString(R.string.settAppIdForgotIdBtn),
                    new AppIdValidator(this, finalOldAppId));
            oldAppIdDialog.showOnUiThread(getActivity());
        }
    }

    @Override
    public final ProductDetails createLabels() {
        return new ProductDetails(getText(R.string.product_singlepurchase), getText(R.string.product_probeabo_day),
                getText(R.string.product_probeabo_days), getText(R.string.product_abo_xdays),
                getText(R.string.product_abo_month), getText(R.string.product_abo_xmonths),
                getText(R.string.product_abo_year));
    }

    /**
     * Item filter that accepts exactly the issues recorded as free by the last filterState.
     */
    @Override
    public final boolean accepts(Issue item) {
        return isFreeIssue(item);
    }

    public final boolean isFreeIssue(final Issue item) {
        return freeIssueIds.contains(item.getIssueId());
    }

    /**
     * A free issue gets the single id free-sonderausgabe; every other issue gets an empty array,
     * never null.
     */
    @Override
    public final String[] getIds(Issue item) {
        if (isFreeIssue(item))
            return new String[]{"free-sonderausgabe"};
        return new String[]{};
    }


}
