/*
 * Builds and refreshes the app's side menu. The constructor loads config and the categories
 * catalog, empties the menu and footer containers and creates the SideMenuBuilder. run() then adds
 * the user row, the home row and the filtered category sections, and sets up pull-to-refresh. The
 * static update methods find rows by tag inside CmapApplication.actionsContentView's container and
 * change them on the UI thread. They therefore depend on that shared static state and on the
 * context being an Activity, and clearActivityState resets that state.
 */
package mc.bluewave.cmap.dispatch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.adapter.SideMenuBuilder;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.DocumentNotification;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.ui.pulltorefreshview.PullToRefreshBase;
import mc.bluewave.cmap.ui.pulltorefreshview.PullToRefreshScrollView;
import mc.bluewave.cmap.ui.titlebar.ViewBinder;

public class SideMenuUpdater implements Runnable
{
  private Context                    appContext;
  private PullToRefreshScrollView    pullToRefresh;
  private LinearLayout               footerContainer;
  private LinearLayout               menuContainer;
  private AppPrefs                   menuData;
  private SideMenuBuilder            menuBuilder;
  private CatalogStore               menuFilter;
  private ItemDispatcher             clickHandler;

  public SideMenuUpdater(Context context, AppPrefs dataManager, CatalogStore filter, ItemDispatcher actions, PullToRefreshScrollView pullRefresh, LinearLayout footer, LinearLayout menu)
  {
    WeakReference<Context> weakReference = new WeakReference<Context>(context);
    this.appContext = weakReference.get();
    this.pullToRefresh = pullRefresh;
    this.footerContainer = footer;
    this.menuContainer = menu;
    this.menuData = dataManager;
    // The return values of getConfig and loadCategoriesCatalog are not kept.
    dataManager.getConfig();
    this.menuFilter = filter;
    filter.loadCategoriesCatalog();
    this.clickHandler = actions;
    actions.setSideMenuVisible(true);
    // Views are removed from the menu container before both containers are reset and the builder
    // is attached to it, so run() starts from an empty menu.
    this.menuContainer.removeAllViewsInLayout();
    ViewBinder.resetContainer(appContext, menuContainer);
    ViewBinder.resetContainer(appContext, footerContainer);
    this.menuBuilder = new SideMenuBuilder(appContext, menuContainer, menuContainer);
    AppUtils.logDebug("[SideMenu]", "init");
  }

  public static void clearActivityState()
  {
    // Clears the static view references and the ready flag read by the update methods; until they
    // are set again, those methods have no container to search.
    CmapApplication.actionsContentView = null;
    CmapApplication.sideMenuButton = null;
    CmapApplication.sideMenuReady = false;
  }

