package com.lody.virtual.remote;

/**
 * Stand-in for the virtual-app engine's record of an app in the virtual space.
 */
public class InstalledAppInfo {
    public final String packageName;

    public InstalledAppInfo(String packageName) {
        this.packageName = packageName;
    }
}
