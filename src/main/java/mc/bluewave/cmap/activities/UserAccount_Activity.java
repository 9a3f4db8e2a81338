package mc.bluewave.cmap.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.NameValuePair;
import mc.bluewave.cmap.parsers.LanguageParser;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.PushReceiverHelper;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.tools.WeakHandlerFactory;
import mc.bluewave.cmap.tools.WebCacheBuilder;
import mc.bluewave.cmap.tools.form.FormBuilder;
import mc.bluewave.cmap.ui.dialogs.ErrorDialog;
import mc.bluewave.cmap.ui.dialogs.LoginDialog;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * This class is responsible for the authentification of the user.
 * It retrieves the information we need to start a session.
 *
 */
public class UserAccount_Activity extends FragmentActivity implements WeakHandlerFactory.MessageListener {
	
	/** Request type to handle the sever response **/
	private static int requestType;
	
	private TextView splashText;
	private String authMode = "public";
	private String authType = "classic";
	private AppPrefs clientSettings;
	private CatalogStore sessionLoader;
	private BackgroundLooperThread pendingRequest;
	private Handler handler;
	private LoginDialog loginDialog;
	private HttpRequestManager refreshHelper;
	private boolean sessionExpired = false;
	private boolean fromPush = false;	
	private boolean getUserContext = false;
	private boolean fromSettings = false;
	private boolean refreshCache = false; 
	private boolean itemAuth = false; 
	private boolean logIn = false; 
	private boolean logOutPublic = false; 
	private boolean logOutPrivate = false; 
	private boolean validateCachedUser = false;
	private boolean shouldFinish = false;
	private boolean connectionFailed = false;
	private boolean needsRefresh = false;
	private boolean loading = false;
	private Intent pendingIntent = null;
	private boolean showingLogin = false;
	private boolean authFailed = false;
			
	/**
	 * Flag if we need to refresh the data store
	 * @return
	 */
	private boolean shouldRefreshData() {
		boolean hasData = sessionLoader.hasData();
		boolean shouldRefresh = false;
		
		if(hasData && CmapApplication.needsDataRefresh) {
			AppUtils.setFlagOnCatalog(sessionLoader, false);
		}		
		// Returns true while CmapApplication.needsDataRefresh is set or the store is empty. For example,
		// with no data this is true even when not visible. Catalogs are synced only when both data
		// and visibility are present.
		shouldRefresh = (CmapApplication.needsDataRefresh || !hasData); 
		
		return shouldRefresh;
	}
	
