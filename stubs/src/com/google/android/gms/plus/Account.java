// Stand-in for Google+ (Play services plus): the account API.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {
	void clearDefaultAccount(GoogleApiClient client);
	String getAccountName(GoogleApiClient client);
}
