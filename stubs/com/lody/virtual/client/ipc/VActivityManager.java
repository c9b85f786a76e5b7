package com.lody.virtual.client.ipc;

import android.content.Context;
import android.content.Intent;

import com.lody.virtual.client.core.VirtualCore;

/**
 * Stand-in for the virtual-app engine's activity manager: it hands the intent on to the device,
 * then sends ACTION_FINISH to the app, as the engine does once it has started the activity.
 */
public class VActivityManager {
    public static final String ACTION_FINISH = "com.lody.virtual.action.FINISH";
    private static final VActivityManager INSTANCE = new VActivityManager();

    public static VActivityManager get() {
        return INSTANCE;
    }

    public void startActivity(Intent intent, int userId) {
        Context context = VirtualCore.get().getContext();
        context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        context.sendBroadcast(new Intent(ACTION_FINISH).setPackage(context.getPackageName()));
    }
}
