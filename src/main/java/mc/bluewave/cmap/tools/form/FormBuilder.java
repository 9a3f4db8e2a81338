package mc.bluewave.cmap.tools.form;

import android.content.Context;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.models.MessageIDs;
import mc.bluewave.cmap.models.form.FormModel;
import mc.bluewave.cmap.models.form.UploadFormModel;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.http.HttpHelper;

/**
 * Forms posted from pages (__cmap.post): each entry's data is POSTed as JSON to its url,
 * dependencies first. A form that cannot be sent now is kept in the catalog store ("forms") and
 * uploaded when the connection comes back or after the next login; forms older than their
 * expiration are dropped.
 */
public class FormBuilder {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Object LOCK = new Object();

    private final Context context;
    private final AppPrefs prefs;

    public FormBuilder(Context context) {
        this.context = context;
        this.prefs = AppPrefs.create(context);
    }

    /**
     * Sends the form when online, otherwise (or when sending fails) queues it. Returns false when
     * the form has nothing to send, or could neither be sent nor saved. Runs on the JS bridge
     * thread.
     */
    public boolean processForm(UploadFormModel form) {
        // Parse leaves the url and data empty when the last entry had none: nothing to send or save.
        if (AppUtils.isNullOrEmpty(form.Url()) || form.Data() == null) {
            return false;
        }
        if (HttpRequestManager.isNetworkAvailable(context) && send(form)) {
            return true;
        }
        synchronized (LOCK) {
            CatalogStore store = new CatalogStore(context);
            ArrayList<UploadFormModel> forms = store.loadForms();
            if (forms == null) {
                forms = new ArrayList<>();
            }
            forms.add(form);
            return store.storeForms(forms);
        }
    }

    /**
     * The reply handed back to the page: {"complete": …, "message": localized saved/error text}.
     */
    public String buildResult(boolean complete) {
        String message = AppUtils.getLocalizedString(context, prefs,
                complete ? MessageIDs.FormSavedSuccessMsg : MessageIDs.FormSavedErrorMsg);
        JSONObject result = new JSONObject();
        try {
            result.put("complete", complete);
            result.put("message", message == null ? "" : message);
        } catch (JSONException ignored) {
        }
        return result.toString();
    }

    /**
     * After login: uploads what was queued while offline, when the network is there.
     */
    public static void build(Context context) {
        if (HttpRequestManager.isNetworkAvailable(context)) {
            uploadPendingForms(context);
        }
    }

    /**
     * Uploads the queued forms of the current user in the background; sent and expired forms
     * leave the queue, the others stay for the next try.
     */
    public static void uploadPendingForms(final Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    CatalogStore store = new CatalogStore(appContext);
                    ArrayList<UploadFormModel> forms = store.loadForms();
                    if (forms == null || forms.isEmpty()) {
                        return;
                    }
                    if (CmapApplication.currentUser == null) {
                        AppPrefs.create(appContext).getUser();
                    }
                    String userId = CmapApplication.currentUser == null ? null : CmapApplication.currentUser.getUserId();
                    long now = System.currentTimeMillis();
                    Iterator<UploadFormModel> it = forms.iterator();
                    while (it.hasNext()) {
                        UploadFormModel form = it.next();
                        if (now > form.CreationTime() + form.ExpirationDate()) {
                            it.remove();
                        } else if (userId != null && userId.equals(form.UserId()) && send(form)) {
                            it.remove();
                        }
                    }
                    store.storeForms(forms);
                    AppUtils.logInfo("[Form List]", "Pending: " + forms.size());
                }
            }
        }, "FormUpload").start();
    }

    /**
     * Empties the queue (used when the catalog data is truncated).
     */
    public static void clearForms(CatalogStore store) {
        synchronized (LOCK) {
            store.storeForms(new ArrayList<UploadFormModel>());
        }
    }

    private static boolean send(UploadFormModel form) {
        if (form.Dependencies() != null) {
            for (FormModel dependency : form.Dependencies()) {
                if (!post(dependency)) {
                    return false;
                }
            }
        }
        return post(form);
    }

    /**
     * True for a 2xx reply with a body that does not ask for a login. The local replies HttpHelper
     * makes for cmd: redirects and SSL errors have no body.
     */
    private static boolean post(FormModel form) {
        Response response = HttpHelper.post(form.Url(), RequestBody.create(JSON, form.Data().toString()));
        if (response == null || response.body() == null) {
            return false;
        }
        try {
            String reply = response.body().string();
            return response.isSuccessful() && !reply.contains("cmd:authenticate") && !reply.contains("cmd:login");
        } catch (IOException e) {
            return false;
        } finally {
            HttpHelper.closeBody(response.body());
        }
    }
}
