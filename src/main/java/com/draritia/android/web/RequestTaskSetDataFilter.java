/*
 * Posts a data filter to the airport or flight endpoint on a background thread and returns the
 * response tagged by kind. The airport request sends the filter with a fixed zoom. A flight
 * request sends the filter unless MainActivity.FILTERS is non-empty, in which case that string is
 * sent as the whole body.
 */
package com.draritia.android.web;

import com.draritia.android.MainActivity;

public class RequestTaskSetDataFilter extends RequestTaskBase {
    private static final String REQ_API_KEY = "data_filter";
    private String filter;
    private Boolean isAirport;

    public RequestTaskSetDataFilter(IRequestCallbackSimple callback, String filter, Boolean airport) {
        super(768, callback);
        this.filter = filter;
        this.isAirport = airport;
    }

    public String doBackgroundWork(String... params) throws Exception {
        String responseString;
        if (this.isAirport) {
            responseString = doPostSimple("http://api.tracker.example/airports/get", "params=" + this.filter + "&zoom=7");
        } else if (MainActivity.FILTERS.length() == 0) {
            responseString = doPostSimple("http://api.tracker.example/flights", "params=" + this.filter);
        } else {
            responseString = doPostSimple("http://api.tracker.example/flights", MainActivity.FILTERS);
        }
        // "a" marks an airport response, "b" a flight response
        return (this.isAirport ? "a" : "b") + validateResponse(responseString);
    }

    private String validateResponse(String data) throws Exception {
        return data;
    }
}
