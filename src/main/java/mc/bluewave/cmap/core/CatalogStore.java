/*
 * Keeps the app's menu catalogs (mobility, launcher, fast bar, categories, home) as JSON strings
 * in the preferences store named "_items.db", and caches them in static fields on CmapApplication
 * that every caller shares. Each load method reads storage only while its static field is null, so
 * the first successful load wins until the field is cleared. The set methods only sort and merge
 * in memory; nothing reaches storage until saveCatalogs or storeCatalog commits it. Visibility is
 * decided per item from its tags against the current user. The same store also holds the offline
 * item list, upload forms and a list of cache files to delete.
 */
package mc.bluewave.cmap.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.models.CatalogItem;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.models.Tag;
import mc.bluewave.cmap.models.form.UploadFormModel;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.form.FormBuilder;

public class CatalogStore {
    private Context context;

    private SharedPreferences p;

    public CatalogStore(Context c) {
        // get() is called at once, so the field holds the Context directly rather than through the
        // weak reference.
        this.context = new WeakReference<Context>(c).get();

        // With a null Context, p stays null; most later methods then throw inside their try blocks
        // and fall back to null, false or no-op results.
        if (this.context != null) {
            this.p = AppUtils.getNamedPreferences(this.context, "_items.db", true);
        }
    }

    /**
     * Sorts items by ascending item order. For orders 3 and 1, compare returns 1, so the item with
     * order 1 comes first.
     */
    private class ItemOrderComparator implements Comparator<Item> {
        public int compareItemOrder(Item a, Item b) {
            try {
                if (a.getItemOrder() < b.getItemOrder())
                    return -1;
                else if (a.getItemOrder() > b.getItemOrder())
                    return 1;
                else
                    return 0;
            } catch (Exception e) {
                // Any failure, such as a null item, makes the pair count as equal, so sorting
                // carries on instead of failing.
                return 0;
            }
        }

        @Override
        public int compare(Item a, Item b) {
            return compareItemOrder(a, b);
        }
    }

    /**
     * Searches depth-first with a case-insensitive URL suffix match. Every match overwrites r, so
     * the last match in traversal order is returned, and r comes back unchanged when nothing
     * matches. The children of a matching item are not searched.
     */
    private Item findItemIn(Item r, String s, ArrayList<Item> items) {
        for (Item i : items) {
            if (i.getURLSuffix().equalsIgnoreCase(s))
                r = i;
            else
                r = findItemIn(r, s, i.getSubItems());
        }

        return r;
    }

    /**
     * The JSON is built by the caller before this runs, so the fallback covers only a failure
     * inside putString. A failure during serialization happens in the caller.
     */
    private void putStringWithFallback(final SharedPreferences.Editor editor, final String key, final String json, final String fallbackJson) {
        try {
            editor.putString(key, json);
        } catch (Exception e) {
            editor.putString(key, fallbackJson);
        }
    }

    /**
     * Copies type, offline flags and version from every entry in compareItems whose URL suffix
     * equals the parent's exactly (case-sensitive), so a later match overwrites an earlier one.
     * The subtree of a non-matching entry is searched; the subtree of a matching one is not.
     */
    private void mergeItemState(final Item parentCatalogItem, final ArrayList<Item> compareItems) {
        if (parentCatalogItem != null) {
            for (Item compareItem : compareItems) {
                if (!AppUtils.isNullOrEmpty(parentCatalogItem.getURLSuffix()) && parentCatalogItem.getURLSuffix().equals(compareItem.getURLSuffix())) {
                    parentCatalogItem.setItemType(compareItem.getItemType());
                    parentCatalogItem.setOffLine(compareItem.isOffLine());
                    parentCatalogItem.setOffLineDeferred(compareItem.isOffLineDeferred());
                    parentCatalogItem.setOffLineLastCached(compareItem.isOffLineLastCached());
                    parentCatalogItem.setOffLineResourceOnly(compareItem.isOffLineResourceOnly());
                    parentCatalogItem.setItemVersion(compareItem.getItemVersion());
                } else if (compareItem.getSubItems().size() > 0) {
                    mergeItemState(parentCatalogItem, compareItem.getSubItems());
                }
            }
        }
    }

