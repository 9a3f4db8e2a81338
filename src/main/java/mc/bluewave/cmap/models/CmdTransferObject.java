/*
 * Bundles what one command run works with: context, fragment, extras bundle, WebView, the decoded
 * link, the navigation flag and document metadata. Callers read these through plain accessors.
 * After construction, only the context, the header flag and the public MethodsWrapper callback can
 * be changed. The callback is attached through setMethodsWrapper or by assigning methodWrp
 * directly.
 */
package mc.bluewave.cmap.models;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import mc.bluewave.cmap.tools.AppUtils;

public class CmdTransferObject {
    public MethodsWrapper methodWrp;
    private String documentBaseUrl, url,
            documentTitle = "", documentTag = "", documentVersion = "";
    private Context context;
    private Fragment fragment;
    private Bundle extrasArguments;
    private WebView web;
    private boolean nav;

    /**
     * Starts true until isHeaderVisible(boolean) is called.
     */
    private boolean isHeaderVisible = true;


    /**
     * url must be non-null, because replace is called on it before decoding. Every other argument
     * is stored as given.
     */
    public CmdTransferObject(Context context, Fragment fragment, Bundle extrasArguments,
                             WebView web, String url, boolean nav,
                             String documentBaseUrl, String documentVersion, String documentTitle, String documentTag) {

        this.context = context;
        this.fragment = fragment;
        this.extrasArguments = extrasArguments;
        this.web = web;
        // Stored URL-decoded, so url() and cmdParameters() see "{" where the link carried "%7B".
        // A literal "+" stays (tel:+377...). A malformed escape keeps the value passed in.
        this.url = AppUtils.safeUrlDecode(url.replace("+", "%2B"), "UTF-8");
        this.documentBaseUrl = documentBaseUrl;
        this.documentTitle = documentTitle;
        this.documentTag = documentTag;
        this.documentVersion = documentVersion;
        this.nav = nav;
    }

    /**
     * Returns the decoded URL from its first "{" to the end; for example, "run{\"a\":1}" gives
     * "{\"a\":1}". With no "{", indexOf gives -1, substring throws, and the catch falls through to
     * "".
     */
    public String cmdParameters() {
        try {
            return url.substring(url.indexOf("{"));
        } catch (Exception ex) {
        }
        return "";

    }

    public Context cxt() {
        return context;
    }

    public void cxt(Context cxt){
        context = cxt;
    }


    public String documentBaseUrl() {
        return documentBaseUrl;
    }

    public String documentTag() {
        return documentTag;
    }

    public String documentTitle() {
        return documentTitle;
    }

    public Bundle extras() {
        return extrasArguments;
    }

    public Fragment fragment() {
        return fragment;
    }

    /**
     * The argument is stored directly as the visible flag, so passing true makes isHeaderVisible()
     * return true.
     */
    public void isHeaderVisible(boolean gone) {
        this.isHeaderVisible = gone;
    }

    public boolean isHeaderVisible() {
        return isHeaderVisible;
    }

    public boolean isNav() {
        return nav;
    }

    public void setMethodsWrapper(MethodsWrapper mw) {
        this.methodWrp = mw;
    }

    public String url() {
        return url;
    }

    public WebView web() {
        return web;
    }

    public interface MethodsWrapper {
        void onFinish();
    }
}
