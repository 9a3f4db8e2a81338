/*
 * Turns JSON command strings into Command objects and pushes geolocation settings into the shared
 * CmapApplication.geoCommand. Each public parse method builds a JSONObject, fills the caller's
 * Command (a URL resolved through WebCacheBuilder, a query string, email fields or a catalog item)
 * and returns that same instance. Failures are recorded on the command through exception() or
 * err() instead of being thrown. Query parameter values are scanned for $MOBILE_ placeholders, and
 * when any is found launchDeviceCommand hands the command to a CommandResolver. JsonArrayReader
 * lets a JSON value be read either as an array or as a single string or object.
 */
package mc.bluewave.cmap.parsers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.activities.CmapApplication;
import mc.bluewave.cmap.e.CommandCallback;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.core.CatalogStore;
import mc.bluewave.cmap.dispatch.CommandResolver;
import mc.bluewave.cmap.models.Command;
import mc.bluewave.cmap.models.CrashReport;
import mc.bluewave.cmap.models.Email;
import mc.bluewave.cmap.models.Item;
import mc.bluewave.cmap.models.NameValuePair;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.tools.WebCacheBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandParser
{
	/**
	 * Sets flags but never clears them, so a flag raised by one parameter stays set while later
	 * parameters are scanned. Matching is a plain substring test, so a value such as "$MOBILE_ID2"
	 * also sets hasDeviceSettingsParameter.
	 */
	private static void detectLocationParams(Command command, String urlParamValue)
	{		
		//Lat, lon, accuracy & altitude
		if(urlParamValue.contains("$MOBILE_LATITUDE") || urlParamValue.contains("$MOBILE_LONGITUDE") || 
		urlParamValue.contains("$MOBILE_ACCURACY") || urlParamValue.contains("$MOBILE_ALTITUDE"))
			command.hasLocationParameter = true;
		
		//Phone number
		if(urlParamValue.contains("$MOBILE_NUMBER"))
			command.hasPhoneNumberParameter = true;
			
		//Other parameters
		if(urlParamValue.contains("$MOBILE_ID") || urlParamValue.contains("$MOBILE_LANGUAGE"))
			command.hasDeviceSettingsParameter = true;
	}
	
	/**
	 * Decides whether an "&" goes before parameter number paramIdx. Every index after the first
	 * gives true. Index 0 gives false when the existing query string is null, empty or already
	 * ends with "&", and a negative index gives false. Example: querystring "a=1" at index 0 gives
	 * true, producing "a=1&b=2"; querystring "a=1&" gives false, producing "a=1&b=2" as well.
	 */
	private static boolean shouldAppendAmpersand(String queryString, int paramIdx)
	{
		boolean answer = true;

		if (paramIdx > 0)
		{
			answer = true; // a param was already added
		}
		else if (paramIdx == 0)
		{
			if (AppUtils.isNullOrEmpty(queryString) || queryString.endsWith("&"))
				answer = false;
		}
		else
		{
			answer = false;
		}
		return answer;
	}

	private static void parseQueryParams(Command command, JSONObject commandJson)
	{
		// optString yields "" when "querystring" is absent, so the concatenation below starts from
		// an empty string rather than null.
		String queryString = commandJson.optString("querystring");

		JSONObject params = commandJson.optJSONObject("params");
		if (params != null)
		{
			// Parameters are appended in the order names() returns them; names() is null for an
			// empty object, which the loop condition handles.
			JSONArray paramNames = params.names();
			for (int i = 0; paramNames != null && i < paramNames.length(); i++)
			{
				String currParamName = paramNames.optString(i);
				String currParamValue = params.optString(currParamName);
				
				// Placeholders are detected before the value is appended, and the value goes into
				// the query string as-is, without URL encoding.
				detectLocationParams(command, currParamValue);
				
				queryString += shouldAppendAmpersand(queryString, i) ? "&" : "";
				queryString += currParamName + "=" + currParamValue;					
			}
		}

		// Trimming only removes outer whitespace; a trailing "&" carried over from the source
		// querystring stays.
		command.setQueryString(queryString.trim());
				
		// Each phone field is only overwritten when its key is present, so values already on the
		// command otherwise survive. confirmphonenumber is parsed with false passed as the
		// default.
		if (commandJson.has("phonenumber"))
			command.mPhoneNumber = commandJson.optString("phonenumber");
		
		if (commandJson.has("confirmphonenumber"))
			command.confirmPhoneNumber = AppUtils.parseBooleanString(
					commandJson.optString("confirmphonenumber"), false);
		
		
		if (commandJson.has("phonetocall"))
			command.mPhoneToCall = commandJson.optString("phonetocall");		
	}

	/**
	 * Splits on "&" and then on the first "=" only, so "k=a=b" gives key "k" and value "a=b", and
	 * a bare "flag" gives value "". Key and value are URL-decoded as UTF-8. Null or empty input
	 * returns an empty list, and an empty segment such as the one in "a=1&&b=2" becomes a pair
	 * with an empty key and value.
	 */
	public static ArrayList<NameValuePair> parseQueryString(String queryString)
	{
		ArrayList<NameValuePair> queryParams = new ArrayList<NameValuePair>();

		try
		{
			if (!AppUtils.isNullOrEmpty(queryString))
			{				
				String[] params = queryString.split("&");
				
				for (String param : params)
				{						
					int splitPos = param.indexOf("=");
					
					String key = splitPos < 0 ? param : param.substring(0, splitPos);
					String value = splitPos < 0 ? "" : param.substring(splitPos+1);

					queryParams.add(new NameValuePair(
								URLDecoder.decode(key, "UTF-8"),
								URLDecoder.decode(value, "UTF-8")));
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(e.getMessage(), "Cammande JSON Parser");
		}
		
		return queryParams;
	}

	/**
	 * Applies a geolocation command's keys to the shared CmapApplication.geoCommand, matching key
	 * names case-insensitively and ignoring unknown keys. Any failure, including malformed JSON,
	 * is reported as a crash and logged. The hasParameters(true) call is then skipped, but keys
	 * applied before the failure remain set.
	 */
	public static void applyGeolocationParams(Context context, String command)
	{
		try
		{
			JSONObject json = new JSONObject(command);
	
			JSONArray paramsJsonArray = json.names();
			for (int i = 0; i < paramsJsonArray.length(); i++)
			{
				final String key = paramsJsonArray.getString(i);
				final String value = json.optString(key);
				
				if (key.equalsIgnoreCase("destination"))
				{
					CmapApplication.geoCommand.setDestination(value);
				}
				else if (key.equalsIgnoreCase("id"))
				{
					(new JsonArrayReader() {
						@Override
						public void onString(String str)
						{
							// "id" may hold an array of ids or a single value; each one is added
							// to the selection in array order.
							CmapApplication.geoCommand._AddSelectedId(str);
						}
					}).readStrings(json, key);
				}									
				else if (key.equalsIgnoreCase("multiple"))
				{
					CmapApplication.geoCommand.setMultiple(AppUtils.parseBooleanString(value, false));
				}
				else if (key.equalsIgnoreCase("latitude"))
				{
					CmapApplication.geoCommand.setLatitude(value);
				}
				else if (key.equalsIgnoreCase("longitude"))
				{
					CmapApplication.geoCommand.setLongitude(value);
				}
				else if (key.equalsIgnoreCase("viewmode"))
				{
					CmapApplication.geoCommand.setViewMode(value);
				}
				else if (key.equalsIgnoreCase("roadmode"))
				{
					CmapApplication.geoCommand.setRoadMode(value);
				}
				else if (key.equalsIgnoreCase("pointoroad"))
				{
					CmapApplication.geoCommand.setPoiToRoad(value);
				}
				else if (key.equalsIgnoreCase("zoom"))
				{
					// Zoom and distance are only applied when the parsed value is zero or more;
					// anything parsed below zero leaves the current setting unchanged.
					int zoom_int = AppUtils.parseIntOrDefault(value);
					if (zoom_int > -1)
						CmapApplication.geoCommand.setZoom(zoom_int);
				}
				else if (key.equalsIgnoreCase("distance"))
				{
					int distance_int = AppUtils.parseIntOrDefault(value);
					if (distance_int > -1)
						CmapApplication.geoCommand.setDistance(distance_int);
				}
				else if (key.equalsIgnoreCase("restricted"))
				{
					CmapApplication.geoCommand.setDataRestricted(AppUtils.parseBooleanString(value, false));					
				}
			}
			
			// Reached only when every key was processed without an exception.
			CmapApplication.geoCommand.hasParameters(true);
			
		}
		catch(Throwable e) 
		{
			CmapApplication.reportCrash(e, CrashReport.Priority.NORMAL);				
						
			AppUtils.logInfo("[cmd:geolocation Parser]", "Error -->" + e.getMessage());						
		}
	}

	/**
	 * URL-decodes every key and value of a flat JSON object into pairs, in names() order. On a
	 * decoding or JSON error, the pairs collected so far are returned. A null names(), as for an
	 * empty object, yields an empty list.
	 */
	public static ArrayList<NameValuePair> parseJsonParams(JSONObject params)
	{
		ArrayList<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		
		String message = null;
		
		try
		{			
			JSONArray paramNames = params.names();
			
			for (int i = 0; paramNames != null && i < paramNames.length(); i++)
			{					
				String key = URLDecoder.decode(paramNames.getString(i), "UTF-8");						
				String value = URLDecoder.decode(params.optString(paramNames.getString(i)), "UTF-8");
								
				paramsList.add(new NameValuePair(key, value));
			}
			
			return paramsList;
		}
		catch (UnsupportedEncodingException e)
		{		
			message = e.getMessage();
		} 
		catch (JSONException e)
		{
			message = e.getMessage();
		}
		
		Log.e(message, "JSON Parser");
		
		return paramsList;
	}

	/**
	 * The order of steps matters. The URL is resolved first, then "max" is read with getInt, and a
	 * missing or non-numeric value aborts everything after it. Query parameters are parsed next
	 * and the resolver may be started. Only then is "defaultView" read, so a missing defaultView
	 * records an exception after the resolver was already launched. An empty "url" leaves the
	 * command untouched.
	 */
	public static Command parseDeviceCommand(Context context, Fragment fragment, AppPrefs prefs,
			Command command, String jsonString, CommandCallback ccb)
	{
		try
		{
			JSONObject commandJson = new JSONObject(jsonString);
			
			String url = commandJson.optString("url");
			
			if (!AppUtils.isNullOrEmpty(url))
			{
				command.setUrl(WebCacheBuilder.resolveUrl(context, prefs, url));
				
				command.Max = commandJson.getInt("max");
				
				parseQueryParams(command, commandJson);
								
				launchDeviceCommand(context, fragment, prefs, command, ccb);				
								
				command.setDefault_View(commandJson.getInt("defaultView"));
			}
		}
		catch (Throwable e) 
		{
			command.exception(e);
		}
		
		return command;
	}

	
	/**
	 * The URL is only set when "url" is non-empty; otherwise the command comes back unchanged.
	 */
	public static Command parseUrlCommand(Context context,	AppPrefs prefs, Command command, String jsonString)
	{
		try 
		{
			JSONObject commandJson = new JSONObject(jsonString);
			
			String url = commandJson.optString("url");
						
			if (!AppUtils.isNullOrEmpty(url))			
				command.setUrl(WebCacheBuilder.resolveUrl(context, prefs, url));					
		}
		catch (Throwable e) 
		{
			command.exception(e);
		}
		
		return command;
	}
	
	/**
	 * The raw "URLSuffix" value is stored without resolution; a missing key stores "".
	 */
	public static Command parseUrlSuffixCommand(Context context, AppPrefs prefs, Command command, String jsonString)
	{
		try 
		{
			JSONObject commandJson = new JSONObject(jsonString);
			
			String urlSuffix = commandJson.optString("URLSuffix");
					
			command.setUrl(urlSuffix);
		}
		catch (Throwable e) 
		{
			command.exception(e);
		}
		
		return command;
	}
	
	
	/**
	 * A fresh Email replaces any previous one before the keys are read. Recipients accept either
	 * an array or a single string. Subject and body are only set when their keys are present.
	 */
	public static Command parseEmailCommand(Context context, AppPrefs prefs, Command command, String jsonString)
	{
		try 
		{
			command.setmEmail(new Email());
			
			JSONObject json = new JSONObject(jsonString);				
			
			if (json.has("to"))			
				command.getmEmail().setmTo(new StringListCollector().addStrings(json, "to").toArray());				
							
			if (json.has("cc"))
				command.getmEmail().setmCc(new StringListCollector().addStrings(json, "cc").toArray());
				
			if (json.has("bcc"))
				command.getmEmail().setmBcc(new StringListCollector().addStrings(json, "bcc").toArray());
			
			if (json.has("subject"))
			{
		    	String subject = json.getString("subject");
		    	command.getmEmail().setmSubject(subject);
		    }
						    		    
			if (json.has("body"))
			{
		    	String body = json.getString("body");
		    	command.getmEmail().setmBody(body);
		    }
			
			if (json.has("attachedFiles"))
				parseEmailAttachments(context, prefs, command, json);		    			    
		}
		catch (Throwable e) 
		{
			command.exception(e);
		}
		
		return command;
	}
	
	/**
	 * Attachments map resolved URL to file name, so two entries with the same resolved URL keep
	 * the last name. Entries without "url" are skipped, and a missing "name" falls back to a name
	 * built from the URL. hasEmailAttachement is true for an array or a single object, even an
	 * empty array, and false when the value is neither. If an array holds a non-object element,
	 * entries read before it stay in the map but the flag ends up false.
	 */
	private static void parseEmailAttachments(final Context context, final AppPrefs prefs, final Command command, JSONObject json)
	{			
		command.getmEmail().setmFileList(new HashMap<String, String>());
		
		JsonArrayReader jar = new JsonArrayReader()
		{
			@Override
			public void onObject(JSONObject file)
			{
				if(file.has("url"))
				{
					String fileUrl = file.optString("url");
					fileUrl = WebCacheBuilder.resolveUrl(context, prefs, fileUrl);
					
					String fileName = file.optString("name", AppUtils.buildDownloadFileName(fileUrl, null));												
					
					command.getmEmail().getmFileList().put(fileUrl, fileName);
				}
			}						
		};
		
		jar.readObjects(json, "attachedFiles");
		command.setHasEmailAttachement(jar.valid);		
	}
	
	
	/**
	 * Like parseDeviceCommand but without reading "max" or "defaultView"; an empty "url" leaves
	 * the command untouched.
	 */
	public static Command parseLinkCommand(Context context, Fragment fragment, AppPrefs prefs, Command command, String jsonString, CommandCallback ccb)
	{
		try 
		{
			JSONObject commandJson = new JSONObject(jsonString);
			
			String url = commandJson.optString("url");
							
			if (!AppUtils.isNullOrEmpty(url))
			{
				command.setUrl(WebCacheBuilder.resolveUrl(context, prefs, url));
									
				parseQueryParams(command, commandJson);
								
				launchDeviceCommand(context, fragment, prefs, command, ccb);
			}
		}
		catch (Throwable e) 
		{
			command.exception(e);
		}
		
		return command;
	}

	/**
	 * Looks up the catalog item by the "url" suffix. On success the item is non-empty and visible:
	 * it is marked as coming from search and set on the command, and the command returns without
	 * err(). Only items of type "text/html" or "SQLv" (case-insensitive) get query parameters and
	 * may start the resolver. Otherwise err() receives the localized message for an empty url, a
	 * missing item or an invisible item.
	 */
	public static Command parseItemCommand(Context context, AppPrefs prefs, CatalogStore catalogStore, Fragment fragment, Command command, String jsonString, CommandCallback ccb)
	{				
		try
		{
			JSONObject commandJson = new JSONObject(jsonString);
			
			String ms = "";
			
			String url = commandJson.optString("url");
			
			if (!AppUtils.isNullOrEmpty(url))
			{
				command.setURLSuffix(url);
				
				Item item = catalogStore.findItemByUrlSuffix(url);
																									
				if (!AppUtils.isItemEmpty(item))
				{						
					if (catalogStore.isVisible(item))
					{
						item.setFromSearch(true);
						
						command.setItem(item);												
														
						String content_type = item.getItemType();
															
						
						if (content_type.equalsIgnoreCase("text/html") || content_type.equalsIgnoreCase("SQLv"))
						{
							parseQueryParams(command, commandJson);							
							
							launchDeviceCommand(context, fragment, prefs, command, ccb);
						}
						
						return command;
					}
					else
					{
						ms = context.getString(AppResources.string._invisibledoc);
					}
				}
				else
				{
					ms = context.getString(AppResources.string._404);
				}
			}
			else
			{
				ms = context.getString(AppResources.string.__cmd_url_error);
			}

			command.err(ms);					
		}
		catch (Throwable e) 
		{
			command.exception(e);
		}
		
		return command;
	}	

	/**
	 * The resolver is only created when at least one $MOBILE_ flag was raised; the new object is
	 * not kept here.
	 */
	private static void launchDeviceCommand(Context context, Fragment fragment, AppPrefs prefs, Command command, CommandCallback ccb)
	{
		if (command.hasDeviceSettingsParameter || command.hasLocationParameter || command.hasPhoneNumberParameter)
		{							
			new CommandResolver(context, fragment, prefs, command, ccb);
		}
	}

	/**
	 * Callback-style reader: subclasses override onString or onObject, and the read methods feed
	 * each element to them. valid starts true, only readObjects sets it false, and nothing resets
	 * it.
	 */
	static class JsonArrayReader
	{
		public boolean valid = true;
		
		public void onString(String str) {} // override
		public void onObject(JSONObject obj) {} // override

		/**
		 * A non-array value falls back to a single onString call with the value as a string; if
		 * the key is absent, the string passed is "null".
		 */
		public void readStrings(JSONObject json, String strListName)
		{			
			try
			{
				JSONArray strList = json.getJSONArray(strListName);
				
				for (int i = 0; i < strList.length(); i++)
					onString(strList.optString(i));											
			}
			catch (JSONException e)
			{
				// not an array: read a single string
				onString(json.optString(strListName, "null"));
			}
		}
		
		/**
		 * Each array element must be an object. A JSONException anywhere in the loop leads to the
		 * single-object fallback, and a value that is neither an array nor an object ends with
		 * valid set to false.
		 */
		public void readObjects(JSONObject json, String objListName)
		{			
			try
			{
				JSONArray emailList = json.getJSONArray(objListName);
				
				for (int i = 0; i < emailList.length(); i++)
				{						
					onObject(emailList.getJSONObject(i));											
				}
			}
			catch (JSONException e)
			{
				// not an array: read a single object
				try
				{
					onObject(json.getJSONObject(objListName));
				}
				catch (JSONException e1)
				{
					valid = false; // neither an array nor an object
				}
			}
		}
	}

	/**
	 * Collects strings through JsonArrayReader. addStrings returns this so the call chains into
	 * toArray, and repeated calls append to the same list.
	 */
	static class StringListCollector
	{
		private ArrayList<String> values = new ArrayList<String>();
		
		public StringListCollector addStrings(JSONObject json, String strListName)
		{
			(new JsonArrayReader() {
				
				@Override
				public void onString(String str)
				{
					StringListCollector.this.values.add(str);	
				}
				
			}).readStrings(json, strListName); 
			
			return this;
		}
		
		public String[] toArray()
		{
			return values.toArray(new String[values.size()]);
		}
	}

}
