/*
 * ViewAnimator holding a stack of pages whose views are its children in the same order: push
 * appends and shows the page's view, and pop removes it and reveals the one below. Animation
 * listeners then hide the page left underneath after a push, or the popped page after a pop,
 * through the package-visible pageStack and poppedPage.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.obnomex.resources.TransitionIds;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class NavigationViewContainer extends ViewAnimator {
	Stack<NavigationPage> pageStack = new Stack<NavigationPage>();
	/**
	 * Page removed by the last pop, kept until PopAnimationListener hides it; push resets it to
	 * null.
	 */
	NavigationPage poppedPage = null;
	private Animation enterAnimation;
	private Animation exitAnimation;
	private Animation backExitAnimation;
	private Animation backEnterAnimation;
	private WeakReference<Object> listenerRef = null;

	public NavigationViewContainer(Context context) {
		super(context);
		initAnimations(context);
	}

	public NavigationViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimations(context);
	}

	/**
	 * Instance initializers run before the constructor bodies, so these are set by the time
	 * initAnimations attaches them.
	 */
	Animation.AnimationListener hidePreviousListener = new HidePreviousListener(this);
	Animation.AnimationListener popListener = new PopAnimationListener(this);

	private void clearRef() {
		if (this.listenerRef == null)
			return;
		WeakReference<Object> ref = this.listenerRef;
		if (this.listenerRef.get() != null) {
			Object o = ref.get();
			o = null;
		}

	}

	private void initAnimations(Context context) {
		enterAnimation = AnimationUtils.loadAnimation(context, TransitionIds.ENTER_ANIMATION);
		exitAnimation = AnimationUtils.loadAnimation(context, TransitionIds.EXIT_ANIMATION);
		backEnterAnimation = AnimationUtils.loadAnimation(context, TransitionIds.BACK_ENTER_ANIMATION);
		backExitAnimation = AnimationUtils.loadAnimation(context, TransitionIds.BACK_EXIT_ANIMATION);
		// set up a listener so that onAnimationEnd is called after backEnterAnimation
		backEnterAnimation.setAnimationListener(hidePreviousListener);
		exitAnimation.setAnimationListener(popListener);
		this.setMeasureAllChildren(false);
	}

	/**
	 * Only animate and back matter: no animation clears both, back selects the back pair, and
	 * otherwise the forward pair is used.
	 */
	private void applyTransition(boolean animate, boolean back, boolean enter, boolean exit) {
		int transitionId = TransitionType.NONE;
		if (animate) {
			if (back)
				transitionId = TransitionType.BACK;
			else
				transitionId = TransitionType.FORWARD;
		}
		if (transitionId == TransitionType.NONE) {
			this.setInAnimation(null);
			this.setOutAnimation(null);
		} else if (transitionId == TransitionType.BACK) {
			this.setInAnimation(backEnterAnimation);
			this.setOutAnimation(backExitAnimation);
		} else {
			this.setInAnimation(enterAnimation);
			setOutAnimation(exitAnimation);
		}

	}

	public final void push(NavigationPage page, boolean animate) {

		Configuration config = getContext().getResources().getConfiguration();
		// Push passes back as true, so the incoming view gets backEnterAnimation, whose listener
		// hides the page below when it ends.
		applyTransition(animate, true, true, true);
		page.attach(this);

		if (pageStack.size() > 0) {
			pageStack.peek();
		}
		pageStack.push(page);
		addView(page.createView());
		showNext();
		pageStack.peek().show();
		poppedPage = null;
		// Without animation no end callback fires, so the previous page is hidden directly.
		if (!animate) {
			hidePreviousListener.onAnimationEnd(null);
		}

		System.gc();
		this.clearRef();

	}

	public final void pop(boolean animate) {
		// Installs the forward pair, so the outgoing view runs exitAnimation and popListener hides
		// the popped page afterwards.
		applyTransition(true, false, true, true);
		if (pageStack.size() > 0) {
			NavigationPage currentPage = pageStack.pop();
			poppedPage = currentPage;
			currentPage.attach(null);
			showPrevious();
			removeView(currentPage.createView());
			if (pageStack.size() > 0) {
				pageStack.peek().show();
			}
		}
		System.gc();
		this.clearRef();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		applyTransition(false, true, true, true);
		for (int i = 0; i < pageStack.size(); i++) {
			pageStack.get(i);
			pageStack.get(i);
		}
		// Jumps to the last child, the top page's view, with animations disabled.
		this.setDisplayedChild(this.getChildCount() - 1);
	}

}
