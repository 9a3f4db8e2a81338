/*
 * Holds the parameters of one map command: road and view modes, zoom, distance, coordinates kept
 * as strings, selected marker ids, destination, title and several flags. Nearly all members are
 * plain accessors. getRoadMode is the exception: it calls getMode for a non-empty mode, which
 * rewrites the stored field into one of four lower-case modes.
 */
package mc.bluewave.cmap.models.location;

import java.util.ArrayList;

public class GeoCommand
{
	private String									RoadMode					= "";
	private String									ViewMode					= "";
	/**
	 * Stays -1 until setZoom is called.
	 */
	private int											Zoom								= -1;
	private int											Distance						= 0;
	private String									latitude					= "";
	private String									longitude					= "";
	private String									PointId						= "";
	private String									poiToRoad					= "";
	private boolean									hasParameters			= false;
	private boolean									shouldRemoveCategories	= true;
	private boolean									DataRestricted		= false;
	/**
	 * setSelectedIDs replaces this reference, so later _AddSelectedId calls write into the
	 * caller's list.
	 */
	private ArrayList<String>	selectedIDs				= new ArrayList<String>();
	private String									Destination				= "map";
	private String									title;
	private boolean									multiple					= false;


	public void _AddSelectedId(String markerID)
	{
		// A linear contains check keeps the ids unique, so adding "m1" twice leaves one entry. A
		// null list set through setSelectedIDs throws here.
		if (!getSelectedIDs().contains(markerID))
			getSelectedIDs().add(markerID);
	}


	public String getDestination()
	{
		return Destination;
	}


	public int getDistance()
	{
		return Distance;
	}


	public String getLatitude()
	{
		return latitude;
	}


	public String getLongitude()
	{
		return longitude;
	}


	public String getPoiToRoad()
	{
		return poiToRoad;
	}


	/**
	 * @return RoadMode
	 */
	public String getRoadMode()
	{
		// An empty mode comes back as is and is not defaulted to "driving". A null mode throws
		// here, outside the catch in getMode.
		if (RoadMode.equals(""))
		{
			return RoadMode;
		}
		// Normalizes the stored field itself, so later reads and getters see the cleaned value.
		// For example, "Walking" becomes "walking" and "car" becomes "driving".
		getMode();
		return (RoadMode);
	}


	public ArrayList<String> getSelectedIDs()
	{
		return selectedIDs;
	}


	public String getTitle()
	{
		return title;
	}


	/**
	 * @return ViewMode
	 */
	public String getViewMode()
	{
		return (ViewMode);
	}


	/**
	 * @return Zoom
	 */
	public int getZoom()
	{
		return (Zoom);
	}


	/**
	 * Overloaded with the getter below. Passing a value sets the flag, and the no-argument form
	 * reads it.
	 */
	public void hasParameters(boolean newVal)
	{
		hasParameters = newVal;
	}


	public boolean hasParameters()
	{
		return hasParameters;
	}


	public boolean isDataRestricted()
	{
		return this.DataRestricted;
	}


	public boolean isMultiple()
	{
		return multiple;
	}


	public boolean isShouldRemoveCategories()
	{
		return shouldRemoveCategories;
	}


	/**
	 * Stores the fromDeepLink argument as the data-restricted flag.
	 */
	public void setDataRestricted(boolean fromDeepLink)
	{
		this.DataRestricted = fromDeepLink;
	}


	public void setDestination(String destination)
	{
		Destination = destination;
	}


	public void setDistance(int distance)
	{
		Distance = distance;
	}


	public void setLatitude(String latitude)
	{
		this.latitude = latitude;
	}


	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}


	public void setMultiple(boolean multiple)
	{
		this.multiple = multiple;
	}


	public void setPoiToRoad(String poiToRoad)
	{
		this.poiToRoad = poiToRoad;
	}


	/**
	 * @param roadMode
	 *          设置 RoadMode
	 */
	public void setRoadMode(String roadMode)
	{
		RoadMode = roadMode;
	}


	public void setSelectedIDs(ArrayList<String> selectedIDs)
	{
		this.selectedIDs = selectedIDs;
	}


	public void setShouldRemoveCategories(boolean shouldRemoveCategories)
	{
		this.shouldRemoveCategories = shouldRemoveCategories;
	}


	public void setTitle(String title)
	{
		this.title = title;
	}


	/**
	 * @param viewMode
	 *          设置 ViewMode
	 */
	public void setViewMode(String viewMode)
	{
		ViewMode = viewMode;
	}


	public void setZoom(int newVal)
	{

		Zoom = newVal;

	}


	private void getMode()
	{
		try
		{
			// Exact lower-case values pass through unchanged.
			if (RoadMode.equals("transit") || RoadMode.equals("driving")
					|| RoadMode.equals("bicycling")
					|| RoadMode.equals("walking"))
			{
				// Do nothing
			}
			else
			{
				// The checks fall through in turn: transit, then driving, bicycling and walking.
				// Each is case-insensitive, so "TRANSIT" becomes "transit".
				if (RoadMode.equalsIgnoreCase("transit"))
				{
					RoadMode = "transit";
				}
				else
				{
					if (RoadMode.equalsIgnoreCase("driving"))
					{
						RoadMode = "driving";
					}
					else
					{
						if (RoadMode.equalsIgnoreCase("bicycling"))
						{
							RoadMode = "bicycling";
						}
						else
						{
							if (RoadMode.equalsIgnoreCase("walking"))
							{
								RoadMode = "walking";
							}
							else
							{
								// Any text that matches none of the four modes becomes "driving".
								RoadMode = "driving";
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception while comparing also falls back to "driving".
			RoadMode = "driving";
		}
	}

}
