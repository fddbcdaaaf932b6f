/*
 * Callback interface through which a payment backend reports account details, subscription periods
 * with their dates, and changes in sign-in state.
 */
package com.obnomex.paylib;

import java.util.Date;

public interface AccountListener {
    void onAccountInfo(String accountId, String displayId1, String displayId2, String accountData);

    void onSubscriptionInfo(String sku, String periodName, Date startDate, Date exDate, String state, String extraData);

    void onSignedInChanged(boolean signedIn);
}
