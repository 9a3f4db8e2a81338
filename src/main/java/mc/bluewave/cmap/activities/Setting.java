/*
 * Implements a settings screen that mirrors the current user's account, locale and separator
 * values into a shared-preferences file and shows them as preference rows. Edits to server-backed
 * rows are sent to the server first and applied locally only after it replies XML_OK. onCreate
 * sets up the layout and opens the file. onStart creates the editor and schedules the screen
 * build, which adds the rows and then fills their titles, choices and summaries in initValues. A
 * user edit enters onPreferenceChange, then goes through saveChange and sendPendingChanges. The
 * reply reaches onMessage, which uses the static requestType to route it to the settings or
 * language-list handler. A language change that the server accepts triggers a language-list
 * request, and an AUTH_OK reply to that request reopens the user account screen.
 */
package mc.bluewave.cmap.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.LN_Key;
import mc.bluewave.cmap.models.Language;
import mc.bluewave.cmap.models.NameValuePair;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.PushReceiverHelper;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.tools.WeakHandlerFactory;
import mc.bluewave.cmap.tools.gcm.GcmHelper;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Acts as the listener for shared-preference changes on the config file, for user edits on its own
 * rows, and for messages posted to the handlers it creates per request.
 */
@SuppressWarnings("deprecation")
public class Setting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, WeakHandlerFactory.MessageListener
{
	private LoadingDialog progressDialog;
	/**
	 * Set to 0 before a settings post and to 1 before a language-list request, and read in
	 * onMessage to pick the reply handler; as a static field it is shared by every instance of
	 * this screen.
	 */
	private static int          requestType;
	/**
	 * Holds the thread returned by the latest postAsync call; onMessage drops replies while it is
	 * null or interrupted, and it is stopped when there is no network and in onDestroy.
	 */
	private BackgroundLooperThread worker;
	private HttpRequestManager  requestHelper;
	/**
	 * Holds the handler created for the latest request, so that onDestroy can clear its queued
	 * messages.
	 */
	private Handler handler;

	// Screen elements
	private PreferenceScreen		screen;
	private PreferenceCategory	countriesCategory,preferencesCategory,
								storageCategory , accountCategory , pushCategory;
	private ListPreference			baseUrlPreference,
							        currencyPreference,
									dateFormatPreference,
									distanceUnitPreference,
									volumeUnitPreference,
									storagePreference,
									languagePreference;
	private EditTextPreference		loginPreference,
									passwordPreference,
									dataSeparatorPreference,
									decimalSeparatorPreference,
									groupingSeparatorPreference;

	// Values waiting to be sent to the server
	private Hashtable<Preference,String> pendingValues;
	
	/**
	 * Lists the list rows whose value and summary are refreshed by the final branch of
	 * onSharedPreferenceChanged, which matches rows by exact key.
	 */
	private ArrayList<ListPreference> listPreferences = new ArrayList<ListPreference>();

	//Stay Connected and biometric checkboxes
	private CheckBoxPreference stayConnectedPreference;
	private CheckBoxPreference biometricPreference;
	/**
	 * Set to true by submitChanges and reset after XML_OK; a SESSION_NEXT reply resubmits
	 * pendingValues only while it is true.
	 */
	private boolean awaitingSession = false;

	//Push registration setting
	private CheckBoxPreference pushPreference;
	
	/**
	 * Points to the "_config.db" preference file opened in onCreate; every summary on this screen
	 * is read from it, not from the rows' own persisted values.
	 */
	private SharedPreferences	sharedPrefs;
	/**
	 * Created in onStart, before buildScreen, because saveStoredValues, applyChanges and
	 * onPreferenceChange all write through it.
	 */
	private SharedPreferences.Editor	editor;

	private AppPrefs preferenceStore;



	/**
	 * The local items is always null, so setListValues treats values as labels and falls back to
	 * using them as entry values too; a currency list ["EUR","USD"] gives both entries and entry
	 * values ["EUR","USD"]. Without server settings the row is disabled.
	 */
	private void loadListPreference(ListPreference target,
	                                ArrayList values)
	{
		ArrayList  items = null;

		if (CmapApplication.settings != null)
			setListValues(values,
			              items,
			              target);
		else
			disablePreference(target);
	}

