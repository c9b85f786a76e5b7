/*
 * Robolectric tests of SetupInfoActivityVA, driven through its tagged views and the dialogs it
 * shows. They check what the screen displays, which activities it starts, and what it reports.
 * Before each test a local HttpServer starts at the host and port of SecurityConfig's request URL,
 * so the activity's reports and image downloads reach the test rather than the network. Reports
 * are queued for assertReported to drain. Helpers run the share flow, feed QQ share results back,
 * and poll the main looper for work that finishes on background threads.
 */
package io.belderen.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.appshell.proxysdk.model.ConfigBean;
import com.google.gson.*;
import com.lody.virtual.helper.utils.SecurityConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.*;
import java.util.Properties;
import java.util.concurrent.*;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class SetupInfoActivityVATest {
    /**
     * Filled on the server's thread and read on the test thread, hence a blocking queue.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ActivityController<SetupInfoActivityVA> controller;
    private SetupInfoActivityVA activity;

    /** The request URL's server: it takes the reports and serves any other path as an image. */
    @Before
    public void setUp() throws Exception {
        // Reads the same properties the app reads, so the server listens exactly where the
        // activity sends its requests. create throws if that port is already taken.
        URI url = URI.create(SecurityConfig.getRequestUrl());
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Report bodies are queued and echoed back. Every other path is answered with the PNG
            // bytes from the assets.
            if (exchange.getRequestURI().getPath().equals("/appapi/Config/action")) {
                reports.add(new String(body, "UTF-8"));
            } else {
                body = Files.readAllBytes(Paths.get("src/main/assets/setup_sdk_share_enter.png"));
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The activity opens only after the server has started, so the requests it makes while
        // opening reach the server.
        open();
    }

    @After
    public void tearDown() {
        // Frees the port for the next test, which binds the same address.
        server.stop(0);
    }

    private void open() {
        // setup() runs create, start, postCreate, resume and visible, so the views, the notice
        // dialog and the opening report are already in place.
        controller = Robolectric.buildActivity(SetupInfoActivityVA.class).setup();
        activity = controller.get();
    }

    private View view(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private CharSequence label() {
        return ((TextView) view("setup_sdk_id_count")).getText();
    }

    private void setConfig(String key, String value) {
        // mConfig has no setters, so it is changed by a round trip through a JSON tree.
        // addProperty replaces any existing value, and every other field keeps its value.
        JsonObject config = new Gson().toJsonTree(activity.mConfig).getAsJsonObject();
        config.addProperty(key, value);
        activity.mConfig = new Gson().fromJson(config, ConfigBean.DataInfo.class);
    }

    private void assertReported(String action) throws InterruptedException {
        String report;
        // Skips reports of other actions until the wanted one arrives. If nothing arrives within 5
        // seconds, poll returns null, the loop ends, and the line below fails the test.
        do {
            report = reports.poll(5, TimeUnit.SECONDS);
        } while (report != null && !report.contains("action=" + action));
        // Each report must carry both bundle=io.belderen and sbundle=com.example.game.
        assertTrue(action, report.contains("bundle=io.belderen") && report.contains("sbundle=com.example.game"));
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls up to 100 rounds of 50 ms, about 5 seconds in all. Each round first runs pending
        // main-looper work, so results posted from background threads are applied before the
        // check. Returns null if no round produced a value.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Taps enter, then 去分享 in the 温馨提示 dialog that it opens. */
    private AlertDialog tapShare() {
        // With fewer shares than sharecount, tapping enter opens the 温馨提示 dialog instead of
        // launching the app.
        view("setup_sdk_share_enter").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private Intent shareBySdk(int resultCode, Intent result) {
        tapShare();
        // Takes the share that was started for a result and hands the given result back to it, as
        // QQ would on return.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(share, resultCode, result);
        // Resumes the activity, as Android does on return from a started activity, before callers
        // read the label.
        controller.resume();
        return share;
    }

    /** Installs on the device the app that the bundle setting names (its APK made by aapt), opens, taps enter. */
    private void assertEnterLaunchesTheDeviceApp(int shares, String sharecount) throws Exception {
        String bundle = SecurityConfig.getBundle();
        // aapt packages this app's own manifest and resources under the bundle's package name,
        // giving VirtualCore.installPackage an APK that getPackageArchiveInfo can read. The test
        // fails unless aapt runs and exits with 0.
        File apk = new File("target/" + bundle + ".apk");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--rename-manifest-package", bundle, "-F", apk.getPath()).inheritIO().start().waitFor());
        // Registers the package with the shadow package manager. Its sourceDir points at the built
        // APK, which is the path installApp passes to the engine.
        PackageInfo info = new PackageInfo();
        info.packageName = bundle;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = bundle;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // Reopens the activity so it starts with the package already present on the device.
        open();
        if (sharecount != null) {
            setConfig("sharecount", sharecount);
        }
        // Each OK result counts as one share, so one share against a sharecount of 1 is enough to
        // let enter through.
        for (int i = 0; i < shares; i++) {
            shareBySdk(Activity.RESULT_OK, null);
        }
        // Discards activities started during the share steps, so the next activity seen is the
        // launch.
        shadowOf(app).clearNextStartedActivities();
        view("setup_sdk_share_enter").performClick();
        // Installation runs on its own thread, so the launch is polled for rather than read once.
        Intent launched = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(bundle, launched.getPackage());
        // Matches VirtualCore.getLaunchIntent: a MAIN intent in the launcher category, restricted
        // to the package.
        assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void openShowsTheConfiguredScreenAndReportsAppOpen() throws Exception {
        assertEquals(View.VISIBLE, view("setup_sdk_id_contact").getVisibility());
        assertEquals(View.VISIBLE, view("setup_sdk_id_join").getVisibility());
        assertEquals(activity.mConfig.getDeclare_t(), ((TextView) view("setup_sdk_text_one")).getText().toString());
        assertEquals(activity.mConfig.getDeclare_d(), ((TextView) view("setup_sdk_text_two")).getText().toString());
        Spanned label = (Spanned) label();
        // With no shares yet, the label reads 0 out of the configured count. Only the space and
        // the fraction carry a colour span.
        assertEquals("您已经分享 0/2次", label.toString());
        Object span = label.getSpans(0, label.length(), ForegroundColorSpan.class)[0];
        assertEquals(" 0/2", label.subSequence(label.getSpanStart(span), label.getSpanEnd(span)).toString());
        assertReported("app_open");
    }

    @Test
    public void noticeShowsOnOpenWithABlackButton() {
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(activity.mConfig.getNotice(), shadowOf(notice).getMessage().toString());
        assertEquals(Color.BLACK, notice.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
    }

    @Test
    public void configBackgroundReplacesTheAssetBackground() throws Exception {
        View background = view("setup_sdk_share_bg");
        // Polls because the image arrives over HTTP from the server above, on another thread.
        assertNotNull(await(() -> ((BitmapDrawable) background.getBackground()).getBitmap().getWidth() == 25 ? 1 : null));
    }

    @Test
    public void enterWithTooFewSharesAsksForAShare() {
        AlertDialog dialog = tapShare();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("分享到2个200人以上的QQ群"));
        // The dialog cannot be dismissed by cancelling, so the user must use its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void textShareCountsOneReturnAfterThreeSecondsOnce() throws Exception {
        setConfig("sharetype", "2");
        tapShare();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", share.getComponent().getClassName());
        assertEquals("Belderen", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("一起来玩吧", share.getStringExtra(Intent.EXTRA_TEXT));
        controller.pause().stop();
        // Waits longer than the three seconds a text share must stay away before its return
        // counts.
        Thread.sleep(3100);
        controller.restart().resume();
        // A second pause and resume must not count the same share again.
        controller.pause().resume();
        assertEquals("您已经分享 1/2次", label().toString());
    }

    @Test
    public void textShareQuickReturnOrEmptyContentCountsNothing() {
        setConfig("sharetype", "2");
        tapShare();
        // Returning at once, before three seconds have passed, leaves the count at 0.
        controller.pause().resume();
        assertEquals("您已经分享 0/2次", label().toString());
        shadowOf(activity).clearNextStartedActivities();
        // With empty sharecontent, tapping share starts nothing.
        setConfig("sharecontent", "");
        tapShare();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sdkShareCompletesCancelsOrFails() {
        Intent share = shareBySdk(Activity.RESULT_OK, null);
        assertEquals("Belderen", share.getStringExtra("title"));
        assertEquals("一起来玩吧", share.getStringExtra("summary"));
        assertEquals(activity.mConfig.getShareurl(), share.getStringExtra("targetUrl"));
        assertEquals(activity.mConfig.getShareimg(), share.getStringExtra("imageUrl"));
        assertEquals("您已经分享 1/2次", label().toString());
        // Cancel and error results each show a toast and leave the count unchanged.
        shareBySdk(Activity.RESULT_CANCELED, null);
        assertEquals("取消分享", ShadowToast.getTextOfLatestToast());
        // Tencent turns any result carrying an error extra into onError, even when the result is
        // RESULT_OK.
        shareBySdk(Activity.RESULT_OK, new Intent().putExtra("error", "网络错误"));
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        assertEquals("您已经分享 1/2次", label().toString());
    }

    @Test
    public void countedShareIsSavedReportedAndReadBack() throws Exception {
        shareBySdk(Activity.RESULT_OK, null);
        assertReported("app_share");
        // A new activity must read back the count saved by the share.
        open();
        assertEquals("您已经分享 1/2次", label().toString());
    }

    @Test
    public void enoughSharesLaunchTheFirstVirtualApp() throws Exception {
        assertEnterLaunchesTheDeviceApp(1, "1");
    }

    @Test
    public void emptySharecountNeedsNoShare() throws Exception {
        // An empty sharecount lets enter launch the app without any share.
        assertEnterLaunchesTheDeviceApp(0, "");
    }

    @Test
    public void withoutConfigEnterLaunchesTheApp() throws Exception {
        // SecurityConfig caches its properties in a static field that setUp has already loaded.
        // The config is swapped there directly and restored in finally, because the cache outlives
        // this test.
        Field field = SecurityConfig.class.getDeclaredField("settings");
        field.setAccessible(true);
        Properties settings = (Properties) field.get(null);
        // Properties.setProperty returns the previous value, which is kept for the restore. With
        // data set to null the activity gets no DataInfo, and enter must still launch the app.
        Object config = settings.setProperty("config", "{\"data\":null}");
        try {
            assertEnterLaunchesTheDeviceApp(0, null);
        } finally {
            settings.setProperty("config", (String) config);
        }
    }

    @Test
    public void contactAuthorReportsThenOpensQqChat() throws Exception {
        view("setup_sdk_share_author").performClick();
        assertReported("app_contact_author");
        // Utils.startQQ builds the chat link from the configured QQ number.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void joinGroupReportsThenOpensQqGroupOrToastsWithoutQq() throws Exception {
        view("setup_sdk_share_group").performClick();
        assertReported("app_contact_group");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("card_type=group&uin=20002"));
        // From here on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, which Utils.openUrl turns into the toast checked below.
        shadowOf(app).checkActivities(true);
        view("setup_sdk_share_group").performClick();
        assertEquals("没有可以打开链接的应用", ShadowToast.getTextOfLatestToast());
    }
}
