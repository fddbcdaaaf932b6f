/*
 * Supplies the account uid and token that Product reads when its own ids are missing.
 */
package com.obnomex.paylib;

public interface AccountProvider {
    String getUid();

    String getToken();
}