	/**
	 * The language branch reads CmapApplication.currentLanguage, not the pending string, so applyChanges
	 * must set currentLanguage before calling this.
	 */
	private void applyPreference(Preference key)
	{
		// Rows are matched by object identity; a hidden row's field stays null, equals(null) is
		// false, and a key with no branch here, such as the base URL row, changes nothing on the
		// user.
		if (key.equals(languagePreference))
		{
			CmapApplication.currentUser.setLanguage(CmapApplication.currentLanguage);
		}
		else if (key.equals(currencyPreference))
		{
			CmapApplication.currentUser.setCurrency(pendingValues.get(key));
		}
		else if (key.equals(dateFormatPreference))
		{
			CmapApplication.currentUser.setDateFormat(pendingValues.get(key));
		}
		else if (key.equals(volumeUnitPreference))
		{
			CmapApplication.currentUser.setVolumeUnit(pendingValues.get(key));
		}
		else if (key.equals(distanceUnitPreference))
		{
			CmapApplication.currentUser.setDistanceUnit(pendingValues.get(key));
		}
		else if (key.equals(dataSeparatorPreference))
		{
			CmapApplication.currentUser.setDataSeparator(pendingValues.get(key));
		}
		else if (key.equals(decimalSeparatorPreference))
		{
			CmapApplication.currentUser.setDecimalSeparator(pendingValues.get(key));
		}
		else if (key.equals(groupingSeparatorPreference))
		{
			CmapApplication.currentUser.setGroupingSeparator(pendingValues.get(key));
		}
	}

	private void saveChange(Preference key,
	                        Object value)
	{
		// Runs before onPreferenceChange returns true, so the framework does not persist the new
		// value itself; it is written to the config file only by applyChanges once the server
		// accepts it.
		key.setPersistent(false);

		if (HttpRequestManager.isNetworkAvailable(this))
		{
			showProgress();
			// Replaces the table with one holding only this edit, so each request carries a single
			// change and any earlier unsent change is dropped.
			pendingValues = new Hashtable<Preference,String>();
			pendingValues.put(key,
			                 value.toString());
			submitChanges();
		}
		else
		{
			// Without a connection nothing is sent: the previous worker is stopped, an error is
			// shown, and the row keeps its new value but not its old summary refresh.
			AppUtils.stopHandlerThread(worker);

			AppUtils.showErrorOrNoConn(this,preferenceStore);
		}
	}

	/**
	 * Creates the shared "preferences" category on first use; the category argument actually
	 * becomes the row's key, such as "Currency", which is the same key saveStoredValues writes and
	 * onSharedPreferenceChanged looks up.
	 */
	private void addPreference(Preference item, String category)
	{
		if (screen.findPreference("preferences") == null)
		{
			preferencesCategory = new PreferenceCategory(this);
			preferencesCategory.setKey("preferences");
			screen.addPreference(preferencesCategory);
		}
		item.setKey(category);
		preferencesCategory.addPreference(item);
	}

	private void handleSettingsResponse(String response)
	{
		// XML_OK commits the pending change locally and ends the wait for a session.
		if (response.equalsIgnoreCase("XML_OK"))
		{
			applyChanges();
			awaitingSession = false;
		}
		else
		{
			// An SSL handshake failure or CONN_KO shows the error and skips the session retry
			// below.
			if ((response.contains("SSL_Handshake")) || (response.equalsIgnoreCase("CONN_KO")))
			{
				AppUtils.showErrorOrNoConn(this,preferenceStore);
				return;
			}

			// SESSION_NEXT resends the same pendingValues while a submission is outstanding and
			// the network is up; if awaitingSession is already false the reply is ignored
			// silently, and without network the worker is stopped and the error below is shown.
			if (response.equalsIgnoreCase("SESSION_NEXT"))
			{
				if (!awaitingSession)
					return;

				if (HttpRequestManager.isNetworkAvailable(this))
				{
					showProgress();
					submitChanges();
					return;
				}

				AppUtils.stopHandlerThread(worker);
			}

			AppUtils.showErrorOrNoConn(this,preferenceStore);
		}
	}

	/**
	 * A null target or an empty label list disables the row, which disablePreference accepts even
	 * when it is null; an empty value list reuses the labels, so entries and entry values keep
	 * equal lengths.
	 */
	private void setListValues(ArrayList labels,
	                           ArrayList values,
	                           ListPreference target)
	{
		if ((target != null) && (!AppUtils.isListEmpty(labels)))
		{
			if (AppUtils.isListEmpty(values))
				values = labels;

			target.setEntries((String[])labels.toArray(new String[labels.size()]));
			target.setEntryValues((String[])values.toArray(new String[values.size()]));
		}
		else
		{
			disablePreference(target);
		}
	}

