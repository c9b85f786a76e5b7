/*
 * Forwards a VIEW intent received by the host to VActivityManager, after clearing its component
 * and removing one category, and closes itself when the virtual activity manager broadcasts
 * ACTION_FINISH. onCreate registers the finish receiver before setting the layout and calling
 * initLaunchApp, and onDestroy unregisters it.
 */
package io.belderen.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.lody.virtual.client.ipc.VActivityManager;

import io.belderen.R;
import io.belderen.abs.ui.VAutoFinishActivity;

public class ViewerActivity extends VAutoFinishActivity {
    private Handler handler;
    private FinishBroadcastReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the window opens without animation and in fullscreen.
        overridePendingTransition(0, 0);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        handler = new Handler();
        finishReceiver = new FinishBroadcastReceiver();
        IntentFilter filter = new IntentFilter(VActivityManager.ACTION_FINISH);
        // From Android 13 the receiver can be registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
        setContentView(R.layout.activity_scenery);
        initLaunchApp();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    protected void launchApp() {
        Intent intent = getIntent();
        // Only VIEW intents are forwarded; any other start forwards nothing.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            intent.setComponent(null);
            intent.removeCategory("com.zdk.mg.category.DEFAULT");
            VActivityManager.get().startActivity(intent, 0);
        }
    }

    public class FinishBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing a pending run first means repeated broadcasts finish the activity only
            // once; on Android 6.0 and earlier the finish is delayed by 2000 ms.
            handler.removeCallbacks(runnable);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                handler.post(runnable);
            } else {
                handler.postDelayed(runnable, 2000);
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!ViewerActivity.this.isFinishing()) {
                    ViewerActivity.this.finish();
                }
            }
        };
    }
}
