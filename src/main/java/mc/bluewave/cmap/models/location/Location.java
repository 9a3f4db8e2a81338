/*
 * Describes one place. Its id and LatLng position are fixed at construction and have no setters.
 * Name, address, contact numbers, description, email, marker id, site URL and zip code can be set
 * afterwards. The name, address and description setters pass the value through
 * AppUtils.removeNonBreakingSpaces, while the other setters store the value unchanged.
 */
package mc.bluewave.cmap.models.location;

import com.google.android.gms.maps.model.LatLng;

import mc.bluewave.cmap.models.Email;
import mc.bluewave.cmap.tools.AppUtils;

public class Location
{
	private String			mAdress;
	private String			mCity;
	private String			mCountry;
	private String			mDescription;
	private Email				mEmail;
	private String			mFax;
	private String			mId;
	private String			mMarker_Id;
	private String			mMobilePhone;
	private String			mName;
	private String			mPhone;
	private LatLng			mPosition;
	private String			mURL_Site;
	private String			mZipCode;


	public String getmAdress()
	{
		return mAdress;
	}


	public String getmCity()
	{
		return mCity;
	}


	public String getmCountry()
	{
		return mCountry;
	}


	public String getmDescription()
	{
		return mDescription;
	}


	public Email getmEmail()
	{
		return mEmail;
	}


	public String getmFax()
	{
		return mFax;
	}


	public String getmId()
	{
		return mId;
	}


	public String getmMarker_Id()
	{
		return mMarker_Id;
	}


	public String getmMobilePhone()
	{
		return mMobilePhone;
	}


	public String getmName()
	{
		return mName;
	}


	public String getmPhone()
	{
		return mPhone;
	}


	public LatLng getmPosition()
	{
		return mPosition;
	}


	public String getmURL_Site()
	{
		return mURL_Site;
	}


	public String getmZipCode()
	{
		return mZipCode;
	}


	public void setmAdress(String mAdress)
	{
		// Address text is cleaned of non-breaking spaces before it is stored.
		this.mAdress = AppUtils.removeNonBreakingSpaces(mAdress);
	}


	public void setmCity(String mCity)
	{
		this.mCity = mCity;
	}


	public void setmCountry(String mCountry)
	{
		this.mCountry = mCountry;
	}


	public void setmDescription(String mDescription)
	{
		// Descriptions get the same cleaning as name and address.
		this.mDescription = AppUtils.removeNonBreakingSpaces(mDescription);
	}


	public void setmEmail(Email mEmail)
	{
		this.mEmail = mEmail;
	}


	public void setmFax(String mFax)
	{
		this.mFax = mFax;
	}


	public void setmMarker_Id(String mMarker_Id)
	{
		this.mMarker_Id = mMarker_Id;
	}


	public void setmMobilePhone(String mMobilePhone)
	{
		this.mMobilePhone = mMobilePhone;
	}


	public void setmName(String mName)
	{
		// Names are cleaned the same way as the address.
		this.mName = AppUtils.removeNonBreakingSpaces(mName);
	}


	public void setmPhone(String mPhone)
	{
		this.mPhone = mPhone;
	}


	public void setmURL_Site(String mURL_Site)
	{
		this.mURL_Site = mURL_Site;
	}


	public void setmZipCode(String mZipCode)
	{
		this.mZipCode = mZipCode;
	}


	/**
	 * Creates a location with only id and position. All other fields stay null until set.
	 */
	public Location(String mId, LatLng position)
	{
		super();
		this.mId = mId;
		mPosition = position;
	}


	public Location(String mId, LatLng position, String mName, String mAdress)
	{
		super();
		this.mId = mId;
		mPosition = position;
		this.mName = mName;
		// This constructor assigns name and address directly, so they skip the non-breaking-space
		// cleaning that setmName and setmAdress apply.
		this.mAdress = mAdress;

	}
}
