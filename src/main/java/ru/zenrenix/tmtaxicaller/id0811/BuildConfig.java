package ru.zenrenix.tmtaxicaller.id0811;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
