/*
 * Keeps bookmark page images as files in a ".bookmarks" folder under the app's external files
 * directory. init creates the singleton that getInstance returns, and scan or reload must run
 * before getPages, getGroup or removeGroup find any lists. File names start with a kind character
 * followed by base-36 segments; createPage maps '.' to DefaultPage and every other kind to a class
 * registered in kindClasses. scan lists every file newest first and groups pages by group id.
 * savePage writes PNGs scaled to fit a pixel-byte limit, and touchPage tracks recently used pages
 * so older bitmaps get recycled.
 */
package com.obnomex.p4p.bookmarks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("ALL")
public class PageStore
{
    protected static PageStore instance;

    protected int maxCacheBytes;

    protected File directory;

    protected Vector<CachedPage> pages;

    protected HashMap<Integer, PageGroup> groups;

    /**
     * A registered class needs a public constructor taking (File, PageStore), since getConstructor
     * only finds public ones.
     */
    protected static Hashtable<Character, Class<? extends CachedPage>> kindClasses = new Hashtable<>();

    private static char kinds[];

    private LinkedList<CachedPage> recentPages = new LinkedList<>();

    private CachedPage createPage(File f)
    {
        CachedPage page = null;
        try
        {
            char kind = f.getName().charAt(0);
            switch(kind)
            {
                case '.':
                    page = new DefaultPage(f, this);
                    break;
                default:
                    // An unregistered kind makes get return null; the exception is swallowed, so
                    // the file is skipped.
                    page = kindClasses.get(kind).getConstructor(File.class, PageStore.class).newInstance(f, this);
                    break;
            }
        } catch(Throwable ignored) { }
        return page;
    }

    public static PageStore getInstance()
    {
        return instance;
    }

    public static String buildFileName(int pageId, int groupId, long timestamp)
    {
        // The empty fourth argument leaves a trailing "_", so the result works as a prefix for
        // every revision with that page id, group id and time.
        return String.format(".%1$s_%2$s_%3$s_%4$s", Integer.toString(pageId, 36), Integer.toString(groupId, 36), Long.toString(timestamp, 36), "");
    }

    public static boolean init(Context context)
    {
        File extFilesDir = context.getExternalFilesDir(null);
        instance = new PageStore();
        PageStore store = instance;
        // 200 * 1024 = 204,800 bytes of ARGB pixels, which is 51,200 pixels.
        store.maxCacheBytes = 200 * 1024;
        store.directory = new File(extFilesDir, ".bookmarks");
        return store.directory.exists()? true: store.directory.mkdirs();
    }

    public static boolean deletePage(CachedPage p)
    {
        boolean result = false;
        try
        {
            result = p.file.delete();
        } catch(Throwable ignored) { }
        return result;
    }

    public static char[] getKinds()
    {
        // The array is cached on first use, so kinds registered later are left out; '.' is always
        // at index 0.
        if(kinds == null)
        {
            int len = kindClasses.size();
            kinds = new char[len + 1];
            kinds[0] = '.';
            Enumeration<Character> keys = kindClasses.keys();
            int i = 1;
            while(keys.hasMoreElements())
            {
                kinds[i] = keys.nextElement();
                i++;
            }
        }
        return kinds;
    }

    private static String[] getPrefixes(String suffix)
    {
        String r[] = new String[getKinds().length];
        for(int i = 0; i < r.length; i++)
        {
            // This swaps the first character for each kind. With kinds '.' and 'x', ".a_b_c" gives
            // ".a_b_c" and "xa_b_c".
            r[i] = getKinds()[i] + suffix.substring(1);
        }
        return r;
    }

    public static void flush()
    {
    }

    protected PageStore()
    {
    }

    public final CachedPage addPage(Bitmap pageBitmap, int pageId, int groupId, long timestamp, int revision)
    {
        // The fifth segment is the current time shifted right by 10 bits (about 1.024 s units),
        // and the int cast keeps its low 32 bits. The extra segment makes the page marked.
        String fileName = String.format(".%1$s_%2$s_%3$s_%4$s_%5$s", Integer.toString(pageId, 36), Integer.toString(groupId, 36), Long.toString(timestamp, 36), Integer.toString(revision, 36), Integer.toString((int)(System.currentTimeMillis() >> 10 & 0xffffffff), 36));
        Bitmap localBitmap = pageBitmap;
        CachedPage localCachedPage = savePage(localBitmap, fileName);
        if(localCachedPage != null)
        {
            localCachedPage.marked = true;
        }
        return localCachedPage;
    }

