package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.util.List;

public final class EmptyPageGroup extends PageGroup {
    public EmptyPageGroup() {
        // The PageGroup constructor still fills pagesByKind from PageStore.getKinds, so those
        // lists exist but stay empty.
        super(null, -1, -1, null);
    }

    @Override
    public final CachedPage createPage(Bitmap bitmap, int revision) {
        return null;
    }

    @Override
    public final List<CachedPage> getPages() {
        return pages;
    }

    @Override
    public final void addPage(CachedPage p) {
    }

    @Override
    public final boolean hasRevision(int revision) {
        return false;
    }

    @Override
    public final void removeRevision(int revision) {
    }

}
