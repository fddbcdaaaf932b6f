/*
 * Builds a product catalog from a JSON array of group objects and keeps several lookup indexes
 * over it. parse creates every collection, parses each top-level group through
 * ProductGroup.parseGroup and registers it and its subgroups by id. The other methods read those
 * indexes, so an instance works only once parse has filled it. Documents are indexed separately
 * through addDocument: by id, in arrival order and by release date. writeTo serializes the
 * language and the top-level groups, and each group writes its own subgroups.
 */
package com.obnomex.p4p.appconfig;

import android.util.SparseArray;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public final class Catalog implements BinaryWritable {
    /**
     * Top-level groups in the order of the JSON array; subgroups are reachable only through their
     * parent.
     */
    private Vector<ProductGroup> groups;
    /**
     * All groups, top-level and sub, by id; a later group with the same id replaces the earlier
     * entry.
     */
    private SparseArray<ProductGroup> groupsById;
    private SparseArray<ProductGroup> topGroupsById;
    /**
     * Groups at either level whose isEol() is true.
     */
    private SparseArray<ProductGroup> visibleGroupsById;
    private SparseArray<Issue> documentsById;
    /**
     * Documents bucketed by their exact release Date, so only Dates equal to the millisecond share
     * a list.
     */
    private HashMap<Date, List<Issue>> documentsByDate;
    private List<Issue> documents;

    /**
     * Replaced by the language passed to parse.
     */
    private String language = "de";

    public static Catalog parse(final String text, final String language)
            throws JSONException {
        final Catalog out = new Catalog();

        final JSONArray array = new JSONArray(text);
        out.groups = new Vector<ProductGroup>();
        out.groupsById = new SparseArray<ProductGroup>();
        out.topGroupsById = new SparseArray<ProductGroup>();
        out.visibleGroupsById = new SparseArray<ProductGroup>();
        out.documentsById = new SparseArray<Issue>();
        out.documentsByDate = new HashMap<Date, List<Issue>>();
        out.documents = new ArrayList<Issue>();
        out.language = language;

        for (int i = 0; i < array.length(); i++) {
            final ProductGroup group = ProductGroup.parseGroup(array
                    .getJSONObject(i), out);

            out.groups.add(group);
            out.groupsById.put(group.getId(), group);
            out.topGroupsById.put(group.getId(), group);
            if (group.isEol())
                out.visibleGroupsById.put(group.getId(), group);

            //Add subGroups
            final Vector<ProductGroup> subGroups = group.getSubGroups();
            // A group parsed without a "groups" array has a null subgroup vector, hence the check.
            // Subgroups go into groupsById and visibleGroupsById but not topGroupsById.
            if( subGroups!=null){
                for (ProductGroup gp : subGroups) {
                    out.groupsById.put(gp.getId(), gp);
                    if (gp.isEol())
                        out.visibleGroupsById.put(gp.getId(), gp);
                }
            }
        }

        return out;
    }

    public final ProductGroup getGroupById(int aGroupId) {
        return groupsById.get(aGroupId);
    }


    public final Product findProduct(String productId) {
        Product product;
        // Searches only top-level groups, in array order, and returns the first case-insensitive
        // product id match. Subgroups share their parent's product vector, so searching them would
        // add nothing.
        for (ProductGroup group : groups) {
            product = group.findProductByName(productId);
            if (product != null)
                return product;
        }
        return null;
    }

    public final Vector<ProductGroup> getGroups() {
        return groups;
    }

    public final void addDocument(final Issue document) {
        documentsById.put(document.getIssueId(), document);
        documents.add(document);
        // The bucket for a release date is created on first use.
        List<Issue> docs = documentsByDate.get(document.getReleaseDate());
        if (docs == null) {
            docs = new ArrayList<Issue>();
            documentsByDate.put(document.getReleaseDate(), docs);
        }
        docs.add(document);
    }

    @Override
    public final void writeTo(final DataOutput output) throws IOException {
        // Format tag 1 comes before the language and the group count; a reader must consume the
        // same order.
        output.writeInt(1);
        output.writeUTF(language);
        final int max = groups.size();
        output.writeInt(max);

        for (int i = 0; i < max; i++) {
            groups.get(i).writeTo(output);
        }
    }

    public final ProductGroup getVisibleGroupById(int groupId) {
        return visibleGroupsById.get(groupId);
    }

    public final Issue getDocumentById(int modId) {
        return documentsById.get(modId);
    }

}