    /**
     * Matches by exact, case-sensitive URL suffix only.
     */
    private boolean containsItem(ArrayList<Item> list, Item item) {
        for (Item i : list) {
            if (i.getURLSuffix().equals(item.getURLSuffix()))
                return true;
        }
        return false;
    }

    /**
     * Returns the value of the first "dashboardid" or "documentid" query parameter, in any case.
     * For example, query "a=1&DocumentId=42" gives "42". Null or empty input gives "". Input that
     * is not a URL, or that has no matching parameter, is returned unchanged.
     */
    public static String extractDocumentId(String documentLinkOrId) {
        if (TextUtils.isEmpty(documentLinkOrId)) {
            return "";
        }

        try {
            URL url = new URL(documentLinkOrId);

            String query = url.getQuery();

            if (!AppUtils.isNullOrEmpty(query)) {
                String l[] = query.split("&");
                for (String s : l) {
                    // A query part with no '=' makes indexOf return -1, so substring throws. The
                    // catch below then returns the whole input.
                    int ix = s.indexOf("=");
                    String qkey = s.substring(0, ix);
                    if (qkey.toLowerCase().equalsIgnoreCase("dashboardid") || qkey.toLowerCase().equalsIgnoreCase("documentid")) {
                        return s.substring(ix + 1);
                    }
                }
            }
        } catch (Exception ignore) {
        }

        return documentLinkOrId;
    }

    /**
     * Updates the given items in place from the in-memory mobility catalog and returns the same
     * list. If that catalog is null, the exception is swallowed and the list is returned unmerged.
     */
    private ArrayList<Item> mergeWithCatalog(ArrayList<Item> filterItems) {
        try {

            ArrayList<Item> catalogItems = CmapApplication.mobilityCatalog.getItems();

            for (Item i : filterItems) {
                mergeItemState(i, catalogItems);
            }

        } catch (Exception e) {
        }

        return filterItems;
    }

    /**
     * Sorts only two levels: the list itself and each item's direct sub-items. Deeper levels keep
     * their stored order.
     */
    private void sortItems(ArrayList<Item> filterItems) {
        Collections.sort(filterItems, new ItemOrderComparator());

        for (Item i : filterItems) {
            if (i.getSubItems().size() > 0)
                Collections.sort(i.getSubItems(), new ItemOrderComparator());
        }
    }

    /**
     * Removes only top-level entries, in place. Hidden sub-items stay.
     */
    private void removeHiddenItems(ArrayList<Item> u) {
        if (!AppUtils.isListEmpty((List) u)) {
            Iterator<Item> it = u.iterator();
            while (it.hasNext()) {
                Item item = it.next();
                if (!isVisible(item))
                    it.remove();
            }
        }
    }

    /**
     * Loads the user's launcher shortcuts lazily, once, into a shared static field, dropping
     * hidden items as it reads them. A missing key leaves the field null. A parse error is logged
     * and the current value is returned.
     */
    private CatalogItem loadLauncherScu() {
        try {
            if (CmapApplication.launcherUserShortcuts == null) {
                String fejs = p.getString("_launcher_scu", "");
                if (!fejs.equals("")) {
                    SerializerDelegate<CatalogItem> serDe = new SerializerDelegate<>();
                    CmapApplication.launcherUserShortcuts = serDe.fromJson(fejs, CatalogItem.class);
                    if (CmapApplication.launcherUserShortcuts != null) {
                        removeHiddenItems(CmapApplication.launcherUserShortcuts.getItems());
                    }
                    AppUtils.logInfo("[_launcher_scu]", "loaded");
                }
            }
        } catch (Exception e) {
            AppUtils.logInfo("[_launcher_scu]", "load-Err" + e.getMessage());
        }

        return CmapApplication.launcherUserShortcuts;
    }

    /**
     * Does the same as loadLauncherScu, for the fast bar shortcuts stored under "_fastBar_scu".
     */
    private CatalogItem loadFastBarScu() {
        try {
            if (CmapApplication.fastBarUserShortcuts == null) {
                String fejs = p.getString("_fastBar_scu", "");
                if (!fejs.equals("")) {
                    SerializerDelegate<CatalogItem> serDe = new SerializerDelegate<>();
                    CmapApplication.fastBarUserShortcuts = serDe.fromJson(fejs, CatalogItem.class);
                    if (CmapApplication.fastBarUserShortcuts != null) {
                        removeHiddenItems(CmapApplication.fastBarUserShortcuts.getItems());
                    }
                    AppUtils.logInfo("[_fastBar_scu]", "loaded");
                }
            }
        } catch (Exception e) {
            AppUtils.logInfo("[_fastBar_scu]", "load-Err" + e.getMessage());
        }

        return CmapApplication.fastBarUserShortcuts;
    }