	/**
	 * Disables and makes unselectable only a row that is still enabled; any exception from the
	 * calls is swallowed.
	 */
	private void disablePreference(Preference item)
	{
		try
		{
			if ((item != null) && (item.isEnabled()))
			{
				item.setEnabled(false);
				item.setSelectable(false);
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Handles replies to the language-list request: AUTH_OK leaves this screen for the user
	 * account screen, and SESSION_NEXT repeats the request through requestLanguages, which shows
	 * the progress dialog again.
	 */
	private void handleLanguagesResponse(String response)
	{
		if (response.equalsIgnoreCase("AUTH_OK"))
		{
			openUserAccount();
		}
		else
		{
			if (response.contains("SSL_Handshake"))
			{
				// An SSL handshake failure gets its own localized message instead of the generic
				// error.
				AppUtils.showMessageOrNoConn(this,preferenceStore,"L_Connection_Not_Private_Text");
			}
			else if (response.equalsIgnoreCase("CONN_KO"))
			{
				AppUtils.showErrorOrNoConn(this,preferenceStore);
			}

			else if (response.equalsIgnoreCase("SESSION_NEXT"))
				requestLanguages();
			else
				AppUtils.showErrorOrNoConn(this,preferenceStore);
		}
	}

	private void openSharedPreferences()
	{
		preferenceStore.loadCredentials();

		// Opens the config file that every row summary and the editor use.
		sharedPrefs = AppUtils.getNamedPreferences(this,"_config.db",true);
	}

	private void setupLayout()
	{
		// Inflates the screen with the title bar; the preference list itself is filled later by
		// the delayed build.
		setContentView(AppResources.LayoutIds.setting);

		final TextView	title = (TextView)findViewById(AppResources.ViewIds.title_text);
		final View layout = findViewById(AppResources.ViewIds.header);
		final ImageButton btnBack = (ImageButton)findViewById(AppResources.ViewIds.title_back);

		TitleBarStyler.styleHeaderText(this,preferenceStore,title,AppUtils.getLocalizedString(this,preferenceStore,"L_SettingsTitle_Text"));

		TitleBarStyler.styleHeaderBackground(preferenceStore,layout);

		TitleBarStyler.setupBackButton(this,preferenceStore,btnBack,true,false);
	}

	@SuppressWarnings({"deprecation", "RedundantSuppression"})
	private void buildScreen()
	{
		// Builds the preference screen after a short delay on the main thread
		 Handler buildHandler = new Handler(Looper.getMainLooper());
		 // Posts the build with a 100 ms delay on the main looper, so the screen field is null
		 // until the runnable runs and nothing else may touch the rows before then.
		 buildHandler.postDelayed(createBuildRunnable(), 100);

	}

	private Runnable createBuildRunnable()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Order matters: the add methods need screen, setTitles inside initValues
				// dereferences the categories and rows they create, and categories appear in the
				// order added, with the lazily created "preferences" category placed right after
				// the account category.
				screen = Setting.this.getPreferenceManager().createPreferenceScreen(Setting.this);

				addAccountPreferences();

				addLocalePreferences();

				addCountryPreferences();

				addPushPreferences();

				addStoragePreferences();

				setPreferenceScreen(screen);

				initValues();

				// Hides the loading view only once the rows are built and filled.
				findViewById(AppResources.ViewIds.progress).setVisibility(View.GONE);
			}
		};
	}


	/**
	 * Always adds the login row; password, stay-connected and biometric rows exist only when
	 * cached credentials are allowed, and each of the last two also needs its own condition, so
	 * later code null-checks those three fields.
	 */
	private void addAccountPreferences()
	{
		accountCategory = new PreferenceCategory(this);
		accountCategory.setKey("account");
		screen.addPreference(accountCategory);

		loginPreference = new EditTextPreference(this);
		loginPreference.setKey("loggin");
		loginPreference.setOnPreferenceChangeListener(this);
		accountCategory.addPreference(loginPreference);
		
		if (SessionManager.canUseCachedCredentials(this,preferenceStore))
		{
			passwordPreference = new EditTextPreference(this);
			passwordPreference.setKey("password");
			// Masks typed characters in the password edit field.
			passwordPreference.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
			passwordPreference.setOnPreferenceChangeListener(this);
			accountCategory.addPreference(passwordPreference);


			if (CmapApplication.appConfig.isActivateSavePassword())
			{
				stayConnectedPreference = new CheckBoxPreference(this);
				stayConnectedPreference.setKey("stay_connected");
				stayConnectedPreference.setOnPreferenceChangeListener(this);
				accountCategory.addPreference(stayConnectedPreference);
				boolean vals = preferenceStore.getStayConnected(false);
				stayConnectedPreference.setChecked(vals);
			}

			if (SessionManager.hasValidSession(this))
			{
				biometricPreference = new CheckBoxPreference(this);
				biometricPreference.setKey("biometric_auth");
				biometricPreference.setOnPreferenceChangeListener(this);
				accountCategory.addPreference(biometricPreference);
				biometricPreference.setChecked(preferenceStore.isBiometricAuth());
			}
		}

	}

