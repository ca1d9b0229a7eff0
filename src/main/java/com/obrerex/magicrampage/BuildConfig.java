package com.obrerex.magicrampage;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
