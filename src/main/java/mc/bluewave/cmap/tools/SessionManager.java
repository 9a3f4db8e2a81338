/*
 * Holds the app's login and session rules, kept mostly in CmapApplication static fields (login
 * name, password, login-mode flags, push token) and in AppPrefs (cookies, stored credentials).
 * Static helpers normalize login-mode and access-level strings and decide what to clear when
 * StartManager gets login, logout or session-expired extras. They also route the user to the login
 * or account-validation screens. An instance bound to a Context handles push: registerPushToken
 * reuses an existing GCM token or asks for registration. sendPushTokenToServer then posts the
 * token to either the mobility provider URL or the authentication page, and responseHandler logs
 * the reply.
 */
package mc.bluewave.cmap.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.StartManager;
import mc.bluewave.cmap.activities.UserAccount_Activity;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.NameValuePair;
import mc.bluewave.cmap.tools.fingerprint.FingerprintUtils;
import mc.bluewave.cmap.tools.gcm.GcmHelper;

public class SessionManager {
    /**
     * Only logs the RESPONSE string of the async PushToken reply. The no-argument Handler binds to
     * the creating thread's Looper, so a SessionManager must be built on a thread that has one.
     */
    private final Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message response) {
            String pushString = response.getData().getString("RESPONSE");
            AppUtils.logWithLevel("[Send Push Response]", String.valueOf(pushString), Log.VERBOSE);
        }
    };
    private Context context;

    public SessionManager(Context context) {
        this.context = context;
    }

    /**
     * Dev mode or any non-external login uses MobilityAuthentication.asp; only external login
     * outside dev mode uses the External page.
     */
    public static String getAuthUrl(boolean devMode) {
        return AppUtils.toAbsoluteUrl(devMode || !CmapApplication.isExternalLogin
                ? "MobilityAuthentication.asp"
                : "MobilityAuthenticationExternal.asp"
        );
    }

    /**
     * Finishes the caller and then starts StartManager with LogIn set, which handleSessionBundle
     * handles by clearing cookies and all HTTP sessions.
     */
    public static void redirectToLogin(Activity activity) {
        Intent i = new Intent(activity, StartManager.class);
        i.putExtra("LogIn", true);
        activity.finish();
        AppUtils.startActivityIfResolvable((Context) activity, i);
    }

    /**
     * The fingerprint dialog appears only when stored credentials exist and fingerprint hardware
     * is detected; otherwise nothing happens.
     */
    public static void validateSession(final Activity activity, FragmentManager fragmentManager, AppPrefs appPrefs) {
        if (hasCredentials(appPrefs)) {
            if (FingerprintUtils.isHardwareDetected(activity)) {
                FingerprintUtils.showDialog(fragmentManager);
            }
        }
    }

    public static void handleSessionBundle(Context context, AppPrefs appPrefs, Bundle extras) {
        // Any login, logout or Item_Auth flag clears stored cookies and all HTTP sessions and
        // returns at once, so session_expired is not checked.
        if (extras.getBoolean("LogIn", false) || extras.getBoolean("LogOutPublic", false) || extras.getBoolean("LogOutPrivate", false) || extras.getBoolean("Item_Auth", false)) {
            appPrefs.clearCookies();
            HttpRequestManager.clearAllSessions(context);
            return;
        }
        // An expired session always drops HTTP sessions. If cookies are stored, external login
        // also clears them, web login replaces them with just the APAL cookie, and classic login
        // keeps them.
        if (extras.getBoolean("session_expired", false)) {
            HttpRequestManager.clearAllSessions(context);
            if (hasUserName(appPrefs)) {
                if (CmapApplication.isExternalLogin) {
                    appPrefs.clearCookies();
                    return;
                } else {
                    if (CmapApplication.isWebLogin) {
                        appPrefs.storeCookies(getAuthCookie());
                        return;
                    }
                    return;
                }
            }
            return;
        }
        // With none of these extras, sessions are cleared only when no cookies are stored.
        clearSessionIfInvalid(context, appPrefs);
    }

    public static void handleRedirect(Context context, AppPrefs appPrefs, String url) {
        AppUtils.logInfo("[Session]", "--> REDIRECT");
        CmapApplication.sessionRedirected = true;
        // sessionRedirected is set before either branch. A cmd:login URL clears cookies and opens
        // the login page; any other URL restarts StartManager as an expired session.
        if (url.contains("cmd:login")) {
            appPrefs.clearCookies();
            AppUtils.openLoginPage(context, appPrefs, true, true);
        } else {
            Intent intent = new Intent(context, StartManager.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("session_expired", true);
            intent.putExtras(bundle);
            AppUtils.startActivityIfResolvable(context, intent);
        }
    }

    /**
     * The name and password go into CmapApplication before appPrefs.storeCredentials runs, which
     * takes no arguments.
     */
    public static void storeCredentials(AppPrefs appPrefs, String userName, String password) {
        CmapApplication.loginName = userName;
        CmapApplication.loginPassword = password;
        appPrefs.storeCredentials();
    }

    public static boolean hasValidSession(Context context) {
        return FingerprintUtils.isHardwareDetected(context);
    }

    public static boolean isLoggedIn(Context context, AppPrefs appPrefs) {
        return hasUserName(appPrefs);
    }

    /**
     * Null, empty, or "anonymous" in any case counts as anonymous.
     */
    public static boolean isAnonymousUser(String userName) {
        if (AppUtils.isNullOrEmpty(userName)) {
            return true;
        }
        return userName.equalsIgnoreCase("anonymous");
    }

    /**
     * True when AppPrefs returns a non-empty cookie string; no user name is read.
     */
    public static boolean hasUserName(AppPrefs appPrefs) {
        return !AppUtils.isNullOrEmpty(appPrefs.getCookies());
    }

    /**
     * Returns "private" only for a case-insensitive "private"; null, empty and every other value
     * give "public". For example "PRIVATE" lowers to "private" and matches, while "internal" gives
     * "public".
     */
    public static String normalizeAccessLevel(String level) {
        if (TextUtils.isEmpty(level)) {
            return "public";
        }
        String lowerCase = level.toLowerCase();
        char match = 65535;
        // The hash test is only a quick pre-check; equals decides, so a hash collision cannot
        // produce a false match.
        if (lowerCase.hashCode() == -314497661 && lowerCase.equals("private")) {
            match = 0;
        }
        return match != 0 ? "public" : "private";
    }

    /**
     * Sets isLoginValidated, finishes the caller, then opens UserAccount_Activity with
     * ValidateCachedUser and FLAG_ACTIVITY_CLEAR_TOP.
     */
    public static void redirectToAccountValidation(Activity activity) {
        CmapApplication.isLoginValidated = true;
        Intent intent = new Intent(activity, UserAccount_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ValidateCachedUser", true);
        activity.finish();
        AppUtils.startActivityIfResolvable((Context) activity, intent);
    }

    public static boolean canUseCachedCredentials(Context context, AppPrefs appPrefs) {
        // Classic login always allows cached credentials. Other modes allow them only when no
        // cookies are stored and the in-memory password is non-empty and not "anonymous".
        return CmapApplication.isClassicLogin || (!isLoggedIn(context, appPrefs) && (!TextUtils.isEmpty(CmapApplication.loginPassword) && !CmapApplication.loginPassword.equals("anonymous")));
    }

    public static boolean checkSession(AppPrefs appPrefs) {
        return appPrefs.getStayConnected(false);
    }

    /**
     * Fails unless the user loaded from prefs has the given name (ignoring case) and the stored
     * login name matches it too. The passwords are then compared as UTF-8 bytes with
     * MessageDigest.isEqual. Any exception, such as a null stored value, returns false.
     */
    public static boolean verifyCredentials(AppPrefs appPrefs, String userName, String passWord) {
        try {
            // The result of getUser is discarded; the check below reads
            // CmapApplication.currentUser.
            appPrefs.getUser();
            if (CmapApplication.currentUser == null || !userName.equalsIgnoreCase(CmapApplication.currentUser.getUserName())) {
                return false;
            }
            String loginName = appPrefs.getLoginName();
            String password = appPrefs.getPassword();
            if (loginName.equalsIgnoreCase(userName)) {
                return MessageDigest.isEqual(password.getBytes("UTF-8"), passWord.getBytes("UTF-8"));
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Maps the mode case-insensitively to classic, web or external, and null, empty or unknown
     * values become classic. For example "WEB" gives "web" and "ldap" gives "classic".
     */
    public static String normalizeLoginMode(String mode) {
        if (TextUtils.isEmpty(mode)) {
            return "classic";
        }
        String lowerCase = mode.toLowerCase();
        // The case value only pre-selects a branch and equals confirms "external". A string with
        // that hash that is not "external" returns classic without being checked for "web".
        switch (lowerCase.hashCode()) {
            case -1820761141:
                if (lowerCase.equals("external")) {
                    return "external";
                }
                return "classic";
            default:
                return !lowerCase.equals("web") ? "classic" : "web";
        }
    }

    public static void clearSessionIfInvalid(Context context, AppPrefs appPrefs) {
        // Stored cookies keep the session; only without them are HTTP sessions cleared.
        if (hasUserName(appPrefs)) {
            return;
        }
        HttpRequestManager.clearAllSessions(context);
    }

    public static boolean isAnonymousSession() {
        return isAnonymousUser(CmapApplication.loginName);
    }

    /**
     * True only when a current user loads and both the stored login name and password are
     * non-empty; an exception counts as false.
     */
    private static boolean hasCredentials(AppPrefs appPrefs) {
        try {
            appPrefs.getUser();
            if (CmapApplication.currentUser == null) {
                return false;
            }
            String loginName = appPrefs.getLoginName();
            String password = appPrefs.getPassword();
            return (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(password)) ? false : true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * The "anonymous" values are what isAnonymousUser and canUseCachedCredentials recognize.
     */
    public static void setAnonymousSession() {
        CmapApplication.loginName = "anonymous";
        CmapApplication.loginPassword = "anonymous";
    }

    /**
     * Records the logout in prefs before dropping cookies and HTTP sessions.
     */
    public static void logoutUser(Context context, AppPrefs appPrefs) {
        appPrefs.storeLogout(true);
        appPrefs.clearCookies();
        HttpRequestManager.clearAllSessions(context);
    }

    /**
     * Exactly one mode flag ends up true, because normalizeLoginMode only returns classic, web or
     * external.
     */
    public static void setLoginMode(String mode) {
        try {
            String loginMode = normalizeLoginMode(mode);
            CmapApplication.isClassicLogin = loginMode.equalsIgnoreCase("classic");
            CmapApplication.isWebLogin = loginMode.equalsIgnoreCase("web");
            CmapApplication.isExternalLogin = loginMode.equalsIgnoreCase("external");
        } catch (Exception unused) {
        }
    }

    /**
     * Empty strings are also treated as anonymous by isAnonymousUser.
     */
    public static void clearCredentials() {
        CmapApplication.loginName = "";
        CmapApplication.loginPassword = "";
    }

    public static void showLoginError(Context context, AppPrefs appPrefs) {
        // The login-failure text is used when online or when credentials are stored; the
        // no-connection text appears only when offline with nothing stored.
        boolean loginPossible = HttpRequestManager.isNetworkAvailable(context) || hasCredentials(appPrefs);
        AppUtils.showMessageToast(context, AppUtils.getLocalizedString(context, appPrefs, loginPossible ? "L_LogginFail_Text" : "L_No_Conn_Text"));
    }

    // Picks the last "APAL=value;" entry out of the stored cookie string.
    private static String getAuthCookie() {
        String value = "";
        String result = "";
        // Each entry splits at its first '=', so values may themselves hold '=', and a later APAL
        // entry replaces an earlier one. For "a=1;APAL=x=y;b=2" the result is "APAL=x=y;". A bare
        // "APAL" gives "APAL=;", and no match gives "".
        for (String entry : CmapApplication.cookies.split(";")) {
            String[] parts = entry.split("=", 2);
            String key = parts[0];
            if (key.equalsIgnoreCase("APAL")) {
                value = "";
                if (parts.length > 1) {
                    value = parts[1];
                }
                result = key + "=" + value + ";";
            }
        }
        return result;
    }

    /**
     * Does nothing offline. If GCM already holds a non-empty token, it marks push enabled and
     * uploads it; otherwise it asks PushReceiverHelper to register. Exceptions are only logged.
     */
    public void registerPushToken() {
        if (HttpRequestManager.isNetworkAvailable(this.context)) {
            try {
                GcmHelper.checkDevice(this.context);
                GcmHelper.checkManifest(this.context);
                if (GcmHelper.isRegistered(this.context)) {
                    CmapApplication.pushToken = GcmHelper.getRegistrationId(this.context);
                    if (!AppUtils.isNullOrEmpty(CmapApplication.pushToken)) {
                        CmapApplication.isPushEnabled = true;
                        sendPushTokenToServer();
                        return;
                    }
                }
                PushReceiverHelper.refreshRegistration(this.context);
            } catch (Exception e) {
                AppUtils.logWithLevel("[GCM RECEIVER]", String.valueOf(e), Log.ERROR);
            }
        }
    }

    public void sendPushTokenToServer() {
        try {
            // The post is sent only when online, registered and holding a token; any exception is
            // swallowed.
            if (HttpRequestManager.isNetworkAvailable(this.context) && GcmHelper.isRegistered(this.context) && !AppUtils.isNullOrEmpty(CmapApplication.pushToken)) {
                CmapApplication.isPushEnabled = true;
                ArrayList<NameValuePair> arrayList = new ArrayList<>();
                String url = "";
                NameValuePair nameValuePair = null;
                // With a mobility provider URL, the body carries cmd=updatepushtoken and
                // mobilityPushToken. Otherwise it goes to the auth page with the token and device
                // id, adding user name and password for classic login and the language CCO_ID when
                // known.
                if (!TextUtils.isEmpty(CmapApplication.appConfig.getMobilityProviderUrl())) {
                    url = AppUtils.toAbsoluteUrl(CmapApplication.appConfig.getMobilityProviderUrl());
                    arrayList.add(new NameValuePair("cmd", "updatepushtoken"));
                    nameValuePair = new NameValuePair("mobilityPushToken", CmapApplication.pushToken);
                } else {
                    String authUrl = getAuthUrl(false);
                    if (CmapApplication.isClassicLogin) {
                        arrayList.add(new NameValuePair("userName", CmapApplication.loginName));
                        arrayList.add(new NameValuePair("passWord", CmapApplication.loginPassword));
                    }
                    // The returned language is discarded; CmapApplication.currentLanguage is read
                    // on the next line.
                    AppPrefs.create(this.context).getLanguage();
                    if (CmapApplication.currentLanguage != null && !AppUtils.isNullOrEmpty(CmapApplication.currentLanguage.getCCO_ID())) {
                        arrayList.add(new NameValuePair("userLanguage", CmapApplication.currentLanguage.getCCO_ID()));
                    }
                    arrayList.add(new NameValuePair("mobilitypushtoken", CmapApplication.pushToken));
                    nameValuePair = new NameValuePair("MobilityDeviceID", AppUtils.getAndroidId(this.context));
                    url = authUrl;
                }
                // Both branches leave their last pair, token or device id, to be appended here, so
                // it always comes last.
                arrayList.add(nameValuePair);
                HttpRequestManager httpRequestManager = new HttpRequestManager(this.context);
                // The reply under the PushToken tag reaches responseHandler, which only logs it.
                httpRequestManager.postAsync(this.responseHandler, "PushToken", url, httpRequestManager.buildParamBody("PushToken", arrayList), null, null);
            }
        } catch (Exception unused) {
        }
    }
}
