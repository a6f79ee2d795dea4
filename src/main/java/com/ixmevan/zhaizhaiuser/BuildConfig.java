package com.ixmevan.zhaizhaiuser;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
