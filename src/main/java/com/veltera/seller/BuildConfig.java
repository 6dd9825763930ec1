package com.veltera.seller;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
