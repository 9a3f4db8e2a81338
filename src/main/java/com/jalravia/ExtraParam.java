package com.jalravia;

import java.net.URLEncoder;

/**
 * A numbered extra value of a hit, sent as x&lt;n&gt;.
 */
public class ExtraParam {

	private final String value;

	public ExtraParam(String value) {
		this.value = value;
	}

	/**
	 * "&amp;x&lt;index&gt;=&lt;value&gt;", or "" for an empty value.
	 */
	public String toQueryString(int index) {
		if (value == null || value.length() == 0) {
			return "";
		}
		return "&" + RequestParams.ParamKeys.xPosition + index + "=" + URLEncoder.encode(value);
	}
}
