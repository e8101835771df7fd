package com.zallatia.device.sdkdemo;

public final class BuildConfig {

    public static final boolean DEBUG = true;
}
