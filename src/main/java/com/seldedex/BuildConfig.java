package com.seldedex;

/**
 * Build constants, as Android's build makes them for a debug build. ApplicationData reads DEBUG by
 * reflection.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
