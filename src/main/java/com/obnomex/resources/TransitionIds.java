package com.obnomex.resources;

import com.obnomex.R;

/**
 * Page animations of uilib.clouddialog.NavigationViewContainer: forward pages come in from the
 * right, back pages from the left.
 */
public final class TransitionIds
{
	/**
	 * A forward step pairs ENTER with EXIT and a back step pairs BACK_ENTER with BACK_EXIT, so
	 * both pages move the same way.
	 */
	public static final int ENTER_ANIMATION = R.anim.uilib_page_in_right;
	public static final int EXIT_ANIMATION = R.anim.uilib_page_out_left;
	public static final int BACK_ENTER_ANIMATION = R.anim.uilib_page_in_left;
	public static final int BACK_EXIT_ANIMATION = R.anim.uilib_page_out_right;
}
