/*
 * Grid adapter for bookmarked pages that keeps one dedicated view for position 0 and recycles
 * views only for the other positions. Each view carries a BookmarkItemHolder as its tag, and that
 * holder binds the page at the view's position.
 */
package com.obnomex.cobi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.bookmarks.CachedPage;

import java.util.List;

final class BookmarkListAdapter extends BaseAdapter {

    /**
     * View used only for position 0; it is created on first request and bound again on every call.
     */
    private View cachedFirstView;
    private List<CachedPage> bookmarks;
    final HomeBookmarksActivity activity;

    /**
     * The raw list must hold only CachedPage objects; it is stored as passed, not copied.
     */
    public BookmarkListAdapter(HomeBookmarksActivity activity, List bookmarks) {
        super();
        this.activity = activity;
        this.bookmarks = bookmarks;
    }

    @Override
    public final int getCount() {
        return bookmarks.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View result;
        if (position == 0) {
            if (cachedFirstView == null) {
                cachedFirstView = LayoutInflater.from(activity).inflate(R.layout.bmarks_item, parent, false);

                BookmarkItemHolder holder = new BookmarkItemHolder(activity, cachedFirstView);
                cachedFirstView.setTag(holder);
            }
            ((BookmarkItemHolder) cachedFirstView.getTag()).bind(bookmarks.get(position));
            result = cachedFirstView;
        } else {
            // If the grid hands back the position-0 view for recycling, a fresh view is inflated
            // instead, so that view stays reserved for position 0.
            if (convertView == null || convertView == cachedFirstView) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.bmarks_item, parent, false);
                convertView.setTag(new BookmarkItemHolder(activity, convertView));
            }
            ((BookmarkItemHolder) convertView.getTag()).bind(bookmarks.get(position));
            result = convertView;
        }
        return result;
    }

}
