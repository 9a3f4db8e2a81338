/*
 * Holds tracking parameters as an ordered map of short query keys to string values, with helpers
 * that fill the click type, connection type, session id and page. toString turns the map and then
 * the numbered extra parameters into "&key=value" fragments. dispatch hands the whole map to
 * Dispatcher. ParamKeys supplies the key names and some fixed values, and EventType maps event
 * kinds to click codes.
 */
package com.jalravia;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;

/**
 * LinkedHashMap keeps insertion order, so toString emits keys in the order they were first put.
 * Putting an existing key again replaces its value but keeps its place.
 */
public class RequestParams extends LinkedHashMap<String, String> {

	private Timer timer = null;
	/**
	 * These are written after all map entries, and each gets its 1-based position in the list as
	 * its number.
	 */
	public ArrayList<ExtraParam> extraParams = new ArrayList<ExtraParam>();

	public void putClickData(EventType eventType) {
		put(ParamKeys.click, eventType.getKey());
	}

	/**
	 * Forced offline mode wins over reachability; for example, OfflineModeAlways with WiFi
	 * available still stores "offline". Any other status, including null, stores nothing. Any
	 * Throwable is only logged, so the caller never sees a failure.
	 */
	public void putNetworkState(Dispatcher.OfflineMode offlineMode, NetworkReachability.ReachabilityStatus reachabilityStatus) {
		try {
			String connectionType = "";

			if (offlineMode == Dispatcher.OfflineMode.OfflineModeAlways) {
				connectionType = "offline";
			} else if (reachabilityStatus == NetworkReachability.ReachabilityStatus.ReachableViaWiFi) {
				connectionType = "wifi";
			} else if (reachabilityStatus == NetworkReachability.ReachabilityStatus.ReachableViaWWAN) {
				connectionType = "gsm";
			} else if (reachabilityStatus == NetworkReachability.ReachabilityStatus.NotReachable) {
				connectionType = "offline";
			} else {
				// Leaves the map untouched, so a connection type put earlier stays in place.
				return;
			}

			putConnectionType(connectionType);
		} catch (Throwable th) {
			final String message = "Unable to get wifi state";
			Log.d("ATParams", message);
		}
	}

	public void putConnectionType(String connectionType) {
		put(ParamKeys.connectionName, connectionType);
	}

	/**
	 * Writes the session id, the page and the click code, in that order, so a new map lists them
	 * in that order.
	 */
	public void putSession(String sessionId, String page, EventType eventType) {
		putSessionId(sessionId);

		put(ParamKeys.page, page);
		putClickData(eventType);
	}

	/**
	 * Checks only that the key is present; a key stored with a null or empty value still counts,
	 * although toString would drop it.
	 */
	public boolean hasSession() {
		return containsKey(ParamKeys.sessionId);
	}

	/**
	 * Passes this same map object, with its extra parameters, to the dispatcher.
	 */
	public void dispatch() {
		Dispatcher.dispatch(this);
	}

	public void putSessionId(String sessionId) {
		put(ParamKeys.sessionId, sessionId);
	}

	public void putPage(String page) {
		put(ParamKeys.page, page);
	}

	@Override
	public String toString() {
		// Entries with a null or empty value are skipped. Values are URL-encoded with the
		// one-argument URLEncoder.encode, which uses the platform default charset; keys are
		// written as they are. For example, {p="home page", s2=""} gives "&p=home+page". The
		// result always starts with "&" unless it is empty.
		StringBuilder params = new StringBuilder();

		for (Map.Entry<String, String> element : entrySet()) {
			String key = element.getKey();
			String value = element.getValue();

			if (value != null && value.length() > 0) {
				params.append("&");
				params.append(key);
				params.append("=");
				params.append(URLEncoder.encode(value));
			}
		}

		// extra parameters are numbered from 1
		if (extraParams != null) {
			int size = extraParams.size();
			for (int i = 0; i < size; i++) {
				// The extra parameter at index 0 gets number 1, the one at index 1 gets number 2,
				// and so on.
				params.append(extraParams.get(i).toQueryString(i + 1));
			}
		}

		return params.toString();
	}

