/*
 * Base class and static holder for the single payment manager. init replaces any current instance
 * with an InAppBilling manager, and initNoOp replaces it with the no-op one; each closes the old
 * instance first and reports whether construction succeeded. loadConfig then parses JSON into that
 * instance, and stripSuffix, hasKey and appendConfigValue read from it. Subclasses supply product
 * loading, login, purchase and close.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnomex.paylib.billing.InAppBilling;

import java.util.List;

import org.json.JSONObject;

public abstract class PaymentManager {
    private static PaymentManager instance;
    public Context context = null;
    protected boolean enabled = true;
    protected JSONObject config = null;
    /**
     * The default removes a dot, "v" and one to three digits at a word boundary, so "coins.v12"
     * becomes "coins".
     */
    protected String suffixRegex = "\\.v[0-9]{1,3}\\b";


    protected PaymentManager(Context context) {
        this.context = context;
    }

    public static boolean initNoOp(Context context) {
        if (instance != null) {
            instance.close();
            instance = null;
        }

        boolean initOk = false;
        try {
            PaymentManager man = new NullPaymentManager(context);
            instance = man;
            initOk = true;
        } catch (Throwable ex) {

        }
        return initOk;

    }

    public static boolean init(Context context, String paymentPublicKey, boolean enableTestMode) {
        return createManager(context, paymentPublicKey, false, null);
    }

    private static boolean createManager(Context context, String paymentPublicKey, boolean enableTestMode, AccountProvider accountProvider) {
        // Products created after this step resolve ids only from their own fields until a provider
        // is set again.
        Product.accountProvider = null;


        // The old instance is closed and dropped before construction, so a failed construction
        // leaves getInstance returning null.
        if (instance != null) {
            instance.close();
            instance = null;
        }
        boolean initOk = false;
        try {
            PaymentManager man = new InAppBilling(context, paymentPublicKey, enableTestMode);
            instance = man;
            initOk = true;
        } catch (Throwable ex) {

        }
        return initOk;
    }

    public static boolean loadConfig(String config) {
        // Returns false when there is no instance, when config is null, or when the text is not
        // valid JSON.
        return instance != null && config != null && instance.parseConfig(config);
    }


    /**
     * The default handles no result and returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public abstract void close();

    public static AccountProvider getAccountProvider() {
        return Product.accountProvider;
    }

    public abstract void loadProducts(ProductsListener listener, List<String> skus);

    public abstract boolean startLogin(AccountListener accountListener, Object customData);

    public abstract String startPurchase(Activity context, PurchaseListener purchaseListener, Product product, Object customData);

    public static PaymentManager getInstance() {
        return instance;
    }

    private boolean parseConfig(String config) {
        boolean ok = false;
        try {
            // config is replaced only when the text parses; otherwise the earlier config stays.
            this.config = new JSONObject(config);

            if (this.config.has("suffixesRegEx")) {
                this.suffixRegex = this.config.getString("suffixesRegEx");
                // The regex entry is removed, so hasKey and appendConfigValue see only the
                // remaining keys.
                this.config.remove("suffixesRegEx");
            }
            ok = true;
        } catch (Throwable ex) {
            ok = false;
        }

        return ok;
    }


    public final String stripSuffix(String sku) {
        // Only the first match is removed; a null regex returns the sku unchanged.
        return suffixRegex != null ? sku.replaceFirst(suffixRegex, "") : sku;
    }

    public final boolean hasKey(String key) {
        return config != null && config.has(key);
    }

    public final synchronized String getAccountUid() {
        // Always returns the same constant string, whatever account is in use.
        return "NULL_ACCOUNT_UID";
    }

    public final String appendConfigValue(String key) {
        if (config != null) {
            // Null comes back only for a missing key. A present value is appended to the key
            // itself, so key "pro" with value "_de" returns "pro_de".
            String extra = config.optString(key, null);
            if (extra != null) {
                key += extra;
            }
        }
        return key;
    }
}