	/**
	 * Each row is created only when its config flag does not hide it; the unit flag controls two
	 * rows and the separator flag three. Edit-text rows get the change listener here, and list
	 * rows get it in initValues after their choices are loaded.
	 */
	private void addLocalePreferences()
	{
		if (!CmapApplication.appConfig.isHiddenLanguageSetting())
		{
			languagePreference = new ListPreference(this);
			addPreference(languagePreference,
					"Language");
		}

		if (!CmapApplication.appConfig.isHiddenCurrencySetting())
		{
			currencyPreference = new ListPreference(this);
			addPreference(currencyPreference,
					"Currency");
		}

		if (!CmapApplication.appConfig.isHiddenDateFormatSetting())
		{
			dateFormatPreference = new ListPreference(this);
			addPreference(dateFormatPreference,
					"DateFormat");
		}

		if (!CmapApplication.appConfig.isHiddenUnitSetting())
		{
			volumeUnitPreference = new ListPreference(this);
			addPreference(volumeUnitPreference,
					"VolumeUnit");

			distanceUnitPreference = new ListPreference(this);
			addPreference(distanceUnitPreference,
					"DistanceUnit");
		}

		if (!CmapApplication.appConfig.isHiddenSeparatorSetting())
		{
			dataSeparatorPreference = new EditTextPreference(this);
			dataSeparatorPreference.setOnPreferenceChangeListener(this);
			addPreference(dataSeparatorPreference,
					"DataSeparator");


			decimalSeparatorPreference = new EditTextPreference(this);
			decimalSeparatorPreference.setOnPreferenceChangeListener(this);
			addPreference(decimalSeparatorPreference,
					"DecimalSeparator");

			groupingSeparatorPreference = new EditTextPreference(this);
			groupingSeparatorPreference.setOnPreferenceChangeListener(this);
			addPreference(groupingSeparatorPreference,
					"GroupingSeparator");

		}
	}

	private void addCountryPreferences()
	{
		countriesCategory = new PreferenceCategory(this);
		countriesCategory.setKey("Countries");
		screen.addPreference(countriesCategory);

		baseUrlPreference = new ListPreference(this);
		baseUrlPreference.setKey("base_url");
		// The base URL row is always disabled and only displays the environment label set as its
		// summary.
		disablePreference(baseUrlPreference);
		countriesCategory.addPreference(baseUrlPreference);
	}

	private void addStoragePreferences()
	{
		storageCategory = new PreferenceCategory(this);
		storageCategory.setKey("storage");
		screen.addPreference(storageCategory);

		storagePreference = new ListPreference(this);
		storagePreference.setKey("saveProperty");
		// The storage row has a fixed "Internal" default and is disabled; its summary is localized
		// text followed by AppUtils.getStorageInfo output.
		storagePreference.setDefaultValue("Internal");

		storagePreference.setSummary(AppUtils.getLocalizedString(this,preferenceStore,"L_StorageInternal_Text") + AppUtils.getStorageInfo(this));

		disablePreference(storagePreference);
		storageCategory.addPreference(storagePreference);
	}

	private void addPushPreferences()
	{
		// The push category and checkbox exist only when notifications are not hidden, which
		// setTitles checks with the same flag before using pushPreference.
		if (!CmapApplication.appConfig.isNotificationHidden())
		{
			pushCategory = new PreferenceCategory(this);
			pushCategory.setKey("push");
			screen.addPreference(pushCategory);

			pushPreference = new CheckBoxPreference(this);
			pushPreference.setKey("registerpush");
			pushPreference.setOnPreferenceChangeListener(this);
			pushCategory.addPreference(pushPreference);
		}
	}

	private void initValues()
	{
		// Titles come first; they dereference rows created by the build runnable.
		setTitles();

		listPreferences.add(baseUrlPreference);

		// Their return values are unused; they run before saveStoredValues and the list loading,
		// which read CmapApplication.currentUser and CmapApplication.settings.
		preferenceStore.getUser();
		preferenceStore.getSettings();

		// Writes the user's values into the config file so that the summary refreshes below read
		// them.
		saveStoredValues();

		if (!CmapApplication.appConfig.isHiddenLanguageSetting())
		{
			listPreferences.add(languagePreference);
			loadLanguages();
		}

		if (!CmapApplication.appConfig.isHiddenCurrencySetting())
		{
			listPreferences.add(currencyPreference);
			loadListPreference(currencyPreference,
					(CmapApplication.settings != null) ? CmapApplication.settings.getCurrencyList() : null);
		}

		if (!CmapApplication.appConfig.isHiddenDateFormatSetting())
		{
			listPreferences.add(dateFormatPreference);
			loadListPreference(dateFormatPreference,
					(CmapApplication.settings != null) ? CmapApplication.settings.getDateFormatList() : null);
		}

		if (!CmapApplication.appConfig.isHiddenUnitSetting())
		{
			listPreferences.add(volumeUnitPreference);
			loadListPreference(volumeUnitPreference,
					(CmapApplication.settings != null) ? CmapApplication.settings.getVolumeUnitList() : null);

			listPreferences.add(distanceUnitPreference);
			loadListPreference(distanceUnitPreference,
					(CmapApplication.settings != null) ? CmapApplication.settings.getDistanceUnitList() : null);
		}

		// Calls the listener method directly to copy stored values into the rows; later changes
		// arrive on the same path through the registered listener.
		onSharedPreferenceChanged(sharedPrefs,"loggin");

		if (passwordPreference != null)
			onSharedPreferenceChanged(sharedPrefs,"password");

		if (!CmapApplication.appConfig.isHiddenSeparatorSetting())
		{ 
			onSharedPreferenceChanged(sharedPrefs,"DataSeparator");
			onSharedPreferenceChanged(sharedPrefs,"DecimalSeparator");
			onSharedPreferenceChanged(sharedPrefs,"GroupingSeparator");
		}

		if ((listPreferences != null) && (listPreferences.size() > 0))
		{
			// Each list row's value and summary are refreshed before the change listener is
			// attached to it.
			for (ListPreference item : listPreferences)
			{
				onSharedPreferenceChanged(sharedPrefs,item.getKey());

				item.setOnPreferenceChangeListener(this);
			}
		}
	}

