/*
 * Stores the app's settings, session data and cached server data in the named SharedPreferences
 * store "_config.db", and mirrors most values in static fields of CmapApplication that act as an
 * in-memory cache shared by all instances. Most getters return the static when it is already set
 * and otherwise read the stored string once, parse it through SerializerDelegate and keep the
 * result in the static. Store methods write the current static back, so callers set the static
 * first and then call the store method. Parse and write failures are mostly swallowed, leaving the
 * static or the stored value as it was. clearAll resets many of the statics and wipes the whole
 * store.
 */
package mc.bluewave.cmap.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.models.ApplicationConfig;
import mc.bluewave.cmap.models.DocumentNotification;
import mc.bluewave.cmap.models.GetStartedDocument;
import mc.bluewave.cmap.models.KeyChainsStore;
import mc.bluewave.cmap.models.LN_Key;
import mc.bluewave.cmap.models.Language;
import mc.bluewave.cmap.models.License;
import mc.bluewave.cmap.models.SettingList;
import mc.bluewave.cmap.models.User;
import mc.bluewave.cmap.models.location.Categorie;
import mc.bluewave.cmap.models.location.GeoCommand;
import mc.bluewave.cmap.models.location.Location;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;

public class AppPrefs
{

    /**
     * Stays null when the constructor receives a null Context; methods that check it then return
     * their default value or skip the write.
     */
    private SharedPreferences prefs;

    private AppPrefs(Context context)
    {
        // get() on a WeakReference made here returns the same object, because the argument is
        // still strongly held by this frame, so pref_context is null only when context itself is
        // null.
        WeakReference<Context> weakContext = new WeakReference<Context>(context) ;
        Context pref_context = (Context)weakContext.get();

        if(pref_context != null)
        {
            prefs = AppUtils.getNamedPreferences(pref_context, "_config.db", true);
        }

    }


    /**
     * Returns a new instance on every call; instances share state only through the underlying
     * preference store and the CmapApplication statics.
     */
    public static AppPrefs create(Context context)
    {
        return new AppPrefs(context);
    }

    // ------ Language Keys -----------------------------------------------------------------------

    public boolean isLanguageStored()
    {
        // The flag key is built from the current language id, so for a language whose getID()
        // returns "FR" it reads "FR_exist"; switching language changes which flag is checked.
        return prefs.getBoolean(getLanguage().getID() + "_exist", false) ;
    }

    public void markLanguageStored()
    {
        if(prefs == null) return ;

        // Written with a direct synchronous commit() rather than AppUtils.commitEditor, so the
        // flag is on disk before this method returns.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(getLanguage().getID() + "_exist", true);
        ed.commit();

        AppUtils.logWithLevel("[Massage]" , "Stored", Log.VERBOSE);
    }

    /**
     * Resolves the language once and caches it in CmapApplication.currentLanguage; later calls return the
     * cache without reading prefs.
     */
    public LN_Key getLanguage()
    {
        // When prefs is null nothing is resolved and the current static is returned as is, which
        // may be null.
        if(prefs != null)
        {
            if(CmapApplication.currentLanguage == null)
            {
                String json = prefs.getString("Language", "");

                if(!TextUtils.isEmpty(json)) {
                    try {
                        SerializerDelegate<LN_Key> D = new SerializerDelegate<>();
                        CmapApplication.currentLanguage = D.fromJson(json, LN_Key.class);
                    } catch (Throwable t) {}
                }
            }


            if(CmapApplication.currentLanguage == null) {
                // Reached when "Language" is absent, empty or unparseable. The default "EN"
                // applies only when the key is absent; a stored empty string is returned as "" and
                // gives new LN_Key(""), and an unparseable string is used as the id.
                String key = prefs.getString("Language", "EN");
                CmapApplication.currentLanguage = new LN_Key(key);
            }

        }

        return CmapApplication.currentLanguage;
    }

    public void storeLanguage()
    {
        // Serializes whatever CmapApplication.currentLanguage holds, so set the static first;
        // getLanguage later reads the result back through its JSON branch.
        if(prefs == null) return ;

        SharedPreferences.Editor ed = prefs.edit();
        SerializerDelegate<LN_Key> D = new SerializerDelegate<>();
        ed.putString("Language", D.toJson(CmapApplication.currentLanguage));

        AppUtils.commitEditor(ed);

        AppUtils.logWithLevel("[language"+ CmapApplication.currentLanguage +"]", "Updated", Log.VERBOSE);
    }

