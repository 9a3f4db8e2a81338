/*
 * Holds a target URL and a JSON payload that Gson maps to the "url" and "data" keys, with getter
 * and setter pairs that share each field's name.
 */
package mc.bluewave.cmap.models.form;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/*
 {
	"url": "http://127.0.0.1"
	"data" : {}
 }
 */
public class FormModel
{
	@SerializedName("url")
	private String	mUrl;
	@SerializedName("data")
	private JSONObject	mData;


	public JSONObject Data()
	{
		return mData;
	}


	public void Data(JSONObject data)
	{
		this.mData = data;
	}


	public String Url()
	{
		return mUrl;
	}


	public void Url(String url)
	{
		this.mUrl = url;
	}


	/**
	 * Leaves both fields null until the setters or Gson fill them.
	 */
	public FormModel()
	{
	}


	public FormModel(String Url, JSONObject data)
	{
		mUrl = Url;
		mData = data;
	}
}
