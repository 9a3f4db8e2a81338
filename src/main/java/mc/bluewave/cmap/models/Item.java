/*
 * Describes one catalog entry: caption, description, icons, URL suffix and query string, order,
 * display and offline flags, child items and a list of TagRule entries. Tag rules are looked up by
 * their action name. The rule with action "visibility" supplies the visibility tag list. The click
 * listeners are transient, so Java serialization skips them.
 */
package mc.bluewave.cmap.models;

import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

public class Item implements Cloneable {

    private String ParentURLSuffix = "";
    /**
     * Only ItemVersion gets the "" initializer; ItemCaption and ItemDesc start null.
     */
    private String ItemCaption, ItemDesc, ItemVersion = "";
    /**
     * Only URLQueryString starts as "". URLSuffix starts null until setURLSuffix runs, and that
     * setter never stores null.
     */
    private String URLSuffix, URLQueryString = "";
    private int ItemOrder = 0;
    private String ItemType;
    private int Menu_Icon;

    private String Base64_ItemIcon = "";
    private String ItemLargeIcon;

    /**
     * Every flag here defaults to false except isHeaderVisible, which starts true.
     */
    private boolean isHomeItem = false,
            isFromUser = false, isFromSearch = false,
            isHeaderVisible = true, isDashboard = false,
            isOffLine = false,
            isOffLineDeferred = false,
            isOffLineResourceOnly = false,
            isOffLineLastCached = false;

    /**
     * Stays null until TagRules(value) or _AddTagRule supplies a list, so callers of TagRules()
     * must handle null.
     */
    private ArrayList<TagRule> rules;



    /**
     * Starts empty, but setSubItems can replace it with any list, including null.
     */
    private ArrayList<Item> subItems = new ArrayList<Item>();
    private transient View.OnClickListener onClickListener;
    private transient View.OnLongClickListener onLongClickListener;

    public Item() {
    }

    /**
     * Sets only the caption; every other field keeps its default.
     */
    public Item(String caption) {
        ItemCaption = caption;
    }

    public Item(String caption, int icon, String desc, View.OnClickListener listener) {
        setItemCaption(caption);
        setItemDesc(desc);
        setMenu_Icon(icon);
        setOnClickListener(listener);
    }

    /**
     * The second argument goes to ItemLargeIcon, not to Base64_ItemIcon.
     */
    public Item(String caption, String b64img) {
        setItemCaption(caption);
        setItemLargeIcon(b64img);
    }

    public ArrayList<TagRule> TagRules() {
        return rules;
    }

    public void TagRules(ArrayList<TagRule> value) {
        rules = value;
    }

    /**
     * Null rules are ignored and the list is created on the first add. Duplicate rules are kept,
     * and getRuleByAction returns the earliest match.
     */
    public void _AddTagRule(TagRule rule) {
        if (rule != null) {
            if (rules == null)
                rules = new ArrayList<TagRule>();
            rules.add(rule);
        }
    }

    /**
     * super.clone copies fields by reference, so the clone shares the subItems list, the rules
     * list and both listeners with the original. Adding a sub-item to one shows up in the other.
     */
    @Override
    public Item clone() throws CloneNotSupportedException {
        return (Item) super.clone();
    }

    public String getBase64_ItemIcon() {
        return Base64_ItemIcon;
    }

    public String getItemCaption() {

        return ItemCaption;
    }

    public String getItemDesc() {
        return ItemDesc;
    }

    public String getItemLargeIcon() {
        return ItemLargeIcon;
    }

    public int getItemOrder() {
        return ItemOrder;
    }

    public String getItemType() {
        return ItemType;
    }

    public String getItemVersion() {
        return ItemVersion;
    }

    public View.OnClickListener getListener() {
        return onClickListener;
    }

    public int getMenu_Icon() {
        return Menu_Icon;
    }

    public View.OnLongClickListener getOnLongClickListener() {
        return onLongClickListener;
    }

    public String getParentURLSuffix() {
        return ParentURLSuffix;
    }

