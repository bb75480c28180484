// Stand-in for the licence library: the answer to a licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void dontAllow(int reason);
}
