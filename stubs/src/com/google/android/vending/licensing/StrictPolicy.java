// Stand-in for the licence library: the strict policy (the checker refuses anyway).
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
