/*
 * Builds an Itinerary from a JSON routes response, using only the first route and its first leg.
 * The leg gives the name, total distance and duration, each step becomes a Segment, and the
 * route's overview polyline is decoded into points. Any failure is reported and yields null, so
 * callers must check the result.
 */
package mc.bluewave.cmap.parsers;

import java.io.InputStream;
import java.util.ArrayList;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.location.Itinerary;
import mc.bluewave.cmap.models.location.Segment;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.location.LocationUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItineraryParser {
    /**
     * The stream is read fully here but not closed; closing it stays with the caller.
     */
    public static Itinerary parseItinerary(String itineraryURL, InputStream is) {
        Itinerary itn = null;
        try {
            String json = AppUtils.readStreamToString(is);
            JSONObject request = new JSONObject(json);
            JSONArray routes = request.getJSONArray("routes");
            // An empty routes or legs array throws here, and the method returns null.
            JSONObject route = routes.getJSONObject(0);
            JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
            JSONArray steps = leg.getJSONArray("steps");
            int noOfSteps = steps.length();
            itn = new Itinerary(itineraryURL);
            itn.setmName(leg.getString("start_address") + " to " + leg.getString("end_address"));
            itn.setmTotalDistance(leg.getJSONObject("distance").getString("text"));
            itn.setmTotalDuration(leg.getJSONObject("duration").getString("text"));
            // With no steps the segment list is never set.
            if (noOfSteps > 0) {
                itn.setSegmentList(new ArrayList<Segment>());
                for (int i = 0; i < noOfSteps; i++) {
                    Segment sgmnt = new Segment();
                    JSONObject step = steps.getJSONObject(i);
                    sgmnt.setDistance(step.getJSONObject("distance").getString("text"));
                    sgmnt.setDuration(step.getJSONObject("duration").getString("text"));
                    // Example: the third of twelve steps gets the prefix "3/12. ", and the HTML
                    // instructions are kept as they are.
                    sgmnt.setInstruction((i + 1) + "/" + noOfSteps + ". " + step.getString("html_instructions"));
                    itn.getSegmentList().add(sgmnt);
                }
            }

            JSONObject overview = route.getJSONObject("overview_polyline");
            itn.setmPolyline(LocationUtils.decodePolyline(overview.getString("points")));
        } catch (Throwable ex) {
            CmapApplication.reportCrash(ex, CrashReport.Priority.NORMAL);
            AppUtils.logInfo("[Itinerary Parser]", "Error -->" + ex.getMessage());
            itn = null;
        }
        return itn;
    }
}
