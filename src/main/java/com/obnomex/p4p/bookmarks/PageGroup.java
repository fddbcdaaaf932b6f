/*
 * Collects the pages that share one group. Pages of kind '.' go in an ordered list, pages of other
 * kinds go in per-kind lists, and the revisions of unmarked pages go in a set. New pages are
 * written through the owning PageStore: createPage makes an unmarked, empty placeholder file, and
 * addPageWithBitmap writes a marked image. removeRevision deletes the unmarked files of one
 * revision. Each change ends with a store.flush call.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("ALL")
public class PageGroup
{

    /**
     * In groups built by PageStore.scan this list runs oldest first, because scan feeds files
     * newest first and addPage inserts each one at the front.
     */
    LinkedList<CachedPage> pages = new LinkedList<>();
    Hashtable<Character, LinkedList<CachedPage>> pagesByKind = new Hashtable<>();
    /**
     * Holds only the revisions of unmarked pages; marked pages never enter it.
     */
    HashSet<Integer> revisions = new HashSet<>();
    PageStore store;
    int groupId, groupNumber;
    Date date;

    public PageGroup(PageStore store, int groupId, int groupNumber, Date date)
    {
        this.store = store;
        this.groupId = groupId;
        this.groupNumber = groupNumber;
        this.date = date;
        // One list per known kind, '.' included, so pagesByKind.get never returns null for a kind
        // registered before the first getKinds call.
        char cs[] = PageStore.getKinds();
        for(int i = 0; i < cs.length; i++)
        {
            pagesByKind.put(cs[i], new LinkedList());
        }
    }

    public CachedPage createPage(Bitmap bitmap, int revision)
    {
        // The name's first segment is groupId and its second is groupNumber. For groupId 35,
        // groupNumber 36 and revision 10 the name is ".z_10_<time>_a". With no bitmap, savePage
        // only creates an empty file if none exists.
        CachedPage p = store.savePage(null, String.format(".%1$s_%2$s_%3$s_%4$s", new Object[] { Integer.toString(groupId, 36), Integer.toString(groupNumber, 36), Long.toString(date.getTime(), 36), Integer.toString(revision, 36) }));
        if(p != null)
        {
            revisions.add(revision);
            pages.add(p);
            store.flush();
        }
        return p;
    }

    public List<CachedPage> getPages()
    {
        return pages;
    }

    public void addPage(CachedPage p)
    {
        // Marked pages are kept in the list but don't count as a revision for hasRevision.
        if(!p.isMarked())
        {
            revisions.add(p.getRevision());
        }
        // Inserted at the front, unlike createPage and addPageWithBitmap, which append.
        pages.add(0, p);
        store.flush();
    }

    public boolean hasRevision(int revision)
    {
        return revisions.contains(revision);
    }

    public final int getGroupNumber()
    {
        return groupNumber;
    }

    public final CachedPage addPageWithBitmap(Bitmap pageBitmap, int revision)
    {
        // The store writes a five-segment, marked file, so revisions is not updated.
        CachedPage p = store.addPage(pageBitmap, groupId, groupNumber, date.getTime(), revision);
        if(p != null)
        {
            pages.add(p);
            store.flush();
        }
        return p;
    }

    public void removeRevision(int revision)
    {
        revisions.remove(revision);
        CachedPage p;
        for(Iterator<CachedPage> iterator = pages.iterator(); iterator.hasNext(); )
        {
            p = iterator.next();
            // Marked pages of the same revision are kept. The iterator's remove avoids a
            // ConcurrentModificationException, and the pages stay in the store's flat list.
            if(p.getRevision() == revision && !p.isMarked())
            {
                PageStore.deletePage(p);
                iterator.remove();
            }
        }

        store.flush();
    }


}
