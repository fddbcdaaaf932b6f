/*
 * Keeps a process-wide registry of cached items keyed by baseId, and every access to it is
 * synchronized on the registry. applyAction asks the subclass for a filter action, then adds,
 * refreshes or removes the item and registers or unregisters it as a listener on the app's issue
 * store. The item's two dates are persisted as a blob under baseId + 10000. visitAll picks stale
 * items through getStale and adds them as listeners on a given cache.
 */
package com.obnomex.p4p.appconfig;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents an item whose presence in the cache is subject to expiration.
 */
public abstract class CachedItem implements ItemFilter {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms; NORMAL_ITEM_LIFETIME is seven of these, 604,800,000 ms.
     */
    private static final long FRESH_ITEM_LIFETIME = 24 * 3600 * 1000L;
    private static final long NORMAL_ITEM_LIFETIME = FRESH_ITEM_LIFETIME * 7;

    public static final SparseArray<CachedItem> items = new SparseArray<CachedItem>();

    private int baseId;
    private Date downloadDate;
    private Date lastCheckDate;
    protected String name;

    /**
     * Returns a copy, so callers iterate without holding the lock.
     */
    public static List<CachedItem> getAll() {
        List<CachedItem> result = new ArrayList<CachedItem>();
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                result.add(items.get(items.keyAt(i)));
            }
        }
        return result;
    }

    /**
     * Returns true when at least one stale item was added as a listener.
     */
    public static boolean visitAll(ItemCache cache) {
        List<CachedItem> stale = getStale();
        boolean updated = false;
        if (!stale.isEmpty()) {
            for (CachedItem item : stale) {
                cache.addListener(item);
            }
            updated = true;
        }
        return updated;
    }

    /**
     * An item is picked when its download was less than 24 h before the session install date (both
     * bounds exclusive). It is also picked on its first check, which stamps lastCheckDate with the
     * install date and saves, or when its last check was less than 7 days earlier. Example:
     * downloadDate 10:00 and install date 11:00 give 3,600,000 ms, inside (0, 86,400,000), so the
     * item is stale. Items with no downloadDate are never picked.
     */
    private static List<CachedItem> getStale() {
        List<CachedItem> result = new ArrayList<CachedItem>();
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                CachedItem item = items.get(items.keyAt(i));
                boolean isExpired = false;
                if (item.downloadDate != null) {
                    long interval = Session.getInstance().getInstallDate().getTime()
                            - item.downloadDate.getTime();
                    if (interval > 0 && interval < FRESH_ITEM_LIFETIME) {
                        isExpired = true;
                    } else if (item.lastCheckDate == null) {
                        item.lastCheckDate = Session.getInstance().getInstallDate();
                        item.saveState();
                        isExpired = true;
                    } else {
                        interval = Session.getInstance().getInstallDate().getTime()
                                - item.lastCheckDate.getTime();
                        if (interval > 0 && interval < NORMAL_ITEM_LIFETIME) {
                            isExpired = true;
                        }
                    }
                }
                if (isExpired) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * For example, baseId 7 maps to blob id 10007.
     */
    private int getNotificationId() {
        return baseId + 10000;
    }

    /**
     * The blob holds two longs (16 bytes): download time, then last-check time, in ms, with 0 for
     * null. Returns the result of cache.save(), or false if anything throws.
     */
    private synchronized boolean saveState() {
        boolean result = false;
        try {
            ItemCache cache = App.getInstance().getIssueStore();
            int notificationId = getNotificationId();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeLong(downloadDate == null ? 0 : downloadDate.getTime());
            out.writeLong(lastCheckDate == null ? 0 : lastCheckDate.getTime());
            cache.putBlob(notificationId, buffer.toByteArray());
            result = cache.save();
        } catch (Throwable e) {
        }
        return result;
    }

    protected abstract int getAction();

    public final int applyAction() {
        // name is cleared on every call, before getAction runs.
        name = null;
        int action = getAction();
        switch (action) {
        case FilterAction.ADD:
            downloadDate = Session.getInstance().getInstallDate();
            lastCheckDate = null;
            synchronized (items) {
                // A different instance under the same baseId is replaced and unregistered from the
                // issue store, so only the new one listens.
                CachedItem existing = items.get(baseId);
                if (existing == null) {
                    items.put(baseId, this);
                } else if (existing != this) {
                    items.remove(baseId);
                    items.put(baseId, this);
                    App.getInstance().getIssueStore().removeListener(existing);
                }
                App.getInstance().getIssueStore().addListener(this);
            }
            saveState();
            App.getInstance().notifyDocAccessUpdated();
            break;
        case FilterAction.ALLOW:
            // Stamps the first check only once, for an item that was added but never checked.
            if (downloadDate != null && lastCheckDate == null) {
                lastCheckDate = Session.getInstance().getInstallDate();
                saveState();
            }
            break;
        case FilterAction.REJECT:
            synchronized (items) {
                CachedItem existing = items.get(baseId);
                items.remove(baseId);
                if (existing != null) {
                    App.getInstance().getIssueStore().removeListener(existing);
                }
                // Also removes the persisted blob and saves the store.
                App.getInstance().getIssueStore().removeByNotificationId(getNotificationId());
                App.getInstance().getIssueStore().save();
            }
            App.getInstance().notifyDocAccessUpdated();
            break;
        default:
            break;
        }
        return action;
    }

    /**
     * Not expired only when the item was downloaded, never checked, and the install date lies 0 to
     * 86,400,000 ms (inclusive) after downloadDate. For example, 2 h after gives false, while 25 h
     * after, or any checked item, gives true.
     */
    public final boolean isExpired() {
        boolean expired = true;
        if (downloadDate != null) {
            if (lastCheckDate == null) {
                long interval = Session.getInstance().getInstallDate().getTime()
                        - downloadDate.getTime();
                if (interval >= 0 && interval <= FRESH_ITEM_LIFETIME) {
                    expired = false;
                }
            }
        }
        return expired;
    }
}