    /**
     * Only fills the static list; it returns nothing. Callers read
     * CmapApplication.cacheFilesToDelete afterwards.
     */
    private void loadCacheFilesToDelete() {
        try {
            if (CmapApplication.cacheFilesToDelete == null) {
                String fejs = p.getString("cache_files_to_delete", "");
                if (!AppUtils.isNullOrEmpty(fejs)) {
                    SerializerDelegate<String> serDe = new SerializerDelegate<>();
                    CmapApplication.cacheFilesToDelete = serDe.fromJsonList(fejs, new TypeToken<ArrayList<String>>() {
                    }.getType());
                    AppUtils.logInfo("[CacheFilesToDelete]", "loaded");
                }
            }
        } catch (Exception e) {
            AppUtils.logInfo("[CacheFilesToDelete]", "Load-Err" + e.getMessage());
        }
    }

    // find 1st visible item
    private Item findHomeItem() {
        // A null or empty home catalog gives null. Otherwise the first visible item is returned.
        if (CmapApplication.homeCatalog != null && CmapApplication.homeCatalog.size() > 0) {
            for (Item i : CmapApplication.homeCatalog.getItems()) {
                if (isVisible(i)) {
                    return i;
                }
            }
        } else {
            return null;
        }

        // none visible: fall back to the first item
        return CmapApplication.homeCatalog.getItem(0);
    }

    /**
     * A null listX means the stored list is read instead; a given list is filtered in place.
     * Hidden items are removed, and so is every home item whose URL suffix differs from the
     * current home item. When there is no home item, all home items are kept. Nothing stored and a
     * null argument give null.
     */
    public ArrayList<Item> loadOfflineItems(ArrayList<Item> listX) {
        if (listX == null) {
            try {
                String fejs = p.getString("_offlineItems", "");
                if (!fejs.equals("")) {
                    SerializerDelegate<Item> serDe = new SerializerDelegate<>();
                    listX = serDe.fromJsonList(fejs, new TypeToken<ArrayList<Item>>() {
                    }.getType());
                }
            } catch (Exception ignored) {
            }
        }

        // filter out non-visible items and home items other than the current one
        Item homeItem = loadHomeItem();

        if (!AppUtils.isListEmpty((List) listX)) {
            ListIterator<Item> itemListIterator = listX.listIterator();
            while (itemListIterator.hasNext()) {
                Item d = itemListIterator.next();
                if (!isVisible(d) || (homeItem != null && d.isHomeItem() && !d.getURLSuffix().equals(homeItem.getURLSuffix())))
                    itemListIterator.remove();
            }
        }

        AppUtils.logInfo("[OffLineItems]", "loaded");
        return listX;
    }

    /**
     * Walks the tree depth-first and puts each matching parent before its matching descendants.
     * Sub-items are searched even when their parent is hidden or does not match. Visibility is
     * checked item by item, not inherited.
     */
    public ArrayList<Item> searchItems(ArrayList<Item> filterItems, String searchText) {
        ArrayList<Item> result = new ArrayList<Item>();

        for (Item i : filterItems) {
            if (AppUtils.containsOptionalCase(i.getItemCaption(), searchText, true) && isVisible(i)) {
                result.add(i);
            }
            if (!i.getSubItems().isEmpty()) {
                result.addAll(searchItems(i.getSubItems(), searchText));
            }
        }

        return result;
    }

    /**
     * Looks in the mobility catalog first and falls back to the home item, compared without regard
     * to case. An exception during the catalog search, such as a null catalog, skips the fallback
     * too.
     */
    public Item findItemByUrlSuffix(String urlSuffix) {
        Item result = null;
        try {
            // The fresh Item is the not-found sentinel. The empty URL suffix checks below treat it
            // as no match.
            result = findItemIn(new Item(), urlSuffix, loadMobilityCatalog().getItems());
            if (result == null || TextUtils.isEmpty(result.getURLSuffix())) {
                Item home = loadHomeItem();
                if (home != null && home.getURLSuffix().equalsIgnoreCase(urlSuffix)) {
                    result = home;
                }
            }
        } catch (Exception e) {
        }

        // This turns the sentinel into null for callers.
        if (result != null && TextUtils.isEmpty(result.getURLSuffix())) {
            result = null;
        }

        return result;
    }

