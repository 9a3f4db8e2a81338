/*
 * Lets the user pick a country and environment, then hands the chosen label and URL back to the
 * calling activity in the result intent. On a fresh start it shows loading and posts a "Countries"
 * request to CmapApplication.countryListUrl on a background worker. If asked, it also preselects a
 * country from location or from device settings. The reply reaches onMessage through the handler
 * from WeakHandlerFactory. When CmapApplication.licenses is not empty, selectEnvironment either
 * finishes at once with the single environment or switches the page into environment mode. The
 * page reports its picks through onSelected and onDone, and selection indices plus whether the
 * reply came survive recreation in the saved state bundle.
 */
package mc.bluewave.cmap.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;

import java.util.List;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.Environment;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.WeakHandlerFactory;
import mc.bluewave.cmap.tools.location.LocationManager;
import mc.bluewave.cmap.ui.selection.ListPage;
import mc.bluewave.cmap.ui.selection.SelectionPage;
import mc.bluewave.cmap.ui.selection.SpinnerPage;

public class SelectCountry_Activity extends Activity implements WeakHandlerFactory.MessageListener, SelectionPage.SelectionListener {

    /**
     * Values handed back by onDone. They are set by onSelected, or by selectEnvironment when
     * exactly one environment exists.
     */
    private String label, url;
    private LocationManager locationManager;
    private BackgroundLooperThread worker;
    private Handler handler;
    private AppPrefs session;
    private SelectionPage countrySelector;

