/*
 * Runs the launch sequence. It shows the splash layout and restores stored session values. It then
 * either posts a "Config" request to baseUrl plus "MobilityConfig.asp" or, when baseUrl is empty,
 * opens SelectCountry_Activity for a result whose URL becomes baseUrl before the same request. The
 * reply reaches onMessage through the handler from WeakHandlerFactory and is sorted into SSL
 * error, connection failure, app reset, forced update or success. Success needs a stored config:
 * it saves the environment, loads catalogs and login values, and compares form tokens. It then
 * opens UserAccount_Activity when needed and finishes. OnClearFromRecentService runs between
 * onStart and onStop.
 */
package mc.bluewave.cmap.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.receivers.OnClearFromRecentService;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.tools.WebCacheBuilder;
import mc.bluewave.cmap.tools.WeakHandlerFactory;

/**
 * Entry flow. It loads the config from CmapApplication.baseUrl, or first asks for a country when
 * baseUrl is empty, then opens UserAccount_Activity.
 */
public class StartManager extends Activity implements WeakHandlerFactory.MessageListener {

    /**
     * Identifies results from SelectCountry_Activity in onActivityResult.
     */
    private static int requestCodeCountry = 1;
    private AppPrefs session;
    private TextView splashText;
    private ProgressBar progressBar;
    private View splashView;
    /**
     * Form token read from the stored config at launch, compared in checkTokenChanged.
     */
    private String formTokenName, formTokenValue;
    private CatalogStore dataStore;
    /**
     * Set by checkTokenChanged; when true, continueToAccount opens the account screen even if this
     * is not the task root.
     */
    private boolean tokenChanged = false;


