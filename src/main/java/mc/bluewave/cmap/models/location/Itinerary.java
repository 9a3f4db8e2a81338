package mc.bluewave.cmap.models.location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A route to a place of interest, identified by that place's id: its name, total distance and
 * duration, its steps and the points of its path.
 */
public class Itinerary
{
	private String				mId;
	private String				mName;
	private String				mTotalDistance;
	private String				mTotalDuration;
	private ArrayList<Segment>	segmentList;
	private ArrayList<LatLng>	mPolyline;


	public Itinerary(String mId)
	{
		this.mId = mId;
	}


	public String getmId()
	{
		return mId;
	}


	public String getmName()
	{
		return mName;
	}


	public ArrayList<LatLng> getmPolyline()
	{
		return mPolyline;
	}


	public String getmTotalDistance()
	{
		return mTotalDistance;
	}


	public String getmTotalDuration()
	{
		return mTotalDuration;
	}


	public ArrayList<Segment> getSegmentList()
	{
		return segmentList;
	}


	public void setmName(String mName)
	{
		this.mName = mName;
	}


	public void setmPolyline(ArrayList<LatLng> mPolyline)
	{
		this.mPolyline = mPolyline;
	}


	public void setmTotalDistance(String mTotalDistance)
	{
		this.mTotalDistance = mTotalDistance;
	}


	public void setmTotalDuration(String mTotalDuration)
	{
		this.mTotalDuration = mTotalDuration;
	}


	public void setSegmentList(ArrayList<Segment> segmentList)
	{
		this.segmentList = segmentList;
	}
}
