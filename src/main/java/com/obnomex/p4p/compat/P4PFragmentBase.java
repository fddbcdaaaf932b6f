/*
 * Empty support Fragment subclass that adds no behaviour of its own.
 */
package com.obnomex.p4p.compat;

import android.support.v4.app.Fragment;

public class P4PFragmentBase extends Fragment
{
	
}
