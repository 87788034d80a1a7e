package com.zalmetix.library.common.ui;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds an application/x-www-form-urlencoded body (UTF-8) from name/value pairs.
 */
public class FormEncoder {

	public static String encode(Map<String, String> values) throws UnsupportedEncodingException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// An ampersand goes only between pairs, so an empty map gives an empty string.
			if (body.length() > 0)
				body.append('&');
			// Pairs follow the map's iteration order.
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return body.toString();
	}
}
