package com.draritia.android.web;

import java.net.URLEncoder;

/**
 * Search of one kind (1 airline ICAO, 2 aircraft and 4 flight by id, 3 country name). The result
 * is the type digit followed by the reply.
 */
public class RequestTaskGetSearch extends RequestTaskBase {
	private String query;
	private int type;

	public RequestTaskGetSearch(IRequestCallbackSimple callback, String query, int type) {
		super(1536, callback);
		this.query = query;
		this.type = type;
	}

	public String doBackgroundWork(String... params) throws Exception {
		return type + doPostSimple("http://api.tracker.example/search",
				"type=" + type + "&q=" + URLEncoder.encode(query, "UTF-8"));
	}
}
