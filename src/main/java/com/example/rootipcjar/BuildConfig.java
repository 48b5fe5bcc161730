package com.example.rootipcjar;

public final class BuildConfig {
    
    private static String packageName ="com.example.rootipcjar";
    
    private static boolean debuggable;
    
    private static String buildType ="release";
    
    private static String channel ="anjian";
    
    private static int versionCode =1;
    
    private static String versionName ="1.0";
    
    private static int revision =5;
    private static String displayName ="MobileAnJian";
}