	/**
	 * Shows each language's label and stores the Gson JSON of its LN_Key as the entry value;
	 * sendPendingChanges and applyChanges decode that JSON back into an LN_Key, so both sides must
	 * use the same type.
	 */
	private void loadLanguages()
	{
		preferenceStore.getLanguages();

		// An empty or missing language list disables the row instead of showing an empty dialog.
		if (AppUtils.isListEmpty(CmapApplication.languages))
		{
			disablePreference(languagePreference);
		}
		else
		{
			ArrayList  labels = new ArrayList(),
			           keys   = new ArrayList(); 

			for (Language language : CmapApplication.languages)
			{
				labels.add(language.getLN_Label());
				keys.add(new Gson().toJson(language.getLN_Key()));
			}

			setListValues(labels,
			              keys,
			              languagePreference);
		}
	}

	/**
	 * Every guarded block tests the same config flag that decided whether the row was created, so
	 * no null field is dereferenced; changing one side requires changing the other.
	 */
	private void setTitles()
	{
		setAccountTitles();

		final String title = AppUtils.getLocalizedString(this,preferenceStore,"L_Domain_Text");

		countriesCategory.setTitle(title);
		baseUrlPreference.setTitle(title);

		// With notifications hidden, push is also turned off globally here, a side effect of
		// building titles.
		if (CmapApplication.appConfig.isNotificationHidden())
		{
			CmapApplication.isPushEnabled = false;
		}
		else
		{
			setPushTitles();
		}

		// The category is null when all locale and separator rows are hidden.
		if (preferencesCategory != null)
			preferencesCategory.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_Refrerences_Text"));

		if (!CmapApplication.appConfig.isHiddenLanguageSetting())
		{
			languagePreference.setDialogTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_ProductLanguage_Text"));

			languagePreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_ProductLanguage_Text"));
		}

		if (!CmapApplication.appConfig.isHiddenCurrencySetting())
		{
			currencyPreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_Currency_Text"));
			currencyPreference.setDialogTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_Currency_Text"));
		}

		if (!CmapApplication.appConfig.isHiddenDateFormatSetting())
		{
			dateFormatPreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_DateFormat_Text"));
			dateFormatPreference.setDialogTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_DateFormat_Text"));
		}

		if (!CmapApplication.appConfig.isHiddenUnitSetting())
		{
			volumeUnitPreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_VolumeUnit_Text"));
			volumeUnitPreference.setDialogTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_VolumeUnit_Text"));

			distanceUnitPreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_DistanceUnit_Text"));
			distanceUnitPreference.setDialogTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_DistanceUnit_Text"));
		}

		if (!CmapApplication.appConfig.isHiddenSeparatorSetting())
		{
			dataSeparatorPreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_DataSeparator_Text"));
			dataSeparatorPreference.setDialogTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_DataSeparator_Text"));

			decimalSeparatorPreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_DecimalSeparator_Text"));
			decimalSeparatorPreference.setDialogTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_DecimalSeparator_Text"));

			groupingSeparatorPreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_GroupingSeparator_Text"));
			groupingSeparatorPreference.setDialogTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_GroupingSeparator_Text"));
		}

		storageCategory.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_StorageTitle_Text"));
		storagePreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_StorageDesc_Text"));
	}

	private void setAccountTitles()
	{
		accountCategory.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_AccountsTitle_Text"));

		loginPreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_Loggin_Text"));
		// Login and password rows are titled but disabled, so they only display values.
		disablePreference(loginPreference);
		if (passwordPreference != null)
		{
			passwordPreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_Password_Text"));
			disablePreference(passwordPreference);
			if(stayConnectedPreference != null)
				setStayConnectedTitles();

			if (biometricPreference != null)
				setBiometricTitles();
		}
	}

