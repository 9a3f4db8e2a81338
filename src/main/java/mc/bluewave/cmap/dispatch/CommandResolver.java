/*
 * Fills placeholder tokens in a Command's query string from location, phone and device data, then
 * hands the command to its callback. Offline, the constructor only cleans up. Otherwise it starts
 * at the location-permission step when the command has a location parameter, and at the phone step
 * when it does not. Each step, including runtime permission results that arrive as a
 * PermissionEvent on the activity's event bus, ends by clearing one of the command's two pending
 * flags and calling checkCompletion. That method delivers only once both hasLocationParameter and
 * hasPhoneNumberParameter are false. cleanUp, called on the exit paths, hides the loading view and
 * stops location updates.
 */
package mc.bluewave.cmap.dispatch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.activities.HTML_Activity;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.command.GeolocationCommand;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.fragments.HtmlFragment;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.HttpRequestManager;
import mc.bluewave.cmap.tools.eventbus.PermissionEvent;
import mc.bluewave.cmap.tools.location.LocationUtils;
import mc.bluewave.cmap.tools.permission.GpsPermission;
import mc.bluewave.cmap.tools.permission.TelephonePermission;
import mc.bluewave.cmap.ui.dialogs.PromptDialog;

public class CommandResolver
{
  private Context            appContext;
  private Fragment           fragment;
  private CommandCallback    commandCallback;
  private Command            command;

  private AppPrefs           stringResources;
  /**
   * These default to the literal text "NULL", which replaceQueryParams writes into the query
   * unchanged when loadDeviceInfo or the phone step never fills them.
   */
  private String             deviceId      = "NULL";
  private String             languageCode  = "NULL";
  private String             mobileNumber  = "NULL";
  /**
   * Set when the no-provider dialog is shown for a callback that is not a GeolocationCommand;
   * checkCompletion then waits for the dialog's "without GPS" button instead of delivering at
   * once.
   */
  private boolean            gpsFallbackPending = false;
  /**
   * When true, replaceQueryParams fills the location tokens from the app's default location
   * instead of a real fix.
   */
  private boolean            permissionDenied = false;
  /**
   * True only between registering on the hosting activity's event bus in requestPermissions and
   * the deferred unregister in cleanUp, so each registration is undone at most once.
   */
  private boolean            registeredOnBus = false;
  private PromptDialog       locationDialog;
  private TelephonyManager   telephonyManager;
  private LocationManager    locationManager;
  /**
   * Holds the 1-second fallback timer that stopLocationUpdates cancels.
   */
  private LocationWaiter     locationListener;

  public CommandResolver(Context context, Fragment fragment, AppPrefs strings, Command command, CommandCallback listener)
  {
    this.appContext = new WeakReference<Context>(context).get();
    this.stringResources = strings;
    this.fragment = fragment;
    this.command = command;
    this.commandCallback = listener;

    // Without network the command is never delivered; cleanUp also calls command.mPhoneToCall when
    // it is set.
    if (!HttpRequestManager.isNetworkAvailable(appContext))
    {
      cleanUp();
      AppUtils.showMessageToast(appContext, AppUtils.getLocalizedString(appContext, strings, "L_No_Conn_Text"));
    }
    else if (command.hasLocationParameter)
    {
      checkLocationPermissions();
    }
    else
    {
      checkPhonePermissions();
    }
  }

