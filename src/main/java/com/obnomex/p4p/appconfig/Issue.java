/*
 * Holds one issue of a publication as the catalog describes it, and converts it between JSON, two
 * binary layouts and download URLs. fromJson parses a catalog entry, fills absent optional fields
 * with defaults such as the epoch date or -1, and registers the result in the catalog. readIssue
 * reads the compact layout that writeSummary writes, while writeTo writes a longer version-2
 * layout that also carries products and properties. The year and month derived from the release
 * date feed the grouping interface, and IssueChanges uses copyFrom to merge two copies.
 */
package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.App;
import com.obnomex.util.grouping.GroupItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements BinaryWritable, GroupItem {

    public static Comparator<Issue> mediaDateOrder = new MediaDateComparator();

    public static Comparator<Issue> idOrder = new IdComparator();

    public static Comparator<Issue> nameOrder = new NameComparator();

    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected static SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yy");

    /**
     * One Calendar shared by the parsing code; readIssue locks it while it derives year and month.
     */
    private static Calendar calendar = Calendar.getInstance();

    private static final SimpleDateFormat issueDateFormat = new SimpleDateFormat(com.obnomex.p4p.AppConfig.fileNamePattern);
    /**
     * Turns the file-name date format into a regex by replacing each y, M and d letter with [0-9].
     * For example, a format yyyyMMdd would give eight [0-9] classes that match any eight-digit
     * date, which lets getProductForDate tell date-named products apart.
     */
    private static final String issueDatePattern = com.obnomex.p4p.AppConfig.fileNamePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");

    protected int issueId;
    protected int publicationId;
    protected long mediaSize;
    /**
     * Set to -1 when the catalog entry has no parentId; getRootId then falls back to the issue's
     * own id.
     */
    protected int parentId;
    protected int pdfSize;

    protected ProductGroup publication;

    protected String fileType;
    protected String releaseDateFull;
    protected String compression;
    protected String issueZip;
    protected Date pdfUpdate;
    protected Date mediaUpdate;
    protected Date mediaJsonUpdate;

    protected Date releaseDate;
    /**
     * Derived from releaseDate through Calendar, so month is zero-based, with January as 0.
     */
    protected int year;
    protected int month;

    protected boolean hasMedia;
    protected String issueName;
    protected int pageByPage;
    protected int pages;

    protected List<Product> products = new ArrayList<Product>(1);
    /**
     * The first available product in the catalog entry, or null; getProductForDate returns it
     * before trying any date matching.
     */
    protected Product defaultProduct = null;
    protected HashMap<String, String> properties = new HashMap<String, String>(1);

    /**
     * Only the value 1 makes getPublishedUrl build a URL.
     */
    protected int akamai = 0;

    public static boolean isPlainZip(String issueZipName) {
        // Example: a name such as 42.1.zip gives true, and null gives false without throwing.
        return (issueZipName != null) && issueZipName.endsWith(".1.zip");
    }

    public static Issue readIssue(DataInput stream) throws IOException {
        Issue ret = new Issue();

        // The version number is read and ignored. The remaining fields follow writeSummary's order
        // exactly, so the two methods must change together.
        stream.readInt(); // version

        ret.issueId = stream.readInt();
        ret.publicationId = stream.readInt();
        ret.parentId = stream.readInt();
        ret.pdfSize = stream.readInt();
        ret.releaseDate = new Date(stream.readLong());
        ret.pdfUpdate = new Date(stream.readLong());
        // This layout does not store year and month, so they are recomputed from the release date.
        synchronized (calendar) {
            calendar.setTime(ret.releaseDate);
            ret.year = calendar.get(Calendar.YEAR);
            ret.month = calendar.get(Calendar.MONTH);
        }
        ret.mediaSize = stream.readLong();
        ret.fileType = stream.readUTF();
        ret.compression = stream.readUTF();
        ret.issueZip = stream.readUTF();
        ret.mediaJsonUpdate = new Date(stream.readLong());
        ret.mediaUpdate = new Date(stream.readLong());
        ret.hasMedia = stream.readBoolean();
        ret.issueName = stream.readUTF();

        return ret;
    }

    /**
     * Required fields (id, groupId, filetype, media_size, compression, hasMedia, pdf_size,
     * issue_zip) throw JSONException when absent. The optional fields fall back to the defaults
     * set below.
     */
    public static Issue fromJson(JSONObject jot, ProductGroup publication, Catalog catalog) throws JSONException {
        Issue ret = new Issue();

        ret.publication = publication;
        ret.issueId = jot.getInt("id");
        ret.publicationId = jot.getInt("groupId");
        ret.fileType = jot.getString("filetype");
        ret.mediaSize = jot.getInt("media_size");

        try {
            ret.pdfUpdate = dateTimeFormat.parse(jot.getString("pdf_update"));
        } catch (Exception x) {
            // An absent or unparseable date becomes the epoch, so the getTime calls in writeTo and
            // the version key do not meet null here.
            ret.pdfUpdate = new Date(0);
        }

        try {
            ret.mediaJsonUpdate = dateTimeFormat.parse(jot.getString("media_json_update"));
        } catch (Exception x) {
            ret.mediaJsonUpdate = new Date(0);
        }

        try {
            ret.parentId = jot.getInt("parentId");
        } catch (Exception x) {
            ret.parentId = -1;
        }

        try {
            ret.releaseDateFull = jot.getString("release_date_full");
            ret.releaseDate = shortDateFormat.parse(ret.releaseDateFull);
        } catch (Exception x) {
            // An issue without its own release date inherits its parent's, found through the
            // publication's parent group. If that lookup fails in any way, the epoch is used and
            // formatted as dd/MM/yy.
            try {
                Issue parent = publication.getParent().findDocumentById(ret.parentId);
                ret.releaseDateFull = parent.releaseDateFull;
                ret.releaseDate = parent.releaseDate;
            } catch (Exception xx) {
                ret.releaseDate = new Date(0);
                ret.releaseDateFull = shortDateFormat.format(ret.releaseDate);
            }
        }

        // Example: a release text of 15/03/21 gives year 2021 and month 2.
        calendar.setTime(ret.releaseDate);
        ret.year = calendar.get(Calendar.YEAR);
        ret.month = calendar.get(Calendar.MONTH);

        ret.compression = jot.getString("compression");
        ret.hasMedia = jot.getBoolean("hasMedia");

        try {
            ret.mediaUpdate = dateTimeFormat.parse(jot.getString("media_update"));
        } catch (Exception x) {
            ret.mediaUpdate = new Date(0);
        }

        ret.pdfSize = jot.getInt("pdf_size");
        ret.issueZip = jot.getString("issue_zip");

        if (jot.has("name")) {
            ret.issueName = jot.getString("name");
        }

        // A missing or empty name falls back to the publication's name.
        if (ret.issueName == null || ret.issueName.length() == 0) {
            ret.issueName = publication.getName();
        }

        ret.pages = jot.optInt("pages", 0);

        try {
            ret.pageByPage = jot.getInt("pageByPage");
        } catch (Exception x) {
            ret.pageByPage = 0;
        }

        ret.akamai = jot.optInt("akamai", 0);

        JSONArray jProducts = jot.optJSONArray("products");
        if (jProducts != null) {
            for (int i = 0; i < jProducts.length(); i++) {
                // Each product is built with this issue passed in; defaultProduct becomes the
                // first available product in array order.
                Product product = Product.fromSubscription(jProducts.getJSONObject(i), ret);
                ret.products.add(product);

                if (ret.defaultProduct == null && product.isAvailable()) ret.defaultProduct = product;
            }
        }

        JSONObject jproperties = jot.optJSONObject("properties");
        if (jproperties != null) {
            Iterator<String> i = jproperties.keys();
            while (i.hasNext()) {
                // Every property value is read with getString and stored as a string.
                String key = i.next().toString();
                ret.properties.put(key, jproperties.getString(key));
            }
        }

        JSONArray jcategories = jot.optJSONArray("categories");
        // Categories are kept as their JSON text under a reserved property key, so writeTo saves
        // them along with the other properties.
        if (jcategories != null) ret.properties.put("specProp_categories_jsonArray", jcategories.toString());

        // Registration in the catalog happens here, as a side effect of parsing, before the issue
        // is returned.
        catalog.addDocument(ret);

        return ret;
    }

    public final String getName() {
        return issueName;
    }

    public final String getBasePath(boolean full) {
        String baseDir = full ? com.obnomex.p4p.AppConfig.instance.coverBigUrlFormat : com.obnomex.p4p.AppConfig.instance.coverUrlFormat;
        // The format receives publicationId, issueId and issueId in that order; the configured
        // pattern decides which of them appear.
        return String.format(baseDir, publicationId, issueId, issueId);
    }

    /**
     * Copies every field. Products and properties go into new containers, so adding to or removing
     * from the copy's list or map leaves the source unchanged, but the Product objects themselves
     * are shared.
     */
    protected final void copyFrom(Issue source) {
        issueId = source.issueId;
        publicationId = source.publicationId;
        mediaSize = source.mediaSize;
        pdfSize = source.pdfSize;
        parentId = source.parentId;
        publication = source.publication;
        fileType = source.fileType;
        releaseDateFull = source.releaseDateFull;
        compression = source.compression;
        issueZip = source.issueZip;
        pdfUpdate = source.pdfUpdate;
        mediaJsonUpdate = source.mediaJsonUpdate;
        mediaUpdate = source.mediaUpdate;
        releaseDate = source.releaseDate;
        year = source.year;
        month = source.month;
        hasMedia = source.hasMedia;
        issueName = source.issueName;
        pageByPage = source.pageByPage;
        pages = source.pages;
        defaultProduct = source.defaultProduct;
        products = new ArrayList<Product>(source.products);
        properties = new HashMap<String, String>(source.properties);
        akamai = source.akamai;
    }

    @Override
    public final void writeTo(DataOutput stream) throws IOException {
        // Unlike writeSummary, this layout puts pdfSize before parentId and adds products, the
        // remaining dates, page data and properties.
        stream.writeInt(2); // version
        stream.writeInt(issueId);
        stream.writeInt(publicationId);
        stream.writeInt(pdfSize);
        stream.writeInt(parentId);
        stream.writeLong(mediaSize);

        final int nProducts = products.size();
        stream.writeInt(nProducts);

        for (int i = 0; i < nProducts; i++) {
            Product prodTemp = products.get(i);
            prodTemp.writeTo(stream);
        }

        stream.writeUTF(fileType);
        // A null release text is written as a fixed marker string, because writeUTF cannot take
        // null.
        stream.writeUTF(releaseDateFull != null ? releaseDateFull : "nUlL");
        stream.writeUTF(compression);
        stream.writeUTF(issueZip);
        stream.writeUTF(issueName);
        stream.writeLong(pdfUpdate.getTime());
        stream.writeLong(mediaJsonUpdate.getTime());
        stream.writeLong(mediaUpdate.getTime());
        stream.writeLong(releaseDate.getTime());
        stream.writeInt(year);
        stream.writeInt(month);
        stream.writeInt(pages);
        stream.writeInt(pageByPage);
        stream.writeBoolean(hasMedia);
        stream.writeInt(akamai);

        // A size prefix followed by key/value pairs. HashMap iteration order is not fixed, so
        // equal content may produce pairs in a different order.
        stream.writeInt(properties.size());
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            stream.writeUTF(entry.getKey());
            stream.writeUTF(entry.getValue());
        }
    }

    public final String getPublishedUrl() {
        String ret = null;

        // Returns null unless akamai is 1 and the main config is loaded. The path combines the
        // company id, publication id, issue id and zip name.
        if (akamai == 1) {
            AppConfig appConfig = App.getInstance().getState().getMainJson();

            if (appConfig != null) {
                ret = appConfig.getAkamaiUrl() + String.format("published/company/%d/pdfplace/%d/files/%d/%s",
                        appConfig.getCompanyId(), publicationId, issueId, issueZip);
            }
        }

        return ret;
    }

    public final void writeSummary(DataOutput stream) throws IOException {
        stream.writeInt(2); // version
        stream.writeInt(issueId);
        stream.writeInt(publicationId);
        stream.writeInt(parentId);
        stream.writeInt(pdfSize);
        stream.writeLong(releaseDate.getTime());
        stream.writeLong(pdfUpdate.getTime());
        stream.writeLong(mediaSize);
        stream.writeUTF(fileType);
        stream.writeUTF(compression);
        stream.writeUTF(issueZip);
        stream.writeLong(mediaJsonUpdate.getTime());
        stream.writeLong(mediaUpdate.getTime());
        stream.writeBoolean(hasMedia);
        stream.writeUTF(issueName);
    }


    public final String getZipPath() {
        String baseDir = com.obnomex.p4p.AppConfig.instance.fileUrlFormat;
        return String.format(baseDir, publicationId, issueId, issueZip);
    }

    public final String getZipPathPattern() {
        // Drops the last four characters, expected to be .zip, and appends .%s.zip, so 42.zip
        // gives 42.%s.zip. Because the pattern is passed as a format argument, the %s survives
        // this format call and is left for the caller to fill.
        String pattern = issueZip.substring(0, issueZip.length() - 4) + ".%s.zip";
        String baseDir = com.obnomex.p4p.AppConfig.instance.fileUrlFormat;
        return String.format(baseDir, publicationId, issueId, pattern);
    }

    public final String getPreviewPath() {
        String baseDir = com.obnomex.p4p.AppConfig.instance.fileUrlFormat;
        // The preview archive name appends .preview.zip to the full zip name, whereas
        // getPreviewFileName starts from the issue id.
        return String.format(baseDir, publicationId, issueId, issueZip + ".preview.zip");
    }

    public final int getIssueId() {
        return issueId;
    }

    public final String getIssueIdString() {
        return Integer.toString(issueId);
    }

    public final String getPreviewFileName() {
        return Integer.toString(issueId) + ".preview.zip";
    }

    @Override
    public final int getPrimary() {
        return year;
    }

    @Override
    public final int getSecondary() {
        return month;
    }

    @Override
    public final long getTimestamp() {
        return releaseDate.getTime();
    }

    @Override
    public final int getPriority() {
        // Example: issueId 42 with parentId -1 gives -1042, and with parentId 7 it gives 6958, so
        // the parent id outweighs the issue id.
        return -issueId + parentId * 1000;
    }

    public final String getVersionKey() {
        // Sums the three update timestamps, so a change to any one of them normally changes the
        // key.
        return Long.toString(pdfUpdate.getTime() + mediaJsonUpdate.getTime() + mediaUpdate.getTime());
    }

    public final int getPublicationId() {
        return publicationId;
    }

    public final ProductGroup getPublication() {
        // Issues read through readIssue carry no publication, so it is looked up by id on first
        // use and then cached.
        if (publication == null) {
            publication = App.getInstance().getState().getPdfPlaces().getGroupById(publicationId);
        }
        return publication;
    }

    public final int getPdfSize() {
        return pdfSize;
    }

    public final int getParentId() {
        return parentId;
    }

    public final int getRootId() {
        // Example: parentId -1 returns the issue's own id, and parentId 5 returns 5.
        return parentId < 0 ? issueId : parentId;
    }

    public final Date getPdfUpdate() {
        return pdfUpdate;
    }

    public final Date getReleaseDate() {
        return releaseDate;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Marked by the catalog entry's property "demo".
     */
    public final boolean isDemo() {
        // An absent property gives false, because parseBoolean returns false for null.
        return Boolean.parseBoolean(properties.get("demo"));
    }

    public final boolean hasMedia() {
        return hasMedia;
    }

    public final boolean isPageByPage() {
        // Any value other than 1, including the default 0, gives false.
        return pageByPage == 1;
    }

    public final Product getProductForDate() {
        if (defaultProduct != null) return defaultProduct;

        List<Product> products = publication.getProducts();
        Product dateMatching = null;

        // The formatted release date serves as the regular expression that product ids are matched
        // against.
        String fileName = issueDateFormat.format(releaseDate);

        // an exact date match wins; otherwise the first product whose id is not a date pattern
        for (Product product : products) {
            if (!product.isAvailable()) continue;
            if (product.getType() != PeriodType.SINGLE) continue;

            if (product.getProductId().matches(fileName)) {
                dateMatching = product;
                break;
            }
            else if (dateMatching == null && !product.getProductId().matches(issueDatePattern)) {
                dateMatching = product;
            }
        }

        // Null when no available SINGLE product qualifies.
        return dateMatching;
    }

    public final Product getDefaultProduct() {
        return defaultProduct;
    }


}
