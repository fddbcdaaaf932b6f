/*
 * Animation listener that, once the incoming page's animation ends, hides the page directly
 * beneath the top of the container's page stack, so after a push only the new top page stays
 * visible.
 */
package com.obnomex.uilib.clouddialog;

import android.view.animation.Animation;

final class HidePreviousListener implements Animation.AnimationListener {
	final NavigationViewContainer container;
	HidePreviousListener(NavigationViewContainer paramBackendHost)
	{
		container = paramBackendHost;
	}
	
	 public final void onAnimationEnd (Animation animation) {
		// The new screen is visible. Hide the previous one
		if(container.pageStack.size()>0) {
			NavigationPage currentPage = container.pageStack.peek();
		}
		// Needs at least two pages; a lone page has nothing below it to hide.
		if(container.pageStack.size()>1) {
			NavigationPage previousPage = container.pageStack.get(container.pageStack.size()-2);
			previousPage.hide();
		}
		
	} 
	
	 public final void onAnimationRepeat (Animation animation) {
	} 
	 public final void onAnimationStart (Animation animation) {
	}
}
