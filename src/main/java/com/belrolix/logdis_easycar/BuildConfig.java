package com.belrolix.logdis_easycar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