	/**
	 * Each constant carries a code from 0 to 3, and getKey turns that code into the value stored
	 * under the click key. Navigation gives "N", download "T", exitPage "S" and action "A". The
	 * final empty string is reached only by a code outside 0 to 3, which none of the four
	 * constants has.
	 */
	public enum EventType {
		navigation(0),
		download(1),
		exitPage(2),
		action(3);

		EventType(int code) {
			this.code = code;
		}

		private int code;

		public String getKey() {
			switch (code) {
				case 0:
					return ParamKeys.typeNavigation;
				case 1:
					return ParamKeys.typeDownload;
				case 2:
					return ParamKeys.typeExit;
				case 3:
					return ParamKeys.typeAction;
			}

			return "";
		}
	}

	/**
	 * Mostly holds query-string key names, but the type*, media-kind and internal/external entries
	 * are values stored under those keys, as in clic=N. The fields are public and not final, so
	 * any code can reassign a name at runtime.
	 */
	public static final class ParamKeys {
		public static String refreshFlag = "rfsh";
		public static String metric1 = "m1";
		public static String metric3 = "m3";
		public static String metric4 = "m4";
		public static String metric5 = "m5";
		public static String metric6 = "m6";
		public static String metric7 = "m7";
		public static String metric8 = "m8";
		public static String cartId = "idcart";
		public static String command = "cmd";
		public static String roiTime = "roimt";
		public static String mediaHeight = "mtht";
		public static String mediaTotalTime = "mtttc";
		public static String fingerprint = "fp";
		public static String fingerprintTime = "fpht";
		public static String tax = "tax";
		public static String mediaPosition = "mp";
		public static String download = "dl";
		public static String startTime = "st";
		public static String newCustomer = "newcus";
		public static String productCodeData = "pcd";
		public static String productDetail = "pdt";
		public static String quantityCode = "qte";
		public static String mediaType = "mt";
		public static String discount = "dsc";
		public static String discountTime = "dscht";
		public static String language = "lng";
		public static String adType = "at";
		public static String actionCode = "ac";
		public static String referrer = "r";
		public static String pageType = "ptype";
		public static String promoCode = "pcode";
		public static String typeInternal = "INT";
		public static String typeNavigation = "N";
		public static String typeDownload = "T";
		public static String typeExit = "S";
		public static String typeAction = "A";
		public static String audio = "audio";
		public static String video = "video";
		public static String animation = "animation";
		public static String internal = "int";
		public static String external = "ext";
		public static String commandIdKey = "ID_COMMANDC";
		public static String productNameKey = "PRODUCT_NAME";
		public static String quantityKey = "QUANTITY";
		public static String priceKey = "PRICE";
		public static String priceTaxesKey = "PRICE_TAXES";
		public static String taxesKey = "TAXES";
		public static String discountKey = "DS";
		public static String discountCountKey = "DSCC";
		public static String discountCodeKey = "DISCOUNT_CODE";
		public static String origin = "o";
		public static String gyroY = "gy";
		public static String gyroX = "gx";
		public static String mediaFormat = "mfmd";
		public static String sessionTimestamp = "stc";
		public static String appName = "an";
		public static String model = "mdl";
		public static String operatingSystem = "os";
		public static String connectionName = "cn";
		public static String appVersion = "apvr";
		public static String clientId = "idclient";
		public static String sessionId = "s2";
		public static String session = "s";
		public static String page = "p";
		public static String productId = "pid";
		public static String chapterPage = "pchap";
		public static String productIdType = "pidt";
		public static String networkAccess = "na";
		public static String headerLanguage = "hl";
		public static String extraTimeout = "xto";
		public static String xPosition = "x";
		public static String flag = "f";
		public static String marketCode = "mc";
		public static String nextPage = "np";
		public static String click = "clic";
		public static String typeKey = "type";
		public static String adTime = "ati";
		public static String adCount = "atc";
		public static String publisher = "pub";
		public static String player = "plyr";
		public static String adId = "a";
	}
}
