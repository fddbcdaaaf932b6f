/*
 * Receives a StringInputDialog's result: the typed text, or null when cancelled.
 */
package com.obnomex.uilib;

public interface InputListener {

	void onInput(StringInputDialog dialog, String s);

}
