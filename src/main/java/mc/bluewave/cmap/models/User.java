/*
 * Holds one user's display settings, name and id, plus two string lists, item tags and rights,
 * that private helpers grow, search and shrink. The add helper creates a list on first use and
 * skips exact duplicates, while lookup and removal compare case-insensitively, so the two can
 * disagree on letter case. _UserTagRuleChanged compares a candidate tag list against the stored
 * one.
 */
package mc.bluewave.cmap.models;

import java.util.ArrayList;

import mc.bluewave.cmap.tools.AppUtils;

public class User implements Cloneable {
    //	Application rights access
    public static final String DisplaySofwareVersion = "CMAP_DisplaySofwareVersion_Access";
    public static final String ResetEnvironment = "CMAP_ResetEnvironment_Access";

    /**
     * Starts as an empty string, unlike the other fields, which stay null until their setters run.
     */
    private String Base64_UserSideMenuIcon = "";
    private String Currency;
    private String DataSeparator;
    private String DateFormat;
    private String DecimalSeparator;
    private String DistanceUnit;
    private String GroupingSeparator;
    private LN_Key Language;
    private String MobilityStartMode;
    /**
     * Both lists stay null until the first add or remove, so Tags() can return null.
     */
    private ArrayList<String> UserItemTags;
    private ArrayList<String> UserRights;
    private String UserName;
    private String UserFullName;
    private String VolumeUnit;
    private String userUID;

    /**
     * Returns the list to store back. Null or empty values are ignored, a null list is created on
     * demand, and contains() is case-sensitive, so "Admin" is still added when "admin" is present.
     */
    private ArrayList<String> _AddToList(ArrayList<String> theList, String theValue){
        if (!AppUtils.isNullOrEmpty(theValue)){
            if (theList == null) {
                theList = new ArrayList<String>();
            }
            if (!theList.contains(theValue)) {
                theList.add(theValue);
            }
        }
        return theList;
    }
    /**
     * Returns false for a null or empty list or value without scanning.
     */
    private boolean _HasItemList(ArrayList<String> theList, String theValue){
        if (!AppUtils.isListEmpty(theList) && !AppUtils.isNullOrEmpty(theValue)){
            for(String _Item : theList){
                if (theValue.equalsIgnoreCase(_Item)){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Returns a new empty list for null or empty input; otherwise it drops one case-insensitive
     * match per call and recurses until none is left. For ["A","a"] and "a", the loop ends on "a"
     * at index 1, removes it, then the recursive call removes "A".
     */
    private ArrayList<String> _RemoveFromList(ArrayList<String> theList, String theValue){
        if(AppUtils.isListEmpty(theList)){
            return new ArrayList<String>();
        } else{
            if(!AppUtils.isNullOrEmpty(theValue)){
                int ItemToRemove = -1;
                for (String _Item : theList) {
                    if(theValue.equalsIgnoreCase(_Item)){
                        ItemToRemove = theList.indexOf(_Item);
                    }
                }
                if(ItemToRemove > -1){
                    theList.remove(ItemToRemove);
                    //	Remove other tags
                    _RemoveFromList(theList, theValue);
                }
            }
        }
        return theList;
    }
    public ArrayList<String> Tags(){
        return UserItemTags;
    }
    /**
     * Empties the list but keeps the list object, so _HasTags still returns true afterwards.
     */
    public void _ClearTagRules(){
        if(UserItemTags != null){
            UserItemTags.clear();
        }
    }
    public boolean _HasRight(String TheRight){
        return _HasItemList(UserRights, TheRight);
    }
    public boolean _HasTag(String TheTag) {
        return _HasItemList(UserItemTags, TheTag);
    }
    public boolean _HasTags(){
        return UserItemTags!= null;
    }
    /**
     * Treats null and empty alike: if either side is empty, the result is true only when exactly
     * one is. Otherwise List.equals compares in order and case-sensitively, so [a,b] against [b,a]
     * counts as changed.
     */
    public boolean _UserTagRuleChanged(ArrayList<String> itagRule){
        boolean changed;
        if(AppUtils.isListEmpty(UserItemTags) || AppUtils.isListEmpty(itagRule)){
            changed = AppUtils.isListEmpty(UserItemTags) ^ AppUtils.isListEmpty(itagRule);
        } else {
            changed = !itagRule.equals(UserItemTags);
        }
        return changed;
    }
    public void addItemTag(String itag){
        UserItemTags = this._AddToList(UserItemTags, itag);
    }
    public void addRight(String iRight){
        UserRights = this._AddToList(UserRights, iRight);
    }
    /**
     * Object.clone copies field references, so once a list exists, the clone and this user share
     * it, and adding to or removing from it through either object changes both.
     */
    @Override
    public User clone() throws CloneNotSupportedException {
        return (User) super.clone();
    }
    public String getBase64_UserSideMenuIcon() {
        return Base64_UserSideMenuIcon;
    }
    public String getCurrency() {
        return Currency;
    }
    public String getDataSeparator() {
        return DataSeparator;
    }
    public String getDateFormat() {
        return DateFormat;
    }
    public String getDecimalSeparator() {
        return DecimalSeparator;
    }
    public String getDistanceUnit() {
        return DistanceUnit;
    }
    public String getGroupingSeparator() {
        return GroupingSeparator;
    }
    public LN_Key getLanguage() { return Language; }
    public String getMobilityStartMode() { return MobilityStartMode; }
    public String getUserFullName() {
        return UserFullName;
    }
    public String getUserId() {
        return userUID;
    }
    public String getUserName() {
        return UserName;
    }
    public String getVolumeUnit() {
        return VolumeUnit;
    }
    public void removeItemTag(String itag){
        UserItemTags = this._RemoveFromList(UserItemTags, itag);
    }
    public void removeRight(String iRight){
        UserRights = this._RemoveFromList(UserRights, iRight);
    }
    public void setBase64_UserSideMenuIcon(String ibase64Icon) {
        Base64_UserSideMenuIcon = ibase64Icon;
    }
    public void setCurrency(String iCurrency) {
        Currency = iCurrency;
    }
    public void setDataSeparator(String dataSeparator) {
        DataSeparator = dataSeparator;
    }
    public void setDateFormat(String dateFromat) {
        DateFormat = dateFromat;
    }
    public void setDecimalSeparator(String decimalSeparator) {
        DecimalSeparator = decimalSeparator;
    }
    public void setDistanceUnit(String distanceUnit) {
        DistanceUnit = distanceUnit;
    }
    public void setGroupingSeparator(String groupingSeparator) {
        GroupingSeparator = groupingSeparator;
    }
    public void setLanguage(LN_Key theLanguage) {
        Language = theLanguage;
    }
    public void setMobilityStartMode(String theMobilityStartMode) {
        MobilityStartMode = theMobilityStartMode;
    }
    public void setUserFullName(String iUserFullName) {
        UserFullName = iUserFullName;
    }
    public void setUserId(String iUserUID) {
        userUID = iUserUID;
    }
    public void setUserName(String iUserName) {
        UserName = iUserName;
    }
    public void setVolumeUnit(String volumeUnit) { VolumeUnit = volumeUnit; }
}
