package com.ralleno.xche;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
