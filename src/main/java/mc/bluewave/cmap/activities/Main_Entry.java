/*
 * Hosts the app's item screens: one activity shows one content fragment at a time in the content
 * frame, picked from a catalog item's type and driven by the item's argument bundle. Each time a
 * fragment is shown, committed or restored from the back stack, loadArguments copies its bundle
 * (URL_Suffix, title, type and the boolean flags) into fields, and the title bar, list panel and
 * back handling then read those fields. Start-up runs in two delayed steps: onCreate posts
 * showInitialFragment after 100 ms (unless a search intent was handled), and onResume posts
 * initAfterResume after 300 ms, which runs only if the activity is still resumed. Back navigation
 * goes through setSwipeEnabled, which pops an entry, finishes, or shows an exit dialog; static
 * fields on CmapApplication are read and written here as state shared with other parts of the app.
 * The event bus is joined in onStart and left in onDestroy, and a shared timeout timer closes the
 * activity when the network or server cannot be reached.
 */
package mc.bluewave.cmap.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import mc.bluewave.cmap.AppResources.Dimens;
import mc.bluewave.cmap.AppResources.Drawable2;
import mc.bluewave.cmap.AppResources.LayoutIds;
import mc.bluewave.cmap.AppResources.ViewIds;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.e.FragmentActivityCallbacks;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.e.MessageCallbacks;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.ItemDispatcher;
import mc.bluewave.cmap.dispatch.SideMenuUpdater;
import mc.bluewave.cmap.fragments.ItemListFragment;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.receivers.ConnectivityBroadcastReceiver;
import mc.bluewave.cmap.receivers.OnClearFromRecentService;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.PushReceiverHelper;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.tools.eventbus.BusProvider;
import mc.bluewave.cmap.tools.eventbus.NotificationCountEvent;
import mc.bluewave.cmap.tools.eventbus.OnInternetStatusChangedEvent;
import mc.bluewave.cmap.tools.eventbus.TimeoutEvent;
import mc.bluewave.cmap.tools.eventbus.UpdateAppTitleEvent;
import mc.bluewave.cmap.tools.eventbus.ValidateCachedUserEvent;
import mc.bluewave.cmap.tools.http.HttpHelper;
import mc.bluewave.cmap.tools.timer.TimeoutTimer;
import mc.bluewave.cmap.ui.dialogs.MainMenuDialog;
import mc.bluewave.cmap.ui.dialogs.PopDownMenu;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Implements FragmentCallbacks, so hosted fragments can ask it to show another fragment
 * (onFragmentShown, onFragmentSwitched) and to go back (setSwipeEnabled); touch, key, result and
 * permission events are forwarded to currentFragment when it implements the matching callback
 * interface.
 */
public class Main_Entry extends FragmentActivity implements FragmentCallbacks
{
    // Constants & Data

    private final long timeoutMillis = 1200L;

    /**
     * Loaded from the platform fade_in animation on the first full-screen toggle and reused after
     * that.
     */
    private Animation fadeAnimation;
    /**
     * Set by setupFullScreenButton in landscape; its icon shows whether a click will hide or show
     * the list frame.
     */
    private ImageButton fullScreenButton;
    /**
     * Created once by setupTitleButton and reused; later calls only change its text to
     * parentTitle.
     */
    private Button titleButton;

    /**
     * The fragment whose arguments were loaded last; set by showInitialFragment, showItemFragment
     * and restoreFromBackStack, and the target of forwarded touch, back, result and permission
     * events.
     */
    private Fragment currentFragment;
    private Fragment listFragment;
    private Fragment queryFragment;

    /**
     * Copied from the fragment bundle's "fromQuery" key; prepareListFragment uses it to list the
     * search results instead of the parent item's children.
     */
    private boolean fromQuery;

    /**
     * Filled by handleSearchIntent; prepareListFragment can make subItems point to this same list,
     * so clearing one clears the other.
     */
    private ArrayList<Item> searchResults;
    /**
     * Visible children of the current item's parent, or the search results, as shown in the list
     * frame and the pop-down panel.
     */
    private ArrayList<Item> subItems;

    // Helpers
    private AppPrefs session;
    /**
     * Support-library fragment manager; every transaction and back-stack lookup in this class goes
     * through it.
     */
    private FragmentManager fragmentManager;
    private CatalogStore repository;
    private ItemDispatcher fragmentFactory;
    /**
     * Rebuilt on every showItemPanel call; the item click listeners dismiss whichever panel this
     * field holds when they run.
     */
    private PopDownMenu<Item> itemPanel;
    /**
     * Holds the receiver registered most recently; onPause unregisters it.
     */
    private BroadcastReceiver connectivityReceiver;

    // Flags
    public boolean homeScreen = false;
    /**
     * True for the login page (bundle key "loginPage"); also changes the default of
     * catalogNavigation in loadArguments.
     */
    public boolean loginPage = false;
    /**
     * Read from the bundle key "externe"; together with loginPage it makes showItemFragment go
     * back one entry.
     */
    public boolean externalPage = false;
    private boolean fullScreenOnly = false;
    private boolean sideMenuVisible = false;
    /**
     * True while a web-login page has no cookies yet; see the comment in initComponents.
     */
    private boolean cachedLoginPending = false;
    /**
     * Selects the full resume path in initAfterResume and allows searching; it defaults to the
     * opposite of loginPage.
     */
    private boolean catalogNavigation = false;
    /**
     * Defaults to true when the bundle has no "HeaderVisible" key; title update events are
     * forwarded only while it is set.
     */
    private boolean headerVisible;
    private boolean titleOnly;

