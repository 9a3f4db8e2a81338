/*
 * Static helpers for the map screens. They cover geographic math (haversine distance, metre
 * offsets, encoded-polyline decoding), device and geocoder lookups, query strings for the
 * interest-places request, category selection, fragment navigation and fitting the map camera.
 * Many methods read and write shared static state on CmapApplication: geoCommand, categories,
 * locations, searchCenter, currentLocation and appConfig. They often first call an AppPrefs getter
 * and ignore its return value. storeUserLocation sets searchCenter once, getLatLngQuery and
 * buildInterestPlacesUrl read it, and resetValues clears all of it so the cycle can start again.
 * The category helpers treat a parent ID of "0" as marking a root category.
 */
package mc.bluewave.cmap.tools.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.fragments.details.GoogleMapFragment;
import mc.bluewave.cmap.fragments.details.MapDataListFragment;
import mc.bluewave.cmap.fragments.details.MapDataTabFragment;
import mc.bluewave.cmap.models.location.Categorie;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.dialogs.PromptDialog;

public class LocationUtils
{
    /**
     * Label matching the unit that distanceBetween returns: it multiplies by a radius given in
     * kilometres.
     */
    public static final CharSequence distanceUnit = "Km";

    /**
     * Each key is the gcmSenderId with a fixed suffix appended, so the keys are namespaced by that
     * sender id.
     */
    final static String receiverAction = CmapApplication.gcmSenderId + ".RECEIVER";
    final static String resultDataKey = CmapApplication.gcmSenderId + ".RESULT_DATA_KEY";
    final static String locationDataExtra = CmapApplication.gcmSenderId + ".LOCATION_DATA_EXTRA";

    private static double metersToDegrees(double meters)
    {
        // Turns a north–south distance into degrees of latitude by dividing by the constant and
        // converting the resulting radians to degrees. offsetLatLng uses this for the latitude
        // part of a shift.
        return Math.toDegrees(meters / 6366198);
    }

    /**
     * Haversine great-circle distance in kilometres. Returns 0 when either point is null. Example:
     * (0,0) to (0,1) gives dLon = 0.017453 rad, a = sin²(0.0087266) ≈ 7.615e-5, c ≈ 0.017453, so
     * the distance is 6371 × 0.017453 ≈ 111.19 km.
     */
    public static double distanceBetween(LatLng lng1, LatLng lng2)
    {
        double distance = 0.0;
        if (lng1 != null && lng2 != null)
        {
            double lat1 = lng1.latitude;
            double lat2 = lng2.latitude;
            double lon1 = lng1.longitude;
            double lon2 = lng2.longitude;
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                            * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            // atan2 form of 2·asin(√a); it stays numerically stable when a is close to 0 or 1.
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            // Earth's mean radius in km
            final double EarthMeanRadiusKm = 6371.0;
            distance = EarthMeanRadiusKm * c;
        }
        // The haversine result is never negative, so abs only guards the return value; it does not
        // change valid output.
        return Math.abs(distance);
    }

    /**
     * Offsets the centre by diameter / 2 metres at direction 0 (due north, through offsetLatLng)
     * and measures back with Location.distanceTo, which returns metres. The integer division drops
     * a remainder, so 7 becomes 3. addRadiusCircle passes geoCommand's distance as diameter.
     */
    public static float measureRadiusMeters(LatLng circleCenter, int diameter)
    {
        Location circleCenterLocation = new Location("");
        // Put the circle center latitude and longitude here
        circleCenterLocation.setLatitude(circleCenter.latitude);
        circleCenterLocation.setLongitude(circleCenter.longitude);
        // Direction 0 makes sin = 0, so only the latitude changes: this point lies straight north
        // of the centre.
        LatLng circleRightSide = offsetLatLng(circleCenter, diameter / 2, 0);
        // Put the edge of circle latitude and longitude here
        Location circleRightSideLocation = new Location("");
        circleRightSideLocation.setLatitude(circleRightSide.latitude);
        circleRightSideLocation.setLongitude(circleRightSide.longitude);
        // Scale the distance to the edge up by 1000
        return circleCenterLocation.distanceTo(circleRightSideLocation) * 1000;
    }

