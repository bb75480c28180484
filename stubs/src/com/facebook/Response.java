// Stand-in for the Facebook SDK 3.x: a Graph reply; here always an error.
package com.facebook;

public class Response {
	private final String mError;

	Response(String error) {
		mError = error;
	}

	@Override
	public String toString() {
		return "{Response: error: " + mError + "}";
	}
}
