/*
 * Empty DialogFragment subclass that adds no behaviour of its own.
 */
package com.obnomex.p4p.compat;

import android.support.v4.app.DialogFragment;

public class P4PDialogFragmentBase extends DialogFragment
{
	

}
