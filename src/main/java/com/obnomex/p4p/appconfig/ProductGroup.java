/*
 * Models a product group parsed from catalog JSON. A top-level group owns its properties, products
 * and documents; each subgroup has its own documents but shares the parent's properties object and
 * product vector. parseGroup builds a top-level group and its subgroups through parseSubGroup,
 * tracking the newest document by release date as it goes. Lookup methods search documents and
 * products by id, name, date or product. writeTo serializes the group, adding properties, products
 * and subgroups only for top-level groups.
 */
package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.App;

import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductGroup implements BinaryWritable {
    /**
     * Three shared comparators: collator name order, ascending order value with name as tie-break,
     * and newest latest document first.
     */
    public static Comparator<ProductGroup> NAME_ORDER = new ProductGroupNameComparator();
    public static Comparator<ProductGroup> GROUP_ORDER = new ProductGroupIdComparator();
    public static Comparator<ProductGroup> DATE_ORDER = new ProductGroupDateComparator();

    protected String shortName;
    protected String fullName;
    protected int order;
    /**
     * isEol is true only when this holds 1.
     */
    protected int eol;

    protected String name;
    protected int id;
    /**
     * -1 marks a top-level group; a subgroup holds its parent's id.
     */
    protected int parentId = -1;
    protected ProductGroup parent = null;
    protected GroupProperties properties;
    protected Vector<Product> products;
    /**
     * Maps lowercased product ids to products; stays null for subgroups.
     */
    protected HashMap<String, Product> productMap;
    protected Vector<Issue> documents;
    /**
     * The document with the latest release date seen while parsing; on a tie, the one parsed first
     * stays.
     */
    protected Issue latestDocument;
    protected Vector<ProductGroup> subGroups;
    /**
     * Non-empty sapId values of the parsed products.
     */
    protected Set<String> productIds = new HashSet<String>();
    protected JSONObject languages;
    protected boolean hidden = false;

    protected Date picUpdateDate;
    protected Date avTemplateModified;
    protected String avTemplateUrl;

    public ProductGroup() {
        // Groups without an "order" value sort after all ordered ones under GROUP_ORDER.
        this.order = Integer.MAX_VALUE;
        this.eol = 0;
    }

    private static ProductGroup parseSubGroup( final JSONObject json, final ProductGroup parent, final Catalog catalog) throws JSONException {
        final ProductGroup out = new ProductGroup();
        out.parent = parent;
        out.name = json.getString("groupName");
        out.id = json.getInt("groupId");
        // A subgroup reuses the parent's properties object and product vector rather than copies,
        // so a change made through one is seen by the other. productMap is left null.
        out.properties = parent.properties;
        out.parentId = parent.id;

        out.products = parent.products;

        JSONArray documentsA = json.getJSONArray("documents");
        out.documents = new Vector<Issue>();
        // A document whose JSON fails to parse is skipped, and the rest are kept.
        for (int i = 0; i < documentsA.length(); i++) {
            try {
                final Issue issue = Issue.fromJson(documentsA.getJSONObject(i), out, catalog);

                if (out.latestDocument == null) {
                    out.latestDocument = issue;
                } else {
                    if( issue.getReleaseDate().after( out.latestDocument.getReleaseDate()))
                        out.latestDocument = issue;
                }
                out.documents.add(issue);
            } catch (JSONException ex) {
            }
        }
        out.order = json.optInt("order", Integer.MAX_VALUE);
        out.shortName = json.optString("shortname", null);
        out.fullName = json.optString("fullname", null);
        out.eol = json.optInt("eol", 0);

        try {
            final String picDate = json.has("groupPicUpdate") ? json.getString("groupPicUpdate") : "";
            // A missing key yields an empty string, whose parse throws just like a malformed
            // value, so both cases fall back to Date(0).
            out.picUpdateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(picDate);
        } catch (Exception e) {
            out.picUpdateDate = new Date(0);
        }

        return out;
    }

    public static ProductGroup parseGroup(final JSONObject json, final Catalog catalog)
            throws JSONException {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final ProductGroup out = new ProductGroup();
        out.name = json.getString("groupName");
        out.id = json.getInt("groupId");
        out.properties = GroupProperties.fromJson(json.getJSONObject("groupProperties"));
        // "hide" is read as false when absent.
        out.hidden = out.properties.getBoolean("hide", false);

        JSONArray productsA = json.getJSONArray("products");
        out.products = new Vector<Product>();
        // Keys are lowercased product ids, which lets hasProduct and findDocumentForProduct match
        // case-insensitively.
        out.productMap = new HashMap<String, Product>(productsA.length() * 2);

        for (int i = 0; i < productsA.length(); i++) {
            try {
                final Product p = Product
                        .fromJson(productsA.getJSONObject(i), out);
                out.productMap.put(p.getProductId().toLowerCase(), p);

                out.products.add(p);
                if( p.sapId.length()>0 )
                    out.productIds.add( p.sapId );
            } catch (JSONException ex) {
            }
        }

        // Unlike products, the documents array is optional; when it is absent the group has an
        // empty document vector.
        productsA = json.optJSONArray("documents");
        out.documents = new Vector<Issue>();

        if (productsA != null)
            for (int i = 0; i < productsA.length(); i++) {
                try {
                    final Issue issue = Issue.fromJson(
                            productsA.getJSONObject(i), out, catalog);

                    if (out.latestDocument == null) {
                        out.latestDocument = issue;
                    } else {
                        if( issue.getReleaseDate().after( out.latestDocument.getReleaseDate()))
                            out.latestDocument = issue;
                    }
                    out.documents.add(issue);
                    // Each document's default product is also registered in productMap under its
                    // lowercased id, replacing any product with the same id.
                    if( issue.getDefaultProduct()!=null )
                        out.productMap.put( issue.getDefaultProduct().getProductId().toLowerCase(), issue.getDefaultProduct() );

                } catch (JSONException ex) {
                }
            }
        out.order = json.optInt("order", Integer.MAX_VALUE);

        try {
            // Any failure, including a missing key, leaves an empty languages object.
            out.languages = json.getJSONObject("languages");
        } catch (Throwable t) {
            out.languages = new JSONObject();
        }

        out.shortName = json.optString("shortname", null);
        out.fullName = json.optString("fullname", null);
        out.eol = json.optInt("eol", 0);

        try {
            final String picDate = json.has("groupPicUpdate") ? json.getString("groupPicUpdate") : "";
            out.picUpdateDate = formatter.parse(picDate);
        } catch (Exception e) {
            out.picUpdateDate = new Date(0);
        }
        try {
            // optString gives an empty string for a missing key, which fails to parse and sets
            // null.
            out.avTemplateModified = formatter.parse( json.optString("avTemplateZipModified"));
        }
        catch(Exception e){
            out.avTemplateModified = null;
        }
        out.avTemplateUrl = json.optString("avTemplateZipUrl");

        try {
            // A missing "groups" array leaves subGroups null. A JSON error in a later subgroup
            // ends the loop but keeps the subgroups already added.
            final JSONArray subGroups = json.getJSONArray("groups");
            out.subGroups = new Vector<ProductGroup>();
            for (int i = 0; i < subGroups.length(); i++) {
                final ProductGroup subGroup = parseSubGroup(subGroups
                        .getJSONObject(i), out, catalog);
                out.subGroups.add(subGroup);
            }
        } catch (JSONException ex) {
        }

        return out;
    }

    public final Issue findDocumentById(int id) {
        // Linear scan in document order; returns the first id match, or null.
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).getIssueId() == id)
                return documents.get(i);
        }
        return null;
    }

    public final Issue findDocumentForProduct(Product productForDate ){
        // A product that carries its own source document answers directly.
        if( productForDate.source != null )
            return productForDate.source;

        final String id = productForDate.getProductId();

        // With no productMap (a subgroup) the scan always runs; otherwise it runs only if this
        // group knows the id. It walks the documents from last to first and returns the first
        // whose getProductForDate matches case-insensitively.
        if (productMap == null || productMap.containsKey(id.toLowerCase())) {
            for (int i = documents.size() - 1; i >= 0; i--) {
                final Issue d = documents.get(i);
                final Product p = d.getProductForDate();
                if (p != null && p.getProductId().equalsIgnoreCase(id)) {
                    return d;
                }
            }
        }
        return null;
    }

    public final Issue findDocumentByDate(Date date) {
        for (int i = 0; i < documents.size(); i++) {
            // Date.equals compares milliseconds, so only an exact timestamp matches.
            if (documents.get(i).getReleaseDate().equals(date))
                return documents.get(i);
        }
        return null;
    }

    public final Product findProductMatching(String anIdRegex) {
        for (int i = 0; i < products.size(); i++) {
            final Product p = products.elementAt(i);
            // Only available subscription products whose id matches the whole regex count;
            // String.matches anchors the pattern at both ends.
            if (p.getType() == PeriodType.SUBSCRIPTION && p.isAvailable() && p.getProductId().matches(anIdRegex))
                return p;
        }
        return null;
    }

    public final String getName() {
        return name;
    }

    @Override
    public final void writeTo(final DataOutput output) throws IOException {
        // Format tag 2 for a group record; the field order below must match the reader.
        output.writeInt(2);
        output.writeUTF(name);

        // Null strings are written as the marker "nUlL" because writeUTF cannot take null.
        output.writeUTF(shortName == null ? "nUlL" : shortName);
        output.writeUTF(fullName == null ? "nUlL" : fullName);

        output.writeInt(id);
        output.writeInt(parentId);
        output.writeInt(order);
        output.writeLong(picUpdateDate.getTime());
        // -1 stands for no latest document; otherwise the latest document's issue id is written.
        output.writeInt(latestDocument==null?-1:latestDocument.getIssueId() );
        output.writeInt(eol);
        // Long.MIN_VALUE stands for a missing template timestamp.
        output.writeLong(avTemplateModified==null?Long.MIN_VALUE:avTemplateModified.getTime() );
        output.writeUTF(avTemplateUrl==null?"nUlL":avTemplateUrl);

        int max = documents.size();
        output.writeInt(max);
        for (int i = 0; i < max; i++) {
            documents.get(i).writeTo(output);
        }

        // Only top-level groups write properties, products and subgroups, because subgroups share
        // these with their parent.
        if (parentId < 0) {
            output.writeUTF(properties.toJsonString());
            max = products.size();
            output.writeInt(max);

            for (int i = 0; i < max; i++) {
                products.get(i).writeTo(output);
            }

            // A missing subgroup vector is written as the count -1, and the loop below then runs
            // zero times.
            max = (subGroups != null) ? subGroups.size() : -1;

            output.writeInt(max);
            for (int i = 0; i < max; i++) {
                subGroups.get(i).writeTo(output);
            }
        }
    }

    public final int getId() {
        return id;
    }

    /**
     * Picks, by millisecond difference, the document released nearest after the date, falling back
     * to the latest earlier one when none is later; an exact release-date match returns at once.
     * Example: date day 10 and documents on days 5, 12 and 15. l starts at -5. Day 12 gives diff 2
     * > -5, so l becomes 2. Day 15's diff of 5 is not below 2, so the result is day 12. With only
     * days 3 and 5, l goes from -7 to -5 and day 5 wins.
     */
    public final Issue findClosestDocument(Date date) {
        if (!documents.isEmpty()) {
            Issue issue = documents.firstElement();
            long l = (issue.getReleaseDate().getTime() - date.getTime());

            for (int i = 0; i < documents.size(); i++) {
                final Issue is = documents.get(i);
                final long diff = is.getReleaseDate().getTime() - date.getTime();
                // While the best is still before the date, any later-released document replaces
                // it.
                if (l < 0 && diff > l) {
                    l = diff;
                    issue = is;
                } else if (diff > 0 && diff < l) {
                    l = diff;
                    issue = is;
                }

                if (is.getReleaseDate().equals(date))
                    return is;
            }
            return issue;
        }

        return null;
    }

    /**
     * Linear, case-insensitive match on product id. Unlike hasProduct, it does not see documents'
     * default products.
     */
    public final Product findProductByName(String productName) {
        for (int i = 0; i < products.size(); i++) {
            final Product p = products.elementAt(i);
            if (p.getProductId().equalsIgnoreCase(productName))
                return p;
        }
        return null;
    }

    public final int getParentId() {
        return parentId;
    }


    public final boolean hasProduct(String id) {
        // Looks up the lowercased id in productMap, which also holds documents' default products.
        return productMap.containsKey(id.toLowerCase());
    }

    public final int getBaseId() {
        // A subgroup reports its parent's id; a top-level group reports its own.
        return parentId < 0 ? id : parentId;
    }

    public final ProductGroup getParent() {
        return parent;
    }

    public final ProductGroup getRoot(){
        // Goes only one level up: a subgroup returns its parent, and a top-level group returns
        // itself.
        return parent!=null?parent:this;
    }

    public final int getOrder() {
        return order;
    }

    public final boolean isEol() {
        return eol == 1;
    }


    public final GroupProperties getProperties() {
        return properties;
    }

    public final Vector<Product> getProducts() {
        return products;
    }

    public final Date getAvTemplateModified(){
        return avTemplateModified;
    }
    public final String getAvTemplateUrl(){
        return avTemplateUrl;
    }

    public final Vector<Product> getVisibleProducts() {
        // Works on a copy, so the group's own vector is untouched. A product stays only if it is
        // available and its id is not an enabled feature in App.
        final Vector<Product> out = new Vector<Product>(products);
        for( Iterator<Product> iter = out.iterator(); iter.hasNext(); ){
            final Product p = iter.next();
            if( !(p.isAvailable() && !App.getInstance().isFeatureEnabled(p.getProductId() )) )
                iter.remove();
        }
        return out;
    }

    public final Vector<Issue> getDocuments() {
        return documents;
    }

    public final Issue getLatestDocument() {
        return latestDocument;
    }

    /**
     * Null when the group JSON had no "groups" array.
     */
    public final Vector<ProductGroup> getSubGroups() {
        return subGroups;
    }

}
