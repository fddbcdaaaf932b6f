package com.obnomex.p4p;

import com.obnomex.p4p.appconfig.Catalog;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.appconfig.ItemComparators;
import com.obnomex.p4p.appconfig.JsonRecord;
import com.obnomex.p4p.appconfig.AppConfig;
import com.obnomex.p4p.appconfig.PositionList;
import com.obnomex.p4p.appconfig.ProductList;
import com.obnomex.p4p.appconfig.PurchaseList;

import java.util.Locale;
import java.util.Vector;

/**
 * Holds one init outcome; status codes used here are 1 online, 2 cached, 3 reopen shelf, 100
 * update needed, -1 cache failure, -1000 session reset.
 */
public final class InitResult {
    private int status = 0;
    private AppConfig mainJson;
    private Catalog pdfPlaces;
    private Vector<Issue> archives;
    private Issue item;
    private ItemComparators avData = null;
    private ProductList extraPlaces;
    private PositionList impressumData = null;
    private PurchaseList privacyData = null;
    private JsonRecord pricesData = null;
    private Object manualData = null;
    private String locale;
    private String language;
    private boolean needsInit = true;
    private long createdAt;
    private boolean cancelled = false;
    private int attempts = 0;

    AppStatusInfo refreshResult;

    /**
     * The creation time feeds getElapsedMillis; language is left null when no session exists yet.
     */
    public InitResult(int s) {
        this.status = s;
        this.createdAt = System.currentTimeMillis();
        this.locale = Locale.getDefault().toString();
        if (Session.getInstance() != null)
            language = Session.getInstance().getString(1, "de");
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int s) {
        this.status = s;
    }

    public final void setMainJson(AppConfig j) {
        this.mainJson = j;
    }

    public final void setItem(Issue i) {
        this.item = i;
    }

    public final void setPdfPlaces(Catalog data) {
        this.pdfPlaces = data;
    }

    /**
     * The argument is ignored, so avData always stays null.
     */
    public final void setAvData(ItemComparators data) {
        avData = null;
    }

    public final void setExtraPlaces(ProductList data) {
        this.extraPlaces = data;
    }

    public final void setArchives(Vector<Issue> data) {
        this.archives = data;
    }

    public final void setImpressumData(PositionList data) {
        this.impressumData = data;
    }

    public final void setPrivacyData(PurchaseList data) {
        this.privacyData = data;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final AppConfig getMainJson() {
        return mainJson;
    }

    public final Catalog getPdfPlaces() {
        return pdfPlaces;
    }

    public final Vector<Issue> getArchives() {
        return archives;
    }

    public final Issue getItem() {
        return item;
    }

    public final ProductList getExtraPlaces() {
        return extraPlaces;
    }

    /**
     * True until markInitDone, which the slow init path calls after a fresh session init.
     */
    public final boolean isPending() {
        return needsInit;
    }

    public final void markInitDone() {
        this.needsInit = false;
    }

    public final long getElapsedMillis() {
        return System.currentTimeMillis() - createdAt;
    }

    public final String getLocale() {
        return locale;
    }

    /**
     * A result may be handed out again while it is still pending (not invalidated) and younger
     * than the session timeout, the same rule AppInitTask uses to reuse an online result.
     */
    public final boolean isRetryable() {
        return needsInit && getElapsedMillis() < com.obnomex.p4p.AppConfig.instance.sessionTimeoutMs;
    }

    /**
     * Counts the checks App makes before handing this result out again instead of starting a new
     * init, so the count grows with every replay check.
     */
    public final int getAttempts() {
        return attempts++;
    }

    /**
     * Update-needed and error results are final: no further init attempt is started for them.
     */
    public final boolean isComplete() {
        return status != 1 && status != 2 && status != 3;
    }
}
