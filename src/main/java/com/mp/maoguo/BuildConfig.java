package com.mp.maoguo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
