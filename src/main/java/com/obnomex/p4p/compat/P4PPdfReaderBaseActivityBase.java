/*
 * Another empty FragmentActivity subclass that adds no behaviour of its own.
 */
package com.obnomex.p4p.compat;

import android.support.v4.app.FragmentActivity;

public class P4PPdfReaderBaseActivityBase extends FragmentActivity
{
	

}
