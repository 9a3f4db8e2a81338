/*
 * Lets the user pick a language from a pop-down and sends the choice to the server. show() fills
 * the pop-down with CmapApplication.languages and marks the current language; a click stores the
 * position and posts a settings update. Replies arrive on responseHandler, which routes them by
 * the static requestType: an accepted settings update leads to a language-list request, and either
 * request is sent again on "SESSION_NEXT". The newest selector and its pop-down are kept in static
 * fields, and pause() and resume() close and reopen the pop-down along with the screen.
 */
package mc.bluewave.cmap.dispatch;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.adapter.DataListAdapter;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.LN_Key;
import mc.bluewave.cmap.models.Language;
import mc.bluewave.cmap.models.NameValuePair;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.ui.dialogs.LoadingDialog;
import mc.bluewave.cmap.ui.dialogs.PopDownMenu;

public class LanguageSelector implements AdapterView.OnItemClickListener {

    private Activity activity;
    /**
     * Written by onItemClick and read by requestSettingsUpdate, including the resend on
     * "SESSION_NEXT"; the local of the same name in show() leaves it unchanged.
     */
    private int selectedIndex = 0;
    private HttpRequestManager requester;
    /**
     * Replaced by each post, so only the newest request is the one that is later stopped.
     */
    private BackgroundLooperThread request;
    /**
     * Set just before each post so the handler can tell which kind of reply arrived; because it is
     * static, every selector shares it.
     */
    private static int requestType; // 0-Settings, 1-LNList
    /**
     * Replaced by each constructor and by resume(); show(), pause() and onItemClick all act on
     * whatever pop-down it holds at that moment.
     */
    public static PopDownMenu<Language> languageDialog;
    private AppPrefs dataManager;
    private LoadingDialog progressDialog;
    private LN_Key selectedKey;
    /** The selector built last; AppUtils pauses and resumes it with the screen that shows it. */
    public static LanguageSelector instance;
    /**
     * The anchor passed to each PopDownMenu, kept so resume() can build a new one.
     */
    private View trigger;
    private boolean reopenOnResume;
    /**
     * Bound to the looper of the constructing thread. Every reply first hides the progress dialog
     * and passes the current request to AppUtils.stopHandlerThread.
     */
    private final Handler responseHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            hideProgress();
            String response = msg.getData().getString("RESPONSE");
            AppUtils.logDebug("Response:", " " + response);

