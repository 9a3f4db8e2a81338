/*
 * Builds the app's main menu as a list of Items and shows it in an AlertDialog. The constructor
 * fills in a default AppPrefs and CatalogStore when given null, then buildItems calls each add
 * method in a fixed order, so entries appear as about, connection, localization, settings, home,
 * index and logout. The about entry is always added; the rest depend on config flags, session
 * state, network or user rights. showMenu wraps the list in a ListView inside an AlertDialog,
 * where a tap runs the item's listener and then dismisses. The class extends Dialog, but dismiss,
 * isShowing and show all act on the inner AlertDialog.
 */
package mc.bluewave.cmap.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mc.bluewave.cmap.AppResources.Drawable2;
import mc.bluewave.cmap.AppResources.LayoutIds;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.adapter.DataListAdapter;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

public class MainMenuDialog extends Dialog {

	private Activity activity;
	private AlertDialog dialog;
	private AppPrefs session;
	private CatalogStore config;
	private LayoutInflater inflater = null;

	public MainMenuDialog(Activity context, AppPrefs session,
			CatalogStore config) {
		super(context);
		WeakReference<Activity> weekActivity = new WeakReference<Activity>(
				context);
		this.activity = weekActivity.get();
		// A null session or catalog store is replaced by a new one built from the activity.
		this.session = session == null ? AppPrefs.create(activity) : session;
		this.session.getConfig();
		this.config = (config == null) ? new CatalogStore(
				activity) : config;
		// Items are computed once here from the current network, session and config state; the
		// dialog is created but stays hidden until show is called.
		showMenu(buildItems());

	}

	private ArrayList<Item> buildItems() {
		ArrayList<Item> lst = new ArrayList<Item>();

		addAboutItem(lst);
		addConnectionItem(lst);
		addLocalizationItem(lst);
		addSettingsItems(lst);
		addHomeItems(lst);
		addIndexItem(lst);
		addLogoutItem(lst);
		return lst;
	}

