/*
 * Holds one category parsed from JSON: an id, an optional parent, a name, per-language names and a
 * list of pdfPlaces integers. It writes these in a versioned binary layout, and a parent id of -1
 * marks a root.
 */
package com.obnomex.p4p.appconfig;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a category entry
 *
 */
public final class Category implements BinaryWritable {
    private int categoryId;
    private int parentId;
    private String name;
    private List<Integer> pdfPlaces = new ArrayList<Integer>();
    private HashMap<String, String> names = new HashMap<String, String>();

    /**
     * id and name are required and throw JSONException when missing. parentId defaults to -1, so
     * categories without one count as roots.
     */
    public static Category fromJson(JSONObject json) throws JSONException {
        Category result = new Category();
        result.categoryId = json.getInt("id");
        result.parentId = json.optInt("parentId", -1);
        result.name = json.getString("name");
        JSONObject names = json.optJSONObject("names");
        if (names != null) {
            Iterator<String> it = names.keys();
            while (it.hasNext()) {
                String lang = it.next();
                String name = names.getString(lang);
                result.names.put(lang, name);
            }
        }
        JSONArray places = json.optJSONArray("pdfPlaces");
        if (places != null) {
            for (int i = 0; i < places.length(); i++) {
                result.pdfPlaces.add(places.getInt(i));
            }
        }
        return result;
    }

    @Override
    public final void writeTo(DataOutput out) throws IOException {
        // Layout: int 1, id, parent id, UTF name, then a count followed by ints, then a count
        // followed by UTF key/value pairs. Pair order follows HashMap iteration, which is
        // unspecified.
        out.writeInt(1); // version
        out.writeInt(categoryId);
        out.writeInt(parentId);
        out.writeUTF(name);
        int size = pdfPlaces.size();
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            out.writeInt(pdfPlaces.get(i));
        }
        out.writeInt(names.size());
        for (Map.Entry<String, String> e : names.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            out.writeUTF(key);
            out.writeUTF(value);
        }
    }

    public final boolean isRoot() {
        return parentId == -1;
    }
}
