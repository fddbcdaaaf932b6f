/*
 * Keeps cached app data in a SecureSettings store. The static open method replaces the single
 * shared instance each time it is called. load reads the store and then turns the date strings
 * under six numeric keys into Date fields; save flushes the in-memory entries into the store
 * before the base save; clear drops the entries and the cached dates before the base clear. The
 * base class does the actual storage, and this class maps entries and dates onto its keys.
 */
package com.obnomex.p4p.appconfig;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;
import com.obnomex.util.SecureSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppDataCache extends SecureSettings {
    public static final Throwable OLD_VERSION_ERROR = new IllegalArgumentException("cached data in older version");
    public static final String TAG = AppDataCache.class.getSimpleName();
    private static AppDataCache instance = null;
    /**
     * In-memory objects to persist, indexed by the store key that save uses for entries without a
     * JSON form.
     */
    private SparseArray<BinaryWritable> entries = new SparseArray();
    private Date dateAtKey6;
    private Date dateAtKey8;
    private Date dateAtKey13;
    private Date dateAtKey11;
    private Date dateAtKey7;
    private Date dateAtKey9;
    private boolean loaded = false;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String name;
    private byte[] data;
    private String qualifier;

    /**
     * The store is identified by Session.md5 of name + "." + qualifier, so open("a", "b.c", d) and
     * open("a.b", "c", d) both hash the string "a.b.c".
     */
    private AppDataCache(String name, String qualifier, byte[] data) {
        super(App.getInstance().getApplicationContext(), Session.md5(name + "." + qualifier), data);
        this.name = name;
        this.data = data;
        this.qualifier = qualifier;
    }

    public static void open(String name, String qualifier, byte[] data) {
        instance = new AppDataCache(name, qualifier, data);
    }

    /**
     * Dates that are missing from the store or not in the pattern become the epoch, so each date
     * field is non-null afterwards. The base load's result is returned whatever the date parsing
     * did, and synchronization with save keeps a flush from interleaving with a reload.
     */
    @Override
    public final synchronized boolean load() {
        System.currentTimeMillis();
        boolean result = super.load();

        try {
            this.dateAtKey6 = this.dateFormat.parse(this.getString(6));
        } catch (Throwable ex) {
            this.dateAtKey6 = new Date(0L);
        }

        try {
            this.dateAtKey8 = this.dateFormat.parse(this.getString(8));
        } catch (Throwable ex) {
            this.dateAtKey8 = new Date(0L);
        }

        try {
            this.dateAtKey13 = this.dateFormat.parse(this.getString(13));
        } catch (Throwable ex) {
            this.dateAtKey13 = new Date(0L);
        }

        try {
            this.dateAtKey11 = this.dateFormat.parse(this.getString(11));
        } catch (Throwable ex) {
            this.dateAtKey11 = new Date(0L);
        }

        try {
            this.dateAtKey7 = this.dateFormat.parse(this.getString(7));
        } catch (Throwable ex) {
            this.dateAtKey7 = new Date(0L);
        }

        try {
            this.dateAtKey9 = this.dateFormat.parse(this.getString(9));
        } catch (Throwable ex) {
            this.dateAtKey9 = new Date(0L);
        }

        this.loaded = true;
        return result;
    }

    @Override
    public final synchronized boolean save() {
        try {
            System.currentTimeMillis();

            for (int i = 0; i < this.entries.size(); ++i) {
                BinaryWritable entry = (BinaryWritable) this.entries.valueAt(i);
                if (entry instanceof PositionList) {
                    this.putString(3, ((PositionList) entry).getJson());
                } else if (entry instanceof ProductList) {
                    this.putString(5, ((ProductList) entry).getJson());
                } else if (entry instanceof AppConfig) {
                    this.putString(1, ((AppConfig) entry).getRawJson());
                } else {
                    int key = this.entries.keyAt(i);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    entry.writeTo(new DataOutputStream(baos));
                    this.writeRecord(key, baos.toByteArray());
                }
            }

            return super.save();
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public final void clear() {
        this.entries.clear();

        try {
            this.dateAtKey6 = this.dateFormat.parse(null);
            this.putString(6, null);
        } catch (Exception e) {
            this.dateAtKey6 = new Date(0L);
            this.remove(6);
        }

        try {
            this.dateAtKey8 = this.dateFormat.parse(null);
            this.putString(8, null);
        } catch (Exception e) {
            this.dateAtKey8 = new Date(0L);
            this.remove(8);
        }

        try {
            this.dateAtKey13 = this.dateFormat.parse(null);
            this.putString(13, null);
        } catch (Exception e) {
            this.dateAtKey13 = new Date(0L);
            this.remove(13);
        }

        try {
            this.dateAtKey7 = this.dateFormat.parse(null);
            this.putString(7, null);
        } catch (Exception e) {
            this.dateAtKey7 = new Date(0L);
            this.remove(7);
        }

        try {
            this.dateAtKey9 = this.dateFormat.parse(null);
            this.putString(9, null);
        } catch (Exception e) {
            this.dateAtKey9 = new Date(0L);
            this.remove(9);
        }

        super.clear();
    }
}
