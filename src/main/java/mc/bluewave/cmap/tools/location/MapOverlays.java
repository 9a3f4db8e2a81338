/*
 * Draws map content and opens detail screens for map items. Markers, the search-radius circle and
 * itinerary polylines are added to a GoogleMap from shared CmapApplication state and location
 * models. Direction and description views are built as fragments, given the hosting activity's
 * intent extras and handed to a parent activity that implements FragmentCallbacks.
 */
package mc.bluewave.cmap.tools.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.fragments.details.DirectionListFragment;
import mc.bluewave.cmap.fragments.details.LocationDetailFragment;
import mc.bluewave.cmap.models.location.Itinerary;
import mc.bluewave.cmap.models.location.Location;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.image.ImageUtils;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

public class MapOverlays
{
    private static BitmapDescriptor getDefaultMarkerIcon(Context context)
    {
        BitmapDescriptor icon = null;
        // Fallback icon used whenever a location has no custom marker or its custom bitmap cannot
        // be loaded.
        icon = BitmapDescriptorFactory.fromResource(AppResources.drawable.pin);
        return icon;
    }

    /**
     * The circle is centred on searchCenter. Both searchCenter and geoCommand must be set.
     */
    public static Circle addRadiusCircle(GoogleMap googleMap)
    {
        // The radius comes from measureRadiusMeters with geoCommand's distance, so searchCenter
        // and geoCommand must be non-null. The fill is black with alpha 10, only faintly tinted
        // over the map.
        float RadiusM = LocationUtils.measureRadiusMeters(CmapApplication.searchCenter, CmapApplication.geoCommand.getDistance());
        return googleMap.addCircle(new CircleOptions()
                        .center(CmapApplication.searchCenter).radius(RadiusM)
                        .strokeColor(Color.BLACK)
                        .fillColor(TitleBarStyler.withAlpha(Color.BLACK,
                                        10))
                        .strokeWidth(1.2f));
    }

    public static Marker addLocationMarker(Context context, GoogleMap googleMap, Location dataItem)
    {
        // A location without a position is rejected up front, because the marker could not be
        // placed; a null dataItem itself fails with NullPointerException.
        if (dataItem.getmPosition() == null)
        {
            throw new IllegalArgumentException("location can't be null");
        }
        Marker marker = null;
        marker = googleMap.addMarker(new MarkerOptions()
                        .title(dataItem.getmName())
                        .icon(getLocationMarkerIcon(context, dataItem))
                        .position(dataItem.getmPosition()));
        return marker;
    }

    public static Polyline addItineraryPolyline(GoogleMap googleMap, Itinerary mItinerary)
    {
        // geodesic(true) draws each segment along the great circle, so long legs curve on the flat
        // map. The colour comes from the app config.
        Polyline polyline = googleMap.addPolyline(new PolylineOptions().addAll(mItinerary.getmPolyline()).width(5.0f)
                        .color(CmapApplication.appConfig.getMapPathColor())
                        .geodesic(true));
        return polyline;
    }

    /**
     * Requires context to be an Activity, because the cast throws otherwise. The fragment gets
     * arguments only when the launching intent has extras, and it is shown only when the parent
     * activity implements FragmentCallbacks; in every other case nothing appears.
     */
    private static void showFragment(Context context, Fragment fragment, String type)
    {
        Activity activity = (Activity) context;
        Bundle args = activity.getIntent().getExtras();
        if (args != null)
        {
            args.putString("title", args.getString("title"));
            // type tells the shown fragment which kind of detail it holds: "POI_Directions" or
            // "POI_Description".
            args.putString("type", type);
            fragment.setArguments(args);
        }
        Activity parent = activity.getParent();
        if (parent != null && parent instanceof FragmentCallbacks)
        {
            ((FragmentCallbacks) parent).onFragmentShown(fragment);
        }
    }

    public static void showItineraryDirections(Context context, Itinerary itinerary)
    {
        if (itinerary != null)
        {
            DirectionListFragment newFragment = DirectionListFragment.newInstance(itinerary);
            showFragment(context, newFragment, "POI_Directions");
        }
    }

    public static void showLocationDescription(Context context, Location dataItem)
    {
        if (dataItem != null)
        {
            LocationDetailFragment newFragment = LocationDetailFragment.newInstance(dataItem);
            showFragment(context, newFragment, "POI_Description");
        }
    }

    private static BitmapDescriptor getLocationMarkerIcon(Context context, Location dataItem)
    {
        try
        {
            // A custom icon is loaded from file only when the location names one, then scaled to
            // 64×64. Any load or scale exception falls through to the default pin.
            if (dataItem != null && !AppUtils.isNullOrEmpty(dataItem.getmMarker_Id()))
            {
                return BitmapDescriptorFactory.fromBitmap(ImageUtils.scaleBitmap(AppUtils
                                .loadFileBitmap(context, dataItem.getmMarker_Id()), 64, 64));
            }
        }
        catch (Exception ignore)
        {
        }
        return getDefaultMarkerIcon(context);
    }
}
