/*
 * Shows one list of location categories, subcategories or tags (brands) and turns the user's picks
 * into the selected ids held by CmapApplication.geoCommand. onCreate builds the views, but no data
 * is loaded until setDataListener is first called. That call loads the list named by the
 * "destination" extra through loadItems and showType, which filter the items and bind the adapter
 * with earlier picks checked. A pick in single mode, or the search button in multiple mode, copies
 * ids to geoCommand and persists them with saveCategories. It then either drills from categories
 * into subcategories or opens the map fragment through the stored listener, and isInteractive goes
 * back from subcategories to categories.
 */
package mc.bluewave.cmap.activities.location;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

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
 *  Display list of categories or sub categories
 */
public class MapDataList_Activity extends Activity implements
        AdapterView.OnItemClickListener, ActivityCallbacks{

    /**
     * Static, so shared by every instance of this activity; loadLabels refreshes them on each
     * configured onCreate.
     */
    private static String allLabel;
    private static String noneLabel;
    private static String searchLabel;

    private StyledButton nextButton;
    private StyledButton allButton;
    private StyledButton noneButton;
    private RelativeLayout topLayout;
    /**
     * Items currently bound to listView, already filtered; row position i maps to
     * categories.get(i), so this list must only change together with a rebind.
     */
    private ArrayList<Categorie> categories;
    /**
     * Raw lists per type as last fetched by loadItems; activeItems picks which one is shown.
     */
    private ArrayList<Categorie> categoryList;
    private ArrayList<Categorie> subcategoryList;
    private ArrayList<Categorie> brands;
    private ListView listView;
    /**
     * Taken from the "destination" intent extra; readIntent turns null or empty into "map", which
     * activeItems treats like any other non-"categories" value and so shows brands.
     */
    private String destination = "";
    /**
     * Type last passed to showType; submitSearch branches on it, so it stays null until the first
     * showType.
     */
    private String currentType;
    private AppPrefs session;
    /**
     * Host fragment, set once by setDataListener, handed to openMapFragment and cleared in
     * onDestroy.
     */
    private EmbeddedActivityFragment dataListener;

    private void setupLayout(){

        setContentView(LayoutIds.map_data_list_fragment);

        topLayout = (RelativeLayout) findViewById(ViewIds.top);

        // style
        TitleBarStyler.styleBackgroundColor(session, topLayout);
        // Padding depends on orientation; onConfigurationChanged repeats this with the new
        // orientation.
        int orientation = getResources().getConfiguration().orientation;
        TitleBarStyler.applyHorizontalPadding(this, orientation, topLayout);
    }

    private void loadItems(String type){

        if(!AppUtils.isNullOrEmpty(type)){

            // Only the list for the requested type is refetched and the others keep their earlier
            // contents; an unknown type fetches nothing but is still passed to showType.
            if(type.equals("brands"))
                brands = LocationUtils.getTagCategories(session);
            else if(type.equals("categories"))
                categoryList = LocationUtils.getTopCategories(session);
            else if(type.equals("subcategories"))
                subcategoryList = LocationUtils.getSelectedCategories(session);

            showType(type);
        }
    }

    private void setAllChecked(boolean checked){

        // Checking adds each row's id on top of ids already in geoCommand; unchecking clears the
        // whole id list once per row, so an empty list leaves the ids untouched.
        for (int i = 0; i < categories.size(); i++) {

            listView.setItemChecked(i, checked);

            if (checked) {
                String value = categories.get(i).getcID() + "";
                CmapApplication.geoCommand._AddSelectedId(value);
            } else {
                clearSelection();
            }
        }
        listView.invalidate();
    }


    private void readIntent(){

        Bundle extras = getIntent().getExtras();

        if(extras != null)
            destination = extras.getString("destination");

        destination = AppUtils.isNullOrEmpty(destination) ? "map" : destination;
    }


    private void showType(String type){

        currentType = type;

        // && binds tighter than ||, so each type test pairs only with its own list; the error
        // branch is also taken when activeItems, which may choose a different list, is empty.
        if(type.equals("subcategories") && AppUtils.isListEmpty(subcategoryList)||
                type.equals("categories") && AppUtils.isListEmpty(categoryList)||
                type.equals("brands") && AppUtils.isListEmpty(brands) ||
                AppUtils.isListEmpty(activeItems())) {

            CmapApplication.geoCommand.setShouldRemoveCategories(false);
            AppUtils.showHtmlMessage(this, session, topLayout, AppUtils.getErrorMessage(this,session));

        } else {

            // The ids are wiped before rebinding; restoreSelection then checks rows from the
            // selection persisted in session, not from geoCommand.
            clearSelection();
            categories = activeItems();

            // Filtering happens after activeItems, so the raw per-type lists keep restricted
            // entries while the rows match the filtered list.
            categories = LocationUtils.filterRestrictedCategories(session, categories);

            restoreSelection();
        }
    }

    private void loadLabels(){
        allLabel = AppUtils.getLocalizedString(this, session, "L_All_Text");
        noneLabel = AppUtils.getLocalizedString(this, session, "L_None_Text");
        searchLabel = AppUtils.getLocalizedString(this, session, "L_SearchTitle_Text");
    }

    private void setupButtons(){

        // Buttons are looked up only in multiple mode; showButtons needs these fields, and
        // applyChoiceMode calls it only under the same flag.
        if(CmapApplication.geoCommand.isMultiple()){

            nextButton = (StyledButton) topLayout.findViewById(ViewIds.Next);
            nextButton.setText(searchLabel);

            allButton = (StyledButton) topLayout.findViewById(ViewIds.All);
            allButton.setText(allLabel + " ");

            noneButton = (StyledButton) topLayout.findViewById(ViewIds.None);
            noneButton.setText(noneLabel + " ");
        }

    }

    private void setupList(){

        listView = (ListView) topLayout.findViewById(android.R.id.list);
        TitleBarStyler.styleMenuListFromSettings(this, session, listView);
        listView.setOnItemClickListener(this);
    }

    // Multiple selection
    private void showButtons(){

        allButton.setVisibility(View.VISIBLE);
        noneButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * A non-empty subcategory list wins whatever the destination; otherwise "categories" gives the
     * top categories and any other destination, including the default "map", gives brands.
     */
    private ArrayList<Categorie> activeItems(){

        if(!AppUtils.isListEmpty(subcategoryList))
            return subcategoryList;

        else if(destination.equals("categories"))
            return categoryList;
        else
            return  brands;
    }

    private void restoreSelection(){

        // The adapter is bound just before the first row that needs a check, or once at the end if
        // none does. This way setItemChecked always runs against a bound list and bindAdapter runs
        // exactly once per call.
        boolean init = false;

        for (int i = 0; i < categories.size(); i++) {

            Categorie category = categories.get(i);

            if(LocationUtils.isCategorySelected(session, category.getcID())){

                if(!init){
                    bindAdapter();
                    init = true;
                }

                listView.setItemChecked(i, true);
                listView.invalidate();
            }
        }

        if(!init)
            bindAdapter();
    }


    private void applyChoiceMode(){

        if(CmapApplication.geoCommand.isMultiple()) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            showButtons();
        } else
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    private void bindAdapter(){

        ArrayList<String> source = new ArrayList<>();
        ArrayList<String> list = source;

        for (Categorie category : categories)
            source.add(category.getcName());

        applyChoiceMode();

        // Names are added in the same order as categories, so adapter position i is
        // categories.get(i).
        DataListAdapter adapter = new DataListAdapter(this, session,
                list, "list-map",
                CmapApplication.geoCommand.isMultiple());
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
    }


    private void clearSelection(){
        CmapApplication.geoCommand.setSelectedIDs(new ArrayList<String>());
    }


    private void saveCategories(){

        try {
            // All shown categories are deselected before the ids in geoCommand are selected, so
            // unchecked rows lose any earlier persisted selection. An exception is logged and
            // swallowed, and the search goes on.
            LocationUtils.deselectCategories(session, categories);
            LocationUtils.selectCategoriesFromIds(session);
        } catch (Exception e) {
            Log.e("[Selection]", "Error", e);
        }
    }

    private void submitSearch(){

        saveCategories();
        String label = "";
        // Names are read before loadItems below replaces categories, so analytics records the
        // picks from this screen.
        ArrayList<String> ids = AppUtils.getSelectedCategoryNames(listView,  categories);

        // Picking top categories drills down by loading the subcategories of the just-saved
        // selection into this screen. Brand and subcategory picks end at the map, telling
        // geoCommand whether categories should be removed.
        if (currentType.equals("categories")) {
            label = "Searchcategory";
            loadItems("subcategories");

        } else {

            if(currentType.equals("brands")){
                label = "Searchbrands";
                CmapApplication.geoCommand.setShouldRemoveCategories(false);
            } else if(currentType.equals("subcategories")){
                label = "Searchsubcategory";
                CmapApplication.geoCommand.setShouldRemoveCategories(true);
            }

            AppUtils.openMapFragment(this, session,  dataListener);
        }

        AnalyticsTracker.trackGeoList(this, session, ids, label);
    }

    private void collectChecked(){

        for (int i = 0; i < categories.size(); i++) {

            if (listView.isItemChecked(i)) {
                String value = categories.get(i).getcID();
                CmapApplication.geoCommand._AddSelectedId(value);
            }
        }
    }

    @Override
    public void dispatchTouch(MotionEvent event) {

    }

    /**
     * Only the first call loads data; later calls, even with another fragment, are ignored.
     */
    public void setDataListener(EmbeddedActivityFragment fragment) {

        if (dataListener == null) {

            dataListener = fragment;

            loadItems(destination);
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

        // Acts only while destination is "categories" and the shown list equals the subcategory
        // list (ArrayList.equals compares elements). It deselects those subcategories, drops the
        // list, shows the top categories again and returns true; otherwise it returns false and
        // changes nothing.
        if(destination.equals("categories") && categories != null && categories.equals(subcategoryList)){

            LocationUtils.deselectCategories(session, categories);
            subcategoryList.clear();
            subcategoryList = null;
            showType(destination);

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
        TitleBarStyler.applyHorizontalPadding(this, newConfig.orientation, topLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = AppPrefs.create(this);

        // Without a configured session no view is built, so topLayout and listView stay null.
        if(AppUtils.isConfigured(session)) {

            readIntent();
            // The returned value is discarded.
            session.getGeoCommand();

            setupLayout();

            if(topLayout != null){
                setupList();
                loadLabels();
                setupButtons();
            }

        } else {
            AppUtils.showAccessDenied(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataListener = null;
        AppUtils.logInfo("[GeoLocation Data]", "Destroyed");
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        // Clicks before any data is bound are ignored. In multiple mode a click only toggles the
        // row, and the ids are gathered later by search.
        if (categories != null) {

            String value = categories.get(position).getcID() + "";

            if (listView.isItemChecked(position)) {

                if (!CmapApplication.geoCommand.isMultiple()) {

                    clearSelection();
                    CmapApplication.geoCommand._AddSelectedId(value);
                    submitSearch();
                }
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is reported as unhandled and is passed neither to super nor to the parent activity.
        // Other keys go to the parent activity when this one is embedded, or to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return getParent() != null ? getParent().onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
        }
    }


    /** Search results*/
    public void search(View view) {

        // Ids are rebuilt from the checked rows only, discarding any that setAllChecked added
        // earlier.
        if(AppUtils.hasCheckedItems(listView, categories)){
            clearSelection();
            collectChecked();
            submitSearch();
        } else {
            AppUtils.showErrorOrNoConn(this, session);
        }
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
