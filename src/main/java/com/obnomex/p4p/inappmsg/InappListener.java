/*
 * Declares no methods, so implementing it requires no behaviour.
 */
package com.obnomex.p4p.inappmsg;

public interface InappListener {

}