    // Views
    private View divider;
    private FrameLayout listFrame;
    private FrameLayout contentFrame;

    // UI
    private String urlSuffix = "";
    /**
     * The item type from the bundle's "type" key; ItemDispatcher.createFragment turns it into a
     * fragment.
     */
    private String contentType;
    private String pageTitle;
    /**
     * Caption shown on the title button; it starts as "parent" and prepareListFragment replaces it
     * with the parent item's caption or "Query Results".
     */
    private String parentTitle = "parent";

    // Services & Layout
    private Intent serviceIntent;
    /**
     * Set only by updateActionsBar; while it is null, every updateTitleBar call asks for a
     * rebuild.
     */
    private RelativeLayout actionBar;
    private LinearLayout detailsLayout;
    /**
     * Set only by exitIfOffline and passed to AppUtils.closeApp in onDestroy.
     */
    private boolean finishing;
    /**
     * True between onResume and onPause; the delayed task posted by onResume checks it before
     * running initAfterResume.
     */
    private boolean resumed;

    public Main_Entry()
    {
        finishing = false;
    }

    // Init Components

    private void initComponents()
    {
        // Must run before any fragment is shown, since showInitialFragment and commitFragment use
        // this manager.
        fragmentManager = this.getSupportFragmentManager();
        repository = new CatalogStore(this);
        // session must already be set, which onCreate does before calling initComponents.
        fragmentFactory = new ItemDispatcher(this, session, repository);

        Bundle bundle = getIntent().getExtras();
        // Takes the flags from the launch intent extras; with no extras, the fields keep their
        // declared defaults.
        loadArguments(bundle);
        SideMenuUpdater.clearActivityState();

        // Computed after loadArguments because it reads loginPage. It is true only on the login
        // page of a web login and no HttpHelper cookies. It then makes initAfterResume register
        // the receiver with useOfflineMessage false, and makes onInternetStatusChangedEvent
        // redirect to login.
        cachedLoginPending = loginPage
                && CmapApplication.isWebLogin
                && !HttpHelper.hasCookies();
    }

