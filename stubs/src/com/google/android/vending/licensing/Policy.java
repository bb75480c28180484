// Stand-in for the licence library: reason codes of an answer.
package com.google.android.vending.licensing;

public interface Policy {
	int NOT_LICENSED = 0x0231;
}
