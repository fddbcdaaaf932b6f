/*
 * Listener on the exit animation run by a pop: when it ends it hides the page that pop removed and
 * clears poppedPage so a later callback cannot hide it again.
 */
package com.obnomex.uilib.clouddialog;

import android.view.animation.Animation;

final class PopAnimationListener implements Animation.AnimationListener {
	final NavigationViewContainer container;
	PopAnimationListener(NavigationViewContainer paramBackendHost)
	{
		container = paramBackendHost;
	}
	 public final void onAnimationEnd (Animation animation) {
		if(container.pageStack.size() > 0) {
			container.pageStack.peek();
		} 
		if(container.poppedPage!=null) {
			container.poppedPage.hide();
		}
		container.poppedPage = null; 
		System.gc();
		
	} 
	 public final void onAnimationRepeat (Animation animation) {
	} 
	 public final void onAnimationStart (Animation animation) {	  }
}
