package com.ralvetia.fitapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
