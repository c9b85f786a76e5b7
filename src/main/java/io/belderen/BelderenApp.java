package io.belderen;

import android.app.Application;
import android.content.Context;

import com.lody.virtual.client.core.VirtualCore;

/**
 * Starts the virtual engine before any activity of the app runs.
 */
public class BelderenApp extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        VirtualCore.get().startup(base);
    }
}
