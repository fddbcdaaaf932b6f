/*
 * Represents one stored page image whose identity and date are parsed from its file name. The
 * bitmap is loaded lazily: getBitmap starts a LoadBitmapTask, which calls decodeBitmap on a worker
 * thread and then notifies a PageCallback. decodeBitmap registers the page with its PageStore's
 * recent-use list, which recycles the bitmaps of pages that fall out of that list. Year,
 * zero-based month, timestamp and revision are exposed through GroupItem for grouping.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.util.grouping.GroupItem;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;

public abstract class CachedPage
        implements GroupItem
{

    /**
     * variantIndex stays 0 for four-segment names and holds the fifth segment otherwise; month is
     * zero-based, as in Calendar.
     */
    protected int year, month, dayOfWeek, pageId, groupId, dayOfMonth, revision, variantIndex = 0;

    protected boolean marked = false;

    /**
     * This is the first character of the file name, and '.' for pages built with the no-argument
     * constructor.
     */
    protected char kind = '.';

    protected PageStore store;

    protected File file;

    protected Date date;

    /**
     * Filled in by LoadBitmapTask and cleared by recycleBitmap.
     */
    protected Bitmap bitmap;

    public CachedPage()
    {
    }

    // File names are "<kind><pageId>_<groupId>_<time>_<revision>[_<variant>]", numbers in base 36
    protected CachedPage(File f, PageStore store)
    {
        file = f;
        kind = f.getName().charAt(0);
        this.store = store;
        String s = f.getName().substring(1);
        String a[] = s.split("_");
        // Four segments make an unmarked page and five a marked one; any other count throws
        // IllegalArgumentException, and a bad base-36 segment throws NumberFormatException. For
        // example, ".a_b_<t>_0" gives pageId 10, groupId 11 and revision 0.
        if(a.length == 4)
        {
            marked = false;
        } else if(a.length == 5)
        {
            marked = true;
            // revision is reassigned from the fourth segment below, so only variantIndex keeps the
            // fifth segment.
            variantIndex = revision = Integer.parseInt(a[4], 36);
        } else
        {
            throw new IllegalArgumentException();
        }
        pageId = Integer.parseInt(a[0], 36);
        groupId = Integer.parseInt(a[1], 36);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Long.parseLong(a[2], 36));
        date = c.getTime();
        // Calendar field numbers 1, 2, 7 and 5 are YEAR, MONTH, DAY_OF_WEEK and DAY_OF_MONTH.
        year = c.get(1);
        month = c.get(2);
        dayOfWeek = c.get(7);
        dayOfMonth = c.get(5);
        revision = Integer.parseInt(a[3], 36);
    }

    public char getKind()
    {
        return kind;
    }

    public final Bitmap getBitmap(PageCallback listener)
    {
        // With no bitmap yet, this starts a background decode and returns null, and the listener
        // is told when the decode finishes; each such call starts another task. With a null
        // listener it just returns the current bitmap, which may be null.
        if(bitmap == null && listener != null)
        {
            (new LoadBitmapTask(this, listener)).execute(new Void[] {
                null
            });
            return null;
        } else
        {
            return bitmap;
        }
    }

    public final File getFile()
    {
        return file;
    }

    public final int getPageId()
    {
        return pageId;
    }

    public final int getGroupId()
    {
        return groupId;
    }

    public final int getRevision()
    {
        return revision;
    }

    public final String getDisplayNumber()
    {
        // Revision is zero-based, so revision 0 displays as "1".
        return String.valueOf(revision + 1);
    }

    public final Date getDate()
    {
        return date;
    }

    public final synchronized Bitmap decodeBitmap()
    {
        Bitmap result = null;
        // Marking this page as recently used may recycle the bitmap of the page pushed out of the
        // store's list.
        store.touchPage(this);
        FileInputStream in = null;
        try
        {
            // Any failure, including a missing or unreadable file, yields null.
            result = BitmapFactory.decodeStream(in = new FileInputStream(file));
        }
        catch(Throwable ignored) { }

        try
        {
            // in stays null if opening the file failed, and the resulting NullPointerException is
            // swallowed.
            in.close();
        }
        catch(Throwable ignored) { }
        return result;
    }

    @Override
    public final int getPrimary()
    {
        return year;
    }

    @Override
    public final int getSecondary()
    {
        return month;
    }

    @Override
    public final long getTimestamp()
    {
        return date.getTime();
    }

    @Override
    public final int getPriority()
    {
        return revision;
    }

    public final int getDayOfWeek()
    {
        return dayOfWeek;
    }

    public final synchronized void recycleBitmap()
    {
        if(bitmap == null)
        {

        } else
        {
            // This frees the pixel memory and clears the reference, so the next getBitmap with a
            // listener decodes again.
            bitmap.recycle();
            bitmap = null;
        }
    }

    public final boolean isMarked()
    {
        return marked;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