    public Item findParentItem(Item i) {
        return findItemByUrlSuffix(i.getParentURLSuffix());
    }

    /**
     * Only queues the removal on the caller's editor, and only when the key exists; the caller
     * must commit.
     */
    public void removePreference(final SharedPreferences.Editor editor, final String key) {
        if (p != null && p.contains(key)) {
            editor.remove(key);
        }
    }

    /**
     * Writes straight to storage under any key and commits. Serialization or commit failures are
     * ignored silently.
     */
    public void storeCatalog(String key, CatalogItem items) {
        try {
            SharedPreferences.Editor editor = p.edit();

            SerializerDelegate<CatalogItem> serDe = new SerializerDelegate<>();

            editor.putString(key, serDe.toJson(items));
            AppUtils.commitEditor(editor);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sorts and caches in memory only, with no merge or visibility filtering; the catalog reaches
     * storage through saveCatalogs.
     */
    public void setMobilityCatalog(CatalogItem r) {
        sortItems(r.getItems());

        CmapApplication.mobilityCatalog = r;
    }

    /**
     * Each static cache is cleared together with its stored key, so a later load cannot bring the
     * old data back. The offline item list is not among the keys removed here.
     */
    public void truncateAll(final boolean deleteData) {
        if (p != null) {
            final SharedPreferences.Editor editor = p.edit();

            CmapApplication.mobilityCatalog = null;
            removePreference(editor, "_mobility");
            CmapApplication.launcherCatalog = null;
            removePreference(editor, "_launcher");
            CmapApplication.launcherUserShortcuts = null;
            removePreference(editor, "_launcher_scu");
            CmapApplication.fastBarCatalog = null;
            removePreference(editor, "_fastBar");
            CmapApplication.fastBarUserShortcuts = null;
            removePreference(editor, "_fastBar_scu");
            CmapApplication.categoriesCatalog = null;
            removePreference(editor, "_categories");
            CmapApplication.homeCatalog = null;
            removePreference(editor, "_home");

            removePreference(editor, "document_notifs");

            FormBuilder.clearForms(this);

            AppUtils.commitEditor(editor);

            AppUtils.logInfo("[Truncate]", "CatalogItems");

            if (deleteData) {
                // Needs a non-null Context. This deletes everything under the app's files
                // directory, not just catalog data.
                AppUtils.deleteFilesRecursively(new File(context.getFilesDir().getPath()));
                AppUtils.logInfo("[Truncate]", "All Local Files");
                AppUtils.clearWebViewDatabase(context);
                AppUtils.logInfo("[Truncate]", "All Web Cache Files");
                AppUtils.clearBitmapCache();
                CmapApplication.splashDrawable = null;
                AppUtils.logInfo("[Truncate]", "All Bitmaps");
            } else {
                // delete what has been marked for deletion
                loadCacheFilesToDelete();
                AppUtils.deleteFiles(CmapApplication.cacheFilesToDelete);
                AppUtils.logInfo("[Delete]", "Files");
            }
            // the marked files are gone either way; drop the list so no later truncate deletes those paths again
            CmapApplication.cacheFilesToDelete = null;
            removePreference(editor, "cache_files_to_delete");
            AppUtils.commitEditor(editor);
        }
    }

    public boolean hasData() {
        // True when either a non-empty mobility catalog or a home item exists. Both are loaded
        // lazily from storage if not cached.
        boolean exists = !(AppUtils.isCatalogEmpty(loadMobilityCatalog()) && loadHomeItem() == null);
        AppUtils.logInfo("[Data]", "Exist -- " + exists);

        return exists;
    }

    /**
     * Unlike the other catalog loads, this one does not remove hidden items.
     */
    public CatalogItem loadMobilityCatalog() {
        try {
            if (CmapApplication.mobilityCatalog == null) {
                String fejs = p.getString("_mobility", "");
                if (!fejs.equals("")) {
                    SerializerDelegate<CatalogItem> serDe = new SerializerDelegate<>();
                    CmapApplication.mobilityCatalog = serDe.fromJson(fejs, CatalogItem.class);

                    AppUtils.logInfo("[_mobility]", "loaded");
                }
            }
        } catch (Exception e) {
            AppUtils.logInfo("[_mobility]", "load-Err" + e.getMessage());
        }

        return CmapApplication.mobilityCatalog;
    }

    /**
     * Merges state from the mobility catalog before sorting, so the mobility catalog should be set
     * first. The change is kept in memory only.
     */
    public void setLauncherCatalog(CatalogItem r) {
        mergeWithCatalog(r.getItems());
        sortItems(r.getItems());

        CmapApplication.launcherCatalog = r;
    }

    /**
     * Reads the stored list rather than any cached one, drops entries whose URL suffix appears in
     * remItems, and rewrites it even if nothing matched. The result is false when remItems is
     * empty or no stored list could be read; otherwise it is the result of storeOfflineItems.
     */
    public boolean updateOfflineItems(ArrayList<Item> remItems) {
        if (!AppUtils.isListEmpty((List) remItems)) {
            ArrayList<Item> listX = null;
            try {
                String fejs = p.getString("_offlineItems", "");
                if (!fejs.equals("")) {
                    SerializerDelegate<Item> serDe = new SerializerDelegate<>();
                    listX = serDe.fromJsonList(fejs, new TypeToken<ArrayList<Item>>() {
                    }.getType());
                }
            } catch (Exception ignored) {
            }

            if (!AppUtils.isListEmpty((List) listX)) {
                ListIterator<Item> itemListIterator = listX.listIterator();

                while (itemListIterator.hasNext()) {
                    Item d = itemListIterator.next();
                    if (containsItem(remItems, d)) {
                        itemListIterator.remove();
                    }
                }

                AppUtils.logWithLevel("[OffLine List]", "Updated", Log.VERBOSE);

                return storeOfflineItems(listX);
            }
        }

        return false;
    }

    /**
     * An item is visible unless it has a tag the current user lacks. For example, tags A and B
     * with a user holding only A give false. With no current user, or no tags, the item is
     * visible.
     */
    public boolean isVisible(Item i) {
        ArrayList<Tag> visibilityTagList = i.getVisibilityTagList();

        if (!AppUtils.isListEmpty((List) visibilityTagList)) {
            for (Tag tg : visibilityTagList) {
                if (CmapApplication.currentUser != null && !CmapApplication.currentUser._HasTag(tg.code)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns a new list of visible top-level items, but returns the input itself when it is null
     * or empty.
     */
    public ArrayList<Item> filterVisibleItems(ArrayList<Item> r) {
        if (AppUtils.isListEmpty((List) r)) {
            return r;
        }

        // create filtered list
        ArrayList<Item> items = new ArrayList<Item>();

        for (Item i : r) {
            if (isVisible(i)) {
                items.add(i);
            }
        }

        return items;
    }

    // Load Menus from storage
    public CatalogItem loadLauncherCatalog() {
        try {
            // Shortcuts are appended only while the cache is being filled. A cached catalog
            // returns early, so they are not added again on later calls.
            if (CmapApplication.launcherCatalog == null) {
                String fejs = p.getString("_launcher", "");
                if (!fejs.equals("")) {
                    SerializerDelegate<CatalogItem> serDe = new SerializerDelegate<>();
                    CmapApplication.launcherCatalog = serDe.fromJson(fejs, CatalogItem.class);

                    if (CmapApplication.launcherCatalog != null) {
                        removeHiddenItems(CmapApplication.launcherCatalog.getItems());
                    }
                    AppUtils.logInfo("[_launcher]", "loaded");
                }

                // The second loadLauncherScu call returns the static value cached by the first
                // call, without reading storage again.
                if (loadLauncherScu() != null) {
                    if (CmapApplication.launcherCatalog == null)
                        CmapApplication.launcherCatalog = new CatalogItem();
                    CmapApplication.launcherCatalog.addAll(loadLauncherScu());
                }
            }
        } catch (Exception e) {
            AppUtils.logInfo("[_launcher]", "load-Err" + e.getMessage());
        }

        return CmapApplication.launcherCatalog;
    }

    /**
     * Merges and then sorts, like setLauncherCatalog; the result is kept in memory only.
     */
    public void setFastBarCatalog(CatalogItem r) {
        mergeWithCatalog(r.getItems());
        sortItems(r.getItems());

        CmapApplication.fastBarCatalog = r;
    }

    /**
     * Replaces the whole stored list under "_offlineItems" and commits. True means the write ran
     * without an exception.
     */
    public boolean storeOfflineItems(ArrayList<Item> listX) {
        try {
            SharedPreferences.Editor editor = p.edit();
            SerializerDelegate<Item> serDe = new SerializerDelegate<>();
            editor.putString("_offlineItems", serDe.toJsonList(listX, new TypeToken<ArrayList<Item>>() {
            }.getType()));
            AppUtils.commitEditor(editor);
            AppUtils.logWithLevel("[OffLine List]", "Stored", Log.VERBOSE);
            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    public CatalogItem loadFastBarCatalog() {
        try {
            if (CmapApplication.fastBarCatalog == null) {
                String fejs = p.getString("_fastBar", "");
                if (!fejs.equals("")) {
                    SerializerDelegate<CatalogItem> serDe = new SerializerDelegate<>();
                    CmapApplication.fastBarCatalog = serDe.fromJson(fejs, CatalogItem.class);

                    if (CmapApplication.fastBarCatalog != null) {
                        removeHiddenItems(CmapApplication.fastBarCatalog.getItems());
                    }
                    AppUtils.logInfo("[_fastBar]", "loaded");
                }

                if (loadFastBarScu() != null) {
                    if (CmapApplication.fastBarCatalog == null)
                        CmapApplication.fastBarCatalog = new CatalogItem();
                    CmapApplication.fastBarCatalog.addAll(loadFastBarScu());
                }
            }
        } catch (Exception e) {
            AppUtils.logInfo("[_fastBar]", "load-Err" + e.getMessage());
        }

        return CmapApplication.fastBarCatalog;
    }

    /**
     * Category items are sorted but not merged. Their sub-items are merged with the mobility
     * catalog and sorted to a depth of two below each category.
     */
    public void setCategoriesCatalog(CatalogItem r) {
        if (r != null && r.size() > 0) {
            sortItems(r.getItems());
            for (Item i : r.getItems()) {
                mergeWithCatalog(i.getSubItems());
                sortItems(i.getSubItems());
            }
        }

        CmapApplication.categoriesCatalog = r;
    }

    /**
     * Overwrites the whole "forms" entry with the given list.
     */
    public boolean storeForms(ArrayList<UploadFormModel> forms) {
        try {
            SharedPreferences.Editor editor = p.edit();
            SerializerDelegate<UploadFormModel> serDe = new SerializerDelegate<>();
            editor.putString("forms", serDe.toJsonList(forms, new TypeToken<ArrayList<UploadFormModel>>() {
            }.getType()));
            AppUtils.commitEditor(editor);
            AppUtils.logWithLevel("[Form List]", "Stored", Log.VERBOSE);
            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    public CatalogItem loadCategoriesCatalog() {
        try {
            if (CmapApplication.categoriesCatalog == null) {
                String fejs = p.getString("_categories", "");
                if (!fejs.equals("")) {
                    SerializerDelegate<CatalogItem> serDe = new SerializerDelegate<>();
                    CmapApplication.categoriesCatalog = serDe.fromJson(fejs, CatalogItem.class);

                    if (CmapApplication.categoriesCatalog != null) {
                        removeHiddenItems(CmapApplication.categoriesCatalog.getItems());
                    }
                    AppUtils.logInfo("[_categories]", "loaded");
                }
            }
        } catch (Exception e) {
            AppUtils.logInfo("[_categories]", "load-Err" + e.getMessage());
        }

        return CmapApplication.categoriesCatalog;
    }

    /**
     * A null or empty catalog is cached as it is, without merge or sort.
     */
    public void setHomeCatalog(CatalogItem r) {
        if (r != null && r.size() > 0) {
            mergeWithCatalog(r.getItems());
            sortItems(r.getItems());
        }

        CmapApplication.homeCatalog = r;
    }

    /**
     * Writes all five cached catalogs in one commit. A null catalog is written by Gson as the text
     * null, which loads back as a null catalog. An exception while serializing skips the commit
     * entirely.
     */
    public void saveCatalogs() {
        try {
            SharedPreferences.Editor editor = p.edit();

            SerializerDelegate<CatalogItem> serDe = new SerializerDelegate<>();

            putStringWithFallback(editor, "_launcher", serDe.toJson(CmapApplication.launcherCatalog), "");
            putStringWithFallback(editor, "_fastBar", serDe.toJson(CmapApplication.fastBarCatalog), "");
            putStringWithFallback(editor, "_home", serDe.toJson(CmapApplication.homeCatalog), "");
            putStringWithFallback(editor, "_categories", serDe.toJson(CmapApplication.categoriesCatalog), "");
            putStringWithFallback(editor, "_mobility", serDe.toJson(CmapApplication.mobilityCatalog), "");

            AppUtils.commitEditor(editor);

            AppUtils.logInfo("[DB]", "Filled !");
        } catch (Exception e) {
            AppUtils.logInfo("[Data]", "Store-Err" + e.getMessage());
        }
    }

    /**
     * Loads each catalog if needed, then removes hidden top-level items. The mobility and home
     * catalogs are not filtered here.
     */
    public void filterCatalogs() {
        try {
            if (loadLauncherCatalog() != null) {
                removeHiddenItems(CmapApplication.launcherCatalog.getItems());
            }

            if (loadFastBarCatalog() != null) {
                removeHiddenItems(CmapApplication.fastBarCatalog.getItems());
            }

            if (loadCategoriesCatalog() != null) {
                removeHiddenItems(CmapApplication.categoriesCatalog.getItems());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * An empty or null list writes nothing, so any previously stored list stays in place.
     */
    public void saveCacheFilesToDelete() {
        try {
            if (!AppUtils.isListEmpty((List) CmapApplication.cacheFilesToDelete)) {
                SharedPreferences.Editor editor = p.edit();
                SerializerDelegate<String> serDe = new SerializerDelegate<>();
                editor.putString("cache_files_to_delete", serDe.toJsonList(CmapApplication.cacheFilesToDelete, new TypeToken<ArrayList<String>>() {
                }.getType()));
                AppUtils.commitEditor(editor);

                AppUtils.logInfo("[CacheFiles:ToDelete]", "Saved");
            }
        } catch (Exception e) {
            AppUtils.logInfo("[CacheFiles:ToDelete]", "Save-Err" + e.getMessage());
        }
    }

    /**
     * Lazily loads the home catalog and picks its first visible item, or its first item when none
     * is visible.
     */
    public Item loadHomeItem() {
        try {

            if (CmapApplication.homeCatalog == null) {

                String fejs = p.getString("_home", "");
                if (!AppUtils.isNullOrEmpty(fejs)) {
                    SerializerDelegate<CatalogItem> serDe = new SerializerDelegate<>();
                    CmapApplication.homeCatalog = serDe.fromJson(fejs, CatalogItem.class);

                    AppUtils.logInfo("[_home]", "loaded");
                }
            }

        } catch (Exception e) {
            AppUtils.logInfo("[_home]", "Load-Err" + e.getMessage());
        }

        return findHomeItem();
    }

    // LOAD ALL MENUS
    public void loadAllCatalogs() {
        loadLauncherCatalog();
        loadFastBarCatalog();
        loadHomeItem();
        loadCategoriesCatalog();
        loadMobilityCatalog();
    }

    /**
     * Returns null both when no forms are stored and when parsing fails.
     */
    public ArrayList<UploadFormModel> loadForms() {
        try {
            String fejs = p.getString("forms", "");
            if (!AppUtils.isNullOrEmpty(fejs)) {
                SerializerDelegate<UploadFormModel> serDe = new SerializerDelegate<>();
                return serDe.fromJsonList(fejs, new TypeToken<ArrayList<UploadFormModel>>() {
                }.getType());
            } else {
                return null;
            }

        } catch (Exception e) {
            return null;
        }
    }

    // Clear In Memory Items holders only!
    public void clearCatalogs() {
        CmapApplication.mobilityCatalog = null;
        CmapApplication.launcherCatalog = null;
        CmapApplication.launcherUserShortcuts = null;
        CmapApplication.fastBarCatalog = null;
        CmapApplication.fastBarUserShortcuts = null;
        CmapApplication.categoriesCatalog = null;

        loadMobilityCatalog();
        filterCatalogs();
    }
}
