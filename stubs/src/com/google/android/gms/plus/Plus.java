// Stand-in for Google+ (Play services plus): sign-in API, scope and account API; no one is ever signed in.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
	public static final Api<Object> API = new Api<Object>();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Account AccountApi = new Account() {
		@Override
		public void clearDefaultAccount(GoogleApiClient client) {}

		// No client is ever connected here.
		@Override
		public String getAccountName(GoogleApiClient client) {
			throw new IllegalStateException("GoogleApiClient is not connected");
		}
	};
}
