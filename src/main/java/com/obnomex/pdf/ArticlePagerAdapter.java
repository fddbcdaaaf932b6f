/*
 * Supplies one article fragment for each entry in the activity's mediaItems list and passes the
 * pager position as the "fragmentIdxARG" argument so the fragment can find its item. When the
 * pager marks a page as primary, the adapter stores that fragment as the activity's
 * currentFragment and asks it to reload if stale.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public final class ArticlePagerAdapter extends FragmentStatePagerAdapter{
	final PdfArticleViewActivity activity;

	public ArticlePagerAdapter(PdfArticleViewActivity activity, FragmentManager fm) {
		super(fm);
		this.activity =activity;
	}
	
	@Override
	public final Fragment getItem(int position) {
		Fragment f =new PdfArticleViewActivity$ArticleFragment();
		Bundle b =new Bundle();
		b.putInt("fragmentIdxARG", position);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public final int getCount() {
		// The page count follows mediaItems on every call, so the list must not be null once the
		// pager is attached.
		return activity.mediaItems.size();
	}
	
	@Override
	public final void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if(object != null){
			activity.currentFragment =(PdfArticleViewActivity$ArticleFragment) object;
			activity.currentFragment.reloadIfStale();
		}
	}
}
