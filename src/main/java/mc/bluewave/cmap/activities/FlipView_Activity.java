/*
 * Shows the visible sub-items of one catalog item as swipeable pages. onCreate checks the session,
 * reads the URL suffix and analytics tag from the intent, builds the views, looks the item up by
 * its suffix and hands the visible sub-items to an ItemFragmentAdapter bound to the pager. Back,
 * touch, activity-result, interactivity and fragment-switch calls are passed to the adapter
 * together with the pager's current page index, so the adapter must exist before any of them
 * arrive. onResume rebuilds the pager when CmapApplication.isCompleted is set, and otherwise
 * records a page view.
 */
package mc.bluewave.cmap.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.adapter.ItemFragmentAdapter;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.e.FragmentActivityCallbacks;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.hosting.EmbeddedActivityFragment;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.animatedviewpager.CustomViewPager;
import mc.bluewave.cmap.ui.dialogs.MainMenuDialog;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;
import mc.bluewave.cmap.ui.viewpagerindicator.TitlePageIndicator;

public class FlipView_Activity extends FragmentActivity implements ViewPager.OnPageChangeListener, FragmentActivityCallbacks {

    private ItemFragmentAdapter pagerAdapter;
    private TitlePageIndicator pageIndicator;
    /**
     * Starts empty, so setupPager still works with zero pages when the item is not found or has no
     * URL suffix.
     */
    private ArrayList<Item> subItems = new ArrayList<Item>();
    private FragmentManager fragmentManager;
    private String urlSuffix, analyticTag;
    private CatalogStore dbHelper;
    private AppPrefs session;
    private CustomViewPager pager;
    private Item item;
    private EmbeddedActivityFragment fragmentHolder;



    //************************************ INIT


    private void initViews() {
        setContentView(AppResources.LayoutIds.titlepageview);
        pager = (CustomViewPager) findViewById(AppResources.ViewIds.pager);
        pageIndicator = (TitlePageIndicator) findViewById(AppResources.ViewIds.indicator);
        // The background colour goes on the pager's parent view rather than on the pager itself.
        TitleBarStyler.styleBackgroundColor(session, (View) pager.getParent());
    }



    private void readExtras() {
        //Read bundle
        Bundle bundle = getIntent().getExtras();
        // Without extras, urlSuffix and analyticTag stay null, and loadItem then searches with a
        // null suffix.
        if (bundle != null) {
            urlSuffix = bundle.getString("URL_Suffix");
            analyticTag = bundle.getString("analytic_tag");
        }
    }



    private void loadItem() {
        //Database
        CatalogStore dbHelper = new CatalogStore(this);
        // The lookup uses a local CatalogStore, but the filtering below goes through the field set
        // in onCreate, so that field must be assigned before this runs.
        item = dbHelper.findItemByUrlSuffix(urlSuffix);
        // The list is replaced only when the item exists and has a URL suffix; otherwise it keeps
        // its previous contents.
        if (item != null && item.getURLSuffix() != null)
            subItems = this.dbHelper.filterVisibleItems(item.getSubItems());
    }



    private void setupPager() {
        pagerAdapter = new ItemFragmentAdapter(this, this.dbHelper, fragmentManager, pager, subItems, analyticTag);

        pager.setTransitionEffect(CustomViewPager.TransitionEffect.Tablet);
        // A limit equal to the page count keeps every page's fragment alive while swiping;
        // ViewPager treats values below 1 as 1, which covers an empty list.
        pager.setOffscreenPageLimit(subItems.size());
        pager.setAdapter(pagerAdapter);

        // The title indicator is shown only for two or more pages; with one or zero it is hidden
        // and the pager's margins are set to zero.
        if (subItems.size() > 1) {
            TitleBarStyler.styleTitleIndicator(session, pageIndicator);
            pageIndicator.setOnPageChangeListener(this);
            pageIndicator.setViewPager(pager);
        } else {
            pageIndicator.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) pager.getLayoutParams()).setMargins(0, 0, 0, 0);
        }
    }



    //************************************ CALLBACKS


    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) { }



    @Override
    public void onPageScrollStateChanged(int value) { }



    /**
     * Forwards onContentResume to the fragment at the given position when it implements
     * ActivityCallbacks.
     */
    @Override
    public void onPageSelected(int page) {
        Fragment visibleFragment = pagerAdapter.getFragments().get(page);
        if (visibleFragment != null && visibleFragment instanceof ActivityCallbacks)
            ((ActivityCallbacks) visibleFragment).onContentResume();
    }



    @Override
    public boolean isInteractive() {
        // onKeyDown shows the main menu only when this returns false for the page on screen.
        return pagerAdapter.isInteractive(pager.getCurrentItem());
    }



    @Override
    public boolean handleBackPressed() {
        return pagerAdapter.handleBackPressed(pager.getCurrentItem());
    }



    @Override
    public void onFragmentSwitched(Fragment fromFragment, Fragment toFragment) {
        Log.e("[FlipView]", "Replace Fragments");
        pagerAdapter.showFragments(fromFragment, toFragment);
    }



    @Override
    public void onContentActivityResult(int requestCode, int resultcode, Intent data) {
        pagerAdapter.dispatchActivityResult(pager.getCurrentItem(), requestCode, resultcode, data);
    }



    @Override
    public void dispatchTouch(MotionEvent event) {
        pagerAdapter.dispatchTouch(pager.getCurrentItem(), event);
    }



    public void setFragmentHolder(EmbeddedActivityFragment fragmentHolder) {
        this.fragmentHolder = fragmentHolder;
    }


    //************************************ LIFE CYCLE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Session
        session = AppPrefs.create(this);
        // With an unconfigured session, no views or adapter are created and the invalid-session
        // handling runs instead.
        if (AppUtils.isConfigured(session)) {
            //Read arguments
            readExtras();
            //Database
            dbHelper = new CatalogStore(this);
            //Activity-specific
            fragmentManager = getSupportFragmentManager();
            // The order matters: the views must exist before setupPager binds the adapter, and
            // loadItem must fill subItems before setupPager reads them.
            initViews();
            loadItem();
            setupPager();
        } else
            AppUtils.handleInvalidSession(this);
    }



    @Override
    public void onContentResume() {
        //Do nothing
    }



    @Override
    public void onContentPause() {
        //Do nothing
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        fragmentHolder = null;
        AppUtils.logWithLevel("[Flip View]", "Destroyed", Log.DEBUG);

    }


    //********************************************* MENU AND KEYS

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns false without calling super, so this activity does not run the default back
        // behaviour for that key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        else if (keyCode == KeyEvent.KEYCODE_MENU && !isInteractive())
            new MainMenuDialog(this, session, dbHelper).show();
        // The menu key still reaches super after the dialog is shown.
        return super.onKeyDown(keyCode, event);
    }


    //********************************************* RESUME

    @Override
    public void onResume() {
        super.onResume();
        if (AppUtils.isConfigured(session)) {
            // A set isCompleted flag forces a full rebuild: the old adapter is dropped, the pager
            // is detached, a new adapter is built from the subItems loaded in onCreate, and the
            // flag is cleared so the rebuild happens once. A page view is tracked only when no
            // rebuild happens.
            if (CmapApplication.isCompleted) {
                pagerAdapter = null;
                pager.setAdapter(null);
                setupPager();
                CmapApplication.isCompleted = false;
            } else if (!AppUtils.isNullOrEmpty(analyticTag))
                AnalyticsTracker.trackPage(this, session, analyticTag);
        } else {
            AppUtils.handleInvalidSession(this);
        }
    }

}