            // Example: a click posts a settings update with requestType 0, so its reply goes to
            // onSettingsResponse; an "XML_OK" reply there sets requestType to 1, and the next
            // reply goes to onLanguagesResponse.
            switch (requestType) {
                case 0: // Settings
                    onSettingsResponse(response);
                    break;
                case 1: // LN List
                    onLanguagesResponse(response);
                    break;
                default:
                    break;
            }
        }
    };

    public LanguageSelector(Activity activity, AppPrefs dataManager, View trigger) {
        this.activity = new WeakReference<Activity>(activity).get();
        this.dataManager = dataManager;
        this.trigger = trigger;
        instance = this;

        if (this.activity != null) {
            languageDialog = new PopDownMenu<Language>(this.activity,
                    this.dataManager, trigger, 0);
            dataManager.getLanguage();
        }
    }

    private void onSettingsResponse(String response) {
        // Reply words are matched ignoring case; any word not listed here falls through to a
        // localized failure toast.
        if (response.equalsIgnoreCase("XML_OK")) {
            requestLanguages();
        } else if (response.equalsIgnoreCase("SESSION")) {
            AppUtils.showMessageToast(activity, "Session Expired !");
        } else if (response.equalsIgnoreCase("SESSION_NEXT")) {
            // Sends the same update again, reading the stored selectedIndex.
            requestSettingsUpdate();
        } else {
            AppUtils.showMessageToast(activity,
                    AppUtils.getLocalizedString(activity, dataManager, "L_SettingsUpdateKO_Text"));
        }
    }

    private void onLanguagesResponse(String response) {
        if (response.equalsIgnoreCase("AUTH_OK")) {
            AppUtils.onWebTokenValidated(activity);
        } else if (response.equalsIgnoreCase("SESSION_NEXT")) {
            requestLanguages();
        } else if (response.equalsIgnoreCase("CONN_KO")) {
            AppUtils.showMessageToast(activity,
                    AppUtils.getLocalizedString(activity, dataManager, "L_ConnectionFail_Text"));
        } else {
            // Unknown replies are shown to the user exactly as received.
            AppUtils.showMessageToast(activity, response);
        }
    }

    private void requestLanguages() {
        // Without a network, the progress dialog is hidden, which also stops the current request,
        // and only a toast is shown.
        if (HttpRequestManager.isNetworkAvailable(activity)) {
            showProgress();
            requestType = 1;
            request = getRequester().postAsync(responseHandler, "Languages",
                    CmapApplication.baseUrl + "MobilitySetting.asp?cmd=languagelist",
                    null, null, null);
        } else {
            hideProgress();
            AppUtils.showMessageToast(activity,
                    AppUtils.getLocalizedString(activity, dataManager, "L_No_Conn_Text"));
        }
    }

    /**
     * Created on first use and reused for every later request from this selector.
     */
    private HttpRequestManager getRequester() {
        if (requester == null) {
            requester = new HttpRequestManager(activity);
        }
        return requester;
    }

    /**
     * Returns the position of CmapApplication.currentLanguage in CmapApplication.languages, or -1 when no
     * entry matches or the list is empty.
     */
    private int findSelectedIndex() {
        dataManager.getLanguages();
        for (int index = 0; index < CmapApplication.languages
                .size(); index++) {
            // Keys are compared with equals and the first match wins, so with languages keyed A,
            // B, C and current language B the result is 1.
            if (CmapApplication.languages.get(index).getLN_Key()
                    .equals(CmapApplication.currentLanguage)) {
                return index;
            }
        }
        return -1;
    }

    private void requestSettingsUpdate() {
        // Read before the network check, so the stored index must lie within the list even when
        // offline; otherwise get throws.
        selectedKey = CmapApplication.languages.get(selectedIndex)
                .getLN_Key();
        if (HttpRequestManager.isNetworkAvailable(activity)) {
            showProgress();
            AppUtils.logDebug("[Update Data LN]", ""
                    + selectedKey.getCCO_ID());
            // The settings body carries the key's ID as "Language" and its CCO_ID as
            // "DataLanguage"; the last two postAsync arguments repeat DataLanguage as text.
            ArrayList<NameValuePair> loginParams = new ArrayList<NameValuePair>();
            loginParams.add(new NameValuePair("Language", selectedKey
                    .getID()));
            loginParams.add(new NameValuePair("DataLanguage",
                    selectedKey.getCCO_ID()));
            requestType = 0;
            request = getRequester().postAsync(
                    responseHandler,
                    "Settings",
                    CmapApplication.baseUrl + "MobilitySetting.asp",
                    getRequester().buildParamBody("Settings", loginParams),
                    "DataLanguage", selectedKey.getCCO_ID() + "");
        } else {
            AppUtils.showMessageToast(activity,
                    AppUtils.getLocalizedString(activity, dataManager, "L_No_Conn_Text"));
        }
    }

    public void show() {
        languageDialog.setItemClickListener(this);
        // May be -1 when no language matches; that value goes to both the adapter and bindAdapter.
        int selectedIndex = findSelectedIndex();
        languageDialog.bindAdapter(new DataListAdapter<Language>(activity,
                                dataManager, CmapApplication.languages,
                                "list-language", false, selectedIndex, true),
                        selectedIndex);
        languageDialog.show();
    }

    /**
     * True while this selector's pop-down is showing, or after pause closed it until resume shows
     * it again.
     */
    public boolean isActive() {
        return reopenOnResume || (languageDialog != null && languageDialog.isShowing());
    }

    /**
     * Closes the showing pop-down, so no window outlives a paused screen; resume shows it again.
     */
    public void pause() {
        reopenOnResume = languageDialog != null && languageDialog.isShowing();
        if (reopenOnResume) {
            languageDialog.dismiss();
        }
    }

    /**
     * Shows the pop-down again when pause closed it. It is built anew, as dismiss clears it.
     */
    public void resume() {
        // The flag is cleared before show(), so a later resume without a new pause does nothing.
        if (reopenOnResume && activity != null && !activity.isFinishing()) {
            reopenOnResume = false;
            languageDialog = new PopDownMenu<Language>(activity, dataManager, trigger, 0);
            show();
        }
    }

    protected void showProgress() {
        // One dialog is made on first use and then reused; the isShowing check keeps repeated
        // calls from showing it twice.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity, dataManager);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AppUtils.stopHandlerThread(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The index is stored before the update because requestSettingsUpdate reads the field;
            // if the update throws, the dismiss is skipped and the pop-down stays open.
            selectedIndex = position;
            requestSettingsUpdate();
            languageDialog.dismiss();
        } catch (Exception e) {
            // selection failures are ignored
        }
    }
}
