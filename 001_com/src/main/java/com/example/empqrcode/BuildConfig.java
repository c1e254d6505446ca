package com.example.empqrcode;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