	private void setStayConnectedTitles()
	{
		stayConnectedPreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_RegisterAccountsTitle_Text"));
		stayConnectedPreference.setSummaryOn(AppUtils.getLocalizedString(this,preferenceStore,"L_UnregisterAccounts_Text"));
		stayConnectedPreference.setSummaryOff(AppUtils.getLocalizedString(this,preferenceStore,"L_RegisterAccounts_Text"));
	}

	private void setBiometricTitles()
	{
		String t = AppUtils.getLocalizedString(this,preferenceStore,"L_AllowBiometricTitle_Text");
		// Each biometric text falls back to a fixed English string when its localized string is
		// empty.
		biometricPreference.setTitle(TextUtils.isEmpty(t) ? "Allow Biometrics" : t);

		String onTxt = AppUtils.getLocalizedString(this,preferenceStore,"L_UnregisterAllowBiometric_Text");
		biometricPreference.setSummaryOn(TextUtils.isEmpty(onTxt) ? "Disable biometric authentication" : onTxt);

		String offTxt = AppUtils.getLocalizedString(this,preferenceStore,"L_RegisterAllowBiometric_Text");
		biometricPreference.setSummaryOff(TextUtils.isEmpty(offTxt) ? "Enable biometric authentication" : offTxt);
	}

	private void setPushTitles()
	{
		pushCategory.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_PushCategorieTitle_Text"));
		pushPreference.setTitle(AppUtils.getLocalizedString(this,preferenceStore,"L_PushTitle_Text"));
		pushPreference.setSummaryOn(AppUtils.getLocalizedString(this,preferenceStore,"L_PushDisable_Text"));
		pushPreference.setSummaryOff(AppUtils.getLocalizedString(this,preferenceStore,"L_PushEnable_Text"));
		// The checkbox reflects the current push registration each time titles are set, not a
		// stored preference.
		pushPreference.setChecked(GcmHelper.isPushRegistered(this));
	}

	/**
	 * Mirrors the current user into shared preferences, with base_url taking
	 * CmapApplication.baseUrl. Nothing is written when there is no user.
	 */
	private void saveStoredValues()
	{
		if (CmapApplication.currentUser != null)
		{
			editor.putString("loggin",CmapApplication.currentUser.getUserName());
			editor.putString("Currency",CmapApplication.currentUser.getCurrency());
			editor.putString("DateFormat",CmapApplication.currentUser.getDateFormat());

			editor.putString("VolumeUnit",CmapApplication.currentUser.getVolumeUnit());
			editor.putString("DistanceUnit",CmapApplication.currentUser.getDistanceUnit());

			editor.putString("DataSeparator",CmapApplication.currentUser.getDataSeparator());
			editor.putString("DecimalSeparator",CmapApplication.currentUser.getDecimalSeparator());
			editor.putString("GroupingSeparator",CmapApplication.currentUser.getGroupingSeparator());
			editor.putString("base_url",CmapApplication.baseUrl);

			// commit writes synchronously, so the summary refreshes in initValues read these
			// values.
			editor.commit();
		}
	}

	/**
	 * Builds the request body from pendingValues. A language entry becomes two parameters: a key
	 * whose ID is a and whose CCO_ID is b sends Language=a and DataLanguage=b. Other rows send
	 * their key and the raw value, such as Currency=USD. The last key and value built are also
	 * passed to postAsync; with one pending entry, these are the single change.
	 */
	private void sendPendingChanges()
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		String  key   = "",
		        value = "";

		for (Preference item : pendingValues.keySet())
		{
			key = item.getKey();
			value = pendingValues.get(item);

			if (item.equals(languagePreference))
			{
				final LN_Key lnKey = new Gson().fromJson(value,LN_Key.class);

				params.add(new NameValuePair("Language",lnKey.getID()));

				value = lnKey.getCCO_ID();
				key = "DataLanguage";
			}

			params.add(new NameValuePair(key,value));
		}

		// Set before posting so that onMessage routes the reply to handleSettingsResponse.
		requestType = 0;

		if (requestHelper == null)
			requestHelper = new HttpRequestManager(this);