    private void showInitialFragment()
    {
        // Does nothing when the launch bundle has no type or the type gives no fragment, which
        // leaves the content frame empty.
        if (!AppUtils.isNullOrEmpty(contentType))
        {
            currentFragment = ItemDispatcher.createFragment(contentType);
            if (currentFragment != null)
            {
                // The new fragment gets the same launch extras whose values are already in the
                // fields.
                currentFragment.setArguments(getIntent().getExtras());
                if(homeScreen)
                {
                    // homeScreen here comes from the launch extras; popping the whole back stack
                    // makes the home fragment the only entry.
                    popBackStack();
                }

                // showItemFragment must run first: it sets currentFragment, which refreshCurrent
                // then commits.
                showItemFragment(currentFragment);
                refreshCurrent();

                // The actions container is made visible only after a fragment is committed.
                findViewById(ViewIds.actionsContentView)
                        .setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindViews()
    {
        // Window features must be requested before setContentView; Android throws if content is
        // added first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.main_entry_side_menu);

        // These views exist only after setContentView; bindViews runs after initComponents in
        // onCreate.
        detailsLayout = (LinearLayout) findViewById(ViewIds.details);
        listFrame = (FrameLayout) findViewById(ViewIds.list_frame);
        divider = findViewById(ViewIds.divider);
        contentFrame = (FrameLayout) findViewById(ViewIds.content_frame);
    }

    private void initAfterResume()
    {
        // An unconfigured app is sent to the start screen instead of running the resume steps.
        if (AppUtils.isConfigured(session))
        {
            if (catalogNavigation)
            {
                // The steps below run only when restartIfRequired returns false.
                if (!AppUtils.restartIfRequired(this, session))
                {
                    if (CmapApplication.launchedFromPush
                            && PushReceiverHelper.isPushAllowed(session))
                    {
                        // The flag is cleared right after, so the notifications page opens once
                        // for each push launch.
                        AppUtils.showNotificationsPage(this, session);
                        CmapApplication.launchedFromPush = false;
                    }

                    if (AppUtils.checkGetStartedNeeded(session))
                    {
                        AppUtils.openGetStartedItem(
                                this,
                                session,
                                repository,
                                fragmentFactory);
                    }

                    if (CmapApplication.itemAuthSucceeded
                            && CmapApplication.pendingAuthItem != null)
                    {
                        AppUtils.openPendingItem(
                                this,
                                session,
                                repository,
                                fragmentFactory);
                    }

                    // Title actions are built only when the shared actions view exists and its
                    // container is missing or has no children, so a later resume with actions
                    // already present adds none.
                    if (CmapApplication.actionsContentView != null
                            && (CmapApplication.actionsContentView.getActionsContainer() == null
                            || CmapApplication.actionsContentView.getActionsContainer().getChildCount() == 0))
                    {
                        TitleBarStyler.setupTitleActions(
                                this,
                                session,
                                repository,
                                fragmentFactory,
                                false);
                    }

                    AppUtils.resetStartState();
                    // onPause unregisters the receiver, so each resume on this path registers a
                    // fresh one, with the offline message on.
                    registerConnectivity(true);
                }
            }
            else if (cachedLoginPending)
            {
                registerConnectivity(false);
            }

            // Cleared on every resume of a configured app, whichever branch ran.
            CmapApplication.openedOtherActivity = false;
        }
        else
        {
            AppUtils.redirectToStart(this);
        }
    }


    // layout & view

    private void updateTitleBar(boolean isFromFragmentChange)
    {
        // Reads pageTitle and the flags as loaded from the current bundle, so loadArguments must
        // run before this call.
        TitleBarStyler.setupTitleBar(
                this,
                session,
                repository,
                fragmentFactory,
                pageTitle,
                homeScreen,
                headerVisible,
                titleOnly,
                sideMenuVisible,
                actionBar,
                loginPage);

        TitleBarStyler.styleBackgroundColor(
                session,
                detailsLayout);

        // Rebuilding the actions bar happens on a fragment change or when none exists yet, and
        // even then only if fastBarNeedsRebuild is set.
        if (isFromFragmentChange
                || actionBar == null)
        {
            updateActionsBar();
        }
    }

    private boolean isLandscape()
    {
        return getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean hasSideMenu()
    {
        // The side list panel is disabled
        return false;
    }

    private void showListFrame()
    {
        // The divider is shown and hidden together with the list frame.
        listFrame.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
    }

    private void hideListFrame()
    {
        listFrame.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    private void hideTitleButton()
    {
        // The panel belongs to the title button, so it is closed before the button is hidden.
        if (itemPanel != null && itemPanel.isShowing())
        {
            itemPanel.dismiss();
        }

        // The margin is shifted back only when the button was shown, which pairs with the shift
        // made in setupTitleButton.
        if (titleButton != null && titleButton.isShown())
        {
            titleButton.setVisibility(View.GONE);

            TitleBarStyler.shiftTitleMargin(
                    this,
                    Dimens.title_large_bt_width,
                    true);
        }
    }

    private void hideFullScreenButton()
    {
        // Same pairing as hideTitleButton, using the narrower title_bt_width.
        if (fullScreenButton != null
                && fullScreenButton.isShown())
        {
            fullScreenButton.setVisibility(View.GONE);
            TitleBarStyler.shiftTitleMargin(
                    this,
                    Dimens.title_bt_width,
                    true);
        }
    }

    private void showQueryFragment(String query)
    {
        // The results list replaces its arguments with the query bundle and is shown through
        // onFragmentShown, which reads the home flag, makes it current and commits it.
        queryFragment = ItemListFragment.newInstance(searchResults, query);
        queryFragment.setArguments(AppUtils.createQueryResultsBundle());
        onFragmentShown(queryFragment);

        findViewById(ViewIds.actionsContentView)
                .setVisibility(View.VISIBLE);
    }


    // Fragments

    private void showItemFragment(Fragment fragment)
    {
        // Starts as the given fragment and may be replaced below by the fragment for the first
        // item of a list or of the search results.
        Fragment itemFragment = fragment;

        try
        {
            // The first-item substitution runs only with a side menu, outside the home screen and
            // outside full-screen-only pages.
            if (hasSideMenu()
                    && !homeScreen
                    && !fullScreenOnly)
            {
                try
                {
                    Bundle args = itemFragment.getArguments();

                    if(args != null)
                    {
                        String type = args.getString("type");
                        String sourceSuffix = args.getString("URL_Suffix");
                        String analyticTag = args.getString("analytic_tag");

                        List<Item> filteredList = null;

                        Item firstItem = null;


                        // A URL_Suffix or type missing from the bundle throws here; the inner
                        // catch logs it and the original fragment is kept.
                        if(sourceSuffix.equals("URL_Query"))
                        {
                            if(!AppUtils.isListEmpty(searchResults))
                            {
                                // Example: a search for "bus" returning items A and B picks A, and
                                // its title becomes "Query Results: " followed by A's title.
                                firstItem = searchResults.get(0);
                            }
                        }
                        else if(type.equalsIgnoreCase("list")
                                || type.equalsIgnoreCase("RichList"))
                        {
                            // For list types, the first visible child of the item with this suffix
                            // is shown instead of the list itself.
                            Item between = repository.findItemByUrlSuffix(sourceSuffix);
                            filteredList = repository.filterVisibleItems(between.getSubItems());

                            if(!AppUtils.isListEmpty(filteredList))
                            {
                                firstItem = filteredList.get(0);
                            }
                        }

                        if(firstItem != null)
                        {
                            // The replacement fragment's class comes from the first item's own
                            // type, not from the list's type.
                            itemFragment = ItemDispatcher.createFragment(firstItem.getItemType());

                            Bundle fixedBundle = fragmentFactory
                                    .createItemBundle(firstItem, analyticTag);

                            if(sourceSuffix.equals("URL_Query"))
                            {
                                fixedBundle.putString("title", "Query Results: " + fixedBundle.getString("title"));
                                fixedBundle.putBoolean("fromQuery", true);
                            }

                            if (fixedBundle != null)
                            {
                                // Only the "index" page copies the current home flag into the new
                                // bundle.
                                if(sourceSuffix.equals("index"))
                                {
                                    fixedBundle.putBoolean("isHomeScreen", homeScreen);
                                }

                                itemFragment.setArguments(fixedBundle);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("[List Fragment]", "Error", e);
                }
            }

            if (itemFragment != null)
            {
                // Loads the chosen fragment's arguments, so the flags now describe the fragment
                // about to be committed.
                loadArguments(itemFragment.getArguments());

                // An external page opened from the login page goes back once
                if (currentFragment != null
                        && externalPage
                        && loginPage
                        && fragmentManager.getBackStackEntryCount() >= 1)
                {
                    // Posts the pop to the UI thread; it runs after this method returns.
                    refreshAfterPop(false);
                }

                // currentFragment changes only when the chosen fragment is not null;
                // refreshCurrent then commits it.
                currentFragment = itemFragment;
            }
        }
        catch (Exception e)
        {
            Log.e("[List Item Fragment]", "Error", e);
        }
    }

    private void bindItemClickListeners()
    {
        // Listeners are set again every time the panel opens; each closes the panel and then
        // passes the item to the dispatcher with an empty third argument.
        for (final Item item : subItems)
        {
            item.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View anchorView)
                {
                    itemPanel.dismiss();
                    fragmentFactory.handleItemClick(anchorView, item, "");
                }
            });
        }
    }

    private void popBackStack()
    {
        try
        {
            // Flag value 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE; with a null name it pops
            // every entry. The pop is queued, not run at once.
            fragmentManager.popBackStack(null, 1);
        }
        catch (Exception e)
        {
            Log.e("[Fragment Manager]", "Error", e);
        }
    }

    private void refreshAfterPop(final boolean isFromFragmentChange)
    {
        // Posted to the UI thread, since the immediate pop and the fragment lookups must run
        // there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs the pop at once, so the lookups below see the new top entry.
                    fragmentManager.popBackStackImmediate();

                    // If the new top entry is finish-on-back, this calls setSwipeEnabled again,
                    // which can pop once more; the chain stops at an entry that is not
                    // finish-on-back or when one entry is left.
                    popBackIfNeeded(isFromFragmentChange);
                    if (isFromFragmentChange)
                    {
                        // Only a back navigation from a fragment change makes the new top fragment
                        // current again and asks it to refresh.
                        restoreFromBackStack();

                        if (currentFragment instanceof MessageCallbacks)
                        {
                            MessageCallbacks fragment = (MessageCallbacks) currentFragment;
                            fragment.onRefresh();
                        }
                    }
                }
                catch (IllegalStateException ex)
                {
                }
            }
        });
    }

    private void refreshCurrent()
    {
        // Commits currentFragment and refreshes the list panel; any exception from either is
        // dropped.
        try
        {
            if (currentFragment != null)
            {
                commitFragment();

                refreshListFrame();
            }
        }
        catch (Exception e)
        {
        }
    }

    private boolean readHomeScreenFlag(Fragment itemFragment)
    {
        // Updates homeScreen only when the fragment has arguments. It always returns true, so
        // onFragmentShown always goes on to show the fragment.
        Bundle fragmentBundle = itemFragment.getArguments();
        if (fragmentBundle != null)
        {
            homeScreen = fragmentBundle.getBoolean("isHomeScreen", false);
        }
        return true;
    }

    private void commitFragment()
    {
        // Arguments are reloaded here because homeScreen decides both the pop below and the
        // title-bar update.
        loadArguments(currentFragment.getArguments());

        if (homeScreen)
        {
            // The pop-all is queued before the replace below, and the fragment manager runs queued
            // operations in order, so the new home fragment ends up as the only entry.
            popBackStack();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Zero means no animation for enter, exit, pop-enter and pop-exit.
        int emptyAnimation = 0;
        transaction.setCustomAnimations(
                emptyAnimation,
                emptyAnimation,
                emptyAnimation,
                emptyAnimation);

        // The class's simple name is both the tag and the back-stack name; restoreFromBackStack
        // and popBackIfNeeded find the fragment by that name, so fragments of the same class share
        // one.
        String className = currentFragment.getClass().getSimpleName();
        transaction.replace(
                ViewIds.content_frame,
                currentFragment,
                className);
        transaction.addToBackStack(className);

        // Allows the commit after the state has been saved, accepting that the transaction can be
        // lost if the activity is restored.
        transaction.commitAllowingStateLoss();

        // A home commit passes false, so it rebuilds the actions bar only when none exists yet.
        updateTitleBar(!homeScreen);
    }

    private void restoreFromBackStack()
    {
        // Needs at least one entry; the top entry's name is the tag given in commitFragment.
        String entryName = fragmentManager.getBackStackEntryAt(
                fragmentManager.getBackStackEntryCount() - 1)
                .getName();

        currentFragment = fragmentManager
                .findFragmentByTag(entryName);
        loadArguments(currentFragment.getArguments());

        updateTitleBar(false);
        refreshListFrame();
    }


    // List Panel

    private void refreshListFrame()
    {
        // Old list views are removed on every refresh, whether or not a list is then shown.
        listFrame.removeAllViews();

        if (!homeScreen
                && !fullScreenOnly
                && hasSideMenu())
        {
            // The list is shown only when prepareListFragment leaves a list fragment and a
            // non-empty item list; otherwise the views are reset.
            prepareListFragment();
            if (showListIfNeeded())
            {
                return;
            }
        }

        resetViews();
    }

    private void prepareListFragment()
    {
        // The search case reuses the results list and the query fragment as the side list.
        if (fromQuery
                && searchResults != null
                && queryFragment != null)
        {
            parentTitle = "Query Results";

            subItems = searchResults;
            listFragment = queryFragment;

            return;
        }

        if (!AppUtils.isNullOrEmpty(urlSuffix))
        {
            // When the item with this suffix is not found, subItems and listFragment keep their
            // values from the previous call.
            Item item = repository.findItemByUrlSuffix(urlSuffix);
            if (item != null)
            {
                // The parent is found through the item's parent suffix; a parent that is not
                // visible or has no suffix clears the list.
                Item parent = repository.findItemByUrlSuffix(item.getParentURLSuffix());

                // Only show the parent list if the parent is visible, otherwise clear it
                if (repository.isVisible(parent)
                        && parent != null
                        && parent.getURLSuffix() != null)
                {
                    parentTitle = parent.getItemCaption();
                    subItems = repository.filterVisibleItems(
                            parent.getSubItems());
                }
                else
                {
                    subItems = null;
                }
            }

            if (subItems != null)
            {
                listFragment = ItemListFragment.newInstance(subItems);
                Bundle subBundle = new Bundle();
                // Marks the side list as a plain list; the query case uses the query fragment as
                // is instead.
                subBundle.putBoolean("simple_list", true);
                listFragment.setArguments(subBundle);
            }
        }
    }

    private boolean showListIfNeeded()
    {
        // Returns false when there is nothing to list, and the caller then resets the views.
        if (listFragment == null
                || AppUtils.isListEmpty(subItems))
        {
            return false;
        }

        // Landscape shows the list beside the content with a full-screen toggle; portrait hides
        // the list and offers it through the title button's pop-down panel.
        if (isLandscape())
        {
            hideTitleButton();
            showListFragment();
            setupFullScreenButton();
        }
        else
        {
            hideFullScreenButton();
            setupTitleButton();
            hideListFrame();
        }

        return true;
    }

    private void showListFragment()
    {
        // Not added to the back stack, so pressing back never undoes it.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        int noAnimation = 0;
        transaction.setCustomAnimations(
                noAnimation,
                noAnimation,
                noAnimation,
                noAnimation);
        transaction.replace(
                ViewIds.list_frame,
                listFragment,
                null);
        transaction.commitAllowingStateLoss();

        showListFrame();
    }

    private void setupFullScreenButton()
    {
        // The icon shows the current state: a visible list gets the full-screen icon (a click
        // hides it), a hidden list gets the return icon.
        fullScreenButton = TitleBarStyler.setupZoomButton((Context) this, session);

        if (listFrame.isShown())
        {
            fullScreenButton
                    .setImageResource(Drawable2.full_screen);
        }
        else
        {
            fullScreenButton
                    .setImageResource(Drawable2.return_from_full_screen);
        }

        fullScreenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each click swaps the list visibility and the icon, and fades the content in
                // again.
                if (listFrame.isShown())
                {
                    hideListFrame();
                    fadeContent(view);
                    fullScreenButton
                            .setImageResource(Drawable2.return_from_full_screen);

                    return;
                }

                showListFrame();
                fadeContent(view);
                fullScreenButton
                        .setImageResource(Drawable2.full_screen);
            }

            private void fadeContent(View view)
            {
                if (fadeAnimation == null)
                {
                    fadeAnimation = AnimationUtils.loadAnimation(
                            Main_Entry.this, android.R.anim.fade_in);
                }

                contentFrame.startAnimation(fadeAnimation);
            }
        });

