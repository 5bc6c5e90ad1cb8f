package com.lanbenia.infinitywar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
