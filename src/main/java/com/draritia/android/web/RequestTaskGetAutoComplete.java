package com.draritia.android.web;

import java.net.URLEncoder;

/**
 * Autocomplete of one kind (0 airports, 1 airlines, 2 aircraft, 3 countries, 4 flights). The result
 * is "type@@reply", so the caller knows which kind answered.
 */
public class RequestTaskGetAutoComplete extends RequestTaskBase {
	private String query;
	private int type;

	public RequestTaskGetAutoComplete(IRequestCallbackSimple callback, String query, int type) {
		super(1792, callback);
		this.query = query;
		this.type = type;
	}

	public String doBackgroundWork(String... params) throws Exception {
		return type + "@@" + doPostSimple("http://api.tracker.example/autocomplete",
				"type=" + type + "&q=" + URLEncoder.encode(query, "UTF-8"));
	}
}
