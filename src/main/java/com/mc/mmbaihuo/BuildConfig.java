package com.mc.mmbaihuo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
