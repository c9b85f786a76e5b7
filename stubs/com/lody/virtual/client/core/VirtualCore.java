package com.lody.virtual.client.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lody.virtual.remote.InstalledAppInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the virtual-app engine. Its virtual space is the list of apps put into it, each
 * read from its APK; their activities are started on the device itself (VActivityManager).
 */
public class VirtualCore {
    private static final VirtualCore INSTANCE = new VirtualCore();
    private final Map<String, InstalledAppInfo> apps = new LinkedHashMap<>();
    private Context context;

    public static VirtualCore get() {
        return INSTANCE;
    }

    public void startup(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Puts the app of the APK at apkPath into the virtual space, unless the APK can't be read.
     */
    public void installPackage(String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info != null) {
            synchronized (apps) {
                apps.put(info.packageName, new InstalledAppInfo(info.packageName));
            }
        }
    }

    public List<InstalledAppInfo> getInstalledApps(int flags) {
        synchronized (apps) {
            return new ArrayList<>(apps.values());
        }
    }

    public Intent getLaunchIntent(String packageName, int userId) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
    }
}
