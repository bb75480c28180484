package com.draritia.android.elite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
