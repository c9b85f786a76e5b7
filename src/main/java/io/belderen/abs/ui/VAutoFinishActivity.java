package io.belderen.abs.ui;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.helper.utils.SecurityConfig;

/**
 * Base of the activities that hand the app over to the virtual space.
 */
public abstract class VAutoFinishActivity extends Activity {

    /**
     * Starts the app in the virtual space.
     */
    protected abstract void launchApp();

    protected void initLaunchApp() {
        launchApp();
    }

    /**
     * Puts the app named by SecurityConfig.getBundle(), as installed on the device, into the
     * virtual space. Runs on its own thread because the engine reads the whole APK.
     */
    protected void installApp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ApplicationInfo appInfo = getPackageManager().getApplicationInfo(SecurityConfig.getBundle(), 0);
                    VirtualCore.get().installPackage(appInfo.sourceDir);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
