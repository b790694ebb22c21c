package com.telvator.echoes1googfull;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