  /** Updates database document notification (unread) count for the entire application.
   *
   *  <br>
   * @param items The list of documents with a new unread count in database
   */
  public static void updateDocumentCounts(final Context context, final ArrayList<DocumentNotification> items)
  {
    // The catch covers only the cast to Activity and the posting, because the Runnable runs later
    // on the UI thread.
    try
    {
      ((Activity) context).runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          int actualUnreadCount = 0;
          List<View> actionItems = null;
          // An empty list changes no badge.
          if (!AppUtils.isListEmpty(items))
          {
            for (DocumentNotification item : items)
              try
              {
                // Every row tagged with the document name taken from the id is updated, so a
                // document shown under several headers gets the same count in each.
                actionItems = AppUtils.findViewsByTag(CmapApplication.actionsContentView.getActionsContainer(), AppUtils.extractDocumentName(item.documentId));
                for (View menuItem : actionItems)
                {
                  if (menuItem != null)
                  {
                    TextView notif = (TextView) menuItem.findViewById(AppResources.ViewIds.notif);
                    if (notif != null)
                    {
                      // A count of 3 is passed to setNotifCount, while 0 or a negative count hides
                      // the badge instead.
                      actualUnreadCount = item.count;
                      if (actualUnreadCount > 0)
                        ViewBinder.setNotifCount(context, notif, actualUnreadCount);
                      else
                        notif.setVisibility(View.GONE);
                    }
                  }
                }
              }
              catch (Exception e)
              {
                // A failure for one document is logged and the remaining documents are still
                // processed.
                Log.e("[Document Notif Count]", "Error", e);
              }
          }
          AppUtils.logInfo("[Side Menu Document Notif Count]", "Updated");
        }
      });
    }
    catch (Exception e)
    {
    }
  }

  /** Updates home button menu item for the entire application.
   *
   *  <br>
   * @param appData The config and resource data interface.
   * @param menuFilter The filter used to apply visibility rule when generating the side menu items
   * @param clickHandler The click dispatcher for side menu items.
   */
  public static void updateHomeItem(final Context context, final AppPrefs appData, final CatalogStore menuFilter, final ItemDispatcher clickHandler)
  {
    try
    {
      ((Activity) context).runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          View menuItem = CmapApplication.actionsContentView.getActionsContainer().findViewWithTag("Home");

          // The row is refreshed only when the config shows the home page; a row that exists while
          // the config hides it is set to GONE.
          if (menuItem != null && CmapApplication.appConfig.isSideMenuDisplayHomePage())
          {
            // If no start item can be created, the row keeps its previous look and click listener.
            Item item = AppUtils.createStartItem(context, appData, menuFilter, clickHandler);
            if (item != null)
            {
              TextView label = (TextView) menuItem.findViewById(AppResources.ViewIds.label);
              ImageView icon = (ImageView) menuItem.findViewById(AppResources.ViewIds.leftImage);
              View topLine = menuItem.findViewById(AppResources.ViewIds.topBorder);
              View bottomLine = menuItem.findViewById(AppResources.ViewIds.bottomBorder);

              AppUtils.loadItemIcon(context, item, icon);
              ViewBinder.bindHomeRow(context, menuItem, topLine, bottomLine, label, AppUtils.getLocalizedString(context, appData, "L_HomeTitle_Text"));
              // Tapping the row runs the start item's own listener.
              menuItem.setOnClickListener(item.getListener());
            }
          }
          else if (menuItem != null)
          {
            menuItem.setVisibility(View.GONE);
          }

          AppUtils.logInfo("[Side Menu Home]", "Updated");
        }
      });
    }
    catch (Exception e)
    {
      Log.e("[Side Menu User]", "Error", e);
    }
  }

  /** Updates user button menu item for the entire application.
   *
   *  <br>
   * @param appData The config and resource data interface.
   * @param textChanged Whether update user item button label.
   * @param deviceOrientationChanged Whether update user item UI.
   */
  public static void updateUserItem(final Context context, final AppPrefs appData, final boolean textChanged, final boolean deviceOrientationChanged)
  {
    try
    {
      ((Activity) context).runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          View menuItem = CmapApplication.actionsContentView.getActionsContainer().findViewWithTag("User");

          if (menuItem != null)
          {
            String personName = "";

            if (CmapApplication.appConfig.isSideMenuDisplayUser())
            {
              TextView label = (TextView) menuItem.findViewById(AppResources.ViewIds.label);
              ImageView icon = (ImageView) menuItem.findViewById(AppResources.ViewIds.rightImage);

              // Anonymous sessions show the localized login title and no picture.
              if (SessionManager.isAnonymousSession())
              {
                personName = AppUtils.getLocalizedString(context, appData, "L_SideMenuLoginTitle_Text");
                icon.setVisibility(View.GONE);
              }
              else
              {
                personName = CmapApplication.currentUser.getUserFullName();
                if (CmapApplication.appConfig.isSideMenuDisplayUserPicture())
                {
                  // The picture is reloaded only when textChanged is true, otherwise the current
                  // image stays; it is hidden when no bitmap is available.
                  if (textChanged)
                  {
                    Bitmap bm = AppUtils.getUserSideMenuIcon(context);
                    if (bm != null)
                      icon.setImageBitmap(bm);
                    else
                      icon.setVisibility(View.GONE);
                  }
                }
                else
                  icon.setVisibility(View.GONE);
              }

              // An orientation change rebinds the whole row with the name; otherwise a text change
              // only resets the label in upper case, for example "first last" becomes "FIRST
              // LAST".
              if (deviceOrientationChanged)
              {
                View topLine = menuItem.findViewById(AppResources.ViewIds.topBorder);
                View bottomLine = menuItem.findViewById(AppResources.ViewIds.bottomBorder);
                ViewBinder.bindUserRow(context, menuItem, topLine, bottomLine, label, personName);
              }
              else if (textChanged)
              {
                label.setText(personName.toUpperCase());
              }
            }
          else
            menuItem.setVisibility(View.GONE);
          }

          AppUtils.logInfo("[Side Menu User]", "Updated");
        }
      });
    }
    catch (Exception e)
    {
      Log.e("[Side Menu User]", "Error", e);
    }
  }

  /**
   * Pull-to-refresh is configured first, then the category sections follow the user and home rows
   * that run() has already added, and unread counts are applied last.
   */
  private void refreshMenu()
  {
    setupPullToRefresh();
    addMenuItems();
    addUserItem();
  }

  /**
   * The "_ctrg" icon key is used to cache the item's icon and is returned, so the builder finds
   * the icon under the same key.
   */
  private String resolveTag(Item item)
  {
    String catalogTag = AppUtils.buildRemoteFileName(item, "_ctrg");
    AppUtils.loadItemBitmapCached(appContext, item, catalogTag);
    return catalogTag;
  }

  private void bindClick(final Item item)
  {
    item.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View caller)
      {
        clickHandler.handleItemClick(caller, item, "");
      }
    });
  }

  private void addMenuItems()
  {
    String catalogTag;
    ArrayList<Item> items;
    ViewGroup menuSection = null;

    for (Item header : CmapApplication.categoriesCatalog.getItems())
    {
      if (menuFilter.isVisible(header))
      {
        // A visible header is always added, even when none of its sub-items pass the filter; a
        // section is created only for at least one visible sub-item.
        menuBuilder.addHeaderItem(header);
        items = menuFilter.filterVisibleItems(header.getSubItems());
        if (items.size() > 0)
        {
          menuSection = menuBuilder.addSection(header.getSubItems() + "_wrapper");

          for (Item item : items)
          {
            // The click listener is set before the builder receives the item, and resolveTag
            // starts loading the icon under the key the builder is given.
            bindClick(item);
            catalogTag = resolveTag(item);
            menuBuilder.addItem(menuSection, item, catalogTag);
          }
        }
      }
    }
  }

  /**
   * Only signed-in sessions get unread counts, and the stored notifications reach the UI thread
   * through updateDocumentCounts.
   */
  private void addUserItem()
  {
    if (!SessionManager.isAnonymousSession())
    {
      updateDocumentCounts(appContext, menuData.getDocumentNotifications());
    }
  }

  private void setupPullToRefresh()
  {
    if (pullToRefresh != null)
    {
      // Anonymous sessions cannot pull to refresh, while signed-in sessions refresh notifications
      // on each pull.
      if (SessionManager.isAnonymousSession())
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
      else
      {
        ViewBinder.setupPullRefresh(appContext, menuData, pullToRefresh);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
        {
          @Override public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
          {
            // A new HttpRequestManager is created for each pull and is handed the pull-to-refresh
            // view along with the request.
            HttpRequestManager network = new HttpRequestManager(appContext);
            network.refreshNotifications(pullToRefresh, null);
          }
        });
      }
    }
  }

  /**
   * Setting both flags to true makes updateUserItem rebind the whole row and load the picture.
   */
  private void reloadUser()
  {
    menuData.getUser();
    menuBuilder.addUserItem();
    updateUserItem(appContext, menuData, true, true);
  }

  @Override
  public void run()
  {
    // Rows are added in a fixed order: user, then home, then catalog sections.
    try
    {
      if (CmapApplication.appConfig.isSideMenuDisplayUser())
      {
        reloadUser();
      }

      if (CmapApplication.appConfig.isSideMenuDisplayHomePage())
      {
        menuBuilder.addHomeItem();
        updateHomeItem(appContext, menuData, menuFilter, clickHandler);
      }

      // Without catalog items, pull-to-refresh is disabled and unread counts are not applied,
      // because those steps live in refreshMenu.
      if (CmapApplication.categoriesCatalog != null && !AppUtils.isListEmpty(CmapApplication.categoriesCatalog.getItems()))
      {
        refreshMenu();
      }
      else
      {
        if (pullToRefresh != null)
        {
          pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        }
      }
    }
    catch (Exception err)
    {
      // Any failure is logged by its message only, and rows added before it stay in the menu.
      AppUtils.logInfo("[SideMenu]", ":" + err.getMessage());
    }
  }
}
