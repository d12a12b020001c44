package com.veltaria.phoenix.cellular;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
