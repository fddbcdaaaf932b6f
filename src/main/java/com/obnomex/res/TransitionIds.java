package com.obnomex.res;

import com.obnomex.R;

/**
 * Animation resource ids for activity transitions of the framework screens.
 */
public final class TransitionIds
{
	public static final int enter = R.anim.core_slide_in_right;
	public static final int exit = R.anim.core_slide_out_right;
	/**
	 * This is the same animation as exit, so both ways out of a screen slide it right.
	 */
	public static final int activityExit = R.anim.core_slide_out_right;
}