	/**
	 * Creates the login dialog
	 */
	private void createLoginDialog() {
		loginDialog = new LoginDialog(this, clientSettings,
				  						"L_AuthTitle_Text", "L_AuthDesc_Text", false,
				  						itemAuth, logOutPrivate);
		// Cancel event
		loginDialog.setCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling reopens the dialog, then shows the loading toast or the retry prompt.
				loginDialog.showDialog();
				handleBack();		   	
			}
		});    	
	}
	
	/**
	 * Schedules a retry of the connection after a short delay
	 */
	private void scheduleNextStep() {
		
		// While syncing, the local session is cleared and the dialog choices are saved before the
		// retry is queued.
		if(CmapApplication.isLoginValidated) {
			// Refresh
			clearSessionCache();
			if(loginDialog != null) {
				loginDialog.saveChoices();	
			}							
		}
		// This Handler is bound to the calling thread's looper. The retry runs there after 1000
		// ms.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				retryConnection();		
			}
		}, 1000);							
	} 	
	
	/**
	 * If we had stored a pending intent then retrieve it
	 */
	private void handleSavedSession() {
		
		if(CmapApplication.pendingIntent != null) {
			// Saved pending Intent
			pendingIntent = CmapApplication.pendingIntent;
			HttpRequestManager.clearContexts();
			CmapApplication.isReconnecting = false;
		}
		else if(CmapApplication.sessionExpiredContext != null) {
			CmapApplication.isReconnecting = true;
			CmapApplication.sessionReconnected = true;
			HttpRequestManager.clearContexts();			
		}
		else if(CmapApplication.mainHandler != null){
			// SESSION_NEXT is sent only when there is neither a pending intent nor an app context.
			// isReconnectAllowed is set in every case.
			HttpRequestManager.sendResponse(CmapApplication.mainHandler, "SESSION_NEXT");
		}
		CmapApplication.isReconnectAllowed = true;	
	}
	
	/**
	 * Logs the authentication
	 */
	private void logItemAuth() {
		AppUtils.logDebug("[Item]", "Authentication");	 
	}	
	
	/**
	 * Launch the dashboard (after the login process)
	 */
	private void launchDashboard() {
		
		if(CmapApplication.currentLanguage != null) {
			LanguageParser.applySelectedLanguage(this, clientSettings, CmapApplication.currentLanguage.getCCO_ID());
		}		
		
		// When this activity is the task root or the app is running, the dashboard is always
		// started: shouldFinish is cleared and an intent is built if none is pending. Otherwise,
		// with no pending intent, the activity just finishes.
		if(isTaskRoot() || CmapApplication.isExitRequested) {
			if(shouldFinish) {
				shouldFinish = false;
			}
			
			if(pendingIntent == null) {
				createDashboardIntent();
			}			
		}
		
		if(shouldFinish || pendingIntent == null) {
			shouldFinish = true;
			finish();
		}
		else {
			try {				
				// The push is dispatched before the dashboard activity starts.
				PushReceiverHelper.dispatchPush(this);
				showMessage("L_CreatingDashboard_Text");
				startActivity(pendingIntent);
				finish();				
			} catch (Throwable e) {}
		}						
	}
	
	/**
	 * Request a re authentication 
	 */
	private void restartAuthentication() {
		showLoginScreen();		
		showLoginError();	
		AppUtils.hideKeyboard(this);
	}
	
	/**
	 * Handles the LOGIN-WEB response of the server
	 */
	private void handleLoginWebRedirect() {
		if(CmapApplication.pendingErrorDialog != null) {
			// A scheduled password change keeps this activity open.
			if(CmapApplication.pendingErrorDialog.schedulePasswordChange()) {
				return;
			}
			AppUtils.showErrorOrNoConn(this, clientSettings);
		}
		else if(SessionManager.isAnonymousSession()){
			AppUtils.showErrorOrNoConn(this, clientSettings);				
		}
		finish();
	}
	
	/**
	 * Displays the authentication error
	 */
	private void showLoginError() {
		
		if(loginDialog == null) {
			createLoginDialog();
		}
		loginDialog.prefillLogin(CmapApplication.loginName);
		CharSequence msg = AppUtils.getLocalizedString(this, clientSettings, "L_LogginFail_Text");
		loginDialog.setMessage(msg);
		loginDialog.showDialog();			
	}
	
	/**
	 * Displays the authentication screen
	 */
	private void showAuthScreen() {
		setContentView(R.layout.auth);		
		TitleBarStyler.styleHeader(this, clientSettings);		
		// Update bg color
		TitleBarStyler.styleBackgroundColor(clientSettings, findViewById(R.id.auth_layout));	
		
	}
	
	/**
	 * Overload back
	 */
	private boolean handleBack() {
			
		if(loading) {
			AppUtils.showMessageToast(this, AppUtils.getLocalizedString(this, clientSettings, "L_Loading_Text"));	
		}
		else {		
			boolean pushEnabled = !SessionManager.isAnonymousUser(clientSettings.getLoginName());
			AppUtils.handleBackOnRoot(this, clientSettings, pushEnabled);
		}
		return false;
	}	
	
	/**
	 * Gets the message handler
	 * @return
	 */
	private Handler getHandler() {
		// Each call replaces the field, so onDestroy only removes callbacks from the latest
		// handler.
		handler = WeakHandlerFactory.createHandler(this);		
		return handler;
	}
	
	/**
	 * With showError false, one toast is shown and a retry is scheduled. With it true, the toast
	 * follows a retry or finish(), and no toast is shown while the login UI is up.
	 */
	private void handleConnectivity(boolean showError) {
		if(!showError) {
			AppUtils.showMessageToast(this, AppUtils.getLocalizedString(this, clientSettings, "L_No_Conn_Text"));
			scheduleNextStep();
			return;
		} else if(canSkipAuthentication()) {
			scheduleNextStep();
		} 
		else if(!showingLogin) {
			finish();
		}
		else {
			return;
		}
		AppUtils.showMessageToast(this, AppUtils.getLocalizedString(this, clientSettings, "L_No_Conn_Text"));
	}
	
	private boolean handleAnonymousUser(String login) {
		if(login.equalsIgnoreCase("anonymous")) {
			loginDialog.resetForm(AppUtils.getLocalizedString(this, clientSettings, "L_LogginFail_Text")); 
			authFailed = true;
			return true;
		}		
		return false;
	}

	private TextView showMessage(String msg) {
		TextView v = splashText;
		// When refreshCache is set, the splash text is left unchanged. splashText must already be
		// bound by showSplash.
		if(!refreshCache) {
			v.setText(AppUtils.getLocalizedString(this, clientSettings, msg));
		}
		return v;
	}

	private void initSession() {
		
		// Manage Session		
		clientSettings.getConfig();
		sessionLoader = new CatalogStore(this);
	}

	private void readIntentExtras() {
		
		Bundle extras = getIntent().getExtras(); 
		if(extras != null) {
			getUserContext = extras.getBoolean("getUserCxt");
			sessionExpired = extras.getBoolean("session_expired");
			fromPush = extras.getBoolean("Push");
			fromSettings = extras.getBoolean("Settings");
			refreshCache =  extras.getBoolean("Refresh_Cache");
			itemAuth = extras.getBoolean("Item_Auth");	
			logIn = extras.getBoolean("LogIn");
			logOutPublic = extras.getBoolean("LogOutPublic");	
			logOutPrivate = extras.getBoolean("LogOutPrivate");
			validateCachedUser = extras.getBoolean("ValidateCachedUser");
			shouldFinish = extras.getBoolean("finish", false);
			// An expired session always finishes, whatever the "finish" extra says.
			if(sessionExpired) {
				shouldFinish = true;
			}			
		}		
	}	
	
	/**
	 * Indicates if we can skip the authentication, if the user is already connected and logged in
	 * 
	 * @return
	 */
	private boolean canSkipAuthentication() {
		loadAuthSettings();
		// This is cleared first so that it reflects only what this call displays.
		showingLogin = false;
		boolean loggedIn = false;
		if(!fromSettings && !getUserContext) {	
			if(authMode.equals("public") && SessionManager.isAnonymousSession() && !logOutPublic) {
				return true; // Use anonymous session
			}
			boolean remind = SessionManager.checkSession(clientSettings);
			// reset is true on an explicit login, item authentication, a stored logout, or no
			// stored user. Any of these stops a remembered session from skipping authentication.
			boolean reset = (logIn || itemAuth || clientSettings.isLoggedOut() || clientSettings.getUser() == null);			
			AppUtils.logDebug("[RememberUser]", " " +remind);
			if(CmapApplication.isClassicLogin) {				
				if(remind && !reset) {
					return true; // Skip Auth
				}
				else { // Screen
					showingLogin = true;
					showLoginScreen();
				}
				// On first launch this returns false whenever the login screen was shown.
				return loggedIn;
			}
			else {
				if(CmapApplication.isWebLogin) {
					if(remind && !reset) {						
						loggedIn = SessionManager.isLoggedIn(this, clientSettings);
						return loggedIn; // Skip Auth
					}
					else { // Form
						showingLogin = true;
						showLoginForm();
					}					
					return loggedIn;
				}
				else if(CmapApplication.isExternalLogin) {
					if(reset) {
						// Reset auth 
						showingLogin = true;
						showLoginForm();
					}
					else {
						loggedIn = SessionManager.isLoggedIn(this, clientSettings);
					}
				}				
			}			
		}
		else {
			return true;
		}
		return loggedIn;
	}
	
	/**
	 * Choose the correct authentication mode
	 */
	private void chooseAuthMode() {	
		
		if(logOutPublic) {
			loginSilently();
		} 
		else if(logIn || itemAuth) {
			startPrivateSession();
		}
		else {
			boolean startPublic = true;
			if(authMode.equals("public") && SessionManager.isAnonymousSession()) {
				// Ready to Go !
				loginSilently();
				startPublic = false;
			}
			if(startPublic) {
				startPublicSession();
			}
		}
	}
		
	/**
	 * Reads the authentication mode
	 */
	private void loadAuthSettings() {
		
		// Load Default Auth Settings
		authMode = CmapApplication.appConfig.getAuthenticationMode();
		authType = CmapApplication.appConfig.getAuthenticationType();		
		SessionManager.setLoginMode(authType);
	}	
	
	/**
	 * Authentication with silent dialog
	 */
	private void loginSilently() {		
		boolean anonymous = true;
		login(anonymous);		
	}
	
	/**
	 * Private authentication ( Dialog)
	 */
	private void startPrivateSession() {  
		AppUtils.logDebug("[Private Session]", "NEW!!");
		if(CmapApplication.isClassicLogin) {
			SessionManager.clearCredentials();
			showLoginScreen();
		}
		else {
			showLoginForm();
		}
	}
	
	/**
	 * Displays the login form ( Login / Register )
	 */
	private void showLoginForm() {
		// Cancel is allowed only for a non-anonymous session that is not about to finish.
		boolean canCancel = (!SessionManager.isAnonymousSession() && !shouldFinish) ? true : false;		
		boolean pushEnabled = true;	
		saveSessionBundle();
		
		// If neither location nor network is ready, no prompt is shown.
		if(CmapApplication.isWebLogin) {
			AppUtils.openLoginPage(this, clientSettings, pushEnabled, canCancel);
		} else if(CmapApplication.isExternalLogin) {
			AppUtils.openLoginPageUrl(this, clientSettings, pushEnabled, canCancel);
		}  			
	}
	
	/**
	 * Public authentication
	 */
	private void startPublicSession() {		
		if(CmapApplication.isClassicLogin) {
			checkRememberedUser();
		}
		else {
			if(!SessionManager.isLoggedIn(this, clientSettings)) {
				boolean remind = SessionManager.checkSession(clientSettings);
				// log ends up true, meaning the form is shown, unless the user is not logged out,
				// a user is stored, and either loginPassword is non-empty or the user is already
				// logged in. authentificate sets loginPassword to the entered password.
				boolean log = (!clientSettings.isLoggedOut() &&
								clientSettings.getUser() != null &&
								(!TextUtils.isEmpty(CmapApplication.loginPassword) || SessionManager.isLoggedIn(this, clientSettings))
								) ? false : true; 
							
				AppUtils.logDebug("[RememberUser]", " " +remind);
				if(!remind || log) {
					showLoginForm();
					return;
				}
			}
			// Also reached directly when SessionManager.isLoggedIn was already true.
			login(false);		
		}
	}	
	
	/**
	 * Public authentication
	 */
	private void checkRememberedUser() {
		boolean remind = SessionManager.checkSession(clientSettings);
		boolean log = (!clientSettings.isLoggedOut() &&
							clientSettings.getUser() != null &&
							!TextUtils.isEmpty(CmapApplication.loginPassword)) ? false : true; 
		
		AppUtils.logDebug("[RememberUser]", " " +remind);
		if(remind && !log) {
			// Silent
			login(false);
		}
		else {
			showLoginScreen();
		}
	}
	
	/**
	 * Tries to erase the local connection state in case of a refresh or reset
	 */
	private void clearSessionCache() {		
		clientSettings.storeLogout(false);
		AppUtils.refreshSession(this, clientSettings);		
	}
	
	/**
	 * Once connection is active, load the items
	 */
	private void onConnectionChecked() {

		clearSessionCache();
		
		if(loginDialog != null) {
			loginDialog.saveChoices();	
		}
	
		if(HttpRequestManager.isNetworkAvailable(this)) {
			boolean shouldRefresh = shouldRefreshData();			
			AppUtils.logWithLevel("[Data should refresh]", "" +shouldRefresh, Log.DEBUG);
			if(shouldRefresh) { 
				// Refresh Data
				shouldFinish = false;
				loadCatalogItems();
				// itemAuth is cleared after the first catalog load, so later retries take the
				// normal path.
				if(itemAuth) {
					itemAuth = false;
					CmapApplication.pendingAuthItemTitle = "";
				}
			}
			else {
				// Without a data refresh, the retry may load through the web cache instead.
				needsRefresh = true;
				retryConnection();
			}						
		}
		else { // No Connection
			handleConnectivity(false);				
		}				
	}
	
	/**
	 * Perform a retry
	 */
	private void retryConnection() {
		CmapApplication.sessionRedirected = false;
		CmapApplication.lookUpPendingAuthItem = (!CmapApplication.isLoginValidated);
		// The dashboard path runs when syncing, or on a plain launch: no user-context, item-auth,
		// login or public-logout flag, and no login dialog ever created. Any other case goes to
		// the error branch.
		if(CmapApplication.isLoginValidated || 
		  (!getUserContext && !itemAuth && !logIn && !logOutPublic && loginDialog == null)) {
			
			if(!connectionFailed && sessionLoader.hasData()) {
				sessionLoader.filterCatalogs();
			}
			
			if(connectionFailed) {
				pendingIntent = AppUtils.getStartIntent(this, clientSettings, sessionLoader);
			}
			else if(sessionExpired && CmapApplication.isLoginValidated) {
				handleSavedSession();
			}
			else if(itemAuth) {
				logItemAuth();
			}
			else {
				// With needsRefresh set and the web cache off, this returns before
				// launchDashboard. The reply comes back through onRequestError, which clears
				// needsRefresh and calls this method again, so the second pass builds the
				// dashboard intent.
				if(needsRefresh && !clientSettings.isWebCacheEnabled()) {
					requestType = 1;
					pendingRequest = WebCacheBuilder.loadCatalogItems(getHandler(), this);
					return;
				}
				createDashboardIntent();				
			}
			updatePullToRefresh();
			launchDashboard();		
			CmapApplication.isLoginValidated = false;
		}
		else {	
			if(loginDialog != null) { // Relaunch the login screen
				CmapApplication.pendingErrorDialog = new ErrorDialog(this, clientSettings,
						"", "", 
						AppUtils.getLocalizedString(this, clientSettings,
								HttpRequestManager.isNetworkAvailable(this) ? "L_ConnectionFail_Text" : "L_No_Conn_Text"),
						"");
				restartAuthentication();
			}
			else {		
				AppUtils.showErrorOrNoConn(this, clientSettings);
				finish();
			}
		}	
	}	
	
	private void createDashboardIntent() {
		pendingIntent = AppUtils.getStartIntent(this, clientSettings, sessionLoader);
		FormBuilder.build(this);		
	}
	
	/**
	 * Saves the current state in case of a login error (Session Expired screen)
	 * This way if an item has been opened from a push we can retrieve it later
	 */
	private void saveSessionBundle() {
		try {
			Bundle extras = getIntent().getExtras();
			// savedSessionExtras is replaced only when the intent has extras.
			if(extras != null) {
				CmapApplication.savedSessionExtras = new Bundle();
				CmapApplication.savedSessionExtras.putBoolean("session_expired", sessionExpired);
				CmapApplication.savedSessionExtras.putBoolean("Item_Auth", itemAuth);
				CmapApplication.savedSessionExtras.putBoolean("Push", fromPush);
				CmapApplication.savedSessionExtras.putBoolean("finish", shouldFinish);
			}			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Activate require notifications update 
	 */
	private void updatePullToRefresh() {
		if(HttpRequestManager.isNetworkAvailable(this) && !SessionManager.isAnonymousSession()) {
			getRefreshHelper().requestNotifCount();
			getRefreshHelper().refreshNotifications(null, null);
		}			
	}
	
	/**
	 * Fetches a PTR Helper
	 * @return
	 */
	private HttpRequestManager getRefreshHelper() {
		if(refreshHelper == null) {
			refreshHelper = new HttpRequestManager(this);
		}
		return refreshHelper;
	}
	
	@Override
	public void onMessage(Message msg) {
		String response = msg.getData().getString("RESPONSE"); 
		AppUtils.logDebug("Response:", " " +response);
		
		// This check runs before the switch, so a handshake failure ends the activity whatever
		// request was pending.
		if(response.contains("SSL_Handshake")) {
			AppUtils.showMessageOrNoConn(this, clientSettings, "L_Connection_Not_Private_Text");
			finish(); // Cancel login
		}
		else {			
			// requestType is static and shared by every instance, and each request sets it just
			// before posting. A reply is routed by the value set last: 0 goes to handleResponse, 1
			// to onRequestError and 2 to handleSessionResponse.
			switch (requestType) {
				
				case 0:
					handleResponse(response);
					break;
					
				case 1:
					onRequestError(response);	
					break;	
					
				case 2:
					handleSessionResponse(response);
					break;												
									
				default: // Default
					break;
			}
		}
	}
	
	/**
	 * Manages the content returned by the server
	 * @param response
	 */
	public void handleResponse(String response) {
		
		if(!response.equalsIgnoreCase("AUTH_OK")) {
			
			if(response.equalsIgnoreCase("CONN_KO")) { 
				retryConnection();
				return;
			}
			else if(!CmapApplication.isClassicLogin && response.equalsIgnoreCase("LOGIN-WEB")) {
				handleLoginWebRedirect();
				return;
			}
			else if(!CmapApplication.isLoginValidated) {
				if( SessionManager.isAnonymousSession() || response.equalsIgnoreCase("LOGIN-WEB")) {
					handleLoginWebRedirect();
				}	
				else if(CmapApplication.isClassicLogin) {
					restartAuthentication();
				}
				else if(!CmapApplication.isExternalLogin && !CmapApplication.isWebLogin) {
					AppUtils.showErrorOrNoConn(this, clientSettings);
					finish();
				}
				else {
					showLoginForm();
				}
				return;
			}
			else {
				// While syncing, the error is shown but the flow still continues to
				// onConnectionChecked.
				AppUtils.showErrorOrNoConn(this, clientSettings);
			}									
		}
		else if(itemAuth) {
			CmapApplication.itemAuthSucceeded = true;
		}
		onConnectionChecked();
	}	
	
	/**
	 * Launches the authentication process according to the chosen type : Private / Public 
	 * 
	 * @param view
	 */
	public void authentificate(View view) {		
		
				
		authFailed = false;
		final String login = loginDialog.getLogin();
		final String pw = loginDialog.getPassword();
		
		if(!AppUtils.isNullOrEmpty(login) && !AppUtils.isNullOrEmpty(pw)) {	
			// The name "anonymous" is rejected in any letter case before the network is checked.
			if(!handleAnonymousUser(login)) {
				if(HttpRequestManager.isNetworkAvailable(this)) {
					CmapApplication.enteredLoginName = login;
					CmapApplication.loginName = login;	
					CmapApplication.loginPassword = pw;
					loginDialog.hideDialog();
					// Real Login
					login(false);
				}
				else {
					// Silent 
					if(SessionManager.verifyCredentials(clientSettings, login, pw)) {
						CmapApplication.isLoginValidated = true;
						loginDialog.hideDialog();
						showSplash();
						scheduleNextStep();
					}
					else { // Invalid Credentials, permit resubmission
						authFailed = true;
						CharSequence msg = AppUtils.getLocalizedString(this, clientSettings, "L_LogginFail_Text");
						loginDialog.setMessage(msg);
						// Only the password is cleared, so the login name stays for resubmission.
						loginDialog.getPasswordField().setText("");
					}
				}
			}
		}
		else {
			loginDialog.setMessage(AppUtils.getLocalizedString(this, clientSettings, "L_EmptyFields_Text"));	
		}
	}
	
	/**
	 * Displays the connection error
	 * @param response
	 */
	public void onRequestError(String response) {
		// Nothing happens while CmapApplication.isCatalogSyncCancelled is set. loadCatalogItems clears it
		// before each catalog request.
		if(!CmapApplication.isCatalogSyncCancelled) {
			if(response.equalsIgnoreCase("CONN_KO")) {
				AppUtils.showErrorOrNoConn(this, clientSettings);
			}
			// Cleared so that the retry builds the dashboard instead of issuing the same request
			// again.
			needsRefresh = false;
			retryConnection();					
		}
	}	
	
	/**
	 * Launches the authentication process. 
	 * Normally it is made with a silent login dialog with the user account or an anonymous account.
	 * 
	 * @param silent
	 */
	public void login(boolean silent) {

		try {
			if (HttpRequestManager.isNetworkAvailable(this)) {
				// Show Loading
				showSplash();
				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

				boolean cachedCredentials = SessionManager.canUseCachedCredentials(this,clientSettings);
				// Credentials are sent only on a silent login, whether anonymous or from cached
				// credentials. Otherwise the request carries only the device id.
				boolean silentLogin = (silent || cachedCredentials);
				if (silentLogin) {
					// Reset Session
					if (cachedCredentials) {
						clientSettings.clearCookies();
						HttpRequestManager.clearCachedLists();
						// Cookies and cached lists are always reset for cached credentials. All
						// sessions are cleared only after the first launch.
						if (!CmapApplication.isClassicLogin) {
							HttpRequestManager.clearAllSessions(this);
						}
					}

					if (silent) {
						SessionManager.setAnonymousSession();
					}					
					pairs.add(new NameValuePair("userName", CmapApplication.loginName));
					pairs.add(new NameValuePair("passWord",CmapApplication.loginPassword));
				}
				// Adds the device id
				pairs.add(new NameValuePair("MobilityDeviceID", AppUtils.getAndroidId(this)));
				requestType = 0;		
				// isLoginValidated is cleared before posting, so a later retry takes the normal path
				// unless something sets it again.
				CmapApplication.isLoginValidated = false;
				pendingRequest = getRefreshHelper().postAsync(getHandler(), 
																"Connection", 
																SessionManager.getAuthUrl(silent), 
																getRefreshHelper().buildParamBody("Connection", pairs), 
																null, 
																null);				
			} else {
				// With no network, the same flow is retried after one second.
				scheduleNextStep();
			}
		} catch (Exception e) {}
	}
	
	public void handleSessionResponse(String response) {
		if(response.equalsIgnoreCase("SESSION")) {
			AppUtils.showMessageToast(this, "Session Expired !");
		}
		else if(response.equalsIgnoreCase("SESSION_NEXT")) {
			loadCatalogItems();
		}
		else {
			// Any reply other than the two session codes clears the state and retries.
			// clearSessionState sets needsRefresh, so the retry may first go through the web cache
			// load.
			if(response.equalsIgnoreCase("CONN_KO")) {
				connectionFailed = true;
				AppUtils.showErrorOrNoConn(this, clientSettings);
			}
			clearSessionState();
			retryConnection();
		}
	}	

	/**
	 * Perform the Filter Web Service Request to load the data.
	 *
	 */
	public void loadCatalogItems() {	
		
		try {
			if(HttpRequestManager.isNetworkAvailable(this)) {
				shouldFinish = false;
				WebCacheBuilder.caching = false;
				CmapApplication.isCatalogSyncCancelled = false;
				clientSettings.storeWebCache(false);
				// With refreshCache set, no catalog request is posted. The retry goes straight to
				// the sync path.
				if(refreshCache) {	
					CmapApplication.isLoginValidated = true;
					needsRefresh = true; 
					retryConnection();
				}
				else {
					showMessage("L_Loading_Text");
					requestType = 2;		
					pendingRequest = getRefreshHelper().postAsync(getHandler(),
																  "CatalogItems",
																  CmapApplication.baseUrl + "CatalogItemMobile.asp", 
																  null, 
																  null, 
																  null);
				}
			}
			else { // No Network Connection
				handleConnectivity(false);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Loads the waiting screen / splash
	 */
	protected void showSplash() {
		// Set at once, before the posted layout change, so handleBack shows the loading toast
		// right away. showLoginScreen clears it.
		loading = true;
		AppUtils.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setContentView(R.layout.splash);	
				splashText = (TextView)findViewById(R.id.splashtext);
				AppUtils.applySplashBackground(UserAccount_Activity.this);				
				TextView view = showMessage("L_Loading_Text");
				view.setTextColor(CmapApplication.loadingTextColor);				
			}
		}, this);
	}
	
	/**
	 * Clears the CmapApp state in order to reopen the item later
	 */
	protected void clearSessionState() {		
		// The dashboard intent is kept app-wide only for an expired session, so handleSavedSession
		// can reuse it.
		if(sessionExpired) {
			CmapApplication.pendingIntent = AppUtils.getStartIntent(this, clientSettings, sessionLoader);
		}
		
		CmapApplication.needsDataRefresh = false;
		CmapApplication.appVersionIncreased = false;			
		needsRefresh = true;
	}
	
	protected void showLoginScreen() {
		showAuthScreen();
		
		if(loginDialog == null) {
			createLoginDialog();
		}
		else {
			loginDialog.prefillLogin("");
		}
		if(clientSettings.isBiometricAuth()) {
			SessionManager.validateSession(this, getSupportFragmentManager(), clientSettings);
		}
		loading = false;
	}	
	
	/**
	 * Displays the lost password prompt
	 * @param view
	 */
	public void lostPassword(View view){
		
		if(HttpRequestManager.isNetworkAvailable(this)) {			
			AppUtils.openForgotPasswordPage(this, clientSettings, false);
		}
		else {
			AppUtils.showMessageToast(this, AppUtils.getLocalizedString(this, clientSettings, "L_No_Conn_Text"));
		}		
	}
	
	/**
	 * Displays the reset password prompt
	 * @param view
	 */
	public void resetPassword(View view) {
		
		if(HttpRequestManager.isNetworkAvailable(this)) {
			// has network
			AppUtils.openPasswordScreen(this, true, false);
		}
		else {
			AppUtils.showMessageToast(this, AppUtils.getLocalizedString(this, clientSettings, "L_No_Conn_Text"));
		}		
	}
	
//=============================== Super Overrides ===============================//
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Theme Update
		AppUtils.applySplashBackground(this);
	}
	
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		clientSettings = AppPrefs.create(this);		
		CmapApplication.lookUpPendingAuthItem = true;
		CmapApplication.isLoginFlowActive = true;
		
		if(AppUtils.isConfigured(clientSettings)) {
			// This has to come before any setContentView, and showSplash performs one.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Set Main View
			showSplash();
			// The extras must be read before the branches below, which depend on them.
			readIntentExtras();
			initSession();
			// Load Auth Config
			loadAuthSettings();
			
			if(validateCachedUser) { // Skip
				scheduleNextStep();
			}
			else if(getUserContext) {
				login(false);
			}
			else { // Default
				if(HttpRequestManager.isNetworkAvailable(this)) {
					if(fromSettings) {
						loadCatalogItems();						
					} else {					
						chooseAuthMode();
					}
				}
				else {
					handleConnectivity(true);					
				}				
			}
		}
		
		else {
			AppUtils.showUnsupported(this);
		}				
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;	
		}
		CmapApplication.mainHandler = null;
		AppUtils.stopHandlerThread(pendingRequest);		
		if(authFailed) {
			// Force not checking stay connected value
			clientSettings.storeStayConnected(false);
		}
		// loadCatalogItems turns caching off. Leaving this activity turns it back on.
		WebCacheBuilder.caching = true;
		CmapApplication.isLoginFlowActive = false;
		pendingIntent = null;  
		AppUtils.logWithLevel("[Authentication]", "Destroyed", Log.DEBUG);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		
		switch (keyCode) {
			
			case KeyEvent.KEYCODE_BACK:
				// For the back key, super.onKeyDown is never reached, so the default back handling
				// does not start here.
				return handleBack();					   
		}	
		return super.onKeyDown(keyCode, evt);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dismissed only when the activity is really finishing.
		if(isFinishing()) {
			// Close
			if(loginDialog != null) {
				loginDialog.dismiss();
				loginDialog = null;
			}			
		}
		clientSettings.loadCredentials();
			
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out );
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
