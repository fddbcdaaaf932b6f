/*
 * Registers the shared GCMIntentService under this app package and adds nothing.
 */
package com.obnomex.cobispiele;

public class GCMIntentService extends com.obnomex.cobi.GCMIntentService {

}
