/*
 * Robolectric tests of ViewerActivity, which receives an implicit VIEW intent in a custom category
 * and passes it on to be started in the virtual space. They check that the viewer goes full screen
 * and forwards a copy of the intent. They also check that it forwards nothing when started without
 * an intent, and that it finishes on the ACTION_FINISH broadcast VActivityManager sends after
 * starting the copy.
 */
package io.belderen.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    private static final String CATEGORY = "com.zdk.mg.category.DEFAULT";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the viewer as Android does: the manifest resolves the implicit VIEW intent. */
    private ActivityController<ViewerActivity> start() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/page")).addCategory(CATEGORY);
        // resolveActivity returns null, and the test then fails, if the manifest's filter no
        // longer matches this action, scheme and category.
        ActivityInfo target = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        view.setComponent(new ComponentName(target.packageName, target.name));
        return Robolectric.buildActivity(ViewerActivity.class, view).create();
    }

    @Test
    public void forwardsTheViewIntentIntoTheVirtualSpaceFullScreen() {
        ViewerActivity viewer = start().get();
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1/page", forwarded.getDataString());
        // The forwarded copy keeps the data but drops the component and category that routed it to
        // the viewer.
        assertNull(forwarded.getComponent());
        assertFalse(forwarded.hasCategory(CATEGORY));
        // Started without a VIEW intent, the viewer forwards nothing.
        Robolectric.buildActivity(ViewerActivity.class).create();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void finishBroadcastClosesTheViewer() {
        ActivityController<ViewerActivity> controller = start();
        // Delivers the finish broadcast sent after forwarding.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // Destroying the activity must unregister its receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
