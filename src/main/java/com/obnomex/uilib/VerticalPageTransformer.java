/*
 * Page transformer that makes VerticalViewPager's pages slide vertically instead of horizontally.
 */
package com.obnomex.uilib;

import android.support.v4.view.ViewPager;
import android.view.View;

final class VerticalPageTransformer implements ViewPager.PageTransformer {
    final VerticalViewPager pager;

    private VerticalPageTransformer(VerticalViewPager viewPager) {
        this.pager = viewPager;
    }

    /**
     * Delegates to the private constructor.
     */
    VerticalPageTransformer(VerticalViewPager viewPager, byte b) {
        this(viewPager);
    }

    @Override
    public final void transformPage(View page, float position)
    {

            // Pages more than one page away from the center are made invisible.
            if (position < -1.0f || position > 1.0f) {
                page.setAlpha(0.0f);

            } else {
                page.setAlpha(1.0f);
                // translationX cancels the pager's horizontal offset, and translationY moves the
                // page by the same fraction of its height. At position 0.5 the page is moved back
                // by half its width and down by half its height.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
    }
}
