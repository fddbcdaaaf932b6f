/*
 * Callback that receives an InitResult through onUpdate.
 */
package com.obnomex.p4p;

public interface UpdateListener {
    void onUpdate(InitResult result);
}