		// Replaces the worker with the new request thread and posts to MobilitySetting.asp under
		// the current base URL.
		worker = requestHelper.postAsync(createHandler(),
		                                 "Settings",
		                                 CmapApplication.baseUrl + "MobilitySetting.asp",
		                                 requestHelper.buildParamBody("Settings",
		                                                              params),
		                                 key,
		                                 value);
	}

	private void submitChanges()
	{
		try
		{
			// Set before sending so that a SESSION_NEXT reply knows a submission is outstanding;
			// any exception while building or posting is swallowed.
			awaitingSession = true;
			sendPendingChanges();
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * This runs only after the server accepts the change. A language change also decodes and saves
	 * CmapApplication.currentLanguage and then reloads the language list.
	 */
	private void applyChanges()
	{
		boolean update = false;
		String  values = "";

		for (Preference key : pendingValues.keySet())
		{
			if (key.equals(languagePreference))
			{
				values = pendingValues.get(key);
				CmapApplication.currentLanguage = new Gson().fromJson(values,LN_Key.class);
				preferenceStore.storeLanguage();


				// The language summary shows the decoded ID, matching what
				// onSharedPreferenceChanged shows, while the stored value below stays the raw
				// JSON.
				key.setSummary(CmapApplication.currentLanguage.getID());

				update = true;
			}
			else
			{
				key.setSummary(pendingValues.get(key));
			}

			// Stores the pending string under the row's key, for example "Currency" to "USD", so
			// that later summary refreshes read the accepted value.
			editor.putString(key.getKey(),pendingValues.get(key));

			applyPreference(key);
		}

		editor.commit();

		// Persists the user object only after every accepted value has been applied to it.
		preferenceStore.storeUser();


		// A language change reloads the language list, whose AUTH_OK reply moves to the user
		// account screen.
		if (update)
			requestLanguages();
	}

	private void requestLanguages()
	{
		if (HttpRequestManager.isNetworkAvailable(this))
		{
			showProgress();

			// Set before posting so that onMessage routes the reply to handleLanguagesResponse.
			requestType = 1;

			if (requestHelper == null)
				requestHelper = new HttpRequestManager(this);

			// Requests the list from the "cmd=languagelist" command with no body or extra key and
			// value.
			worker = requestHelper.postAsync(createHandler(),
			                                 "Languages",
			                                 CmapApplication.baseUrl + "MobilitySetting.asp?cmd=languagelist",
			                                 null,
			                                 null,
			                                 null);
		}
		else
		{
			AppUtils.stopHandlerThread(worker);

			AppUtils.showErrorOrNoConn(this,preferenceStore);
		}
	}

	private Handler createHandler()
	{
		// Creates a fresh weak handler per request that forwards messages to onMessage, and keeps
		// it so onDestroy can clear it.
		handler = WeakHandlerFactory.createHandler(this);
		return handler;
	}

	public void openUserAccount()
	{
		Intent i = new Intent(this,UserAccount_Activity.class);

		// Clears activities above any existing account screen and opens it without animation,
		// flagged with the "Settings" extra; this screen finishes first.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		i.putExtra("Settings",true);

		finish();

		startActivity(i);

	}

	@Override
	public void onMessage(Message message)
	{
		// Replies that arrive after the worker was cleared or interrupted are only logged.
		if ((worker == null) || (worker.isInterrupted()))
		{
			AppUtils.logInfo("[Settings Response]","Worker Interrupted !!");
		}
		else
		{
			final Bundle data = message.getData();
			final String response = data.getString("RESPONSE");
			AppUtils.logInfo("Settings Response->"," " +response);

			// Every request is started right after showProgress, so the dialog exists by the time
			// a reply is handled here.
			hideProgress();

			switch (requestType)
			{
				case 0:
					handleSettingsResponse(response);
					break;
				case 1:
					handleLanguagesResponse(response);
					break;
				default:
					break;
			}
		}
	}

	protected void showProgress()
	{
		if (progressDialog == null)
			progressDialog = new LoadingDialog(this, preferenceStore);

		progressDialog.show();

	}

	protected void hideProgress()
	{
		progressDialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Picks the device-default light theme on API 14 and above and the plain light theme below
		// it.
		int themeId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? android.R.style.Theme_DeviceDefault_Light :  android.R.style.Theme_Light;


		// The window feature and theme must be set before super.onCreate and setContentView to
		// take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setTheme(themeId);

		super.onCreate(savedInstanceState);

		preferenceStore = AppPrefs.create(this);




		// An unconfigured app exits instead of opening the config file; onStart repeats this check
		// before touching sharedPrefs.
		if (AppUtils.isConfigured(preferenceStore))
		{
			setupLayout();

			openSharedPreferences();
		}
		else
		{
			AppUtils.exitApp(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Clears queued replies so that none reaches onMessage after the activity is gone, then
		// stops the request thread.
		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		AppUtils.stopHandlerThread(worker);

		CmapApplication.openedOtherActivity = false;
		AppUtils.logInfo("[Settings]","Destroyed");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back exits the whole app when this is the task root and otherwise only finishes; the
			// key still goes on to super.onKeyDown.
			if (isTaskRoot())
			{
				AppUtils.exitApp(this);
			}
			else
			{
				finish();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// The menu key is reported as unhandled.
			return false;
		}

		return super.onKeyDown(keyCode,event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);

		// Undoes the listener registration made in onStart.
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference,
	                               Object newValue)
	{
		// Returning true lets the framework keep the new value and false rejects it. A null value,
		// an empty string, or a string equal to the stored one is rejected; choosing "EUR" when
		// "EUR" is stored returns false and sends nothing. Checkbox values are Booleans and are
		// always accepted.
		boolean shouldApply = false;
		if ((preference == null) || (newValue == null))
		{ }
		else
		{
			SharedPreferences.Editor prefs = null;
			// Ignore blank or unchanged text values
			if (newValue instanceof String)
			{
				if (AppUtils.isNullOrEmpty((String)newValue))
				{ }
				else if (sharedPrefs.getString(preference.getKey(), "").equals(newValue))
				{ }
				else
				{
					prefs = editor;
					shouldApply = true;
				}
			}
			else
			{
				prefs = editor;
				shouldApply = true;
			}

			if (shouldApply)
			{
				//Checkbox states are stored as booleans in sharedPreferences
				if (preference.equals(stayConnectedPreference))
				{
					// Stay-connected and biometric choices are stored only locally, as booleans in
					// the config file.
					prefs.putBoolean("stay_connected", (Boolean) newValue).commit();
				}
				else if (preference.equals(biometricPreference))
				{
					prefs.putBoolean("biometric_auth", (Boolean) newValue).commit();
				}

				//Push registration setting
				else if (preference.equals(pushPreference))
				{
					// When notifications are hidden, push is switched off and notifications are
					// cancelled; otherwise checking the box runs the push helper and unchecking
					// only clears the global flag.
					if (CmapApplication.appConfig.isNotificationHidden())
					{
						CmapApplication.isPushEnabled = false;
						PushReceiverHelper.cancelNotification(this);
					}
					else if (((Boolean) newValue).booleanValue())
					{
						PushReceiverHelper.handleReceivedPush(this, preferenceStore);
					}
					else
					{
						CmapApplication.isPushEnabled = false;
					}
				}
				// Update server preferences
				else
				{
					// All other rows go to the server; the summary changes only after an XML_OK
					// reply.
					saveChange(preference,newValue);
				}
				return true;
			}
		}

		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	                                      String key)
	{
		// Fixed keys are compared ignoring case, but list rows are matched exactly in the final
		// branch. The sharedPreferences argument is ignored and sharedPrefs is always read, so
		// direct calls from initValues and listener callbacks behave the same way.
		if (key.equalsIgnoreCase("loggin"))
		{
			loginPreference.setText(sharedPrefs.getString(key,""));
			loginPreference.setSummary(sharedPrefs.getString(key,""));
		}
		else if ((key.equalsIgnoreCase("password")) && (passwordPreference != null))
		{
			// Only a mask is shown: "*" repeated to the length of CmapApplication.loginPassword, so a
			// length of 6 gives "******".
			passwordPreference.setSummary(AppUtils.randomString("*",CmapApplication.loginPassword.length()));
		}

		else if (key.equalsIgnoreCase("DataSeparator"))
		{
			// Separator rows may be hidden, in which case their field is null and the key is
			// ignored.
			if (dataSeparatorPreference == null) return;
			dataSeparatorPreference.setText(sharedPrefs.getString(key,""));
			dataSeparatorPreference.setSummary(sharedPrefs.getString(key,""));
		}
		else if (key.equalsIgnoreCase("DecimalSeparator"))
		{
			if (decimalSeparatorPreference == null) return;
			decimalSeparatorPreference.setText(sharedPrefs.getString(key,""));
			decimalSeparatorPreference.setSummary(sharedPrefs.getString(key,""));
		}
		else if (key.equalsIgnoreCase("GroupingSeparator"))
		{
			if (groupingSeparatorPreference == null) return;
			groupingSeparatorPreference.setText(sharedPrefs.getString(key,""));
			groupingSeparatorPreference.setSummary(sharedPrefs.getString(key,""));
		}
		else
		{
			for (ListPreference item : listPreferences)
			{
				if (item.getKey().equals(key))
				{
					// A key missing from the file sets an empty value.
					item.setValue(sharedPrefs.getString(key,""));
					// The base URL row shows CmapApplication.environmentLabel and the language row shows
					// the LN_Key ID, not the stored JSON. The other lists show their stored value.
					item.setSummary(item.equals(baseUrlPreference) ? CmapApplication.environmentLabel
					                : item.equals(languagePreference) ? CmapApplication.currentLanguage.getID() : sharedPrefs.getString(key,""));
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (AppUtils.isConfigured(preferenceStore))
		{
			// When restartIfRequired returns true, tracking, listener registration, editor
			// creation and the screen build are all skipped.
			if (!AppUtils.restartIfRequired(this,preferenceStore))
			{
				AnalyticsTracker.trackPage(this,
				                           preferenceStore,
				                           "Settings");

				sharedPrefs.registerOnSharedPreferenceChangeListener(this);

				// The editor must exist before buildScreen, because the build runnable's
				// saveStoredValues writes through it.
				editor = sharedPrefs.edit();

				buildScreen();
			}
		}
		else
		{
			AppUtils.exitApp(this);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves app state through a new CatalogStore each time the screen stops.
		AppUtils.saveStateIfNeeded(this,preferenceStore,new CatalogStore(this));
	}
}
