/*
 * Decides which location screen to open and runs the checks that come before it: network, location
 * permission, enabled location providers and, for list and tab screens, a category fetch.
 * onActivityCreated sets mode from the shared geo command, and onResume starts the chain while
 * firstLoad is true. LocationPermissions calls back into checkLocation or the denial handlers, and
 * a category reply reaches onMessage through the handler, where startMode opens the screen. Most
 * finishing paths go through showMessage, which stops the worker, drops queued messages and clears
 * firstLoad so later resumes skip the chain. The errorShown flag, set there, makes the fragment
 * non-interactive.
 */
package mc.bluewave.cmap.fragments.details;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mc.bluewave.cmap.R;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.e.ActivityCallbacks;
import mc.bluewave.cmap.e.FragmentActivityCallbacks;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.SessionManager;
import mc.bluewave.cmap.tools.WeakHandlerFactory;
import mc.bluewave.cmap.tools.location.LocationUtils;
import mc.bluewave.cmap.tools.permission.GpsPermission;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public class MapDispatchFragment extends Fragment implements ActivityCallbacks, WeakHandlerFactory.MessageListener
{
    /**
     * Preferences created in onCreate and read by nearly every step; onDestroy sets them to null.
     */
    private AppPrefs dataSource;

    /**
     * Holds "MAP", "TAB" or "LIST"; it stays "MAP" until resolveMode runs.
     */
    private String mode = "MAP";
    private Handler handler;
    /**
     * Set by the category request in checkLocation and passed to AppUtils.stopHandlerThread
     * whenever loading ends.
     */
    private BackgroundLooperThread dataWorker;

    private RelativeLayout rootLayout;
    private TextView progressText;
    private ProgressBar progressBar;

    /**
     * Becomes true the first time showMessage displays a message and is never reset here, so
     * isInteractive stays false from then on.
     */
    private boolean errorShown = false;
    private boolean fromFlipView = false;
    /**
     * While true, each onResume runs the network and permission checks again; showMessage and
     * onDestroy clear it.
     */
    private boolean firstLoad = true;

    /**
     * Runs after the category fetch succeeds. "TAB" opens nearby locations, "LIST" opens the
     * location screen for the geo command's destination, and any other mode falls through to the
     * map. The tab and list branches call showMessage(false, "") first, which hides progress and
     * clears firstLoad without showing an error.
     */
    private void startMode()
    {
        AnalyticsTracker.trackGeolocation(getActivity(), dataSource);

        if (mode.equalsIgnoreCase("TAB"))
        {
            showMessage(false, "");
            AppUtils.openNearbyLocations(getActivity(), dataSource, this);
        }
        else if (mode.equalsIgnoreCase("LIST"))
        {
            showMessage(false, "");
            AppUtils.openLocation(getActivity(), this, dataSource, CmapApplication.geoCommand.getDestination());
        }
        else
        {
            CmapApplication.geoCommand.setShouldRemoveCategories(false);
            loadMap();
        }
    }

    private void resolveMode()
    {
        // Matching ignores case. For example, destination "Brands" gives "LIST". An unknown
        // destination gives "MAP" when the command has parameters and "TAB" otherwise.
        if (CmapApplication.geoCommand.getDestination().equalsIgnoreCase("map"))
            mode = "MAP";
        else if (CmapApplication.geoCommand.getDestination().equalsIgnoreCase("tabs"))
            mode = "TAB";
        else if (CmapApplication.geoCommand.getDestination().equalsIgnoreCase("categories")
                || CmapApplication.geoCommand.getDestination().equalsIgnoreCase("subcategories")
                || CmapApplication.geoCommand.getDestination().equalsIgnoreCase("brands"))
            mode = "LIST";
        else if (CmapApplication.geoCommand.hasParameters())
            mode = "MAP";
        else
            mode = "TAB";
    }

    private void loadMap()
    {
        CmapApplication.isStarted = true;
        // Hides progress, stops any worker and clears firstLoad without displaying a message.
        showMessage(false, "");

        // after an error was shown, opening from the flip view marks loading as completed
        if (errorShown && getActivity() instanceof FragmentActivityCallbacks)
        {
            CmapApplication.isCompleted = true;
        }

        AppUtils.openMapFragment(getActivity(), dataSource, this);
    }

    private Handler createHandler()
    {
        // The handler is also kept in the field. It is built through WeakHandlerFactory with this
        // fragment as the MessageListener, and its onMessage reads the replies.
        handler = WeakHandlerFactory.createHandler(this);
        return handler;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created here because onCreateView styles the views from it.
        this.dataSource = AppPrefs.create(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.map_controller_fragment, container, false);

        // setup components
        TitleBarStyler.styleBackgroundColor(dataSource, rootLayout);

        progressBar = (ProgressBar) rootLayout.findViewById(R.id.progress);
        progressText = (TextView) rootLayout.findViewById(R.id.progress_text);

        progressText.setText(AppUtils.getLocalizedString(getActivity(), dataSource, "L_Loading_Text"));
        progressText.setTextColor(CmapApplication.loadingTextColor);
        TitleBarStyler.autoFitText(progressText);

        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // only continue when the preferences are available
        if (AppUtils.isConfigured(dataSource))
        {
            // read whether we were opened from the flip view
            Bundle extras = getArguments();
            if (extras != null)
                fromFlipView = extras.getBoolean("fromFlipView", false);

            // Called before resolveMode, which reads CmapApplication.geoCommand.
            dataSource.getGeoCommand();
            resolveMode(); // resolve the mode on initial creation
        }
        else
        {
            SessionManager.redirectToLogin(getActivity());
        }
    }

    /**
     * Handled in two tiers. If the permission is still missing and no rationale may be shown, the
     * never-ask-again path runs whatever the request code. Otherwise LocationPermissions checks
     * for request code 0 and either goes on to checkLocation or reports a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // permission neither granted nor askable again
        if (!PermissionUtils.hasSelfPermissions((Context) getActivity(), GpsPermission.gpsPermissions)
                && !PermissionUtils.shouldShowRequestPermissionRationale(getActivity(), GpsPermission.gpsPermissions))
        {
            onGpsPermissionNeverAskAgain();
        }
        else
        {
            LocationPermissions.onPermissionResult(this, requestCode, grantResults);
        }
    }

    /**
     * LocationPermissions calls this when a rationale should be shown. Its callback requests the
     * permission on proceed and reports a denial on cancel. The Runnable handed to GpsPermission
     * hides progress and shows the localized rationale text in the fragment.
     */
    void requestGpsPermission(PermissionRequest callback)
    {
        GpsPermission.requestGpsPermission(getActivity(), dataSource, callback, new Runnable()
        {
            @Override
            public void run()
            {
                hideProgress();
                showMessage(true, AppUtils.getLocalizedString(getActivity(), dataSource, "L_GpsPermissionRationaleMsgD_Text"));
            }
        });
    }

    void onGpsPermissionDenied()
    {
        // Both denial handlers show GpsPermission's message and then the text in the fragment.
        // Going through showMessage marks an error, so isInteractive returns false from then on.
        GpsPermission.showGpsDeniedMessage(getActivity(), dataSource);

        hideProgress();
        showMessage(true, AppUtils.getLocalizedString(getActivity(), dataSource, "L_GpsPermissionDeniedMsg_Text"));
    }

    void onGpsPermissionNeverAskAgain()
    {
        GpsPermission.showGpsNeverAskAgainMessage(getActivity(), dataSource);

        hideProgress();
        showMessage(true, AppUtils.getLocalizedString(getActivity(), dataSource, "L_GpsPermissionNeverAskAgainMsg_Text"));
    }

    void checkLocation()
    {
        // Progress stays visible until a branch below hides it or the category reply arrives.
        showProgress();

        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
        {
            // Device does not support location providers
            hideProgress();
            showMessage(true, AppUtils.getLocalizedString(getActivity(), dataSource, "L_NoLocPrvider_Text"));
        }
        else if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            // if GPS Service is not enabled then ask to enable it
            hideProgress();
            // firstLoad stays true on this branch, so the next onResume runs the whole check
            // again.
            LocationUtils.createGpsDialog(getActivity(), dataSource, true).show();
        }
        else
        {
            // Only map mode skips the category fetch; tab and list modes need it before startMode.
            if (mode.equalsIgnoreCase("MAP"))
            {
                loadMap();
            }
            else
            {
                // fetch the categories first
                dataWorker = new HttpRequestManager(getActivity()).postAsync(createHandler(), "AllGeoData",
                        CmapApplication.baseUrl + "geolocationprovider.asp?cmd=getcategories&ID=-1", null, null, null);
            }
        }
    }

    protected void showProgress()
    {
        // Uses the views bound in onCreateView, so it must not run before that.
        progressText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    protected void hideProgress()
    {
        progressText.setVisibility(View.GONE);
        progressBar.setVisibility(ProgressBar.GONE);
    }

    public void showMessage(boolean show, String message)
    {
        // Each call ends loading, whether or not a message is shown: progress is hidden, the
        // worker is stopped and pending handler messages are removed.
        hideProgress();

        AppUtils.stopHandlerThread(dataWorker);
        AppUtils.removeMessages(MapDispatchFragment.this);
        firstLoad = false;

        if (show)
        {
            errorShown = true; // error has been shown now
            // An empty message falls back to the generic error text. Any other message is wrapped
            // in italics; for example, "No GPS" becomes "<i>No GPS</i>".
            String finalMessage = TextUtils.isEmpty(message) ? AppUtils.getErrorMessage(getActivity(), dataSource) : "<i>" + message + "</i>";
            AppUtils.showHtmlMessage(getActivity(), dataSource, rootLayout, finalMessage);
        }
    }

    @Override
    public boolean handleBackPressed()
    {
        return false;
    }

    @Override
    public boolean isInteractive()
    {
        return !errorShown;
    }

    @Override
    public void onContentResume()
    {
    }

    @Override
    public void onContentPause()
    {
    }

    @Override
    public void onContentActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void dispatchTouch(MotionEvent ev)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Progress is hidden first; the check chain shows it again only when it runs.
        hideProgress();

        if (AppUtils.isConfigured(dataSource))
        {
            // On the first resume with network, the flow goes to LocationPermissions. Without
            // network the generic error is shown, which also clears firstLoad.
            if (firstLoad)
            {
                if (HttpRequestManager.isNetworkAvailable(getActivity()))
                {
                    LocationPermissions.checkLocationPermission(this);
                }
                else
                {
                    showMessage(true, "");
                }
            }
            else
            {
                // On later resumes, swiping is turned back on when the host implements
                // FragmentCallbacks.
                if (getActivity() instanceof FragmentCallbacks)
                {
                    ((FragmentCallbacks) getActivity()).setSwipeEnabled(true);
                }
            }
        }
        else
        {
            SessionManager.redirectToLogin(getActivity());
        }
    }

    @Override
    public void onMessage(Message msg)
    {
        // Replies are handled only while dataWorker exists and is not interrupted; otherwise they
        // are only logged.
        if (dataWorker != null && !dataWorker.isInterrupted())
        {
            String response = msg.getData().getString("RESPONSE");
            // The empty-string concatenation logs "null" for a missing response.
            AppUtils.logWithLevel("[Map Data Response]", (response + ""), Log.DEBUG);

            hideProgress();

            // "RESPONSE_OK" goes on to startMode. "SESSION" hands the activity context to
            // HttpRequestManager without showing anything. Any other value shows the category
            // error.
            if (response.equalsIgnoreCase("RESPONSE_OK"))
            {
                startMode();
            }
            else if (response.equalsIgnoreCase("SESSION"))
            {
                HttpRequestManager.setAppContext(getActivity());
            }
            else
            {
                showMessage(true, AppUtils.getLocalizedString(getActivity(), dataSource, "L_GeoCategory_GetAll_Error_Text"));
            }
        }
        else
        {
            AppUtils.logError("[Map Data Response]", "Worker Interrupted !!");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears firstLoad, stops the worker and removes its queued messages, so no reply is
        // processed after destruction.
        firstLoad = false;
        dataSource = null;

        AppUtils.stopHandlerThread(dataWorker);
        AppUtils.removeMessages(MapDispatchFragment.this);

        AppUtils.logWithLevel("[Map Dispatcher]", "Destroyed", Log.DEBUG);
    }
}
