package mc.bluewave.cmap.tools.eventbus;

import mc.bluewave.cmap.models.location.Location;

/**
 * A place of interest parsed from the places reply, to be drawn on the map.
 */
public class LocationPointEvent {

    public final Location point;

    public LocationPointEvent(Location point) {
        this.point = point;
    }
}