    /**
     * Overrides the caller's count only when geoCommand exists and has parameters: 2 when it is
     * marked multiple, otherwise 1. In every other case the given count comes back unchanged.
     */
    public static int resolveParameterCount(int count)
    {
        if (CmapApplication.geoCommand != null && CmapApplication.geoCommand.hasParameters())
        {
            count = CmapApplication.geoCommand.isMultiple() ? 2 : 1;
        }
        return count;
    }

    /**
     * Measures the diagonal of the visible bounds, southwest to northeast, with distanceBetween.
     * The result is in kilometres, and the int cast truncates it, so 12.9 km gives 12. The
     * projection must be ready, so call this once the map has been laid out.
     */
    public static int getVisibleRadius(GoogleMap map)
    {
        // Get the current visible region on screen
        VisibleRegion vr = map.getProjection().getVisibleRegion();
        LatLng southwest = vr.latLngBounds.southwest;
        LatLng northeast = vr.latLngBounds.northeast;
        // Distance in km across the visible bounds
        int radius = (int) distanceBetween(southwest, northeast);

        return radius;
    }

    /**
     * Returns null when lm is null or when neither fine nor coarse location permission is granted.
     * Otherwise it falls back in order: GPS fix, then network fix, then the configured default
     * location. Any Throwable is swallowed, and the method returns whatever location held at that
     * moment.
     */
    public static Location getLastKnownLocation(Context context, LocationManager lm)
    {
        Location location = null;
        if (lm == null) return null;
        try
        {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return null;
            }
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
            {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null)
            {
                location = CmapApplication.appConfig.getDefaultLocation();
            }
        }
        catch (Throwable e)
        {
        }
        return location;
    }

    /**
     * Returns null for a null or empty address. Otherwise it asks the Geocoder for at most one
     * match and converts the first result to a LatLng.
     */
    public static LatLng geocodeAddress(Context context, String strAddress)
    {
        if (TextUtils.isEmpty(strAddress)) return null;
        Geocoder coder = new Geocoder(context, Locale.getDefault());
        LatLng p1 = null;

        try
        {
            @SuppressWarnings("deprecation")
            List<Address> address = coder.getFromLocationName(strAddress, 1);
            // A query that returns an empty list is repeated once before giving up.
            if (address.size() == 0)
            {
                address = coder.getFromLocationName(strAddress, 1);
            }

            if (address.size() > 0)
            {
                Address location = address.get(0);
                p1 = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
        catch (Throwable e)
        {
            // Any failure, for example no network or an unavailable geocoder backend, is only
            // logged, and p1 stays null.
            AppUtils.logInfo("[Address to point]", "Error: " + e.getMessage());
        }

        return p1;
    }

    /**
     * Splits the distance into east (sin) and north (cos) parts, with direction in degrees
     * clockwise from north. Example: direction 90 gives disX = meters and disY ≈ 0, a pure
     * eastward shift. Direction 180 gives disY = −meters, a southward shift.
     */
    public static LatLng offsetLatLng(LatLng actual, double meters, double direction)
    {
        double dir = Math.toRadians(direction);
        double disX = meters * Math.sin(dir);
        double disY = meters * Math.cos(dir);
        // The longitude conversion needs the current latitude because a degree of longitude
        // narrows towards the poles.
        double lng = metersToLngDegrees(disX, actual.latitude);
        double lat = metersToDegrees(disY);

        LatLng resultLat = new LatLng(actual.latitude + lat, actual.longitude + lng);
        return resultLat;
    }

    /**
     * Uses searchCenter, not currentLocation, as the search centre, so searchCenter must be set
     * before this is called.
     */
    public static String getLatLngQuery()
    {
        // Center of the search
        return "&Latitude=" + CmapApplication.searchCenter.latitude + "&Longitude=" + CmapApplication.searchCenter.longitude;
    }

    /**
     * Decodes the standard encoded-polyline format. Each coordinate is a delta from the previous
     * point. The delta is stored as 5-bit chunks, each offset by 63, and bit 0x20 marks that
     * another chunk follows. An empty string gives an empty list. A chunk sequence that runs past
     * the end makes charAt throw StringIndexOutOfBoundsException.
     */
    public static ArrayList<LatLng> decodePolyline(String encoded)
    {
        ArrayList<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len)
        {
            int b, shift = 0, result = 0;
            do
            {
                b = encoded.charAt(index++) - 63;
                // Chunks arrive least significant first, so each new 5-bit group is shifted 5 bits
                // higher than the last.
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);
            // Zig-zag sign decoding: the low bit marks a negative value. Example: result 2 gives
            // +1, and result 3 gives ~1 = −2.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            // lat and lng are running totals, because each pair in the string is an offset from
            // the point before it.
            lat += dlat;

            shift = 0;
            result = 0;
            do
            {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Values are stored as integers scaled by 1E5, so the total 3850000 becomes 38.5
            // degrees.
            LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }

    /**
     * The result of getLocations() is ignored; the search scans the shared
     * CmapApplication.locations list instead. It returns the first location whose id equals ID, or
     * null when none matches or the list is empty.
     */
    public static mc.bluewave.cmap.models.location.Location findLocationById(AppPrefs DataSource, String ID)
    {
        DataSource.getLocations();
        if (!AppUtils.isListEmpty(CmapApplication.locations))
        {
            for (mc.bluewave.cmap.models.location.Location loc : CmapApplication.locations)
            {
                if (loc.getmId().equals(ID))
                {
                    return loc;
                }
            }
        }
        return null;
    }

    /**
     * Builds an anonymous PromptDialog whose title, message and button labels come from the
     * localized strings. Only cancel and onNeutral are overridden.
     */
    public static PromptDialog createGpsDialog(final Context context, AppPrefs mDataSource, final boolean openSettings)
    {
        PromptDialog gpsPrompt = new PromptDialog(context, mDataSource, AppUtils.getLocalizedString(context, mDataSource, "L_GpsTitle_Text"),
                        AppUtils.getLocalizedString(context, mDataSource, "L_EnableGpsMsg_Text"),
                        AppUtils.getLocalizedString(context, mDataSource, "L_Cancel_Text"), AppUtils.getLocalizedString(context, mDataSource, "L_GpsBt_Text"), "")
        {
            @Override
            public void cancel()
            {
                super.cancel();
                // Swipe is re-enabled only when openSettings is true and the context implements
                // FragmentCallbacks; in every other case cancel just closes the dialog.
                if (openSettings)
                {
                    if (context instanceof FragmentCallbacks)
                    {
                        ((FragmentCallbacks) context).setSwipeEnabled(true);
                    }
                }
            }

            @Override
            public void onNeutral()
            {
                super.onNeutral();
                // The settings screen is started only when the context is an Activity, because
                // starting an activity for a result needs one.
                if (context instanceof Activity)
                {
                    // open System Settings
                    Intent callIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    AppUtils.startActivityForResultSafe((Activity) context, callIntent, 6);
                }
            }

        };
        return gpsPrompt;
    }

    /**
     * Longitude version of metersToDegrees. It also divides by cos(latitude), so at 60° (cos =
     * 0.5) the same distance spans twice as many degrees as at the equator. Near the poles the
     * divisor approaches zero and the result grows very large.
     */
    private static double metersToLngDegrees(double meters, double current_Lat)
    {
        return Math.toDegrees(meters / (6366198 * Math.cos(Math.toRadians(current_Lat))));
    }

    /**
     * The result of getGeoCommand() is ignored, and the distance is read from
     * CmapApplication.geoCommand. A non-positive distance is first replaced by the midpoint
     * default from ensureDistance. That method swallows errors, so the returned value can still be
     * 0 or negative.
     */
    public static int getDistance(AppPrefs DataSource)
    {
        DataSource.getGeoCommand();
        if (CmapApplication.geoCommand.getDistance() <= 0)
        {
            ensureDistance(DataSource);
        }
        return CmapApplication.geoCommand.getDistance();
    }

    /**
     * currentLocation is assigned first, so it is kept even if parsing the command coordinates
     * throws. searchCenter is set only while it is null. Coordinates from geoCommand take
     * precedence over the given fix.
     */
    public static void storeUserLocation(double lat, double lon)
    {
        try
        {
            // Assigned before anything that can throw, so currentLocation is kept even when the
            // rest fails.
            CmapApplication.currentLocation = new LatLng(lat, lon);
            if (CmapApplication.searchCenter == null)
            {
                // If geoCommand is null, the NullPointerException is caught below and searchCenter
                // stays null.
                if (!AppUtils.isNullOrEmpty(CmapApplication.geoCommand.getLatitude()) && !AppUtils.isNullOrEmpty(CmapApplication.geoCommand.getLongitude()))
                {
                    // Double.valueOf throws NumberFormatException on non-numeric text. The catch
                    // then leaves searchCenter null, so a later call tries again.
                    CmapApplication.searchCenter = new LatLng(Double.valueOf(CmapApplication.geoCommand.getLatitude()), Double.valueOf(CmapApplication.geoCommand
                                    .getLongitude()));
                }
                else
                {
                    CmapApplication.searchCenter = new LatLng(lat, lon);
                }
            }
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Clones the source fragment's arguments so that removing FinishOnBack does not alter the
     * original bundle. The new map fragment gets no arguments when the source has none, and it is
     * always added with fromFlipView false.
     */
    public static void openGeolocationFragment(Context context, Fragment fragment)
    {
        Fragment newFragment = new GoogleMapFragment();

        Bundle args = fragment.getArguments() != null ? (Bundle) fragment.getArguments().clone() : null;
        if (args != null)
        {
            args.remove("FinishOnBack");
            newFragment.setArguments(args);
        }

        boolean fromFlipView = false;
        AppUtils.replaceOrAddFragment(context, fragment, newFragment, fromFlipView);
    }

    public static void openDataListFragment(Context context, Fragment fragment, String destination)
    {
        Fragment newFragment = new MapDataListFragment();
        Bundle args = fragment.getArguments() != null ? (Bundle) fragment.getArguments().clone() : null;
        boolean fromFlipView = false;
        if (args != null)
        {
            fromFlipView = args.getBoolean("fromFlipView", false);
            args.remove("FinishOnBack");
            args.remove("fromFlipView");
        }
        else
        {
            args = new Bundle();
        }
        newFragment.setArguments(args);
        newFragment.getArguments().putString("destination", destination);
        AppUtils.replaceOrAddFragment(context, fragment, newFragment, fromFlipView);
    }

    /**
     * Chooses the target screen in three steps. An explicit geoCommand destination wins. Otherwise
     * it returns "map" when any IDs are selected and "tabs" when none are. Requires geoCommand to
     * be non-null.
     */
    public static String getDestinationType()
    {
        if (!AppUtils.isNullOrEmpty(CmapApplication.geoCommand.getDestination()))
        {
            return CmapApplication.geoCommand.getDestination();
        }
        else
        {
            if (!AppUtils.isListEmpty(CmapApplication.geoCommand.getSelectedIDs()))
            {
                return "map";
            }
            else return "tabs";
        }
    }

    /**
     * Linear scan of the shared category list. Returns the first matching name, or "" when the
     * list is null or the ID is not found.
     */
    public static String getCategoryName(String ID)
    {
        if (CmapApplication.categories != null)
        {
            for (Categorie category : CmapApplication.categories)
            {
                if (category.getcID().equals(ID))
                {
                    return category.getcName();
                }
            }
        }
        return "";
    }

    /**
     * Applies only when geoCommand marks the data as restricted. It then keeps the categories that
     * isCategorySelected reports as selected. If none are selected, the original list comes back
     * unchanged. Example: with A, B and C where only B is selected, the result is [B]; with none
     * selected, it is [A, B, C].
     */
    public static ArrayList<Categorie> filterRestrictedCategories(AppPrefs DataSource,
                    ArrayList<Categorie> categories)
    {
        if (!AppUtils.isListEmpty(categories))
        {
            if (CmapApplication.geoCommand.isDataRestricted())
            {
                // Return only allowed categories
                ArrayList<Categorie> newCategories = new ArrayList<>();
                for (Categorie category : categories)
                {
                    // isCategorySelected reloads and rescans the whole category list on each call,
                    // so this loop costs categories × all categories.
                    if (isCategorySelected(DataSource, category.getcID()))
                    {
                        newCategories.add(category);
                    }
                }
                // use the filtered list only if it has values
                if (!AppUtils.isListEmpty(newCategories))
                {
                    categories = newCategories;
                }
            }
        }

        return categories;
    }

    /**
     * Clears the selected flag on every shared category whose ID appears in disabledCategories. It
     * never sets a flag to true, and categories that do not match keep their state.
     */
    public static void deselectCategories(AppPrefs DataSource, ArrayList<Categorie> disabledCategories)
    {
        DataSource.getCategories();
        for (Categorie category : CmapApplication.categories)
        {
            for (int i = 0; i < disabledCategories.size(); i++)
            {
                if (category.getcID().equals(disabledCategories.get(i).getcID()))
                {
                    category.setSelected(false);
                }
            }
        }
    }

    /**
     * Same copy-and-strip handling as openDataListFragment. The difference is that a source
     * without arguments leaves the tab fragment with none at all.
     */
    public static void openListFragment(Context context, Fragment fragment)
    {
        MapDataTabFragment newFragment = new MapDataTabFragment();
        boolean fromFlipView = false;
        Bundle args = fragment.getArguments() != null ? (Bundle) fragment.getArguments().clone() : null;
        if (args != null)
        {
            fromFlipView = args.getBoolean("fromFlipView", fromFlipView);
            // Drop the navigation flags from the copied arguments
            args.remove("FinishOnBack");
            args.remove("fromFlipView");

            // Set the Fragment arguments as required
            newFragment.setArguments(args);
        }
        AppUtils.replaceOrAddFragment(context, fragment, newFragment, fromFlipView);
    }

    /**
     * Returns false when no ID list exists. Otherwise it is a plain contains check on geoCommand's
     * selected IDs.
     */
    public static boolean isIdSelected(AppPrefs dataSource, String id)
    {
        boolean result = false;
        dataSource.getGeoCommand();
        if (CmapApplication.geoCommand.getSelectedIDs() != null)
        {
            result = CmapApplication.geoCommand.getSelectedIDs().contains(id);
        }
        return result;
    }

    /**
     * Calling getDistance can also write a default distance into geoCommand.
     */
    public static String getDistanceQuery(AppPrefs dataSource)
    {
        // Radius Distance
        return "&Distance=" + (getDistance(dataSource));
    }

    /**
     * Requires CmapApplication.categories to be non-null after getCategories(), since it is
     * iterated directly. Returns true only for an ID that exists and is currently selected.
     */
    public static boolean isCategorySelected(AppPrefs dataSource, String ID)
    {
        dataSource.getCategories();
        for (Categorie category : CmapApplication.categories)
        {
            if (category.getcID().equals(ID) && category.isSelected())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the parts in a fixed order: category IDs, then distance, then coordinates. The result
     * looks like baseUrl +
     * "geolocationprovider.asp?cmd=getinterestplaces&ID=3&ID=7&Distance=50&Latitude=43.7&Longitude=7.4".
     * searchCenter must already be set.
     */
    public static String buildInterestPlacesUrl(AppPrefs dataSource, String idQuery)
    {
        String latLngQuery = getLatLngQuery();
        String distanceQuery = getDistanceQuery(dataSource);

        return CmapApplication.baseUrl + "geolocationprovider.asp?cmd=getinterestplaces" + idQuery + distanceQuery + latLngQuery;

    }

    /**
     * Sets the distance to the integer midpoint of the configured range. Example: min 5 and max 50
     * gives 55 / 2 = 27. If reading the config throws, the values read so far are kept and the
     * rest stay at their defaults of 0 and 100, which gives 50.
     */
    public static void ensureDistance(AppPrefs DataSource)
    {
        try
        {
            if (CmapApplication.geoCommand.getDistance() <= 0)
            {
                int min = 0;
                int max = 100;
                DataSource.getConfig();
                try
                {
                    min = CmapApplication.appConfig.getGeolocationDistanceMinimumValue();
                    max = CmapApplication.appConfig.getGeolocationDistanceMaximumValue();
                }
                catch (Exception ignore)
                {
                }
                CmapApplication.geoCommand.setDistance((max + min) / 2);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * When categories are loaded, it emits one "&ID=" per selected category. If the command asks
     * for it, selected root categories that have children are skipped, so a selected root R with a
     * selected child C sends only C. Without loaded categories, it falls back to geoCommand's
     * selected IDs.
     */
    public static String getSelectedIdsQuery(AppPrefs DataSource)
    {
        String idQuery = "";
        DataSource.getGeoCommand();
        DataSource.getCategories();
        if (CmapApplication.categories != null)
        {
            ArrayList<Categorie> remove_Root_Categories = new ArrayList<>();
            if (CmapApplication.geoCommand.isShouldRemoveCategories())
            {
                // prepare list of categories to remove;
                remove_Root_Categories = getSelectedRootCategories(DataSource);
            }
            // Selected categories
            for (Categorie category : CmapApplication.categories)
            {
                // The removal list holds objects taken from the same shared category list, so
                // contains can match them.
                if (category.isSelected() && !remove_Root_Categories.contains(category))
                {
                    idQuery += "&ID=" + category.getcID();
                }
            }
        }
        else
        {
            for (String id : CmapApplication.geoCommand.getSelectedIDs())
            {
                idQuery += "&ID=" + id;
            }
        }

        return idQuery;
    }

    /**
     * Moves up at most one level. Example: child "12" with parent "4" gives "4". A root category
     * "4" gives "4", and an unknown ID "99" comes back unchanged.
     */
    public static String getParentCategoryId(AppPrefs DataSource, String tagId)
    {
        DataSource.getCategories();
        for (Categorie category : CmapApplication.categories)
        {
            if (category.getcID().equals(tagId))
            {
                if (!category.getcParentID().equals("0"))
                {
                    tagId = category.getcParentID();
                }
                break;
            }
        }
        return tagId;
    }

    /**
     * Only sets flags to true; categories already selected but missing from the ID list stay
     * selected. Call deselectCategories to clear flags.
     */
    public static void selectCategoriesFromIds(AppPrefs DataSource)
    {
        DataSource.getCategories();
        DataSource.getGeoCommand();
        for (Categorie category : CmapApplication.categories)
        {
            if (CmapApplication.geoCommand.getSelectedIDs().contains(category.getcID()))
            {
                category.setSelected(true);
            }
        }
    }

    public static ArrayList<Categorie> getTagCategories(AppPrefs DataSource)
    {
        DataSource.getCategories();
        ArrayList<Categorie> tagCategories = new ArrayList<Categorie>();
        for (Categorie category : CmapApplication.categories)
        {
            if (category.isTag())
            {
                tagCategories.add(category);
            }
        }

        return tagCategories;
    }

    /**
     * A root is a category with parent "0" that is not a tag; tags are left out even when they sit
     * at the root.
     */
    public static ArrayList<Categorie> getTopCategories(AppPrefs DataSource)
    {
        DataSource.getCategories();
        ArrayList<Categorie> rootCategories = new ArrayList<Categorie>();
        for (Categorie category : CmapApplication.categories)
        {
            if (category.getcParentID().equals("0") && !category.isTag())
            {
                rootCategories.add(category);
            }
        }

        return rootCategories;
    }

    /**
     * For each selected ID, it collects the children of that ID's parent. A selected child
     * therefore brings in all its siblings and itself, and a selected root brings in its children
     * but not itself.
     */
    public static ArrayList<Categorie> getSelectedCategories(AppPrefs DataSource)
    {
        DataSource.getGeoCommand();
        ArrayList<Categorie> tempCategories = new ArrayList<Categorie>();
        for (String id : CmapApplication.geoCommand.getSelectedIDs())
        {
            addChildCategories(DataSource, id, tempCategories);
        }

        return tempCategories;
    }

    public static void addChildCategories(AppPrefs DataSource, String parentId, ArrayList<Categorie> allCategories)
    {
        DataSource.getCategories();
        // Resolving the parent first is what makes a child ID pull in its whole sibling group
        // rather than its own children.
        parentId = getParentCategoryId(DataSource, parentId);
        for (Categorie category : CmapApplication.categories)
        {
            if (category.getcParentID().equals(parentId))
            {
                // The contains check prevents duplicates when several selected IDs share a parent.
                if (!allCategories.contains(category))
                {
                    allCategories.add(category);
                }
            }
        }
    }

    private static boolean hasChildCategory(ArrayList<Categorie> categories, String categoryId)
    {
        for (Categorie category : categories)
        {
            if (category.getcParentID().equals(categoryId))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps categories that are selected, at the root, not tags and have at least one direct
     * child. getSelectedIdsQuery drops these so that only their more specific children are sent.
     */
    private static ArrayList<Categorie> getSelectedRootCategories(AppPrefs DataSource)
    {
        DataSource.getCategories();
        // Root Only Selected categories;
        ArrayList<Categorie> rootSelectedCategories = new ArrayList<>();
        for (Categorie category : CmapApplication.categories)
        {
            if (category.isSelected() && category.getcParentID().equals("0") && !category.isTag())
            {
                if (hasChildCategory(CmapApplication.categories, category.getcID()))
                {
                    rootSelectedCategories.add(category);
                }
            }

        }

        return rootSelectedCategories;
    }

    /**
     * Fits the camera to a north–south span of Radius kilometres on each side of the centre. The
     * map needs a size before newLatLngBounds can be used, so the work waits for a global layout
     * pass. Nothing is registered when the view tree observer is no longer alive.
     */
    public static void fitMapToRadius(final View mapView, final GoogleMap map, final LatLng center,
                    final int Radius)
    {
        try
        {
            if (mapView.getViewTreeObserver().isAlive())
            {
                // Wait for the layout so the map has a size before fitting the bounds
                final int metersPerKm = 1000;
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener()
                                {

                                    @Override
                                    @SuppressLint("NewApi")
                                    public void onGlobalLayout()
                                    {
                                        // Points at the radius distance on both sides of the center
                                        LatLng southwest = offsetLatLng(center, metersPerKm * Radius, 0);
                                        LatLng northeast = offsetLatLng(center, metersPerKm * Radius, 180);
                                        LatLngBounds bounds = new LatLngBounds.Builder().
                                                        include(southwest).include(center).include(northeast).build();

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                        {
                                            // Removing the listener makes the fit run once. On API
                                            // levels below 16 it stays registered and refits on
                                            // every layout pass.
                                            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                        if (bounds != null)
                                        {
                                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                                                            0 // Pixels to offset from edge
                                                                                                            ));
                                        }
                                    }
                                });
            }
        }
        catch (Exception ignore)
        {
            // Failures while registering are only logged, and the camera is left where it was.
            AppUtils.logInfo("[Fit Map View]", "Error: " + ignore.getMessage());
        }
    }

    /**
     * searchCenter is cleared so that the next storeUserLocation call can assign it again.
     */
    public static void resetValues(AppPrefs DataSource)
    {
        // Clears the shared state used by the location helpers.
        CmapApplication.isConnected = false;
        CmapApplication.isStarted = false;

        // Methods that dereference geoCommand without reloading it first, such as
        // getDestinationType and filterRestrictedCategories, throw until it is set again.
        CmapApplication.geoCommand = null;
        CmapApplication.categories = null;
        CmapApplication.locations = null;

        DataSource.clearLocationData();
        // Reset Current and Home locations
        CmapApplication.searchCenter = null;
        CmapApplication.currentLocation = null;

        AppUtils.logInfo("[GeoLocation]", "Reset Values");
    }
}
