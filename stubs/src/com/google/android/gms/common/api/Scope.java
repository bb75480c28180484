// Stand-in for Play services base: an OAuth scope for GoogleApiClient.
package com.google.android.gms.common.api;

public final class Scope {
	public Scope(String uri) {}
}