        // The margin is shifted each time this method runs.
        TitleBarStyler.shiftTitleMargin(
                this,
                Dimens.title_bt_width,
                false);

        fullScreenButton.setVisibility(View.VISIBLE);
    }

    private void setupTitleButton()
    {
        // The button and its listener are made once; after that only the text changes, padded with
        // spaces, e.g. "Lines" becomes " Lines ".
        if (titleButton == null)
        {
            titleButton = TitleBarStyler.setupParentButton(
                    this, session, parentTitle);

            titleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showItemPanel(view);
                }
            });
        }
        else
        {
            if (parentTitle != null)
            {
                titleButton.setText(" " + parentTitle + " ");
            }
        }

        TitleBarStyler.shiftTitleMargin(
                this,
                Dimens.title_large_bt_width,
                false);

        titleButton.setVisibility(View.VISIBLE);
    }

    private void showItemPanel(View anchorButton)
    {
        // A new panel is created on every click, before the listeners bind, because they dismiss
        // the panel stored in the field.
        itemPanel = new PopDownMenu<Item>(
                this,
                session,
                anchorButton,
                1);

        bindItemClickListeners();

        boolean hasSideItem = false;
        AppUtils.createItemAdapter(
                this,
                session,
                subItems,
                itemPanel.getListView(),
                hasSideItem);

        itemPanel.show();
    }

    private void resetViews()
    {
        // Hides the list frame and both title-bar buttons, and undoes their margin shifts.
        hideListFrame();
        hideTitleButton();
        hideFullScreenButton();
    }

    // Receivers

    private void registerConnectivity(boolean useOfflineMessage)
    {
        // A new receiver replaces the field each time; only the latest one is unregistered later.
        connectivityReceiver = new ConnectivityBroadcastReceiver(useOfflineMessage);

        IntentFilter filter = AppUtils.createConnectivityFilter(this);

        registerReceiver(connectivityReceiver, filter);
    }

    private void unregisterConnectivity()
    {
        if (connectivityReceiver != null)
        {
            try
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the field is not cleared, so a second pause hits that case, and it
                // is ignored here.
                unregisterReceiver(connectivityReceiver);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    // Arguments & Navigation

    private void loadArguments(Bundle bundle)
    {
        // A null bundle leaves every field unchanged; a non-null one overwrites them all, so
        // missing string keys become null and missing flags take the defaults below.
        if (bundle != null)
        {
            urlSuffix = bundle.getString("URL_Suffix");
            pageTitle = bundle.getString("title");
            contentType = bundle.getString("type");

            headerVisible = bundle.getBoolean("HeaderVisible", true);
            homeScreen = bundle.getBoolean("isHomeScreen", false);
            sideMenuVisible = bundle.getBoolean("SideMenuVisible", false);
            titleOnly = bundle.getBoolean("TitleOnly", false);
            loginPage = bundle.getBoolean("loginPage", false);
            externalPage = bundle.getBoolean("externe", false);
            // Must follow the loginPage line: a bundle with loginPage true and no navigation key
            // gives catalogNavigation false.
            catalogNavigation = bundle.getBoolean("CatalogItemsNavigation", !loginPage);
            fullScreenOnly = bundle.getBoolean("isFullScreenOnly", false);
            fromQuery = bundle.getBoolean("fromQuery", false);
        }
    }

    private void popBackIfNeeded(boolean isFromFragmentChange)
    {
        try
        {
            // Finds the fragment at the top of the back stack by the tag set in commitFragment; an
            // empty stack throws and is ignored.
            String entryName = fragmentManager
                    .getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();

            Fragment lastFragment = fragmentManager
                    .findFragmentByTag(entryName);

            if (AppUtils.isFinishOnBack(lastFragment))
            {
                setSwipeEnabled(isFromFragmentChange);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void handleBackPress()
    {
        // An open actions menu uses up the back press.
        if (AppUtils.closeActionsIfOpen())
        {
            return;
        }

        // Goes back unless the current fragment is an ActivityCallbacks that reports itself
        // interactive; for such a fragment nothing happens here.
        if (!(currentFragment instanceof ActivityCallbacks)
                || !((ActivityCallbacks) currentFragment)
                .isInteractive())
        {
            setSwipeEnabled(true);
        }
    }

    public void updateActionsBar()
    {
        // The action bar is rebuilt only while the fastBarNeedsRebuild flag is set, and the flag is
        // cleared afterwards.
        if (CmapApplication.fastBarNeedsRebuild)
        {
            actionBar = AppUtils.initFastBar(
                    this,
                    currentFragment,
                    session,
                    fragmentFactory,
                    repository);

            CmapApplication.fastBarNeedsRebuild = false;
        }
    }

    private void showOptionsDialog()
    {
        // A fragment that handles back first gets the menu key too; if handleBackPressed returns
        // true, the main menu dialog is not shown.
        if (currentFragment instanceof ActivityCallbacks)
        {
            ActivityCallbacks fragment = (ActivityCallbacks) currentFragment;

            if (fragment.handleBackPressed())
            {
                return;
            }
            else
            {
                new MainMenuDialog(this, session, repository).show();
            }
        }
        else
        {
            new MainMenuDialog(this, session, repository).show();
        }
    }

    private boolean handleSearchIntent()
    {
        // Returns true for any search intent, even when no search ran or it failed, so onCreate
        // skips showInitialFragment.
        boolean isSearchIntent = false;

        Intent intent = getIntent();
        String action = intent.getAction();

        AppUtils.logInfo("[Main Intent Action]", "->" + action);

        if (Intent.ACTION_SEARCH.equalsIgnoreCase(action))
        {
            isSearchIntent = true;

            // Searching needs catalog navigation and a non-empty catalog; otherwise the intent is
            // used up without showing anything.
            if (catalogNavigation)
            {
                if(!AppUtils.isCatalogEmpty(repository.loadMobilityCatalog()))
                {
                    String searchRequest = intent.getStringExtra(SearchManager.QUERY);

                    AppUtils.logInfo("[SearchRequest]", "->" + searchRequest);
                    if (!AppUtils.isNullOrEmpty(searchRequest))
                    {
                        repository.loadMobilityCatalog();

                        if(CmapApplication.mobilityCatalog != null)
                        {
                            // Searches the items of the catalog held in
                            // CmapApplication.mobilityCatalog.
                            searchResults = repository.searchItems(
                                    CmapApplication.mobilityCatalog.getItems(), searchRequest);

                            if (!AppUtils.isListEmpty(searchResults))
                            {
                                showQueryFragment(searchRequest);
                            }
                            else
                            {
                                // No results shows an error toast and finishes the activity.
                                showSearchError();
                            }
                        }
                        else
                        {
                            showSearchError();
                        }

                        // The query is saved as a recent search whether or not it found anything,
                        // but only when it is not empty.
                        AppUtils.saveRecentQuery(this, searchRequest);
                    }
                    else
                    {
                        showSearchError();
                    }
                }
            }
        }

        return isSearchIntent;
    }

    /**
     * Utilities
     */

    private void clearState()
    {
        // Drops this activity's references; clearState runs from onDestroy.
        fragmentManager = null;
        fragmentFactory = null;
        repository = null;

        listFragment = null;
        currentFragment = null;
        queryFragment = null;

        if (itemPanel != null)
        {
            itemPanel.dismiss();
            itemPanel = null;
        }

        if (subItems != null)
        {
            // When subItems points to searchResults, this clear also empties searchResults before
            // its own check.
            subItems.clear();
            subItems = null;
        }

        if (searchResults != null)
        {
            searchResults.clear();
            searchResults = null;
        }

        // Clears static references to this activity's views so CmapApplication stops pointing to
        // them.
        CmapApplication.sideMenuButton = null;
        CmapApplication.actionsContentView = null;
        CmapApplication.sideMenuReady = false;
    }


    // Safety

    private void startTimeout()
    {
        // The timer is a shared instance made with timeoutMillis (1200 ms); when checkTimeout
        // reports true, the timer is stopped and connectivity is checked.
        TimeoutTimer timer = TimeoutTimer.getInstance(
                this, timeoutMillis);

        if (timer.checkTimeout())
        {
            timer.stop();
            exitIfOffline();
        }
    }

    private void exitIfOffline()
    {
        // Exits when there is no network or the server cannot be reached; with both available
        // nothing happens.
        if (!HttpRequestManager.isNetworkAvailable(this)
                || !AppUtils.isServerReachable(this))
        {
            // In this class only this path sets isExitRequested to true and sets finishing. onDestroy
            // calls AppUtils.cleanup only while isExitRequested is true, and onResume resets it to
            // false.
            CmapApplication.isExitRequested = true;
            finishing = true;

            finish();
        }
    }

    private void showSearchError()
    {
        // The message comes from the localized-string key; showing it also finishes the activity.
        String message = AppUtils.getLocalizedString(
                this,
                session,
                "L_Error_Search_Text");

        AppUtils.showMessageToast(this, message);
        finish();
    }

    // Action Bar Fragment Callbacks

    @Override
    public void onFragmentSwitched(Fragment sidePanel, Fragment itemFragment)
    {
        // A current fragment that handles switches itself gets the request; otherwise the item
        // fragment is shown here.
        if (currentFragment instanceof FragmentActivityCallbacks)
        {
            FragmentActivityCallbacks fragment = (FragmentActivityCallbacks) currentFragment;

            fragment.onFragmentSwitched(sidePanel, itemFragment);
        }
        else
        {
            onFragmentShown(itemFragment);
        }
    }

    @Override
    public void onFragmentShown(Fragment itemFragment)
    {
        // The home flag is read from the new fragment before showItemFragment loads its other
        // arguments.
        if (readHomeScreenFlag(itemFragment))
        {
            showItemFragment(itemFragment);
            refreshCurrent();
        }
    }

    @Override
    public void setSwipeEnabled(boolean isFromFragmentChange)
    {
        // Example: with 3 entries it pops one; with 1 entry, a page that is neither home nor the
        // task root finishes; otherwise the exit dialog shows.
        int backStackCount = fragmentManager.getBackStackEntryCount();

        AppUtils.logInfo("[Fragment Count]", " " + backStackCount);
        if (backStackCount > 1)
        {
            refreshAfterPop(isFromFragmentChange);
        }
        else if (!homeScreen
                && !isTaskRoot())
        {
            finish();
        }
        else
        {
            AppUtils.showExitDialog(this, session);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Returns false, and the event reaches no view, when handleOutsideTouch takes the event,
        // when it is null, or when an exception is thrown.
        boolean unlock = false;
        try
        {
            if (event != null
                    && !AppUtils.handleOutsideTouch(event))
            {
                // The fragment sees the touch before the view hierarchy gets it.
                if (currentFragment instanceof ActivityCallbacks)
                {
                    ((ActivityCallbacks) currentFragment)
                            .dispatchTouch(event);
                }

                unlock = super.dispatchTouchEvent(event);
            }
        }
        catch (Exception e)
        {
        }

        return unlock;
    }

    // Activity Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Made first because the configuration check and every helper need it.
        session = AppPrefs.create(this);

        if (AppUtils.isConfigured(session))
        {
            initComponents();
            bindViews();

            // Typing on a hardware keyboard with no focused input starts a local search.
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

            if (!handleSearchIntent())
            {
                // The initial fragment is posted with a 100 ms delay and skipped for search
                // intents.
                AppUtils.postDelayedOnMainThread(this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showInitialFragment();
                    }
                }, 100L);
            }
        }
        else
        {
            AppUtils.redirectToStart(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding items; the menu key is handled in onKeyDown.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared on every resume, so the exit cleanup in onDestroy runs only if exitIfOffline
        // sets it again.
        CmapApplication.isExitRequested = false;
        resumed = true;

        // isExitRequested is cleared at once; the session and catalog checks are scheduled 300 ms later
        // through AppUtils.postDelayed.
        AppUtils.postDelayedOnMainThread(this, new Runnable()
        {
            @Override
            public void run()
            {
                // Skipped if the activity was paused within those 300 ms.
                if (resumed)
                {
                    initAfterResume();
                }
            }
        }, 300L);
    }
    /**
     * Forwards the new title from a bus event to the current fragment, only while the header is
     * visible and the fragment implements MessageCallbacks.
     */
    @Subscribe
    public void onUpdateAppTitleEvent(UpdateAppTitleEvent event)
    {
        if (headerVisible && currentFragment instanceof MessageCallbacks){
            MessageCallbacks fragment = ((MessageCallbacks) currentFragment);

            fragment.onMessage(event.mTitle);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clearing this stops a pending initAfterResume from running while paused.
        resumed = false;

        unregisterConnectivity();

        if (isFinishing())
        {
            // Only a finishing activity gets the fade transition.
            overridePendingTransition(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Stays registered until onDestroy, so bus events also arrive while the activity is
        // stopped.
        BusProvider.getInstance().register(this);
        // The timeout is checked on every start, including a return from another activity.
        startTimeout();

        // A new intent is made and the service started on each start; onDestroy stops it with the
        // last one.
        serviceIntent = new Intent(this, OnClearFromRecentService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Analytics are flushed and state saved whenever the activity leaves the screen.
        AnalyticsTracker.flush(this, session);
        AppUtils.saveStateIfNeeded(this, session, repository);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Runs before leaving the bus; clearState dismisses the panel and drops the shared view
        // references.
        clearState();

        BusProvider.getInstance().unregister(this);

        if (CmapApplication.isExitRequested)
        {
            AppUtils.logWithLevel("[Main]", "Exit", Log.DEBUG);

            // Only a destroy that follows an exit request closes the app, with the finishing flag
            // set by exitIfOffline.
            AppUtils.closeApp(this, session, finishing);
        }

        if (serviceIntent != null)
        {
            stopService(serviceIntent);
        }

        AppUtils.logWithLevel("[Main]", "Destroyed", Log.DEBUG);
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // Each user touch or key press checks the shared timer; the result is not used here.
        TimeoutTimer.getInstance(this, timeoutMillis).checkTimeout();
    }

    // Keys

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Returning without calling super.onKeyDown means the default back handling does not
            // start for this key.
            handleBackPress();

            return false;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            // After the dialog, the menu key still goes on to the default handling.
            showOptionsDialog();
        }

        return super.onKeyDown(keyCode, event);
    }

    // Responsive

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // On a rotation the list layout is redone: reset when no list applies, otherwise re-laid
        // out for the new orientation.
        if (AppUtils.isConfigured(session))
        {
            if (homeScreen
                    || fullScreenOnly
                    || !hasSideMenu())
            {
                resetViews();
            }
            else
            {
                showListIfNeeded();
            }

            AppUtils.pauseLanguageSelector();
        }
        else
        {
            AppUtils.redirectToStart(this);
        }
    }

    /**
     * Subscribers
     */

    @Subscribe
    public void onTimeoutEvent(TimeoutEvent event)
    {
        // The same shared timer is stopped before the connectivity check, as in startTimeout.
        TimeoutTimer
                .getInstance(this, timeoutMillis)
                .stop();

        exitIfOffline();
    }

    @Subscribe
    public void onNotificationCountChanged(NotificationCountEvent event)
    {
        // The count is only logged; the badge is shown when the notification title view exists and
        // is visible, without the count.
        AppUtils.logInfo("[notification]", "" + event.count);

        TextView notificationTitle = (TextView) findViewById(ViewIds.title_notif);

        if (notificationTitle != null
                && notificationTitle.isShown())
        {
            boolean isCountVisible = true;

            TitleBarStyler.showNotificationBadge(
                    this,
                    session,
                    notificationTitle,
                    isCountVisible);
        }
    }

    @Subscribe
    public void onInternetStatusChangedEvent(OnInternetStatusChangedEvent event)
    {
        // A reconnect on the login page with no cookies sends the user to login.
        if (event.active && cachedLoginPending)
        {
            SessionManager.redirectToLogin(this);
        }
    }

    @Subscribe
    public void onValidateCachedUserEvent(ValidateCachedUserEvent event)
    {
        // A cached user goes to account validation; otherwise a login error is shown.
        if(event.isCachedUser)
        {
            SessionManager.redirectToAccountValidation(this);
        }
        else
        {
            SessionManager.showLoginError(this, session);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every cancelled result shows a toast, whatever the request code, and is still forwarded
        // below.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            AppUtils.showMessageToast(this, AppUtils
                    .getLocalizedString(
                            this,
                            session,
                            "L_RequestCanceled_Text"));
        }

        // Results go to an ActivityCallbacks fragment instead of the activity's default handling,
        // never to both.
        if (currentFragment != null
                && currentFragment instanceof ActivityCallbacks)
        {
            ActivityCallbacks fragment = (ActivityCallbacks) currentFragment;
            fragment.onContentActivityResult(requestCode, resultCode, data);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void notifyFragment()
    {
        // Tells the current fragment its content is paused; fragments that are not
        // ActivityCallbacks are not notified.
        if (currentFragment != null)
        {
            if (currentFragment instanceof ActivityCallbacks)
            {
                ActivityCallbacks fragment = (ActivityCallbacks) currentFragment;
                fragment.onContentPause();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Only a fragment implementing ActivityCallbacks receives the results, with the request
        // code it asked with (the support library keeps its index in the high 16 bits);
        // otherwise the activity's default handling runs.
        if (currentFragment != null
                && currentFragment instanceof ActivityCallbacks)
        {
            currentFragment.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