    public final CachedPage savePage(Bitmap bitmap, String fileName)
    {
        FileOutputStream out = null;
        try
        {
            File f = new File(directory, fileName);
            if(bitmap != null)
            {
                out = new FileOutputStream(f);
                // Scale down so the ARGB size stays within maxCacheBytes
                if(bitmap.getWidth() * bitmap.getHeight() * 4 > maxCacheBytes)
                {
                    // This keeps the aspect ratio while bringing width*height*4 under the limit.
                    // For 400x300 and 204,800 bytes, c = 68,266.7, so w = 261 and h = 196, and
                    // 261*196*4 = 204,624.
                    double a = bitmap.getWidth(), b = bitmap.getHeight(), c = maxCacheBytes * a / (4D * b), f1 = Math.sqrt(c);
                    int w = (int)Math.round(f1);
                    int h = (int)Math.round(f1 * b / a);
                    Point size = new Point(w, h);
                    bitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y, true);
                }

                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else if(!f.exists())
            {
                f.createNewFile();
            }

            // The result is always a DefaultPage. If the name does not parse, null is returned,
            // though the written file stays on disk.
            return new DefaultPage(f, this);
        }
        catch(Throwable ignored) { }
        finally
        {
            try
            {
                out.close();
            }
            catch(Throwable ignored) { }
        }
        return null;
    }

    public final PageGroup getGroup(int groupId)
    {
        // Throws NullPointerException before the first scan, because groups is still null.
        return groups.get(groupId);
    }

    public final PageGroup loadGroup(String filePrefix)
    {
        try
        {
            // Reads the page id, group id and time from the prefix after its kind character. The
            // new group is not added to groups.
            String s = filePrefix.substring(1);
            String a[] = s.split("_");
            int pageId = Integer.parseInt(a[0], 36);
            int groupId = Integer.parseInt(a[1], 36);
            Date date = new Date(Long.parseLong(a[2], 36));
            PageGroup group = new PageGroup(this, pageId, groupId, date);
            String prefixes[] = getPrefixes(filePrefix);
            // Matches files of any kind that share the prefix's segments after the first
            // character.
            File fileList[] = directory.listFiles(new PrefixFilter(this, prefixes));
            for(int i = 0; i < fileList.length; i++)
            {
                CachedPage p = createPage(fileList[i]);
                if(p != null)
                {
                    if(p.getKind() == '.')
                    {
                        group.pages.add(p);
                        if(!p.isMarked())
                        {
                            group.revisions.add(p.getRevision());
                        }
                    } else
                    {
                        // Non-'.' pages go into the per-kind lists, so they are left out of pages
                        // and revisions.
                        group.pagesByKind.get(Character.valueOf(p.getKind())).add(p);
                    }
                }
            }

            return group;
        } catch(Throwable ignored) { }
        return null;
    }

    public final boolean removeGroup(int groupId)
    {
        PageGroup g = groups.get(groupId);
        if(g == null)
        {
            return false;
        } else
        {
            // Deletes every page in the group's list from disk and from the flat list before
            // dropping the group.
            Iterator iterator = g.getPages().iterator();
            do
            {
                if(!iterator.hasNext())
                {
                    break;
                }
                CachedPage p = (CachedPage)iterator.next();
                pages.remove(p);
                deletePage(p);
            } while(true);
            groups.remove(Integer.valueOf(groupId));
            return true;
        }
    }

    public final boolean removePage(CachedPage p)
    {
        try
        {
            return pages.remove(p);
        } catch(Throwable ignored) { }
        return false;
    }

    // Keeps the 20 most recently used pages; bitmaps of older ones are recycled
    final synchronized void touchPage(CachedPage p)
    {
        // remove reports whether the page was already listed; in that case it just moves to the
        // front and nothing is evicted.
        boolean alreadyMember = recentPages.remove(p);
        recentPages.addFirst(p);
        // With 20 entries, touching a new page makes 21, so the last one is removed and its bitmap
        // recycled.
        if(!alreadyMember && recentPages.size() > 20)
        {
            CachedPage old = recentPages.removeLast();
            old.recycleBitmap();
        }
    }

    public final boolean reload()
    {
        return scan();
    }

    public final boolean scan()
    {
        boolean result = false;
        try
        {
            // Both collections are replaced, so references taken before a rescan keep the old
            // data.
            pages = new Vector<>();
            groups = new HashMap<>();
            File fileList[] = directory.listFiles();
            // Newest files first, so each group's pageId and date come from its newest file.
            Arrays.sort(fileList, new FileDateComparator(this));
            for(int i = 0; i < fileList.length; i++)
            {
                CachedPage p = createPage(fileList[i]);
                if(p != null)
                {
                    pages.add(p);
                    PageGroup g = groups.get(p.getGroupId());
                    if(g == null)
                    {
                        g = new PageGroup(this, p.getPageId(), p.getGroupId(), p.getDate());
                        groups.put(p.getGroupId(), g);
                    }
                    // addPage inserts at the front, so the group's list ends up oldest first while
                    // pages stays newest first.
                    g.addPage(p);
                }
            }

            result = true;
        } catch(Throwable ignored)
        {
        }
        // false if anything throws, for example when listFiles returns null for a missing
        // directory; the lists then stay partly filled.
        return result;
    }

    public final List<CachedPage> getPages()
    {
        return pages;
    }
}