    /***
     * Tag Attributes Getters
     ***/
    public TagRule getRuleByAction(String action) {
        if (rules != null)
            for (TagRule rule : rules) {
                if (rule.action().equalsIgnoreCase(action))
                    return rule;
            }
        return null;
    }

    public Item getSubItem(int index) {
        return getSubItems().get(index);
    }

    public ArrayList<Item> getSubItems() {
        return subItems;
    }

    public String getURLQueryString() {
        return URLQueryString;
    }

    public String getURLSuffix() {
        return URLSuffix;
    }

    /**
     * Returns null when no rule has the action "visibility"; otherwise it returns that rule's
     * Tags().
     */
    public ArrayList<Tag> getVisibilityTagList() {
        TagRule r = getRuleByAction("visibility");
        return r != null ? r.Tags() : null;
    }

    public boolean isDashboard() {
        return isDashboard;
    }

    public boolean isFromSearch() {
        return isFromSearch;
    }

    public boolean isFromUser() {
        return isFromUser;
    }

    public boolean isHeaderVisible() {
        return isHeaderVisible;
    }

    public boolean isHomeItem() {
        return isHomeItem;
    }

    public boolean isOffLine() {
        return isOffLine;
    }

    public boolean isOffLineDeferred() {
        return isOffLineDeferred;
    }

    public boolean isOffLineLastCached() {
        return isOffLineLastCached;
    }

    public boolean isOffLineResourceOnly() {
        return isOffLineResourceOnly;
    }

    public void setBase64_ItemIcon(String Base64_ItemIcon) {
        this.Base64_ItemIcon = Base64_ItemIcon;
    }

    public void setDashboard(boolean value) {
        isDashboard = value;
    }

    public void setFromSearch(boolean value) {
        isFromSearch = value;
    }

    public void setFromUser(boolean isFromUser) {
        this.isFromUser = isFromUser;
    }

    public void setHeaderVisible(boolean isHeaderVisible) {
        this.isHeaderVisible = isHeaderVisible;
    }

    public void setHomeItem(boolean isHomeItem) {
        this.isHomeItem = isHomeItem;
    }

    public void setItemCaption(String itemCaption) {
        ItemCaption = itemCaption;
    }

    public void setItemDesc(String itemDesc) {
        ItemDesc = itemDesc;
    }

    public void setItemLargeIcon(String itemIcon) {
        this.ItemLargeIcon = itemIcon;
    }

    public void setItemOrder(int itemOrder) {
        this.ItemOrder = itemOrder;
    }

    public void setItemType(String itemType) {
        ItemType = itemType;
    }

    public void setItemVersion(String itemVersion) {
        this.ItemVersion = itemVersion;
    }

    public void setMenu_Icon(int menu_Icon) {
        Menu_Icon = menu_Icon;
    }

    public void setOffLine(boolean isOffLine) {
        this.isOffLine = isOffLine;
    }


    public void setOffLineDeferred(boolean isOffLineDeferred) {
        this.isOffLineDeferred = isOffLineDeferred;
    }

    public void setOffLineLastCached(boolean isOffLineLastCached) {
        this.isOffLineLastCached = isOffLineLastCached;
    }

    public void setOffLineResourceOnly(boolean isOffLineResourceOnly) {
        this.isOffLineResourceOnly = isOffLineResourceOnly;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.onLongClickListener = listener;
    }

    public void setParentURLSuffix(String parentURLSuffix) {
        this.ParentURLSuffix = parentURLSuffix;
    }

    public void setSubItems(ArrayList<Item> subItems) {
        this.subItems = subItems;
    }

    public void setURLQueryString(String uRLQueryString) {
        this.URLQueryString = uRLQueryString;
    }

    public void setURLSuffix(String uRLSuffix) {
        // Null or empty input stores "". Anything else is lowercased with the default locale, e.g.
        // "Home/News" becomes "home/news", so later comparisons see lower case only.
        this.URLSuffix = TextUtils.isEmpty(uRLSuffix) ? "" : uRLSuffix.toLowerCase();
    }

}