    public String getLocalizedText(String name_key)
    {
        if(prefs  == null) return "";

        // Called for its side effect of filling CmapApplication.currentLanguage, which the lookup below
        // dereferences.
        getLanguage();
        // Stays "EN" when appConfig is null or throws, because the exception is caught here.
        String dLan = "EN";
        try {
            dLan = CmapApplication.appConfig.getDefaultLanguage();
        } catch (Exception ignore) {}

        // Tries "<current id>_<key>" first and then "<default id>_<key>", falling back to "". For
        // example, with current "FR", default "EN" and key "title", it returns "FR_title" if
        // stored, otherwise "EN_title", otherwise an empty string.
        return prefs.getString(CmapApplication.currentLanguage.getID() + "_" + name_key, prefs.getString(dLan + "_" + name_key, ""));
    }

    public void storeLocalizedText(String languageId, String name_key, String value)
    {
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            // The key must follow the same "<languageId>_<name_key>" form that getLocalizedText
            // builds, or the text is never found.
            ed.putString(languageId + "_" + name_key, value);
            AppUtils.commitEditor(ed);
        }
    }

    public ArrayList<Language> getLanguages()
    {
        // Loads only while the static list is null; if nothing is stored or parsing fails, the
        // static stays null and null is returned.
        if (CmapApplication.languages == null)
        {
            try {
                String jLanguages = prefs.getString("languages", "");

                if (!AppUtils.isNullOrEmpty(jLanguages))
                {
                    SerializerDelegate<Language> D = new SerializerDelegate<>();

                    CmapApplication.languages = D.fromJsonList(jLanguages, new TypeToken<ArrayList<Language>>() {}.getType());

                    AppUtils.logWithLevel("[Language List]", "Loaded", Log.VERBOSE);
                }

            } catch (Exception ignore) {

            }
        }

        return CmapApplication.languages;
    }

    public void storeLanguages()
    {

        // A null prefs or a serialization failure raises an exception inside the try and is
        // silently ignored, so nothing is written.
        try {
            SharedPreferences.Editor ed = prefs.edit();
            SerializerDelegate<Language> D = new SerializerDelegate<Language>();

            ed.putString("languages", D.toJsonList(CmapApplication.languages, new TypeToken<ArrayList<Language>>() {}.getType()));

            AppUtils.commitEditor(ed);

            AppUtils.logWithLevel("[Language List]", "Stored", Log.VERBOSE);

        } catch (Exception ignore) {}
    }

    // ------ User Account System -----------------------------------------------------------------

    public User getUser()
    {
        try {

            // Cached after the first successful parse; a missing or unparseable "user" value
            // leaves the static null, so the next call tries prefs again.
            if (CmapApplication.currentUser == null)
            {
                String jUser = prefs.getString("user", "");

                if (!jUser.equals(""))
                {
                    SerializerDelegate<User> D = new SerializerDelegate<User>();
                    CmapApplication.currentUser = D.fromJson(jUser, User.class);
                    AppUtils.logWithLevel("[User]", "Loaded", Log.VERBOSE);
                }
            }

        } catch (Exception ignore) {}

        return CmapApplication.currentUser ;
    }

    public void refreshUserLanguage()
    {
        // Loads the user from the cache or prefs so that a user stored on disk but not yet in
        // memory is also updated.
        getUser();

        if(CmapApplication.currentUser != null) {
            // Copies the resolved language into the user and persists it right away; does nothing
            // when no user is stored.
            CmapApplication.currentUser.setLanguage(getLanguage());
            storeUser();
        }
    }

    public void storeUser()
    {

        try {
            SharedPreferences.Editor ed = prefs.edit();
            SerializerDelegate<User> D = new SerializerDelegate<User>();
            // Writes CmapApplication.currentUser, not a parameter, so callers update the static
            // before calling this.
            ed.putString("user", D.toJson(CmapApplication.currentUser));

            AppUtils.commitEditor(ed);

            AppUtils.logInfo("[User]", "Stored");

        } catch (Exception ignore) { }
    }

    // ------ Credentials Sections ----------------------------------------------------------------

    public boolean isStayConnected()
    {
        // Treats a missing key, or a null prefs, as true, so staying connected is on until
        // storeStayConnected(false) is called.
        return getStayConnected(true);
    }

    /**
     * Reads the "loggin" key and also overwrites CmapApplication.loginName with it.
     * getStoredLogin reads the same key without touching the static.
     */
    public String getLoginName()
    {
        CmapApplication.loginName = prefs != null ? prefs.getString("loggin", "") : "";
        return CmapApplication.loginName;
    }

    public String getStoredLogin() { return prefs != null ? prefs.getString("loggin", "") :"" ; }

    public String getPassword()
    {
        // A non-empty in-memory password wins over the stored one, so a password set on the static
        // is returned even before storeCredentials has run.
        if(prefs != null && AppUtils.isNullOrEmpty(CmapApplication.loginPassword)) {
            CmapApplication.loginPassword = prefs.getString("password", "");
        }

        return CmapApplication.loginPassword ;
    }

    public boolean isBiometricAuth()
    {
        if(prefs != null)
        {
            return prefs.getBoolean("biometric_auth", false) ;
        }
        else
        {
            return false ;
        }
    }

    /**
     * Unlike getPassword, this overwrites both statics with the stored values unconditionally,
     * discarding any in-memory changes.
     */
    public void loadCredentials()
    {
        if(prefs != null)
        {
            CmapApplication.loginName = prefs.getString("loggin", "");
            CmapApplication.loginPassword = prefs.getString("password", "");
        }
    }

    /**
     * Persists CmapApplication.loginName under "loggin" and CmapApplication.loginPassword under
     * "password".
     */
    public synchronized void storeCredentials()
    {
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("loggin", CmapApplication.loginName);
            ed.putString("password", CmapApplication.loginPassword);

            AppUtils.commitEditor(ed);
            AppUtils.logWithLevel("[Credentials]", "Stored", Log.VERBOSE);
        }
    }

    public void storeBiometricAuth(boolean _auth)
    {
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            // Defaults to false in isBiometricAuth until this has been called with true.
            ed.putBoolean("biometric_auth", _auth);
            AppUtils.commitEditor(ed);
            AppUtils.logWithLevel("[Biometric Authentication]", "Stored", Log.VERBOSE);
        }
    }

    // ------ Keychain Section --------------------------------------------------------------------

    public ArrayList<KeyChainsStore> getKeyChains()
    {
        try {
            // Unlike most getters this reads prefs on every call and replaces the static list
            // whenever stored data exists; with no stored data it returns the existing static
            // unchanged.
            String jCerts = prefs.getString("certs", "");

            if(!AppUtils.isNullOrEmpty(jCerts)) {
                SerializerDelegate<KeyChainsStore> D = new SerializerDelegate<>();
                CmapApplication.keyChains = D.fromJsonList(jCerts, new TypeToken<ArrayList<KeyChainsStore>>() {}.getType());
            }

        } catch (Exception ignore) {}

        return CmapApplication.keyChains ;
    }

    public void storeKeyChains()
    {
        try {
            SharedPreferences.Editor ed = prefs.edit();
            SerializerDelegate<KeyChainsStore> D = new SerializerDelegate<>();

            // Serializes the whole static list, so the stored "certs" value is replaced rather
            // than merged.
            ed.putString("certs", D.toJsonList(CmapApplication.keyChains, new TypeToken<ArrayList<KeyChainsStore>>() {}.getType()));

            AppUtils.commitEditor(ed);

            AppUtils.logWithLevel("[cert List]", "Stored", Log.VERBOSE);

        } catch (Exception ignore) { }
    }

    // ------ Web Cache Section -------------------------------------------------------------------

    public boolean isWebCacheEnabled()
    {
        // False when prefs is null or the flag was never stored.
        return prefs != null && prefs.getBoolean("web_cache", false);
    }

    public void storeWebCache(boolean enabled)
    {
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("web_cache", enabled);
            AppUtils.commitEditor(ed);
        }
    }

    // ------ On background Section ---------------------------------------------------------------

    public boolean isFromBackground()
    {
        if(prefs != null)
        {
            // Defaults to false when the flag was never written.
            boolean from_bg = prefs.getBoolean("from_bg", false);
            AppUtils.logDebug("[isBackground]", "Get:: " + from_bg);

            return from_bg;
        }
        return false;
    }

    public void storeFromBackground(boolean value)
    {
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("from_bg", value);
            // Synchronous commit(), so the flag is on disk before this method returns.
            ed.commit();

            AppUtils.logWithLevel("[app on Bg]", "Stored:" + value, Log.VERBOSE);
        }
    }

    // ------ User Logged out ---------------------------------------------------------------------

    public boolean isLoggedOut()
    {
        // Defaults to false, so a fresh install does not count as logged out.
        return prefs != null && prefs.getBoolean("logout", false);
    }

    public void storeLogout(boolean status)
    {
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("logout", status);

            AppUtils.commitEditor(ed);
        }
    }

    // ------ App Config --------------------------------------------------------------------------

    public synchronized ApplicationConfig getConfig()
    {
        try {

            if(CmapApplication.appConfig == null)
            {
                String jConfig = prefs.getString("config", "");

                if(!jConfig.equals("")) {
                    SerializerDelegate<ApplicationConfig> D = new SerializerDelegate<>();
                    CmapApplication.appConfig = D.fromJson(jConfig, ApplicationConfig.class);

                    AppUtils.logWithLevel("[Config]", "loaded", Log.VERBOSE);
                }

            }

        } catch (Exception ignore) { }

        return CmapApplication.appConfig ;
    }

    public void storeConfig()
    {
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            SerializerDelegate<ApplicationConfig> D = new SerializerDelegate<>();

            // Writes the static config, so a config received elsewhere is assigned to
            // CmapApplication.appConfig first and then stored here.
            ed.putString("config", D.toJson(CmapApplication.appConfig));
            AppUtils.commitEditor(ed);

            AppUtils.logWithLevel("[Config]", "Stored", Log.VERBOSE);
        }
    }

    public int getVersionCode()
    {
        // Returns 1 when no version code was ever stored.
        return prefs.getInt("versionCode", 1);
    }

    public void storeVersionCode(int code)
    {
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("versionCode", code);
            AppUtils.commitEditor(ed);

            AppUtils.logWithLevel("[Version]", "Stored", Log.VERBOSE);
        }
    }

    // ------ App Licences ------------------------------------------------------------------------

    public void storeLicenses()
    {
        try {
            SharedPreferences.Editor ed = prefs.edit();
            SerializerDelegate<License> D = new SerializerDelegate<License>();

            // Only writes CmapApplication.licenses; serialization errors, or a null prefs, are
            // swallowed and nothing is stored.
            ed.putString("licenses", D.toJsonList(CmapApplication.licenses, new TypeToken<ArrayList<License>>() {}.getType()));

            AppUtils.commitEditor(ed);

            AppUtils.logWithLevel("[licenses]", "Stored", Log.VERBOSE);
        } catch (Exception ignore) { }
    }

    // ------ Document Notif ----------------------------------------------------------------------

    public ArrayList<DocumentNotification> getDocumentNotifications()
    {
        try {
            // Not cached: each call parses a new list from prefs, and the caller gets null when
            // nothing is stored or parsing fails.
            String jDocNotifs = prefs.getString("document_notifs", "");

            if(!AppUtils.isNullOrEmpty(jDocNotifs)) {
                SerializerDelegate<DocumentNotification> D = new SerializerDelegate<>();
                return D.fromJsonList(jDocNotifs, new TypeToken<ArrayList<DocumentNotification>>() {}.getType());
            }

        } catch (Exception ignore) {}

        return null;
    }

    public void storeDocumentNotifications(ArrayList<DocumentNotification> notifications)
    {
        try {
            SharedPreferences.Editor ed = prefs.edit();
            SerializerDelegate<DocumentNotification> D = new SerializerDelegate<>();

            // Takes the list as a parameter instead of reading a static, and replaces the whole
            // stored list.
            ed.putString("document_notifs", D.toJsonList(notifications, new TypeToken<ArrayList<DocumentNotification>>() {}.getType()));
            AppUtils.commitEditor(ed);

            AppUtils.logWithLevel("[Doc Notif Counter]", "Stored", Log.VERBOSE);
        } catch (Exception ignore) {}
    }

    // ------ App Preferences ---------------------------------------------------------------------

    public SettingList getSettings()
    {
        try {
            // Loaded once into CmapApplication.settings; later calls return the in-memory object
            // even if prefs changed.
            if(CmapApplication.settings == null)
            {
                String sSetting = prefs.getString("settings", "");
                if(!AppUtils.isNullOrEmpty(sSetting))
                {
                    SerializerDelegate<SettingList> D = new SerializerDelegate<>();
                    CmapApplication.settings = D.fromJson(sSetting, SettingList.class);
                    AppUtils.logWithLevel("[User Settings]", "Loaded", Log.VERBOSE);
                }
            }
        } catch (Exception ignore) { }

        return CmapApplication.settings;
    }

    public void storeSettings()
    {
        // Skips the write when the static is null, so the previously stored "settings" value
        // remains on disk.
        if(CmapApplication.settings != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            SerializerDelegate<SettingList> D = new SerializerDelegate<>();

            ed.putString("settings", D.toJson(CmapApplication.settings));
            AppUtils.commitEditor(ed);

            AppUtils.logWithLevel("[Preferences]", "Stored", Log.VERBOSE);
        }
    }

    public Boolean getStayConnected(boolean _default)
    {
        // Returns the caller's default both when prefs is null and when the key is missing, so the
        // boxed result is never null here.
        return prefs != null ? prefs.getBoolean("stay_connected", _default) : _default;
    }

    public void storeStayConnected(boolean enable)
    {
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("stay_connected", enable);
            AppUtils.commitEditor(editor);
            AppUtils.logWithLevel("[Session Remember]", "Stored", Log.VERBOSE);
        }
    }

    /**
     * Empty string when no policy was stored or prefs is null.
     */
    public String getPasswordPolicy() { return prefs != null ? prefs.getString("password_policy", "") : ""; }

    public void storePasswordPolicy(String value)
    {
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("password_policy", value);
            AppUtils.commitEditor(ed);
        }
    }

    // ------ Environment -------------------------------------------------------------------------

    public void storeEnvironment()
    {
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            // Both values go in one commit, so "cName" and "base_url" are updated together.
            ed.putString("cName", CmapApplication.environmentLabel);
            ed.putString("base_url", CmapApplication.baseUrl);
            AppUtils.commitEditor(ed);
            AppUtils.logInfo("[Environment]", "Stored");
        }
    }

    public String getBaseUrl()
    {
        // Cached once non-null. The value comes from "base_url", which storeEnvironment fills from
        // CmapApplication.baseUrl.
        if(CmapApplication.baseUrl == null) CmapApplication.baseUrl = prefs.getString("base_url", "") ;

        AppUtils.logInfo("[EnvBaseUrl]" , CmapApplication.baseUrl + "");

        return CmapApplication.baseUrl;
    }

    public String getEnvLabel()
    {
        if(prefs != null)
        {
            // Cached once non-null. The value comes from "cName", which storeEnvironment fills
            // from CmapApplication.environmentLabel.
            if(CmapApplication.environmentLabel == null) CmapApplication.environmentLabel = prefs.getString("cName" , "") ;

            AppUtils.logInfo("[EnvLabel]" , CmapApplication.environmentLabel + "");
        }

        return CmapApplication.environmentLabel;
    }

    /**
     * Reads "cName" directly without touching CmapApplication.environmentLabel, so it shows the
     * stored value even when the cached label differs.
     */
    public String getStoredEnvLabel()
    {
        return prefs.getString("cName", "");
    }

    // ------ GEOLOCATION -------------------------------------------------------------------------

    public GeoCommand getGeoCommand()
    {
        try {

            // Parsed only while the static is null, so a stored command is read at most once per
            // process unless the static is reset.
            if(CmapApplication.geoCommand == null) {

                String jData = prefs.getString("cmd_geo", "");
                if(!AppUtils.isNullOrEmpty(jData)) {

                    SerializerDelegate<GeoCommand> D = new SerializerDelegate<>();
                    CmapApplication.geoCommand = D.fromJson(jData, GeoCommand.class);

                    AppUtils.logWithLevel("[Location Cmd]", "Loaded", Log.VERBOSE);
                }
            }

        } catch (Exception ignore) {}

        return CmapApplication.geoCommand ;
    }

    public void storeGeoCommand()
    {
        // A null static skips the write, leaving any earlier "cmd_geo" value stored.
        if(CmapApplication.geoCommand != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            SerializerDelegate<GeoCommand> D = new SerializerDelegate<>();

            ed.putString("cmd_geo", D.toJson(CmapApplication.geoCommand));
            AppUtils.commitEditor(ed);

            AppUtils.logWithLevel("[Location Cmd]", "Stored", Log.VERBOSE);
        }
    }

    public ArrayList<Categorie> getCategories()
    {
        try {
            // Cached like the other lazy getters; null is returned when "geo_data" is missing or
            // cannot be parsed.
            if(CmapApplication.categories == null)
            {
                String jData = prefs.getString("geo_data", "");
                if(!AppUtils.isNullOrEmpty(jData))
                {
                    SerializerDelegate<Categorie> D = new SerializerDelegate<>();
                    CmapApplication.categories = D.fromJsonList(jData, new TypeToken<ArrayList<Categorie>>() {}.getType());
                    AppUtils.logWithLevel("[Position Data]", "Loaded", Log.VERBOSE);
                }
            }

        } catch (Exception ignore) {}

        return CmapApplication.categories ;
    }

    public void storeCategories()
    {
        // A null or empty list returns early, so emptying the categories in memory does not erase
        // "geo_data"; use clearLocationData to remove it.
        if(CmapApplication.categories == null || CmapApplication.categories.isEmpty()) return ;

        SharedPreferences.Editor ed = prefs.edit();
        SerializerDelegate<Categorie> D = new SerializerDelegate<>();

        ed.putString("geo_data", D.toJsonList(CmapApplication.categories, new TypeToken<ArrayList<Categorie>>() {}.getType()));
        AppUtils.commitEditor(ed);

        AppUtils.logWithLevel("[Position Data]", "Stored", Log.VERBOSE);
    }

    public ArrayList<Location> getLocations()
    {
        try {

            // Loaded only while the static is null, so changes made directly to "locations" in
            // prefs are not seen after the first load.
            if (CmapApplication.locations == null) {

                String JData = prefs.getString("locations", "");

                if (!AppUtils.isNullOrEmpty(JData)) {
                    SerializerDelegate<Location> D = new SerializerDelegate<>();
                    CmapApplication.locations = D.fromJsonList(JData, new TypeToken<ArrayList<Location>>() {}.getType());
                    AppUtils.logWithLevel("[Location points]", "Loaded", Log.VERBOSE);
                }
            }

        } catch (Exception ignore) { }

        return CmapApplication.locations ;
    }

    public void storeLocations()
    {
        try {

            SharedPreferences.Editor ed = prefs.edit();
            SerializerDelegate<Location> D = new SerializerDelegate<>();

            ed.putString("locations", D.toJsonList(CmapApplication.locations, new TypeToken<ArrayList<Location>>() {}.getType()));
            AppUtils.commitEditor(ed);

            AppUtils.logWithLevel("[Location points]", "Stored", Log.VERBOSE);

        } catch (Throwable ignore) {}
    }

    public void clearLocationData()
    {
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            // Removes the three geolocation keys in one commit but leaves
            // CmapApplication.geoCommand, categories and locations untouched, so the cached
            // getters keep returning the in-memory values until those statics are reset.
            ed.remove("cmd_geo");
            ed.remove("geo_data");
            ed.remove("locations");

            AppUtils.commitEditor(ed);
        }
    }

    // ------ GetStart Document -------------------------------------------------------------------

    public ArrayList<GetStartedDocument> getGetStartedDocuments()
    {
        try {
            // Parsed once into the static and cached; null is returned when "getStartedLoaded" is
            // absent or cannot be parsed.
            if(CmapApplication.getStartedDocuments == null)
            {
                String jData = prefs.getString("getStartedLoaded", "");
                if(!AppUtils.isNullOrEmpty(jData))
                {
                    SerializerDelegate<GetStartedDocument> D = new SerializerDelegate<GetStartedDocument>();
                    CmapApplication.getStartedDocuments = D.fromJsonList(jData, new TypeToken<ArrayList<GetStartedDocument>>() {}.getType());
                    AppUtils.logWithLevel("[StartDocument]", "Loaded:", Log.VERBOSE);
                }
            }
        } catch (Exception ignore) { }

        return CmapApplication.getStartedDocuments ;
    }

    public void storeGetStartedDocuments()
    {
        try {
            SharedPreferences.Editor ed = prefs.edit();
            SerializerDelegate<GetStartedDocument> D = new SerializerDelegate<GetStartedDocument>();

            ed.putString("getStartedLoaded", D.toJsonList(CmapApplication.getStartedDocuments, new TypeToken<ArrayList<GetStartedDocument>>() {}.getType()));
            AppUtils.commitEditor(ed);

            AppUtils.logInfo("[StartDocument]", "Stored:");

        } catch (Exception | OutOfMemoryError ignore) {}
    }

    // ------ Web Cookies -------------------------------------------------------------------------

    public String getCookies()
    {
        try {

            // An empty static triggers a fresh read on every call, so after clearCookies each call
            // reads prefs again and gets "".
            if(AppUtils.isNullOrEmpty(CmapApplication.cookies))
            {
                String cookie_2 = prefs.getString("cookies" , "");
                if(TextUtils.isEmpty(cookie_2))
                {
                    CmapApplication.cookies = "";
                }
                else
                {
                    // The decode flags match those used when encoding in storeCookies; if decoding
                    // throws, the static keeps its previous value.
                    CmapApplication.cookies = new String(Base64.decode(cookie_2, Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
                }
            }

        } catch (Exception ignore) {}

        AppUtils.logDebug("[cookies]", "Get");
        return CmapApplication.cookies ;
    }

    public void storeCookies(String cookies)
    {
        // The static is updated before any check, so in-memory cookies change even when prefs is
        // null or isWebLogin is false.
        CmapApplication.cookies = cookies ;
        try {

            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();

                // Cookies reach disk only while isWebLogin is true; otherwise "" is stored, so a
                // restart yields no cookies.
                String cookie_2 = CmapApplication.isWebLogin ? CmapApplication.cookies : "";

                // Encodes the UTF-8 bytes with NO_PADDING|NO_WRAP, which getCookies reverses; an
                // empty value is stored as "" without encoding.
                if(!TextUtils.isEmpty(cookie_2)) cookie_2 = Base64.encodeToString(cookie_2.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP) ;

                ed.putString("cookies", cookie_2);
                AppUtils.commitEditor(ed);

                AppUtils.logInfo("[cookies]", "Save");
            }

        } catch (Exception ignore){ }
    }

    public void clearCookies()
    {
        // Empties both the in-memory cookies and the stored value, because storeCookies writes ""
        // whatever isWebLogin says.
        storeCookies("");
    }

    // ------ Application Data --------------------------------------------------------------------

    public void clearAll()
    {
        //Clear buffered data
        CmapApplication.licenses = null ;
        // Statics not reset here, such as languages, settings, keyChains, geoCommand, categories,
        // locations and cookies, keep their values, so their getters can still return in-memory
        // data after the store is wiped.
        CmapApplication.environmentLabel = null ;
        CmapApplication.baseUrl = null ;
        CmapApplication.appConfig = null ;
        CmapApplication.currentLanguage = null ;
        CmapApplication.currentUser = null ;
        CmapApplication.loginName = "";
        CmapApplication.loginPassword = "";
        CmapApplication.sideMenuButton = null ;
        CmapApplication.splashDrawable = null ;
        CmapApplication.actionsContentView = null ;
        CmapApplication.sideMenuReady = false ;
        CmapApplication.getStartedDocuments = null ;

        HttpRequestManager.clearContexts();
        HttpRequestManager.clearCachedLists();
        CmapApplication.currentRequestUrl = null;

        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            // clear() removes every key in "_config.db", including localized texts, credentials,
            // flags and the version code, and commit() writes this synchronously.
            ed.clear();
            ed.commit();
        }

        AppUtils.logInfo("[Stored Data]", "All Cleared:");
    }
}
