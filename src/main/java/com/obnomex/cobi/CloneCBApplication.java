/*
 * A CBApplication variant whose createConfig repeats the parent's setup, without copying
 * gcmSenderId into the config. After that setup it writes fixed product ids and prices into static
 * PriceConfig fields. getResourceString and initPaylib behave as in the parent and are final here.
 */
package com.obnomex.cobi;

import com.adjust.sdk.Adjust;
import com.obnomex.cobispiele.AppValues;
import com.obnomex.cobispiele.R;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.c.MediaStore;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.paylib.PaymentManager;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReaderConfigBuilder;

import java.io.File;

public class CloneCBApplication extends CBApplication {

    @Override
    protected final AppConfig createConfig() {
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
        // Set once the config fields from AppValues are filled, as in the parent.
        AppConfig.dataLoaded = true;

        PriceConfig.pendingProductId = AppValues.current.pendingProductId;

        setActivityClass(MainActivity.class);

        final PdfReaderConfigBuilder readerCfg = new PdfReaderConfigBuilder(this,
                CBPdfReaderActivity.class);
        readerCfg.setIndexActivity(PdfIndexActivity.class);
        readerCfg.setHtml5Activity(PdfHTML5Activity.class);

        readerCfg.build();

        File extBase = getExternalFilesDir(null);
        MediaStore.init(new File(extBase, ".zips"));
        PageStore.init(getApplicationContext());


        AppConfig.defaultLayout = R.layout.in_app_message_dialog2;
        AppConfig.fallbackLayout = R.layout.in_app_message_dialog2;

        Adjust.setEnabled(true);

        // These static writes overwrite whatever PriceConfig held, after all other setup. Prices
        // are plain ints, e.g. 299 for A and 2599 for D. E receives only an id here.
        PriceConfig.productIdA = "TOKEN_A";
        PriceConfig.priceA = 299;

        PriceConfig.productIdB = "";
        PriceConfig.priceB = 0;

        PriceConfig.productIdC = "TOKEN_C";
        PriceConfig.priceC = 699;

        PriceConfig.productIdD = "TOKEN_D";
        PriceConfig.priceD = 2599;

        PriceConfig.productIdE = "TOKEN_E";


        return cfg;
    }

    @Override
    public final String getResourceString(int id) {
        // Same lookup as the parent: index id - 1, so id must be 1 or more; mapped values other
        // than 1 to 3 give null.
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
    protected final void initPaylib() {
        // Same arguments as the parent's call, including the final false.
        PaymentManager.init(getApplicationContext(),
                AppValues.current.paylibKey,
                false);
    }
}
