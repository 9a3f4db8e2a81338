/*
 * Shows location categories and tags (brands) in tabs of one TabHost inside a ScrollView, together
 * with a distance slider. Checked rows and the slider value become the selected ids and distance
 * held by CmapApplication.geoCommand. Nothing is loaded until setDataListener is first called;
 * loadCategories then fetches the lists and reloadLists rebuilds the tabs, picks and filters the
 * current list, re-checks persisted picks and positions the slider. search copies checked ids from
 * both lists, persists them and either drills from top categories into subcategories or opens the
 * map fragment, and isInteractive returns from subcategories to top categories. Tab tags are the
 * localized labels, so tab logic compares the current tag with the label fields.
 */
package mc.bluewave.cmap.activities.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import mc.bluewave.cmap.AppResources.LayoutIds;
import mc.bluewave.cmap.AppResources.ViewIds;
import mc.bluewave.cmap.adapter.DataListAdapter;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.hosting.EmbeddedActivityFragment;
import mc.bluewave.cmap.models.location.Categorie;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.location.LocationUtils;
import mc.bluewave.cmap.ui.StyledButton;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 *  Display list of categories, sub categories and tags in multiple tabs
 */
public class MapDataTab_Activity extends Activity implements
        SeekBar.OnSeekBarChangeListener, ActivityCallbacks {

    /**
     * Every tab is keyed by one of these labels, and setAllChecked, hasItems and selectCurrentList
     * pick lists by comparing the current tag with them. All labels except subCategoryLabel are
     * static and so shared by every instance.
     */
    private String subCategoryLabel;
    private static String categoryLabel;
    private static String tagLabel;

    private static String allLabel;
    private static String noneLabel;
    private static String searchLabel;

    private ArrayList<Categorie> categories;
    private ArrayList<Categorie> subcategories;
    /**
     * List backing currentList, chosen and filtered by selectCurrentList; its positions must line
     * up with the rows of currentList.
     */
    private ArrayList<Categorie> currentItems;

    private ArrayList<Categorie> brands;
    /**
     * Slider bounds in distance units, static and shared, set by loadDistanceRange.
     */
    private static int minDistance;
    private static int maxDistance;

    private SeekBar slider;
    private StyledButton nextButton;
    private StyledButton allButton;
    private StyledButton noneButton;

    private TabHost tabHost;
    private ListView catList;
    private ListView tagList;
    private ListView currentList;
    private ScrollView scrollView;
    private RelativeLayout distanceLayout;
    private TextView distanceValue;

    private EmbeddedActivityFragment dataListener;
    private AppPrefs session;

    private View createTabView(final Context context, final String text,
                               boolean selected) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.tabs_bg, null);

        LinearLayout tabLayout = (LinearLayout) view.findViewById(ViewIds.tabsLayout);
        TextView textView = (TextView) view.findViewById(ViewIds.tabsText);

        styleTab(context,tabLayout, selected, textView, text);

        return view;
    }

    private void styleTab(Context context,LinearLayout tabLayout, boolean selected, TextView text, final String label){

        // The last flag is true only when both the tag list and the top-category list have items.
        if(brands != null && !brands.isEmpty() && categories != null && !categories.isEmpty())
            TitleBarStyler.styleSegmentButton(context, session, tabLayout, selected, text, label, true);
        else
            TitleBarStyler.styleSegmentButton(context, session, tabLayout, selected, text, label, false);
    }



    private void addTab(final ListView list, final String label, boolean selected) {

        View tabview = createTabView(tabHost.getContext(), label, selected);

        // The tag doubles as the label, and the content factory returns the ListView already in
        // the layout rather than building a new view.
        TabHost.TabSpec setContent =
                tabHost.newTabSpec(label).setIndicator(tabview)
                        .setContent(new TabHost.TabContentFactory() {
                            public View createTabContent(String tag) {
                                return list;
                            }
                        });
        tabHost.addTab(setContent);
    }


    private void restoreChecked(ListView list, ArrayList<Categorie> values){

        // Checks row i when the session's persisted selection contains values[i]; rows are never
        // unchecked here, so earlier checks stay.
        for (int i = 0; i < values.size(); i++) {

            Categorie category = values.get(i);

            if(LocationUtils.isCategorySelected(session, category.getcID())){
                list.setItemChecked(i, true);
                list.invalidate();
            }
        }
    }

    private void loadCategories(String type) {

        // "categories" refetches both top categories and tags, while "subcategories" refetches
        // only the subcategories of the saved selection and keeps the existing tags. Any other
        // type just reloads.
        if(type.equals("categories")) {
            categories = LocationUtils.getTopCategories(session);
            brands = LocationUtils.getTagCategories(session);

        } else if(type.equals("subcategories"))
            subcategories = LocationUtils.getSelectedCategories(session);

        reloadLists();
    }

    private void setAllChecked(boolean checked){

        ListView list;
        ArrayList<Categorie> items;

        if (tabHost.getCurrentTabTag().equals(tagLabel)) {
            list = tagList;
            items = brands;
        } else {
            list = currentList;
            items = currentItems;
        }

        // Checking appends ids on top of existing ones; unchecking clears the whole id list once
        // per row, so an empty list leaves the ids untouched.
        for (int i = 0; i < items.size(); i++) {

            list.setItemChecked(i, checked);

            if (checked) {
                String  value = items.get(i).getcID() + "";
                CmapApplication.geoCommand._AddSelectedId(value);
            } else
                clearSelection();
        }
        list.invalidate();
    }

    /**
     * Returns false and adds no tab for an empty list. The adapter gets the multiple-choice flag
     * when choiceMode equals 2, the value of ListView.CHOICE_MODE_MULTIPLE.
     */
    private boolean populateList(String label, ListView list, ArrayList<Categorie> categories, int choiceMode, boolean selected){

        if(!AppUtils.isListEmpty(categories)){

            ArrayList<String> source = new ArrayList<>();

            for (Categorie category : categories)
                source.add(category.getcName());

            list.setChoiceMode(choiceMode);
            DataListAdapter adapter = new DataListAdapter(this, session,
                    source, "list-map",
                    choiceMode==2);

            list.setAdapter(adapter);

            addTab(list, label, selected);
            return  true;

        }
        return false;
    }

    private void setupLayout() {
        setContentView(LayoutIds.map_data_tab_fragment);

        scrollView = (ScrollView) findViewById(ViewIds.scroll);

        // style
        TitleBarStyler.styleBackgroundColor(session, scrollView);
        int orientation = getResources().getConfiguration().orientation;
        // Padding depends on orientation; reloadLists and onConfigurationChanged apply it again.
        TitleBarStyler.applyHorizontalPadding(this, orientation, scrollView);

    }

    private void refreshTabs(boolean multiple){

        // Only when this activity has a parent activity does it pass dataListener to
        // setFinishOnBack and show the error message.
        if(getParent() != null) {
            AppUtils.setFinishOnBack(dataListener);
            AppUtils.showHtmlMessage(this, session,scrollView, AppUtils.getErrorMessage(this,session));
        }
    }

    private boolean hasItems(String label){

        ListView list;
        ArrayList<Categorie> items;

        if (label.equals(tagLabel)) {
            list = tagList;
            items = brands;
        } else {
            list = currentList;
            items = currentItems;
        }

        return AppUtils.hasCheckedItems(list, items);
    }

    /**
     * True once a current list has been chosen or a non-empty tag list exists; onResume uses it to
     * skip work before the first load.
     */
    private boolean hasData(){
            if (currentList != null && currentItems != null)
                return true;
            else if (tagList != null && brands != null && brands.size() > 0)
                return true;
            return false;
    }

    private void selectCurrentList() {

        // Runs right after the tabs are rebuilt, so it reads whichever tab TabHost made current
        // then. A tag matching none of the labels keeps the previous currentItems, which is then
        // filtered again.
        String label = tabHost.getCurrentTabTag();

        if (label.equals(tagLabel)) {
            currentList = tagList;
            currentItems = brands;

        } else if(label.equals(subCategoryLabel)) {

            currentList = catList;
            currentItems = subcategories;

        }else if(label.equals(categoryLabel)){
            currentList = catList;
            currentItems = categories;
        }

        currentItems = LocationUtils.filterRestrictedCategories(session, currentItems);
    }

    private void loadLabels(){

        subCategoryLabel = AppUtils.getLocalizedString(this, session, "L_SubCat_Text");
        categoryLabel = AppUtils.getLocalizedString(this, session, "L_Cat_Text");
        tagLabel = AppUtils.getLocalizedString(this, session, "L_Tag_Text");
        allLabel = AppUtils.getLocalizedString(this, session, "L_All_Text");
        noneLabel = AppUtils.getLocalizedString(this, session, "L_None_Text");
        searchLabel = AppUtils.getLocalizedString(this, session, "L_SearchTitle_Text");
    }

    private void setupViews(){

        // Labels load first because tabs and buttons use them. setupTabs runs before the buttons
        // are found, but its listener reads them only when tabs are added later by reloadLists.
        loadLabels();
        setupTabs();

        catList = (ListView) scrollView.findViewById(ViewIds.catlist);
        catList.setItemsCanFocus(false);
        TitleBarStyler.styleMenuListFromSettings(this, session, catList);

        tagList = (ListView) scrollView.findViewById(ViewIds.taglist);
        tagList.setItemsCanFocus(false);
        TitleBarStyler.styleMenuListFromSettings(this, session, tagList);

        distanceLayout = (RelativeLayout) scrollView.findViewById(ViewIds.rayonlayout);
        distanceValue = (TextView) scrollView.findViewById(ViewIds.rayon_value);

        slider = (SeekBar) scrollView.findViewById(ViewIds.slider);
        TitleBarStyler.styleSeekBar(this, session, slider);

        nextButton = (StyledButton) scrollView.findViewById(ViewIds.Next);
        nextButton.setText(searchLabel);

        allButton = (StyledButton)scrollView.findViewById(ViewIds.All);
        allButton.setText(allLabel);

        noneButton = (StyledButton)scrollView.findViewById(ViewIds.None);
        noneButton.setText(noneLabel);

        loadDistanceRange();
    }

    private void setupTabs() {

        tabHost = (TabHost) scrollView.findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                // All is shown only when resolveParameterCount returns 2; the top-category tab
                // asks with 1 and every other tab with 2. None stays visible on every tab.
                int params = LocationUtils.resolveParameterCount(tabId.equals(categoryLabel) ? 1 : 2);

                allButton.setVisibility(params==2 ? View.VISIBLE :View.GONE);
                noneButton.setVisibility(View.VISIBLE);
            }
        });
    }


    private void loadDistanceRange(){

        // Any exception while reading the config falls back to a 0 to 100 range.
        try {
            session.getConfig();
            minDistance = CmapApplication.appConfig.getGeolocationDistanceMinimumValue();
            maxDistance = CmapApplication.appConfig.getGeolocationDistanceMaximumValue();
        } catch (Exception _Ex) {
            minDistance = 0;
            maxDistance = 100;
        }

        // A distance of 0 counts as unset and becomes the integer midpoint: min 1 and max 50 give
        // 51 / 2 = 25, and the fallback range gives 50.
        if (CmapApplication.geoCommand.getDistance() == 0) {
            CmapApplication.geoCommand.setDistance((maxDistance + minDistance) / 2);
        }
    }


    private void showDistance(){

        // Only values above the maximum are clamped.
        if(CmapApplication.geoCommand.getDistance() > maxDistance)
            CmapApplication.geoCommand.setDistance(maxDistance);

        distanceLayout.setVisibility(View.VISIBLE);
        TitleBarStyler.styleRegularText(this, session,
                 distanceValue, CmapApplication.geoCommand.getDistance() + " " + LocationUtils.distanceUnit);
    }

    private void setupSlider(){

        showDistance();
        // The slider works in offsets from minDistance. For example, min 5, max 50 and distance 20
        // give a range of 0 to 45 at progress 15, and onProgressChanged adds min back (15 + 5 =
        // 20).
        slider.setMax(maxDistance - minDistance);
        slider.setProgress(CmapApplication.geoCommand.getDistance() - minDistance);
        slider.setOnSeekBarChangeListener(this);
    }


    private boolean hasSelection(){

        // Besides answering, this navigates: an empty non-null subcategory result, or no
        // categories and no tags, opens the map fragment and returns false. The empty-subcategory
        // test comes first, so it wins even when top categories exist.
        if(subcategories != null && subcategories.isEmpty()) {

            CmapApplication.geoCommand.setShouldRemoveCategories(false);

        } else if(categories != null && !categories.isEmpty()||
                brands != null && !brands.isEmpty())
        {
            return true;

        } else {

            CmapApplication.geoCommand.setShouldRemoveCategories(false);

            refreshTabs(false);
        }

        AppUtils.openMapFragment(this, session,  dataListener);
        return false;
    }

    private void reloadLists(){

        // Order matters: tabs must exist before selectCurrentList reads the current tag, and
        // currentItems must be set before restoreLists and later searches use it.
        if (hasSelection()) {

            clearSelection();
            resetTabs();
            populateCatList();
            populateTagList();
            selectCurrentList();
            restoreLists();
            setupSlider();
            nextButton.setVisibility(View.VISIBLE);

            int orientation = getResources().getConfiguration().orientation;
            TitleBarStyler.applyHorizontalPadding(this, orientation, scrollView);
        }
    }

    private void clearSelection(){
        CmapApplication.geoCommand.setSelectedIDs(new ArrayList<String>());
    }

    private void restoreLists(){

        restoreChecked(catList, currentItems);

        if(brands != null && !brands.isEmpty())
            restoreChecked(tagList, brands);
    }

    private void resetTabs(){

        // Each reload adds the tabs again, so the old ones are removed first, after the current
        // index has been set back to 0.
        tabHost.setCurrentTab(0);
        tabHost.clearAllTabs();
    }

    private void populateTagList(){

        // Added after the category tab, so it sits second; the selected flag only affects styling.
        populateList(tagLabel, tagList, brands,
                LocationUtils.resolveParameterCount(2), true);
    }

    private void populateCatList(){

        // 1 for top categories and 2 for subcategories; resolveParameterCount turns it into the
        // list's choice mode.
        int maxSelect = 1;

        String label;
        ListView list;
        ArrayList<Categorie> items;

        // Subcategories take precedence over top categories; with neither filled, no category tab
        // is added.
        if(!AppUtils.isListEmpty(this.subcategories)) {
            label = subCategoryLabel;
            list = catList;
            items = subcategories;
            maxSelect = 2;

        } else if(!AppUtils.isListEmpty(categories)){
            label = categoryLabel;
            list = catList;
            items = categories;
        } else
            return;

        int params = LocationUtils.resolveParameterCount(maxSelect);

        populateList(label, list, items,
                params, false);
    }

    private void saveSelections(){

        try {

            // Shown rows and all tags are deselected, then the ids in geoCommand are persisted, so
            // unchecked rows lose earlier selections. Exceptions are logged and swallowed.
            LocationUtils.deselectCategories(session, currentItems);

            if(brands != null)
                LocationUtils.deselectCategories(session,  brands);

            LocationUtils.selectCategoriesFromIds(session);

        } catch (Exception e) {
            Log.e("[Selection]", "Error", e);
        }
    }

    private void collectSelections(){

        // Ids come from both lists whatever tab is open, so checked tags are kept when searching
        // from the category tab.
        if(currentItems.size() > 0) {

            for (int i = 0; i < currentItems.size(); i++) {
                if (currentList.isItemChecked(i)) {
                    String value = currentItems.get(i).getcID();
                    CmapApplication.geoCommand._AddSelectedId(value);
                }
            }

            String label = "";

            // equals compares elements, so this holds whenever both lists hold the same entries in
            // the same order.
            if(currentItems.equals(categories))
                label = "Searchcategory";
            else
                label = "Searchsubcategory";

            ArrayList<String> ids = AppUtils.getSelectedCategoryNames(catList, currentItems);
            AnalyticsTracker.trackGeoList(this, session, ids, label);
        }

        if(brands != null) {
            for (int i = 0; i < brands.size(); i++) {

                if (tagList.isItemChecked(i)) {
                    String value = brands.get(i).getcID();
                    CmapApplication.geoCommand._AddSelectedId(value);
                }
            }

            ArrayList<String> ids = AppUtils.getSelectedCategoryNames(tagList, brands);
            AnalyticsTracker.trackGeoList(MapDataTab_Activity.this, session, ids, "Searchbrands");
        }
    }



    @Override
    public void dispatchTouch(MotionEvent event) {

        try {

            ListView view;

            // Only the open tab's list is tested. While the touch lies inside it, the ScrollView
            // is told not to intercept, so the list scrolls instead of the page; any exception
            // leaves interception as it was.
            if (tabHost.getCurrentTabTag().equals(tagLabel))
                view = tagList;
            else
                view = catList;

            if (AppUtils.isPointInView(view, (int) event.getRawX(), (int) event.getRawY()))
                scrollView.requestDisallowInterceptTouchEvent(true);
            else
                scrollView.requestDisallowInterceptTouchEvent(false);
        } catch (Exception ignored) { }

    }


    public void setDataListener(EmbeddedActivityFragment fragment) {
        // Only the first call loads data; later calls are ignored.
        if (dataListener == null) {
            dataListener = fragment;
            loadCategories("categories");
        }
    }

    @Override
    public void onContentActivityResult(int requestCode,int resultCode,Intent dtResponse) {

    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onContentResume() {

    }

    @Override
    public boolean isInteractive(){

        // While subcategories are loaded, it deselects them, drops the list, rebuilds with top
        // categories and returns true; otherwise it returns false and changes nothing.
        if(!AppUtils.isListEmpty(subcategories)){

            LocationUtils.deselectCategories(session, currentItems);
            subcategories.clear();
            subcategories = null;
            reloadLists();
            return true;
        }
        return false;
    }

    @Override
    public void onContentPause() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TitleBarStyler.applyHorizontalPadding(this, newConfig.orientation, scrollView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = AppPrefs.create(this);

        // Without a configured session no view is built, so tabHost, the lists and the buttons
        // stay null.
        if(AppUtils.isConfigured(session)) {

            session.getGeoCommand();

            setupLayout();
            setupViews();

        } else
            AppUtils.showAccessDenied(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataListener = null;

        // Null when onCreate skipped setup for an unconfigured session.
        if (tabHost != null) {
            tabHost.clearAllTabs();
        }

        AppUtils.logWithLevel("[GeoLocation Data]", "Destroyed", Log.DEBUG);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is reported as unhandled and is passed neither to super nor to the parent. Other
        // keys go to the parent activity when embedded, or to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return getParent() != null ? getParent().onKeyDown(keyCode, event)
                    : super.onKeyDown(keyCode, event);
        }
    }

    // Seek functions

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Progress is an offset from minDistance, while geoCommand stores the real distance.
        int value = progress + minDistance;

        CmapApplication.geoCommand.setDistance(value);
        distanceValue.setText(CmapApplication.geoCommand.getDistance() + " " +  LocationUtils.distanceUnit);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public void onResume() {
        super.onResume();

        if (AppUtils.isConfigured(session)) {
            // Empties the id list, re-checks rows from the persisted session selection and
            // re-syncs the slider with geoCommand's distance.
            if (hasData()) {
                clearSelection();
                restoreLists();
                setupSlider();
            }
        } else
            AppUtils.showAccessDenied(this);
    }

    /** Search results */
    public void search(View view) {

        String label = tabHost.getCurrentTabTag();

        // hasItems checks only the open tab's list; with nothing checked, an error or
        // no-connection message is shown instead.
        if(hasItems(label)){
            clearSelection();
            collectSelections();
            saveSelections();

            // From the top-category tab, search drills into the subcategories of the saved
            // selection. From any other tab it opens the map, asking geoCommand to remove
            // categories only when subcategories are loaded.
            if (label.equals(categoryLabel))
                loadCategories("subcategories");
            else {
                CmapApplication.geoCommand.setShouldRemoveCategories(!AppUtils.isListEmpty(subcategories));
                AppUtils.openMapFragment(this, session,  dataListener);
            }

        } else
            AppUtils.showErrorOrNoConn(this, session);
    }

    /** Select all*/
    public void selectAll(View view) {
        setAllChecked(true);
    }


    /** un-selectAll*/
    public void unSelectAll(View view) {
        setAllChecked(false);
    }
}