    private Intent serviceIntent;
    private BackgroundLooperThread worker;
    private Handler handler;
    private HttpRequestManager requestTask;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sets the shared login-flow flag before any other step runs.
        CmapApplication.isLoginFlowActive = true;
        showSplashLayout();
        initSessionState();
        if (!AppUtils.isNullOrEmpty(CmapApplication.baseUrl)) {
            loadConfig();
        } else {
            selectCountry();
        }
    }

    private void showErrorAndExit(String msg) {
        // After the message, a missing stored environment label sends the user back to country
        // choice; otherwise the screen closes.
        AppUtils.showMessageOrNoConn(StartManager.this, session, msg);
        if (session != null && AppUtils.isNullOrEmpty(session.getStoredEnvLabel())) {
            selectCountry();
        } else {
            finish();
        }
    }

    private void selectCountry() {
        // The shared environment, URL and licenses are cleared first so that the choice starts
        // empty. Without network or a country list URL, an error is shown and the screen finishes.
        CmapApplication.environmentLabel = null;
        CmapApplication.baseUrl = null;
        CmapApplication.licenses = null;
        if(HttpRequestManager.isNetworkAvailable(this) && !AppUtils.isNullOrEmpty(CmapApplication.countryListUrl)){
            Intent intent = new Intent(StartManager.this, SelectCountry_Activity.class);
            startActivityForResult(intent, requestCodeCountry);
        }else{
            AppUtils.showErrorOrNoConn(this, session);
            progressBar.setVisibility(View.GONE);
            finish();
        }
    }

    private void handleServerResponse(String response) {
        // "SSL_Handshake" matches anywhere in the reply, while the other markers must equal the
        // whole reply, ignoring case. Any reply matching none of them is treated as success.
        if (response.contains("SSL_Handshake")){
            showErrorAndExit("L_Connection_Not_Private_Text");
        }else if(response.equalsIgnoreCase("CONN_KO")) {
            if (isTaskRoot()) {
                // A lost connection retries from the stored config only when this activity is the
                // task root.
                retryAfterDelay();
            }else {
                showErrorAndExit("L_Error_Text");
            }
        } else if(response.equalsIgnoreCase("_ResetApp")){
            resetApp();
        } else if(response.equalsIgnoreCase("_UpdateVersion")){
            // The update screen opens while this activity stays open.
            Intent intent = new Intent(this, UpdateVersionActivity.class);
            AppUtils.startActivityIfResolvable(StartManager.this, intent);
        } else {
            continueToAccount();
        }
    }

    private void loadConfig() {
        // With no network the request is skipped, and retryAfterDelay falls back to the stored
        // config.
        if(HttpRequestManager.isNetworkAvailable(this)){
            if(requestTask == null)
                requestTask = new HttpRequestManager(this);
            // The request URL is baseUrl with "MobilityConfig.asp" appended, e.g. "base/" becomes
            // "base/MobilityConfig.asp".
            worker = requestTask.postAsync(
                    createHandler(),
                    "Config",
                    CmapApplication.baseUrl + "MobilityConfig.asp", null, null, null);
        }else{
            progressBar.setVisibility(View.GONE);
            AppUtils.stopHandlerThread(worker);
            retryAfterDelay();
        }
    }

    private void showSplashLayout(){
        setContentView(AppResources.LayoutIds.splash);
        splashView = findViewById(AppResources.ViewIds.splash);
        splashText = (TextView) findViewById(AppResources.ViewIds.splashtext);
        progressBar = (ProgressBar) findViewById(AppResources.ViewIds.progressbar);
        progressBar.setVisibility(View.VISIBLE);
        splashText.setTextColor(CmapApplication.loadingTextColor);
        splashText.setText(AppUtils.getLocalizedString(this, session, "L_Initializing_Text"));
        splashText.setVisibility(View.VISIBLE);
        AppUtils.applySplashBackground(this);
    }

    private void continueToAccount(){
        Intent intent;
        // Proceeds only when session.getConfig() returns a config. The environment is stored,
        // login values and catalogs are loaded, and tokens are compared, all before the next
        // screen is chosen.
        if(session.getConfig() != null){
            session.storeEnvironment();
            loadSessionValues();
            initSession();
            checkTokenChanged();
            // The "Push" extra always opens the account screen and sets launchedFromPush. Otherwise the
            // account screen opens only for the task root, an expanded or visible app, or a
            // changed token; else this screen just fades out.
            if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("Push", false)){
                CmapApplication.launchedFromPush = true;
                intent = buildAccountIntent();
                AppUtils.startActivityIfResolvable(this, intent);
            }else if(isTaskRoot() || CmapApplication.appVersionIncreased || CmapApplication.needsDataRefresh || tokenChanged){
                intent = buildAccountIntent();
                AppUtils.startActivityIfResolvable(this, intent);
            }else{
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            finish();
        }else{
            showErrorAndExit("L_Error_Text");
        }
    }

    private void resetApp(){
        // Clears stored app data, including the catalog store, then restarts the app.
        AppUtils.resetAppData(StartManager.this, session, dataStore);
        AppUtils.restartApp(this, session);
    }

    private void loadSessionValues(){
        session.getUser();
        // loginName takes the login name and loginPassword the stored password; Splash checks the
        // old password against loginPassword.
        CmapApplication.loginName = session.getLoginName();
        CmapApplication.loginPassword = session.getPassword();
    }

    private void initSession(){
        // Loads every catalog from dataStore, then calls storeFromBackground(false). The log line
        // records whether mobilityCatalog is empty.
        dataStore.loadAllCatalogs();
        session.storeFromBackground(false);
        AppUtils.logInfo("[Data]", "INIT -- " + AppUtils.isCatalogEmpty(CmapApplication.mobilityCatalog));
    }

    private void checkTokenChanged(){
        // The token counts as changed when either stored value is empty, or when appConfig exists
        // and its name or value differs. For example, stored "a"/"1" against appConfig "a"/"2"
        // sets tokenChanged, while set values with a null appConfig leave it false.
        if(AppUtils.isNullOrEmpty(formTokenName) || AppUtils.isNullOrEmpty(formTokenValue) ||
                (CmapApplication.appConfig != null &&
                        (!formTokenName.equals(CmapApplication.appConfig.getFormTokenName()) ||
                                !formTokenValue.equals(CmapApplication.appConfig.getFormTokenValue())))){
            tokenChanged = true;
        }
        AppUtils.logDebug("[Data]", "Token Changed -- " + tokenChanged);
    }

    private Intent buildAccountIntent(){
        // Copies only seven known boolean flags from the launch extras, each defaulting to false,
        // so no other extra is passed on. With no extras the intent carries none.
        Intent intent = new Intent(this, UserAccount_Activity.class);
        try{
            Bundle extras = getIntent().getExtras();
            if(extras != null){
                Bundle bundle = new Bundle();
                bundle.putBoolean("session_expired", extras.getBoolean("session_expired", false));
                bundle.putBoolean("Push", extras.getBoolean("Push", false));
                bundle.putBoolean("finish", extras.getBoolean("finish", false));
                bundle.putBoolean("LogIn", extras.getBoolean("LogIn", false));
                bundle.putBoolean("LogOutPublic", extras.getBoolean("LogOutPublic", false));
                bundle.putBoolean("LogOutPrivate", extras.getBoolean("LogOutPrivate", false));
                bundle.putBoolean("Item_Auth", extras.getBoolean("Item_Auth", false));
                intent.putExtras(bundle);
            }
        }catch(Exception e){}
        return intent;
    }

    private void initSessionState(){
        // The session getters below are called without using their return values. Login name and
        // password are cleared so that only loadSessionValues sets them later, and the refresh
        // flag, sync-cancel flag and web caching are reset for this launch.
        session = AppPrefs.create(this);
        dataStore = new CatalogStore(this);
        session.getKeyChains();
        session.getEnvLabel();
        session.getBaseUrl();
        if(session.getConfig() != null){
            formTokenName = session.getConfig().getFormTokenName();
            formTokenValue = session.getConfig().getFormTokenValue();
        }
        CmapApplication.loginName = null;
        CmapApplication.loginPassword = null;
        initDeviceRegistration();
        CmapApplication.needsDataRefresh = false;
        CmapApplication.isCatalogSyncCancelled = false;
        WebCacheBuilder.caching = false;
        AppUtils.logInfo("[Init Values]", "done");
    }

    private void initDeviceRegistration(){
        // Cookies are read first. With network, launch extras go to handleSessionBundle and their
        // absence leads to clearSessionIfInvalid; without network neither runs.
        session.getCookies();
        if (HttpRequestManager.isNetworkAvailable(this)) {
            if (AppUtils.hasExtras(getIntent())){
                SessionManager.handleSessionBundle(this, session, getIntent().getExtras());
            }else{
                SessionManager.clearSessionIfInvalid(this, session);
            }
        }
    }

    private Handler createHandler() {
        handler = WeakHandlerFactory.createHandler(this);
        return handler;
    }

    protected void retryAfterDelay(){
        // Reads the stored config, waits 500 ms, then continues if CmapApplication.appConfig is
        // set, or else shows an error.
        session.getConfig();
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(CmapApplication.appConfig != null){
                    continueToAccount();
                }else{
                    showErrorAndExit("L_Error_Text");
                }
            }
        }, 500);
    }

    @Override
    public void onMessage(Message msg) {
        // Replies that arrive after the worker was stopped or interrupted are only logged.
        if (worker != null && !worker.isInterrupted()) {
            String response = msg.getData().getString("RESPONSE");
            AppUtils.logInfo("Start Manager Response->", " " + response);
            handleServerResponse(response);
        } else {
            AppUtils.logInfo("[Start Manager Response]", "Worker Interrupted !!");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // "label" goes into environmentLabel and "url" into baseUrl; baseUrl then forms the config URL.
        if (requestCode == requestCodeCountry) {
            // RESULT_OK with an empty url is an error. RESULT_CANCELED finishes silently, and any
            // other code, such as 2 from SelectCountry_Activity, shows an error before finishing.
            if (resultCode == RESULT_OK) {
                if(!AppUtils.isNullOrEmpty(data.getStringExtra("url"))) {
                    CmapApplication.environmentLabel = data.getStringExtra("label");
                    CmapApplication.baseUrl = data.getStringExtra("url");
                    if(!AppUtils.isNullOrEmpty(CmapApplication.environmentLabel)) {
                        AppUtils.showMessageToast(getApplicationContext(), CmapApplication.environmentLabel);
                    }
                    loadConfig();
                } else {
                    AppUtils.showErrorOrNoConn(this, session);
                    finish();
                }
            }else{
                if(resultCode != RESULT_CANCELED){
                    AppUtils.showErrorOrNoConn(this, session);
                }
                finish();
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // The background is reapplied on rotation only while the progress bar is visible.
        if (progressBar != null && progressBar.isShown()) {
            AppUtils.applySplashBackground(this);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are removed so that no reply is handled after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        AppUtils.stopHandlerThread(this.worker);
        AppUtils.logDebug("[Manager]", "finished!");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new intent is built on each start, and onStop stops the service with the latest one.
        serviceIntent = new Intent(this, OnClearFromRecentService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(serviceIntent != null)
            stopService(serviceIntent);
    }
}
