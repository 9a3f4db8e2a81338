/*
 * Abstract client for the "GeoLocations" request. sendRequest calls onRequestStarted, then posts
 * the parameters on a background looper thread through HttpRequestManager. The reply comes back as
 * a Message to responseHandler. That handler dispatches to either onInterestPlacesReceived or
 * onResponse, always then calls onResponseReceived, and finally stops the request thread.
 */
package mc.bluewave.cmap.tools.location;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.BackgroundLooperThread;
import mc.bluewave.cmap.tools.HttpRequestManager;

public abstract class PlacesRequester
{
    private Activity activity;
    /**
     * Holds the thread from the latest sendRequest; the handler stops whichever thread this holds
     * when a reply arrives.
     */
    private BackgroundLooperThread request = null;
    private AppPrefs dataSource;

    public PlacesRequester(Activity activity, AppPrefs DataSource)
    {
        this.activity = activity;
        this.dataSource = DataSource;
    }

    /**
     * Created without a Looper argument, it binds to the constructing thread's looper, so the
     * requester must be built on a thread that has one, such as the UI thread.
     */
    private Handler responseHandler= new Handler()
    {
        // Handles the response posted by the request thread
        @Override
        public void handleMessage(Message msg)
        {
            Bundle reply=msg.getData();
            String response= reply.getString("RESPONSE");

            AppUtils.logInfo("[Places' Response]", "" + response);

            // The "InterestPlaces" reply, compared ignoring case, counts as success only when
            // getLocations() returns a non-empty list. Otherwise the raw reply goes to onResponse.
            if (!AppUtils.isNullOrEmpty(response) && response.equalsIgnoreCase("InterestPlaces"))
            {
                if (!AppUtils.isListEmpty(dataSource.getLocations()))
                {
                    onInterestPlacesReceived();
                }
                else
                {
                    onResponse(response);
                }
            }
            else
            {
                onResponse(response);
            }

            // Runs for every reply, after the reply is dispatched.
            onResponseReceived();

            AppUtils.stopHandlerThread(request);
        }
    };

    protected abstract void onResponseReceived();
    protected abstract void onInterestPlacesReceived();
    protected abstract void onRequestStarted();
    protected abstract void onResponse(String response);

    public BackgroundLooperThread sendRequest(String params)
    {
        onRequestStarted();
        request = new HttpRequestManager(activity).postAsync(responseHandler, "GeoLocations", params, null, null, null);
        return request;
    }
}