  private void checkLocationPermissions()
  {
    // Before Android 6 permissions are granted at install, so location starts directly; from
    // Android 6 on, holding either of the two gpsPermissions entries is enough.
    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        ActivityCompat.checkSelfPermission(appContext, GpsPermission.gpsPermissions[0]) == PackageManager.PERMISSION_GRANTED ||
        ActivityCompat.checkSelfPermission(appContext, GpsPermission.gpsPermissions[1]) == PackageManager.PERMISSION_GRANTED))
        { // already granted without asking user
        startLocationUpdates();
      }
      else
      {
        GpsPermission.showGpsDeniedMessage(fragment.getActivity(), stringResources);
        // The system prompt is offered only when the command also has the device-settings
        // parameter; otherwise, or if the user cancels the explanation, the flow continues with
        // the default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && command.hasDeviceSettingsParameter)
        {// ask user specifically
          GpsPermission.requestGpsPermission(fragment.getActivity(), stringResources, new PermissionRequest()
          {
            @Override
            public void proceed()
            {
              // Request code 0 routes the answer to the location branch of
              // onRequestPermissionsResult.
              requestPermissions(GpsPermission.gpsPermissions, 0);
            }

            @Override
            public void cancel()
            {
              fallBackWithoutLocation();
            }
          }, null);
        }
        else
        {
          fallBackWithoutLocation();
        }
    }
  }

  /**
   * applyLocationParams clears the location flag first, so a fix that arrives after the phone step
   * has finished can trigger delivery.
   */
  private void handleLocation(Location location)
  {
    applyLocationParams(location);
    checkCompletion();
  }

  /**
   * Stores the read or confirmed number and finishes the phone step.
   */
  private void setMobileNumber(String number)
  {
    mobileNumber = number;
    applyParamsAndContinue();
  }

  private void requestPermissions(String[] permissions, int requestCode)
  {
    // Registering on the event bus is what lets onRequestPermissionsResult receive the
    // PermissionEvent; below Android 6, or without a context or fragment, nothing is requested and
    // no result will arrive.
    if (appContext != null && fragment != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (fragment instanceof HtmlFragment)
      {
        ((HTML_Activity)((HtmlFragment)fragment).getHostedActivity()).getEventBus().register(this);
        registeredOnBus = true;
      }
      fragment.getActivity().requestPermissions(permissions, requestCode);
    }
    else
      return;
  }

  private void loadDeviceInfo()
  {
    // Runs only when the telephony service was obtained; the language code is upper-cased, for
    // example "en" becomes "EN".
    deviceId = telephonyManager.getDeviceId();
    languageCode = Locale.getDefault().getLanguage().toUpperCase();
  }
  
  private void applyLocationParams(Location location)
  {
    try
    {
      // With no query string the substitution is skipped, but the location flag is still cleared
      // below.
      if (command != null && !AppUtils.isNullOrEmpty(command.getQueryString()))
      {
        if (location == null)
        {
          // A null location, as passed by replaceQueryParams after a denial, is replaced by the
          // configured default location.
          location = CmapApplication.appConfig.getDefaultLocation();
        }
        // Each token is replaced by the plain string form of the number, for example latitude
        // 48.85 gives "48.85"; any exception here is swallowed, so the flag is still cleared.
        command.setQueryString(command.getQueryString().replace("$MOBILE_LATITUDE", "" + location.getLatitude()));
        command.setQueryString(command.getQueryString().replace("$MOBILE_LONGITUDE", "" + location.getLongitude()));
        command.setQueryString(command.getQueryString().replace("$MOBILE_ACCURACY", "" + location.getAccuracy()));
        command.setQueryString(command.getQueryString().replace("$MOBILE_ALTITUDE", "" + location.getAltitude()));
      }
    }
    catch (Exception ex)
    {
    }

    // Clearing the flag lets checkCompletion deliver once the phone step is done; cleanUp also
    // removes the location listener and its timer.
    command.hasLocationParameter = false;
    cleanUp();
  }

  private void startLocationUpdates()
  {
    // The permission is checked again because this also runs after a permission result; without
    // either permission the command continues as if location had been denied.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        ActivityCompat.checkSelfPermission(appContext, GpsPermission.gpsPermissions[0]) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(appContext, GpsPermission.gpsPermissions[1]) != PackageManager.PERMISSION_GRANTED)
    {
      permissionDenied = true;
      checkPhonePermissions();
      return;
    }

    locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

    if (locationManager == null)
    {
      AppUtils.showMessageToast(appContext, AppUtils.getLocalizedString(appContext, stringResources, "L_NoLocPrvider_Text"));
      permissionDenied = true;
      checkPhonePermissions();
    }
    else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    {
      // With no enabled provider, the no-provider dialog path decides whether the command goes on.
      showNoProviderDialog();
    }
    else
    {
      // The phone step starts before location updates are requested; whichever of the two finishes
      // last triggers delivery through checkCompletion.
      checkPhonePermissions();

      Criteria critera = new Criteria();
      critera.setAccuracy(Criteria.ACCURACY_FINE);
      critera.setPowerRequirement(Criteria.POWER_MEDIUM);
      // Passing true considers only enabled providers, and the best match for fine accuracy at
      // medium power is chosen.
      String bestProvider = locationManager.getBestProvider(critera, true);

      locationListener = new LocationWaiter();
      // A minimum time and distance of 0 request every update; the first fix, or the 1-second
      // timer in LocationWaiter, ends the wait.
      locationManager.requestLocationUpdates(bestProvider, 0, 0, locationListener);
    }
  }

  /**
   * Location is given up here, and the flag makes replaceQueryParams use the default location
   * during the phone step.
   */
  private void fallBackWithoutLocation()
  {
    permissionDenied = true;
    checkPhonePermissions();
  }

  private void readPhoneNumber()
  {
    try
    {
      telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

      if (telephonyManager == null)
        applyParamsAndContinue();
      else
      {
        if (command.hasDeviceSettingsParameter)
        {
          loadDeviceInfo();
        }

        if (command.hasPhoneNumberParameter)
        {
          // A number that still holds the $MOBILE_NUMBER token counts as empty, so the SIM's line
          // number is tried instead.
          if (!TextUtils.isEmpty(command.mPhoneNumber))
            if (command.mPhoneNumber.contains("$MOBILE_NUMBER"))
              command.mPhoneNumber = "";

          if (TextUtils.isEmpty(command.mPhoneNumber))
          {
            // When no line number is available the number stays empty, and it becomes "NULL" in
            // the query unless the user types one.
            String carrierPhone = telephonyManager.getLine1Number();
            if (!AppUtils.isNullOrEmpty(carrierPhone))
              command.mPhoneNumber = carrierPhone;
          }

          // With confirmation, the dialog finishes the step, and cancelling it ends the command
          // without delivery.
          if (command.confirmPhoneNumber)
            showCallMeDialog();
          else
            setMobileNumber(command.mPhoneNumber);
        }
        else
          applyParamsAndContinue();
      }
    }
    catch (Exception ex)
    {
      // Any failure here continues the flow without the missing phone data.
      Log.e("[Telephone Settings]", " ", ex);
      applyParamsAndContinue();
    }
  }

  /**
   * Ends the flow without delivering the command; only cleanUp runs.
   */
  private void abortCommand()
  {
    cleanUp();
  }

  @SuppressLint("DefaultLocale")
  private void checkPhonePermissions()
  {
    // Without a query string there is nothing to substitute, so the flow stops here with neither
    // pending flag cleared.
    if (command == null || AppUtils.isNullOrEmpty(command.getQueryString()))
      return;

    try
    {
      if (TelephonePermission.hasPhonePermission(appContext))
      {
        readPhoneNumber();
      }
      else
      {
        TelephonePermission.showPhoneDeniedMessage(fragment.getActivity(), stringResources);
        // As with location, the system prompt needs Android 6 and the device-settings parameter;
        // otherwise the query is filled without phone data, while a cancelled explanation aborts
        // the command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && command.hasDeviceSettingsParameter)
        {
          TelephonePermission.requestPhonePermission(fragment.getActivity(), stringResources, new PermissionRequest()
          {
            @Override
            public void proceed()
            {
              // Request code 1 routes the answer to the phone branch of
              // onRequestPermissionsResult.
              requestPermissions(TelephonePermission.phonePermissions, 1);
            }

            @Override
            public void cancel()
            {
              abortCommand();
            }
          });
        }
        else
        {
          applyParamsAndContinue();
        }
      }
    }
    catch (Exception ex)
    {
      Log.e("[Telephone Settings]", " ", ex);
      applyParamsAndContinue();
    }
  }

  private void showCallMeDialog()
  {
    final PromptDialog callMeDialog = new PromptDialog(appContext, stringResources,
                                                       "",
                                                       AppUtils.getLocalizedString(appContext, stringResources, "L_cmdCallMeAlertTitle"),
                                                       AppUtils.getLocalizedString(appContext, stringResources, "L_Cancel_Text"),
                                                       "",
                                                       AppUtils.getLocalizedString(appContext, stringResources, "L_Validate_Text"))
    {

      @Override
      public void confirm()
      {
        // Whatever the user typed becomes the number, and an empty entry ends up as "NULL" in
        // replaceQueryParams.
        setMobileNumber(getText());
        super.confirm();
      }

      @Override
      public void cancel()
      {
        super.cancel();
        // Cancelling also closes a pending no-provider dialog and ends the command without
        // delivery.
        if (locationDialog != null)
          locationDialog.dismiss();
        cleanUp();
      }
    };

    // The input is prefilled with the number found in readPhoneNumber and uses the phone keyboard.
    callMeDialog.showInput(command.mPhoneNumber, InputType.TYPE_CLASS_PHONE, AppResources.ViewIds.positive);
    callMeDialog.show();
  }

  private void applyParamsAndContinue()
  {
    // replaceQueryParams may also clear the location flag after a denial, so clearing the phone
    // flag next can leave both flags false for checkCompletion.
    replaceQueryParams();

    command.hasPhoneNumberParameter = false;

    checkCompletion();
  }

  private void replaceQueryParams()
  {
    // An empty device id is reported and then written as "NULL".
    if (AppUtils.isNullOrEmpty(deviceId))
      AppUtils.reportMissingDeviceId(appContext);

    // Values are URI-encoded, for example the number "+1 555" becomes "%2B1%20555".
    command.setQueryString(command.getQueryString().replace("$MOBILE_ID", AppUtils.isNullOrEmpty(deviceId) ? "NULL" : Uri.encode(deviceId)));              
    command.setQueryString(command.getQueryString().replace("$MOBILE_NUMBER", AppUtils.isNullOrEmpty(mobileNumber) ? "NULL" : Uri.encode(mobileNumber)));
    command.setQueryString(command.getQueryString().replace("$MOBILE_LANGUAGE", AppUtils.isNullOrEmpty(languageCode) ? "NULL" : Uri.encode(languageCode)));

    // After a denial or a missing provider no fix will come, so the default location fills the
    // tokens and clears the location flag here.
    if (permissionDenied)
    {
      applyLocationParams(null);
    }
  }

  private void showNoProviderDialog()
  {
    // cleanUp runs first, so the loading view is hidden before the GPS dialog appears.
    cleanUp();
    locationDialog = LocationUtils.createGpsDialog(appContext, stringResources, false);
    locationDialog.show();
    
    // For a GeolocationCommand callback nothing more is started here; for any other callback the
    // command continues without location and, once complete, waits on this dialog through
    // showGpsWarning.
    if (!(commandCallback instanceof GeolocationCommand))
      {
      gpsFallbackPending = true;
      permissionDenied = true;

      // The phone step is deferred by 10 ms on the calling thread's Looper instead of running
      // inside this call.
      new Handler().postDelayed(new Runnable()
      {
        public void run()
        {
          checkPhonePermissions();
        }
      }, 10);
    }
  }

  private void useLastKnownLocation()
  {
    // Called from the TimerTask on the Timer's thread when no fix arrived within 1 second.
    String displayMessage = AppUtils.getLocalizedString(appContext, stringResources, "L_NoLocPrvider_Text");
    if (HttpRequestManager.isNetworkAvailable(appContext))
    {
      // The cached location is used only with network; the toast then gains a second localized
      // line and the location step completes through handleLocation.
      Location lastKnownLocation = LocationUtils.getLastKnownLocation(appContext, locationManager);
      if (lastKnownLocation != null)
      {
        displayMessage += "\n" + AppUtils.getLocalizedString(appContext, stringResources, "L_LastKnownLocation_Text");
        handleLocation(lastKnownLocation);
      }
      else
      {
        /* Last known location not stored in provider cache */
        cleanUp();
      }
    }
    else
    {
      /* Internet not available */
      displayMessage = AppUtils.getLocalizedString(appContext, stringResources, "L_No_Conn_Text");
      cleanUp();
    }

    if (!AppUtils.isNullOrEmpty(displayMessage))
      AppUtils.showToast(appContext, displayMessage, Toast.LENGTH_LONG, Gravity.TOP);
  }

  private void stopLocationUpdates()
  {
    // There is nothing to stop before startLocationUpdates has created the listener.
    if (appContext == null || locationManager == null || locationListener == null)
      return;

    // The timer is null once onLocationChanged has run, so only a fallback that is still waiting
    // gets cancelled.
    Timer waitTimer = locationListener.timer;
    if (waitTimer != null)
      waitTimer.cancel();

    if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
      return;

    locationManager.removeUpdates(locationListener);
  }

  private void cleanUp()
  {
    // Only an HtmlFragment host has a loading view and event bus to undo.
    if (fragment instanceof HtmlFragment)
    {
      ((HTML_Activity) ((HtmlFragment) fragment).getHostedActivity()).hideLoading();

      // The unregister is posted to the main looper, so it runs after the current call, which may
      // itself be the bus dispatching a PermissionEvent.
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          if (!registeredOnBus)
            return;
          registeredOnBus = false;
          ((HTML_Activity) ((HtmlFragment) fragment).getHostedActivity()).getEventBus().unregister(CommandResolver.this);
        }
      });
    }

    stopLocationUpdates();
    // Checked on each cleanUp: when offline with command.mPhoneToCall set, that number is called.
    dialFallbackNumber();
  }

  private void dialFallbackNumber()
  {
    if (command != null && !HttpRequestManager.isNetworkAvailable(appContext) && !AppUtils.isNullOrEmpty(command.mPhoneToCall))
      AppUtils.callPhoneNumber(appContext, stringResources, command.mPhoneToCall);
  }

  private void checkCompletion()
  {
    // Both pending flags must be clear, and a null callback means the resolved command is never
    // handed on.
    if (commandCallback != null && command != null && !command.hasLocationParameter && !command.hasPhoneNumberParameter)
    {
      // After the no-provider dialog, delivery waits for its "without GPS" button.
      if (gpsFallbackPending)
        showGpsWarning();
      else    
        deliverCommand();
    }
  }

  private void showGpsWarning()
  {
    // Replaces the dialog's positive button, so one tap both closes the dialog and delivers the
    // command.
    locationDialog.setPositiveButton(AppUtils.getLocalizedString(appContext, stringResources, "L_WithoutGps_Text"), new View.OnClickListener()
    {
      @Override
      public void onClick(View caller)
      {
        locationDialog.dismiss();
        deliverCommand();
      }
    });
  }

  /**
   * Resets the flow flags before delivering. The callback runs on the UI thread, so sessionExpiredContext
   * must be an Activity, and it runs only when the fragment is an HtmlFragment.
   */
  private void deliverCommand()
  {
    cleanUp();
    
    // The flags are reset after cleanUp, so a later checkCompletion would deliver directly instead
    // of going through the GPS warning.
    locationDialog = null;
    gpsFallbackPending = false;
    permissionDenied = false;
        
    ((Activity) appContext).runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (fragment instanceof HtmlFragment)
          commandCallback.onCommand(command);
      }
    });    
  }

  /** Request code 0 is the location permission, 1 the phone permission. */
  @Subscribe
  public void onRequestPermissionsResult(PermissionEvent event)
  {
    // The switch ignores codes other than 0 and 1.
    if (appContext == null || fragment == null)
      return;
    
    switch (event.requestCode)
    {
      case 0:
        if (event.grantResult == PackageManager.PERMISSION_GRANTED)
        {
          GpsPermission.showGpsGrantedMessage(fragment.getActivity(), stringResources);
          startLocationUpdates();
        }
        else
        {
          // A false rationale right after a denial means the user chose not to be asked again, so
          // a different message is shown; either way location falls back to the default.
          if (PermissionUtils.shouldShowRequestPermissionRationale(fragment.getActivity(), GpsPermission.gpsPermissions))
            GpsPermission.showGpsDeniedMessage(fragment.getActivity(), stringResources);
          else
          {
            GpsPermission.showGpsNeverAskAgainMessage(fragment.getActivity(), stringResources);
          }
        
          fallBackWithoutLocation();
        }
        break;
        
      case 1:
        if (event.grantResult == PackageManager.PERMISSION_GRANTED)
        {
          TelephonePermission.showPhoneGrantedMessage(fragment.getActivity(), stringResources);
          // Permission is now held, so the phone data is read directly.
          readPhoneNumber();
        }
        else
        {
          // Unlike location, a phone denial aborts the command instead of continuing without the
          // data.
          if (PermissionUtils.shouldShowRequestPermissionRationale(fragment.getActivity(), TelephonePermission.phonePermissions))
            TelephonePermission.showPhoneDeniedMessage(fragment.getActivity(), stringResources);
          else
          {
            TelephonePermission.showPhoneNeverAskAgainMessage(fragment.getActivity(), stringResources);
          }
        
          abortCommand();
        }
        break;        
    }
  }   

  /**
   * Waits for the first location fix and falls back to the last known location after 1 second; the
   * loading view shown here is hidden by cleanUp.
   */
  private class LocationWaiter implements LocationListener
  {
    protected Timer timer = new Timer();

    public LocationWaiter()
    {
      if (fragment instanceof HtmlFragment)
        ((HTML_Activity) ((HtmlFragment) fragment).getHostedActivity()).showLoading(AppUtils.getLocalizedString(appContext, stringResources, "L_Loading_Text"));

      // The TimerTask runs on the Timer's own thread, not the main thread.
      timer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          useLastKnownLocation();
        }
      }, 1000);
    }

    @Override
    public void onLocationChanged(Location location)
    {
      // Cancelling and nulling the timer stops the fallback and tells stopLocationUpdates there is
      // nothing left to cancel.
      timer.cancel();
      timer.purge();
      timer = null;

      handleLocation(location);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
  }
  
}