    /**
     * Set by onDone so that onSaveInstanceState stores nothing once the activity is closing.
     */
    private boolean finishing = false;
    /**
     * True once onMessage has run. When restored as true, onCreate rebuilds the environment step
     * instead of waiting for a reply.
     */
    boolean workerReturned = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            session = AppPrefs.create(this);
            setContentView(AppResources.LayoutIds.select_country);
            // SPINNER gives a SpinnerPage; any other screen type gives a ListPage.
            switch(CmapApplication.countryScreenType){
                case SPINNER:countrySelector = new SpinnerPage(this, session);
                    break;
                default:
                    countrySelector = new ListPage(this, session);
            }
            countrySelector.bindViews();
            // After recreation the saved indices and country are restored and no new request is
            // posted. Missing keys give -1 for the indices and null for the country.
            if (savedInstanceState != null) {
                countrySelector.licenseIndex = savedInstanceState.getInt("lnc-index", -1);
                countrySelector.environmentIndex = savedInstanceState.getInt("env-index", -1);
                countrySelector.selectedCountry = savedInstanceState.getString("country-code");
                workerReturned = savedInstanceState.getBoolean("worker-return", false);
                // The environment step is rebuilt from CmapApplication.licenses only when the
                // reply had already arrived before recreation.
                if(savedInstanceState.getBoolean("worker-return", false)){
                    selectEnvironment();
                }
            } else {
                countrySelector.showLoading();
                // The worker is kept so that onMessage can ignore replies after it is interrupted,
                // and so that selectEnvironment and onDestroy can stop it.
                worker = new HttpRequestManager(this)
                        .postAsync(createHandler(),"Countries", CmapApplication.countryListUrl, null, null, null);
                // The country is preselected only when the app asks for it: from location when a
                // geocoder exists and permission is granted, otherwise from the device country
                // code.
                if(CmapApplication.preselectCountry){
                    // location permission only has to be checked at runtime on android 6.0 and above
                    if (Geocoder.isPresent() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            || checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                        locationManager = new LocationManager(this){
                            @Override
                            public void onCountryCodeFound(String countryCode){
                                setCountryCode(countryCode);
                            }
                        }.init();
                    } else {
                        setCountryCode(AppUtils.getCountryCode(this));
                    }
                }
            }
        }catch (Exception e){
            // Any exception during setup closes the screen with result code 2 instead of leaving
            // it half built.
            onDone(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The selection fields are saved only once autoSelect was set by selectEnvironment, so a
        // restore before that keeps the -1 defaults.
        if(!finishing){
            if(countrySelector != null && countrySelector.autoSelect){
                outState.putInt("lnc-index", countrySelector.licenseIndex);
                outState.putInt("env-index", countrySelector.environmentIndex);
                outState.putString("country-code", countrySelector.selectedCountry);
            }
            outState.putBoolean("worker-return", workerReturned);
        }
        super.onSaveInstanceState(outState);

    }

    private Handler createHandler() {
        // Passing this as listener routes the handler's messages to onMessage; the handler is also
        // kept in a field.
        handler = WeakHandlerFactory.createHandler(this);
        return handler;
    }

    @Override
    public void onBackPressed() {
        // Back presses go to the page's goBack instead of the default finish.
        if(countrySelector != null){
            countrySelector.goBack();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the request thread so that it does not outlive the screen.
        AppUtils.stopHandlerThread(worker);
        AppUtils.logDebug("[Country Selection]", "finished!");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location updates run only between onStart and onStop, and only when onCreate created the
        // manager for preselection.
        if(locationManager != null){
            locationManager.startUpdates();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(locationManager != null){
            locationManager.stopUpdates();
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Set before the worker check, so a later state save records that the reply came even when
        // it is ignored.
        workerReturned = true;
        if (worker != null && !worker.isInterrupted()) {
            String response = msg.getData().getString("RESPONSE");
            AppUtils.logDebug("[Licenses Response]", "" + response);
            // An empty or missing reply, an SSL handshake marker, or an empty license list all
            // fall through to onDone(true). The SSL case shows a message first. Only a usable
            // license list continues to environment selection.
            if (!TextUtils.isEmpty(response)){
                if (response.contains("SSL_Handshake")){
                    AppUtils.showMessageOrNoConn(this, session, "L_Connection_Not_Private_Text");
                } else if (!AppUtils.isListEmpty((List<?>) CmapApplication.licenses)){
                    selectEnvironment();
                    return;
                }
            }
            onDone(true);
        }
    }

    public void setCountryCode(String countryCode) {
        // Ignores null or empty codes and calls made before the page exists. Otherwise it
        // overwrites the page's country and redraws it; the location callback also lands here.
        if(countrySelector != null && !AppUtils.isNullOrEmpty(countryCode)){
            AppUtils.logDebug("[CountryCode]", ":" + countryCode);
            countrySelector.selectedCountry = countryCode;
            countrySelector.refresh();
        }
    }

    /**
     * Decides whether the user must still choose. With exactly one license that has exactly one
     * environment, its mLabel and mUrl are returned at once through onDone(false). Otherwise
     * autoSelect is set and the page enters environment mode, told by singleCountry whether only
     * one license exists. The worker is stopped at the end.
     */
    private void selectEnvironment(){
        boolean mustSelect = false, singleCountry = false;
        if(CmapApplication.licenses.size() == 1){
            singleCountry = true;
            if(AppUtils.isListEmpty(CmapApplication.licenses.get(0).getEnvironments())){
                onDone(true);
            }else if(CmapApplication.licenses.get(0).getEnvironments().size() == 1){
                mustSelect = true;
            }
        }
        if(mustSelect){
            label = ((Environment) CmapApplication.licenses.get(0).getEnvironments().get(0)).mLabel;
            url = ((Environment) CmapApplication.licenses.get(0).getEnvironments().get(0)).mUrl;
            onDone(false);
        }else{
            countrySelector.autoSelect = true;
            countrySelector.setEnvironmentsMode(singleCountry);
        }
        AppUtils.stopHandlerThread(worker);
    }


    @Override
    public void onSelected(String label, String url) {
        this.label = label;
        this.url = url;
    }

    @Override
    public void onDone(boolean close) {
        Intent intent = getIntent();
        // Set before finish so that onSaveInstanceState skips saving the selection.
        finishing = true;
        if(intent != null) {
            if(!close && !AppUtils.isNullOrEmpty(url)){
                intent.putExtra("label", label).putExtra("url", url);
                setResult(RESULT_OK, intent);
            }else{
                setResult(2, intent);
            }
        }
        finish();
    }

}
