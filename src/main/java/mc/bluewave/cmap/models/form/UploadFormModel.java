/*
 * Builds one upload record from a JSON array of url/data objects. Parse turns the element at the
 * last index into this form's own URL and data, and turns the earlier elements into dependency
 * FormModels. The constructor stamps each instance with a random id, the current user's id and the
 * creation time, so CmapApplication.currentUser must be non-null before construction. Two
 * instances are equal when their ids match.
 */
package mc.bluewave.cmap.models.form;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.UUID;

import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.WebCacheBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFormModel extends FormModel
{
	// /seconds*minutes*hours*days => (1000*60*60*24 ) => 86400000 * n days..
	private static final int				EXPIRATION	= 1000 * 60 * 60 * 24 * 7;								// 1 week
	@SerializedName("dependencies")
	private ArrayList<FormModel>	mDependencies;
	@SerializedName("expiration")
	private long									mExpirationDate = EXPIRATION;
	@SerializedName("id")
	private String								mId;
	@SerializedName("user")
	private String								mUsetId;
	@SerializedName("timestamp")
	private long									mTimeStamp;


	// The last entry of the array becomes this form; the earlier ones become its dependencies.
	public static UploadFormModel Parse(Context context, AppPrefs pref, String contents)
	{
		try
		{
			// Parse calls pref.getUser() before construction because the constructor below reads
			// currentUser.getUserId().
			if (CmapApplication.currentUser == null)
			{
				pref.getUser();
			}
			UploadFormModel obj = new UploadFormModel();
			JSONArray array = new JSONArray(contents);
			// Elements with an empty url or no "data" object are skipped. If the last element is
			// one of them, Url() and Data() stay null even when earlier elements became
			// dependencies.
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject inner = array.getJSONObject(i);
				String url = inner.optString("url");
				if (!AppUtils.isNullOrEmpty(url))
				{
					// Each URL is passed through WebCacheBuilder.resolveUrl before it is stored,
					// so the stored value can differ from the input text.
					url = WebCacheBuilder.resolveUrl(context, pref, url);
					JSONObject data = inner.optJSONObject("data");
					if (data != null)
						if (i == array.length() - 1)
						{
							obj.Url(url);
							obj.Data(data);
						}
						else
						{
							obj.addPostForm(url, data);
						}
				}
			}
			return obj;
		}
		catch (Throwable e)
		{
			// Any failure is reported and logged, and then null is returned, so callers must check
			// for null. This includes malformed JSON, a non-object element, or a null current user
			// in the constructor.
			CmapApplication.reportCrash(e, CrashReport.Priority.NORMAL);
			AppUtils.logInfo("[saveForm]", "Error -->" + e.getMessage());
			return null;
		}
	}


	private void addPostForm(String url, JSONObject data)
	{
		// The list is created on the first dependency, so Dependencies() returns null when the
		// array held only one usable element.
		if (mDependencies == null)
			mDependencies = new ArrayList<FormModel>();
		mDependencies.add(new FormModel(url, data));
	}


	public long CreationTime()
	{
		return mTimeStamp;
	}


	public ArrayList<FormModel> Dependencies()
	{
		return mDependencies;
	}


	public long ExpirationDate()
	{
		return mExpirationDate;
	}


	public String Id()
	{
		return mId;
	}


	public String UserId()
	{
		return mUsetId;
	}


	public UploadFormModel()
	{
		this.mId = UUID.randomUUID().toString();
		// Throws NullPointerException when no current user is set.
		this.mUsetId = CmapApplication.currentUser.getUserId();
		this.mTimeStamp = System.currentTimeMillis();
	}


	@Override
	public boolean equals(Object other)
	{
		boolean result;
		// An instance whose id is null equals nothing, not even itself.
		if (Id() == null || (other == null || !(other instanceof UploadFormModel)))
		{
			result = false;
		}
		else
		{
			UploadFormModel that = (UploadFormModel) other;
			result = Id().equals(that.Id());
		}
		return result;
	}
}
