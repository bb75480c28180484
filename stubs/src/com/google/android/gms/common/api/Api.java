// Stand-in for Play services base: an API token for GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {}
