package mc.bluewave.cmap.models.location;

import android.text.Html;

/**
 * One step of an itinerary: the instruction (HTML as the directions service gives it), its
 * distance and its duration.
 */
public class Segment
{
	private String	mInstruction;
	private String	mDistance;
	private String	mDuration;


	/**
	 * Distance and duration of the step, for example "0.3 km - 1 min".
	 */
	public String getDescription()
	{
		return mDistance + " - " + mDuration;
	}


	public void setDistance(String distance)
	{
		mDistance = distance;
	}


	public void setDuration(String duration)
	{
		mDuration = duration;
	}


	public void setInstruction(String instruction)
	{
		mInstruction = instruction;
	}


	/**
	 * The instruction as plain text, its HTML tags removed.
	 */
	@Override
	public String toString()
	{
		return mInstruction == null ? null : Html.fromHtml(mInstruction).toString();
	}
}
