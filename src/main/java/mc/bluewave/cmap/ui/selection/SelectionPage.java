/*
 * Holds the shared state and views of the selection screen that ListPage and SpinnerPage build on.
 * bindViews looks up the splash, container, title, progress and splash-text views, and must run
 * before applyTitle or showLoading use them. The public flags and indices record which license and
 * environment are chosen and whether a step back is possible; subclasses and the activity read and
 * write them directly. Results reach the hosting activity only when it implements
 * SelectionListener.
 */
package mc.bluewave.cmap.ui.selection;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.titlebar.FontUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Description : Selection page (Spinner or List).<br/>
 * Two subclasses for list and spinner views.
 *
 */
public class SelectionPage {

    /**
     * When true, only the first license's environments are offered, with no license step.
     */
    public boolean environmentsMode = false;
    public boolean canGoBack = false;
    public boolean autoSelect = false;
    public boolean pendingSelection = false;
    /**
     * In SpinnerPage both indices hold spinner positions, where 0 is the prompt row, so
     * licenseIndex n refers to licenses.get(n - 1).
     */
    public int licenseIndex = 0;
    public int environmentIndex = 0;
    /**
     * Matched in SpinnerPage.refresh to preselect an environment when autoSelect is set.
     */
    public String selectedCountry;
    protected final Activity activity;
    protected AppPrefs settings;
    protected View splashView;
    protected View selectionContainer;
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView splashText;


    public SelectionPage(Activity _activity, AppPrefs _appSettings) {
        activity = _activity;
        settings = _appSettings;
    }

    public void bindViews() {
        splashView = activity.findViewById(R.id.splash);
        selectionContainer = activity.findViewById(R.id.selectionContainer);
        titleView = (TextView) activity.findViewById(R.id.countryTitle);
        progressBar = (ProgressBar) activity.findViewById(R.id.progressbar);
        splashText = (TextView) activity.findViewById(R.id.splashtext);
    }

    /**
     * Switches from the loading view to the selection view: it sets the background, the title
     * text, color, pixel size and optional font, then shows the container and hides the progress
     * bar and splash text.
     */
    protected void applyTitle(int textSizeId) {

        splashView.setBackgroundColor(CmapApplication.countryScreenBackgroundColor);

        // A non-empty CmapApplication.countryScreenTitle replaces the localized title text.
        String title = AppUtils.isNullOrEmpty(CmapApplication.countryScreenTitle) ? AppUtils
                .getLocalizedString(activity, settings, "L_DomainChoose_Text")
                : CmapApplication.countryScreenTitle;

        TitleBarStyler.styleTitle(titleView, title, CmapApplication.countryTitleColor,
                activity.getResources()
                        .getDimensionPixelSize(textSizeId));

        if (!AppUtils.isNullOrEmpty(CmapApplication.countryTitleFont)) {
            titleView.setTypeface(FontUtils.loadTypeface(activity, CmapApplication.countryTitleFont));
        }

        // A negative resource id leaves the container background unchanged.
        if (CmapApplication.countryBackgroundResId > -1) {
            selectionContainer.setBackgroundResource(CmapApplication.countryBackgroundResId);
        }

        selectionContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        splashText.setVisibility(View.GONE);
    }

    public void setEnvironmentsMode(boolean _form) {
        environmentsMode = _form;
    }

    /**
     * Counterpart of applyTitle: hides the keyboard and title and shows the localized initializing
     * text with the progress bar. The container is not hidden here; subclasses hide their own list
     * or spinner.
     */
    public void showLoading() {
        AppUtils.hideKeyboard(activity);
        titleView.setVisibility(View.GONE);
        splashText.setTextColor(CmapApplication.loadingTextColor);
        splashText.setText(AppUtils.getLocalizedString(activity, settings, "L_Initializing_Text"));
        splashText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the selection by sending an empty label and URL to the listener. It always returns
     * true, so subclasses decide whether to call it.
     */
    public boolean goBack() {
        canGoBack = false;
        environmentIndex = 0;
        licenseIndex = 0;
        if (activity instanceof SelectionListener) {
            ((SelectionListener) activity).onSelected("", "");
        }
        return true;
    }

    /**
     * Empty hook; SpinnerPage overrides it to preselect an environment.
     */
    public void refresh() {

    }

    /**
     * onSelected can fire several times before onDone, including with empty strings on goBack;
     * onDone(true) means the list could not be built.
     */
    public interface SelectionListener {
        void onSelected(String environment, String environmentUrl);

        void onDone(boolean hasError);
    }

}
