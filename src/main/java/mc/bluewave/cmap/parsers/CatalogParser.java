/*
 * Turns a catalog XML asset into the app's menu catalogs, then starts the downloads they need.
 * parseCatalog runs a SAX pass with the inner CatalogHandler, which files each URL element under
 * the launcher, fastbar, home, category or mobility catalog by the last section element seen,
 * while filling cacheUrls with icons to fetch and offlineItems with pages to cache. After the
 * pass, downloadPages starts one thread per icon, finishDownload saves the catalogs through
 * CatalogStore, and saveOfflineIndex hands the offline list to WebCacheBuilder.
 * CmapApplication.isCatalogSyncCancelled gates the thread starts, the catalog save and the cache
 * build.
 */
package mc.bluewave.cmap.parsers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mc.bluewave.cmap.AppResources.ViewIds;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.models.CatalogItem;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.models.Tag;
import mc.bluewave.cmap.models.TagRule;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.WebCacheBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogParser {
    private Context context;
    private HttpRequestManager downloader;

    private Handler handler;

    private CatalogStore offlineCache;
    private AppPrefs listener;
    private CatalogItem homeItems;
    private CatalogItem launcherItems;
    private CatalogItem fastbarItems;
    /**
     * Starts as "Download_OK"; each download thread overwrites it with downloadFile's result, and
     * finishDownload and saveOfflineIndex read whatever value it holds when they run.
     */
    public String downloadState = "Download_OK";
    private CatalogItem categoryItems;
    private CatalogItem mobilityItems;
    private String loadingText = "Loading Data ...";

    private TextView statusText;
    private WebCacheBuilder offlineManager;
    /**
     * Key is the sanitized download URL plus "_version" for image items, value is the URL; a
     * repeated key keeps one entry, so an icon shared by several items is fetched once.
     */
    private HashMap<String, String> cacheUrls = new HashMap<>();
    private ArrayList<Item> offlineItems = new ArrayList<>();

    /**
     * findStatusView casts context to Activity, so any other kind of Context throws
     * ClassCastException here; the catalogs themselves are created later by CatalogHandler.
     */
    public CatalogParser(Context context, AppPrefs listener, HttpRequestManager downloader, WebCacheBuilder offlineManager, Handler caller) {
        this.context = new WeakReference<>(context).get();
        this.listener = listener;
        this.downloader = downloader;
        this.offlineManager = offlineManager;
        this.handler = caller;
        this.offlineCache = new CatalogStore(this.context);
        CmapApplication.isHomeTracked = false;
        findStatusView();

    }

    /**
     * Maps the index of the download being started to a percentage offset by 2 and capped at 100.
     * Example with 50 queued icons: index 0 gives "2%", 10 gives 20 + 2 = "22%", 49 gives 98 + 2 =
     * "100%".
     */
    private String progressPercent(int i) {
        int percent;
        String progressStatus = "100";
        try {
            // An empty cacheUrls divides by zero here, and the catch turns that into "100%".
            percent = i * 100 / cacheUrls.keySet().size();
            percent = percent + 2;
            if (percent >= 100) {
                percent = 100;
            }
            progressStatus = "" + percent;
        } catch (Exception ex) {
            progressStatus = "100";
        }
        return progressStatus + "%";
    }

    private void showCreatingStatus() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CharSequence statusMsg = AppUtils.getLocalizedString(context, listener, (offlineItems.size() > 0) ? "L_CreatingCache_Text" : "L_CreatingDashboard_Text");
                statusText.setText(statusMsg);
            }
        });
    }

    /**
     * Queues an item once, only if it is offline and not deferred and either wants the last cached
     * copy or has no copy in offlineManager yet; an offline item already cached without that flag
     * is skipped.
     */
    private void addIfOfflineNeeded(final Item currentItem) {
        if (!offlineItems.contains(currentItem))
            if (currentItem.isOffLine()
                    && !currentItem.isOffLineDeferred()
                    && (currentItem.isOffLineLastCached() || !offlineManager.hasCachedItem(currentItem)))
                offlineItems.add(currentItem);
    }

    /**
     * Reads the splash text on the UI thread, so loadingText changes only once that runnable has
     * run. Example: "Loading Data ... 2%" becomes "Loading Data ...".
     */
    private void findStatusView() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    statusText = ((Activity) context).findViewById(ViewIds.splashtext);
                    if (statusText != null)
                        loadingText = statusText.getText() + "";
                    // Without " 2%" indexOf gives -1, substring throws, and the catch keeps the
                    // whole splash text already stored.
                    loadingText = loadingText.substring(0, loadingText.indexOf(" 2%")).trim();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Any value containing "100" replaces the percentage with the final creating message from
     * showCreatingStatus.
     */
    private void showProgress(final String percent) {
        if (percent.contains("100")) {
            showCreatingStatus();
        } else ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(loadingText + " " + percent);
            }
        });

    }

    private void downloadPages() {
        // Progress is shown when each thread starts, not when its download ends, and the loop does
        // not wait for the threads. Once isCatalogSyncCancelled is set, no further threads start.
        if (cacheUrls.keySet().size() > 0) {
            int count = 0;
            // The loop variable is the cache key; the mapped value, the URL to fetch, is passed
            // before it.
            for (final String url : cacheUrls.keySet()) {
                if (!CmapApplication.isCatalogSyncCancelled) {
                    // count starts at 0, so the first update shows "2%", the same marker
                    // findStatusView cut from the splash text.
                    showProgress(progressPercent(count++));
                    new Thread() {
                        @Override
                        public void run() {
                            downloadState = downloader.downloadFile(handler, cacheUrls.get(url), url, 0);
                        }
                    }.start();
                }
            }
        }
    }

    private void finishDownload() {
        // This is skipped entirely once isCatalogSyncCancelled is set, and WebCacheBuilder.caching is then
        // left as it is.
        if (!CmapApplication.isCatalogSyncCancelled) {
            saveCache();
            WebCacheBuilder.caching = false;
            CmapApplication.isCatalogSyncCancelled = false;
            AppUtils.logInfo("[Download State]", "" + downloadState);
        }

    }

    private void saveCache() {
        if (!CmapApplication.isCatalogSyncCancelled) {
            offlineCache.setMobilityCatalog(mobilityItems);
            offlineCache.setLauncherCatalog(launcherItems);
            offlineCache.setFastBarCatalog(fastbarItems);
            // categoryItems exists only once a category element has closed, so it may be null
            // here.
            offlineCache.setCategoriesCatalog(categoryItems);
            offlineCache.setHomeCatalog(homeItems);
            offlineCache.saveCatalogs();
        }
    }

    private void saveOfflineIndex() {
        // The offline index is stored even when isCatalogSyncCancelled is set; only starting the cache build
        // is skipped.
        offlineCache.storeOfflineItems(offlineItems);
        if (!CmapApplication.isCatalogSyncCancelled)
            offlineManager.startWithItems(handler, offlineCache.loadOfflineItems(offlineItems), downloadState);
    }

    /**
     * The three steps after the parse must follow it, since they read the catalogs, cacheUrls and
     * offlineItems the handler filled; any throwable stops the remaining steps.
     */
    public void parseCatalog(String catalogURL) {
        AppUtils.setFlagOnCatalog(offlineCache, false);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // external entities are never resolved
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // This local CatalogHandler named handler hides the Handler field only inside the try
            // block; the catch below sends through the field.
            CatalogHandler handler = new CatalogParser.CatalogHandler();
            xmlReader.setContentHandler(handler);
            try (InputStream stream = AppUtils.openAssetStream(catalogURL)) {
                // Cleared just before parsing, so a cancel left over from an earlier sync does not
                // skip this run's download and save steps.
                CmapApplication.isCatalogSyncCancelled = false;
                xmlReader.parse(new InputSource(stream));
            }
            downloadPages();
            finishDownload();
            saveOfflineIndex();
        } catch (Throwable ex) {
            // A failure anywhere, such as a non-numeric order attribute, is reported, logged and
            // signalled as "CONN_KO" on the Handler field.
            CmapApplication.reportCrash(ex, CrashReport.Priority.HIGH);
            AppUtils.logInfo("[Catalog-Item Parser]", "Error -->" + ex.getMessage());
            HttpRequestManager.sendResponse(handler, "CONN_KO");
        }

    }

    /**
     * Holds the SAX state: the open section, the URL item whose TagRule children are being read,
     * and the category being built. End tags never clear the section flags; only another section
     * element changes them.
     */
    class CatalogHandler extends DefaultHandler {

        private boolean inCategory = false;
        private boolean inLauncher = false;
        private boolean inFastbar = false;
        private boolean inHome = false;
        private boolean inContent = false;
        private Item currentUrlItem;
        private Item category;

        public CatalogHandler() {
            homeItems = new CatalogItem();
            launcherItems = new CatalogItem();
            fastbarItems = new CatalogItem();
            mobilityItems = new CatalogItem();
        }

        /**
         * Copies known attributes onto the item; an absent attribute leaves the item's own value,
         * except type, which is always set.
         */
        private Item applyItemAttributes(Item item, Attributes i) {
            String attr;
            if ((attr = i.getValue("title")) != null)
                item.setItemCaption(attr);

            if ((attr = i.getValue("short_description")) != null)
                item.setItemDesc(attr);

            if ((attr = i.getValue("icon")) != null)
                item.setItemLargeIcon(attr);

            if ((attr = i.getValue("URLSuffix")) != null)
                item.setURLSuffix(attr);

            attr = i.getValue("type");
            // A missing or empty type becomes "text/html"; type "Dashboard" sets the dashboard
            // flag and is stored as "text/html" too.
            if (TextUtils.isEmpty(attr))
                attr = "text/html";
            if (attr.equalsIgnoreCase("dashboard")) {
                item.setDashboard(true);
                attr = "text/html";
            }
            item.setItemType(attr);

            if ((attr = i.getValue("HeaderVisible")) != null)
                item.setHeaderVisible(AppUtils.parseBooleanString(attr, true));

            // order "12" gives 12; a non-numeric value throws NumberFormatException, which ends
            // the whole parse.
            if (((attr = i.getValue("order")) != null) && !attr.equals(""))
                item.setItemOrder(Integer.parseInt(attr));

            if ((attr = i.getValue("iconData")) != null)
                item.setBase64_ItemIcon(attr);

            applyOfflineMode(item, i.getValue("itemCache"));
            if (((attr = i.getValue("version")) != null) && !attr.equals(""))
                item.setItemVersion(attr);

            return item;
        }

        // 3 and 4 cache resources only, 5 and 6 the last cached copy; 2, 4 and 6 are deferred
        private void applyOfflineMode(Item item, String itemCache) {
            if (!AppUtils.isNullOrEmpty(itemCache)) {
                item.setOffLine(AppUtils.isLevelCode(itemCache));
                if (itemCache.equalsIgnoreCase("3")
                        || itemCache.equalsIgnoreCase("4"))
                    item.setOffLineResourceOnly(true);
                else if (itemCache.equalsIgnoreCase("5")
                        || itemCache.equalsIgnoreCase("6"))
                    item.setOffLineLastCached(true);
                if (itemCache.equalsIgnoreCase("2")
                        || itemCache.equalsIgnoreCase("4")
                        || itemCache.equalsIgnoreCase("6"))
                    item.setOffLineDeferred(true);

            }
        }

        /**
         * Groups tags by Action: an Action the item already has reuses that rule, otherwise a new
         * one is made, so two TagRule elements with Action "show" give one rule with two tags.
         */
        private Item applyTagRule(Attributes i, Item item) {
            String attr;
            boolean existing = false;
            if ((attr = i.getValue("Action")) != null) {
                TagRule aRuleToUse = item.getRuleByAction(attr);
                if (aRuleToUse != null)
                    existing = true;
                else aRuleToUse = new TagRule(attr);
                Tag tag = new Tag();
                if ((attr = i.getValue("Code")) != null)
                    tag.code = attr;
                if ((attr = i.getValue("Value")) != null)
                    tag.value = attr;
                // attr now holds the Value attribute, so only a non-empty Value adds the tag; a
                // new rule is attached even when it has no tag.
                if (!AppUtils.isNullOrEmpty(attr))
                    aRuleToUse._AddTag(tag);
                if (!existing)
                    item._AddTagRule(aRuleToUse);
            }
            return item;
        }

        /**
         * Called when a category closes; appends it to categoryItems, creating that catalog on
         * first use.
         */
        private void addCategory() {
            if (category != null) {
                if (categoryItems == null)
                    categoryItems = new CatalogItem();
                categoryItems.add(category);
            }
        }

        /**
         * Only these five element names change the section; any other name, such as a root
         * element, keeps the current one.
         */
        private void selectSection(String sec, Attributes vals) {
            if (sec.equalsIgnoreCase("launcher"))
                setSection(true, false, false, false, false);
            else if (sec.equalsIgnoreCase("fastbar"))
                setSection(false, true, false, false, false);
            else if (sec.equalsIgnoreCase("content"))
                setSection(false, false, true, false, false);
            else if (sec.equalsIgnoreCase("home"))
                setSection(false, false, false, true, false);
            else if (sec.equalsIgnoreCase("category")) {
                setSection(false, false, false, false, true);
                createCategory(vals);
            }
        }

        /**
         * Searches the mobility tree depth first and adds the child under every item whose
         * URLSuffix is the child's without its last segment, such as "docs/manuals" for
         * "docs/manuals/setup". A matched item is not searched further, and a child with no match
         * is stored nowhere.
         */
        private void attachToParent(ArrayList<Item> myItems, Item child) {
            for (Item i : myItems) {
                if (matchesUrlPrefix(i.getURLSuffix(), child.getURLSuffix())) {
                    // A "list" parent becomes "RichList" when the child has an icon and
                    // "ImagesView" when the child's type starts with "image"; the second check
                    // wins if both hold.
                    if (i.getItemType().equalsIgnoreCase("list")) {
                        if (child.getItemLargeIcon() != null)
                            i.setItemType("RichList");
                        if (child.getItemType().startsWith("image"))
                            i.setItemType("ImagesView");
                    }
                    child.setParentURLSuffix(i.getURLSuffix());
                    addItem(i.getSubItems(), child);
                } else attachToParent(i.getSubItems(), child);
            }
        }

        /**
         * Queues an icon only for items without inline icon data; image items fetch their document
         * through dcview.asp instead and append the version to the key, such as "_3". Exceptions
         * are swallowed, so the item is still added.
         */
        private void registerIconCache(Item currentItem) {
            try {
                if (AppUtils.isNullOrEmpty(currentItem.getBase64_ItemIcon())) {
                    String url = resolveIconUrl(currentItem), suffix = "";
                    if (currentItem.getItemType().startsWith("image")) {
                        url = CmapApplication.baseUrl + "dcview.asp?documentid=" + currentItem.getURLSuffix();
                        suffix = currentItem.getItemVersion();
                    }
                    if (!AppUtils.isNullOrEmpty(url)) {
                        String hashCache = AppUtils.sanitizeFileName(url);
                        hashCache += (suffix.equals("") ? "" : "_" + suffix);
                        cacheUrls.put(hashCache, url);
                    }
                }
            } catch (Exception ex) {
            }

        }

        private void createCategory(Attributes vals) {
            category = new Item(vals.getValue("title"));
        }

        private void setSection(boolean launcher, boolean fastbar, boolean content, boolean home, boolean category) {
            inLauncher = launcher;
            inFastbar = fastbar;
            inContent = content;
            inHome = home;
            inCategory = category;
        }

        private void addItem(ArrayList<Item> items, Item item) {
            if (items != null && item != null) {
                registerIconCache(item);
                addIfOfflineNeeded(item);
                items.add(item);
            }
        }


        /**
         * The first argument is the candidate parent suffix, the second the child's. Example:
         * ("A/B", "a/b/c") is true, while ("a", "abc") is false because the child has no '/'.
         */
        private boolean matchesUrlPrefix(String childUrl, String uniqueUrl) {
            return (!AppUtils.isNullOrEmpty(childUrl)) && (!AppUtils.isNullOrEmpty(uniqueUrl))
                    && uniqueUrl.lastIndexOf('/') >= 0
                    && childUrl.equalsIgnoreCase(uniqueUrl.substring(0, uniqueUrl.lastIndexOf('/')));
        }

        /**
         * Icons starting with "http" are kept as they are, and others are prefixed with
         * CmapApplication.baseUrl. No icon gives "", so nothing is queued.
         */
        private String resolveIconUrl(Item currentItem) {
            if (TextUtils.isEmpty(currentItem.getItemLargeIcon()))
                return "";
            else if (currentItem.getItemLargeIcon().startsWith("http"))
                return currentItem.getItemLargeIcon();
            else return CmapApplication.baseUrl + currentItem.getItemLargeIcon();
        }

        /**
         * Returns the list for the open section, or null when none is open, in which case addItem
         * drops the item; the category case needs an open category.
         */
        private ArrayList<Item> currentList() {
            if (inLauncher)
                return launcherItems.getItems();
            else if (inFastbar)
                return fastbarItems.getItems();
            else if (inHome)
                return homeItems.getItems();
            else if (inCategory)
                return category.getSubItems();
            return null;
        }

        /**
         * Returns the item even when it was not stored, so following TagRule elements still have a
         * target.
         */
        private Item parseItem(Attributes i) {
            Item item = applyItemAttributes(new Item(), i);
            ArrayList<Item> items;
            if (inContent) {
                // In the content section, suffixes ending in "_mobility" are top-level mobility
                // entries, and any other item is nested under its parent through attachToParent.
                if (!item.getURLSuffix().endsWith("_mobility")) {
                    items = mobilityItems.getItems();
                    attachToParent(items, item);
                    return item;
                } else items = mobilityItems.getItems();
            } else {
                if (inHome)
                    item.setHomeItem(true);
                items = currentList();
            }
            addItem(items, item);
            return item;
        }

        @Override
        public void startDocument() {
        }

        @Override
        public void endDocument() {
        }

        /**
         * Element names are matched ignoring case. A TagRule applies to the open URL item, else to
         * the open category, and is ignored outside both.
         */
        @Override
        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes attributes)
                throws SAXException {
            if (qName.equalsIgnoreCase("URL")) {
                currentUrlItem = parseItem(attributes);
            } else if (qName.equalsIgnoreCase("TagRule")) {
                if (currentUrlItem == null) {
                    if (category != null)
                        category = applyTagRule(attributes, category);
                } else
                    currentUrlItem = applyTagRule(attributes, currentUrlItem);
            } else
                selectSection(qName, attributes);

            super.startElement(namespaceURI, localName, qName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (qName.equalsIgnoreCase("URL")) {
                currentUrlItem = null;
            } else if (qName.equalsIgnoreCase("category")) {
                addCategory();
                category = null;
            }
            super.endElement(uri, localName, qName);
        }

    }
}
