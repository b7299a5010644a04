package com.syvilix.flash;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