	private void addLogoutItem(ArrayList<Item> lst) {
		// Logout appears only for a non-anonymous session when the config does not hide it; its
		// icon is the light or dark variant chosen to suit the list background colour, as with the
		// other built-in items.
		if (!SessionManager.isAnonymousSession()
				&& !CmapApplication.appConfig.isHiddenLogginOutMenu()) {
			final String Text = AppUtils.getLocalizedString(activity, session,
					"L_LogOutTitle_Text");
			final String Desc = AppUtils.getLocalizedString(activity, session,
					"L_LogOutDesc_Text");
			lst.add(new Item(Text,
					TitleBarStyler.usesLightIcons(CmapApplication.appConfig
							.getItemListBackgroundColor()) ? Drawable2.ic_sign_out_light
							: Drawable2.ic_sign_out_dark, Desc,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.showLogoutDialog(activity, session, null, Text, Desc);
						}
					}));
		}
	}

	private void addIndexItem(ArrayList<Item> lst) {
		// All four must hold: not hidden, a non-empty mobility catalog, start mode index or index
		// activated, and the fast bar activated; getStartMode must not return null.
		if (!CmapApplication.appConfig.isHiddenGoToIndexMenu()
				&& !AppUtils.isCatalogEmpty(config.loadMobilityCatalog())
				&& (CmapApplication.appConfig.getStartMode().equals("index") || CmapApplication.appConfig.isIndexActivated())
				&& CmapApplication.appConfig.isFastBarActivated()) {
			Item item = AppUtils.createIndexItem(activity, session);
			item.setItemDesc(AppUtils.getLocalizedString(activity, session,
					"L_IndexDesc_Text"));
			item.setMenu_Icon(AppUtils.getResourceIdForType("index"));
			lst.add(item);
		}
	}

	private void addHomeItems(ArrayList<Item> lst) {
		if (CmapApplication.appConfig.isLauncherActivated()) {
			// Home needs a start screen per needsStartScreen; the launcher entry below needs a
			// non-empty launcher catalog, and both sit inside the launcher-activated check.
			if (!CmapApplication.appConfig.isHiddenGoToHomeMenu()
					&& AppUtils.needsStartScreen(session, config, false)) {
				Item item = AppUtils.createHomeItem(activity, session,
						config);
				item.setItemDesc(AppUtils.getLocalizedString(activity, session,
						"L_HomeDesc_Text"));
				item.setMenu_Icon(Drawable2.home);
				lst.add(item);
			}

			if (CmapApplication.appConfig.isLauncherActivated()
					&& !AppUtils.isCatalogEmpty(config.loadLauncherCatalog())
					&& !CmapApplication.appConfig.isHiddenGoToLauncherMenu()) {
				Item item = AppUtils.createLauncherItem(activity, session);
				item.setItemDesc(AppUtils.getLocalizedString(activity, session,
						"L_LauncherDesc_Text"));
				item.setMenu_Icon(Drawable2.dashbord);
				lst.add(item);
			}
		}
	}

	private void addSettingsItems(ArrayList<Item> lst) {
		Item item;
		// A signed-in user can get settings, password and notifications entries; an anonymous one
		// gets only the authentication entry.
		if (!SessionManager.isAnonymousSession()) {
			if (CmapApplication.appConfig.isActivateChangeSetting()) {
				lst.add(new Item(AppUtils.getLocalizedString(activity, session,
						"L_SettingsTitle_Text"), TitleBarStyler.usesLightIcons(CmapApplication.appConfig
								.getItemListBackgroundColor()) ? Drawable2.ic_settings_light : Drawable2.ic_settings_dark, AppUtils
						.getLocalizedString(activity, session, "L_SettingsDesc_Text"),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppUtils.openSettings(activity);
							}
						}));
			}
			if (!CmapApplication.appConfig.isHiddenChangePassword()
					&& !CmapApplication.isExternalLogin) {
				lst.add(new Item(AppUtils.getLocalizedString(activity, session,
						"L_Password_Text"), TitleBarStyler.usesLightIcons(CmapApplication.appConfig
								.getItemListBackgroundColor()) ? Drawable2.ic_pass_light : Drawable2.ic_pass_dark, AppUtils
						.getLocalizedString(activity, session, "L_MustChangePass_Desc_Text"),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (HttpRequestManager.isNetworkAvailable(activity)) {
									AppUtils.openPasswordScreen(activity,
											true, false);
								} else {
									AppUtils.showErrorOrNoConn(
											activity, session);
								}
							}
						}));
			}
			if (CmapApplication.appConfig.isNotificationHidden()
					|| CmapApplication.notificationCount <= 0) {
				// This return is required. item is unassigned on this path, and the trailing add
				// must not run, so no notifications entry appears when it is hidden or when
				// notificationCount is zero or negative.
				return;
			}
			item = AppUtils.createNotificationsItem(activity, session);
		} else {
			// The authentication entry calls AppUtils.logOut when the network is available and
			// shows the no-connection error otherwise.
			item = new Item(AppUtils.getLocalizedString(activity, session,
					"L_AuthTitle_Text"), Drawable2.key, AppUtils
					.getLocalizedString(activity, session, "L_AuthDesc_Text"),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (HttpRequestManager.isNetworkAvailable(activity)) {
								AppUtils.logOut(activity,
										false);
							} else {
								AppUtils.showErrorOrNoConn(activity,
										session);
							}
						}
					});
		}
		lst.add(item);
	}

	private void addLocalizationItem(ArrayList<Item> lst) {
		// Shown in debug mode or to a user with the reset-environment right; the right is checked
		// through CmapApplication.currentUser only when the session has a user.
		if (CmapApplication.isDebugMode
				|| (session.getUser() != null && CmapApplication.currentUser
						._HasRight("CMAP_ResetEnvironment_Access"))) {
			lst.add(new Item(AppUtils.getLocalizedString(activity, session,
					"L_Localization_Text"),
					TitleBarStyler.usesLightIcons(CmapApplication.appConfig
							.getItemListBackgroundColor()) ? Drawable2.ic_localization_light : Drawable2.ic_localization_dark, AppUtils.getLocalizedString(activity,
							session, "L_DomainChoose_Text"),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (HttpRequestManager.isNetworkAvailable(activity)) {
								AppUtils.showResetDialog(activity, session,
										config);
							} else {
								AppUtils.showErrorOrNoConn(activity, session);

							}
						}
					}));
		}
	}

	private void addConnectionItem(ArrayList<Item> lst) {
		// Appears only while offline; the same localized title serves as its description, and
		// tapping it opens the wireless settings.
		if (!HttpRequestManager.isNetworkAvailable(activity)) {
			lst.add(new Item(AppUtils.getLocalizedString(activity, session,
					"L_NoConnTitle_Text"), Drawable2.connct, AppUtils.getLocalizedString(activity, session,
					"L_NoConnTitle_Text"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.openWirelessSettings(activity);
				}
			}));
		}
	}

	private void addAboutItem(ArrayList<Item> lst) {
		String aboutText = "";

		try {
			// Builds HTML of the form <i>label</i> : <b>[versionName]</b>; if the package is not
			// found, aboutText stays empty.
			aboutText = "<i>"
					+ AppUtils.getLocalizedString(activity, session, "L_Version_Text")
					+ "</i> : <b>[" + AppUtils.getPackageInfo(activity).versionName + "]</b>";
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Users with the display-version right get a second line showing the config's minimum
		// version.
		if (session.getUser() != null
				&& CmapApplication.currentUser
						._HasRight("CMAP_DisplaySofwareVersion_Access")) {
			aboutText += "<br/><i>"
					+ AppUtils
							.getLocalizedString(activity, session, "L_CMAP_Version_Text")
					+ "</i> : <b>[" + CmapApplication.appConfig.getMinVersion() + "]</b>";
		}
		// A null listener makes this entry informational: a tap only dismisses the menu.
		lst.add(new Item(AppUtils.getLocalizedString(activity, session,
				"L_About_Text"), TitleBarStyler.usesLightIcons(CmapApplication.appConfig
						.getItemListBackgroundColor()) ? Drawable2.ic_about_light : Drawable2.ic_about_dark, aboutText,
				null));
	}

	private void showMenu(final ArrayList<Item> items) {
		// Each dialog keeps its own inflater, made from its activity, so views are not inflated
		// against an earlier one.
		inflater = inflater == null ? LayoutInflater.from(activity)
				: inflater.cloneInContext(activity);
		ListView list = (ListView) inflater.inflate(LayoutIds.main_menu, null);
		// Transparent so the dialog's own background shows behind the list.
		list.setBackgroundResource(android.R.color.transparent);
		list.setAdapter(new DataListAdapter(activity, session, items,
				"item-main-menu", true, true));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> ad, View v, int position,
					long id) {
				// position indexes items directly because the adapter was built from the same
				// list.
				Item item = items.get(position);
				if (item.getListener() != null) {
					item.getListener().onClick(v);
				}
				// Runs after the listener on every tap, so the menu closes even for the About
				// entry; this calls the overridden dismiss, which closes the inner AlertDialog.
				dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(list)
				.setCancelable(true);

		dialog = builder.create();
	}

	@Override
	public void dismiss() {
		dialog.dismiss();
	}

	@Override
	public boolean isShowing() {
		return dialog.isShowing();
	}

	@Override
	public void show() {
		try {
			// Shown only if the activity exists and is not finishing; styling follows show, and
			// any exception is ignored.
			if ((activity != null) && (!activity.isFinishing())) {
				dialog.show();
				TitleBarStyler.styleDialog(activity, dialog, true, false);
			}
		} catch (Exception e) {
		}
	}
}
