/*
 * Shows a launcher screen for one app installed in the VirtualCore sandbox, and lets that app
 * start only after a configured number of QQ shares. onCreate parses the JSON from SecurityConfig
 * into mConfig, calls installApp, creates the QQ SDK instance and binds views in initData;
 * loadAppConfig then fills those views from mConfig. appAction reports each event to a remote
 * endpoint. Share completions come from the SDK listener or, for text shares, from onResume timing
 * the return from QQ. Both paths go through hasShared, which saves the count in activity
 * preferences that the share button later checks.
 */
package io.belderen.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appshell.proxysdk.model.ConfigBean;
import com.appshell.proxysdk.utils.AssetsViewHelper;
import com.appshell.proxysdk.utils.HttpUtils;
import com.google.gson.Gson;
import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.client.ipc.VActivityManager;
import com.lody.virtual.helper.Utils;
import com.lody.virtual.helper.utils.SecurityConfig;
import com.lody.virtual.remote.InstalledAppInfo;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.belderen.abs.ui.VAutoFinishActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetupInfoActivityVA extends VAutoFinishActivity {

    /**
     * Action names sent as the "action" parameter by appAction.
     */
    private final String ACTION_APP_OPEN = "app_open";
    private final String ACTION_APP_CONTACT_AUTHOR = "app_contact_author";
    private final String ACTION_APP_CONTACT_GROUP = "app_contact_group";
    private final String ACTION_APP_SHARE = "app_share";
    /**
     * Host package name, set in initData and sent as "bundle" by appAction; it must be set before
     * onCreate calls appAction(ACTION_APP_OPEN).
     */
    private String pack;
    private View rootView;
    /**
     * Gates the roll text and ad image in refreshView; both stay hidden while it is false.
     */
    private boolean ACTIVE = false;
    //认证信息
    public ConfigBean.DataInfo mConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated from an assets XML rather than R resources, so every view is
        // found by tag through AssetsViewHelper; the root stays hidden until loadAppConfig runs.
        rootView = AssetsViewHelper.with(this).getAssetsLayout("setup_sdk_share_info.xml");
        rootView.setVisibility(View.GONE);
        setContentView(rootView);
        // An empty config leaves mConfig null, which loadAppConfig treats as no config, so the
        // share button then launches directly.
        String config = SecurityConfig.getConfig();
        if (!TextUtils.isEmpty(config)) {
            Gson gson = new Gson();
            ConfigBean configBean = gson.fromJson(config, ConfigBean.class);
            // mConfig stays null when the parsed bean has no data.
            if (configBean.getData() != null) {
                mConfig = configBean.getData().getDataInfo();
            }
        }
        installApp();

        // Must exist before any shareToQQ call, which uses mTencent.
        mTencent = Tencent.createInstance("101554503", getApplicationContext());

        // initData must run before loadAppConfig because refreshView and updateShareCount use the
        // views and mShareCount it sets, and appAction needs the pack value it assigns.
        initData();
        loadAppConfig();
        appAction(ACTION_APP_OPEN);
    }

    /**
     * Makes the root visible, then shows the notice dialog, then fills the views from mConfig.
     * Without a config the share button just launches the app.
     */
    private void loadAppConfig() {
        rootView.setVisibility(View.VISIBLE);
        //公告
        showAlertDialog(this);
        if (mConfig != null) {
            refreshView();
        } else {
            // With no mConfig, OnShareListener skips the share check and calls launchApp.
            mShare.setOnClickListener(new OnShareListener());
        }
    }

    @Override
    protected void launchApp() {
        // Polls getInstalledApps for user 0 on a background thread until the list is non-empty,
        // then starts the launch intent of the first entry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<InstalledAppInfo> installedApps;
                // Retries without delay; only the first installed app is ever started.
                while (true) {
                    installedApps = VirtualCore.get().getInstalledApps(0);
                    if (installedApps.size() > 0) {
                        Intent launchIntent = VirtualCore.get().getLaunchIntent(installedApps.get(0).packageName, 0);
                        VActivityManager.get().startActivity(launchIntent, 0);
                        break;
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A type "2" share uses a plain intent with no result callback, so returning here more
        // than 3000 ms after shareToQQByText set startTime counts as one share. Example: a share
        // at t=10000 and a resume at t=14500 give 4500 > 3000, so hasShared runs; a resume at
        // t=12000 counts nothing.
        if (mConfig != null && mConfig.getSharetype().equals("2")) {
            if (startTime != 0) {
                if (System.currentTimeMillis() - startTime > 3000) {
                    hasShared();
                }
            }
            // Cleared so a later resume without a new share is not counted again.
            startTime = 0;
        }
        // Refreshes the counter text after a share recorded either by the SDK listener or by the
        // branch above.
        updateShareCount();
    }

    private void shareQQ() {
        // Type "2" sends only the summary text through an intent to QQ; any other type uses the
        // SDK share with title, URL, summary and image, whose result arrives in mUIListener.
        if (mConfig.getSharetype().equals("2")) {
            shareToQQByText(getAppName(), mConfig.getShareurl(), mConfig.getSharecontent(), mConfig.getShareimg());
        } else {
            shareToQQ(getAppName(), mConfig.getShareurl(), mConfig.getSharecontent(), mConfig.getShareimg());
        }
    }

    /**
     * Time of the last text share intent, 0 when none is pending; onResume reads and clears it.
     */
    private long startTime;

    /**
     * 使用了Intent直接跳转到QQ分享，只适合分享文字
     *
     * @param title
     * @param targetUrl
     * @param summary
     * @param imgUrl
     */
    private void shareToQQByText(String title, String targetUrl, String summary, String imgUrl) {
        StringBuffer shareText = new StringBuffer();
        // Nothing is sent when summary is empty, and startTime is then left unchanged, so no share
        // is counted.
        if (!TextUtils.isEmpty(summary)) {
            shareText.append(summary);
        }
        if (shareText.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, shareText.toString().trim());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The explicit component sends the intent straight to the QQ app instead of a chooser;
            // startActivity throws ActivityNotFoundException if that activity is not installed.
            intent.setComponent(new ComponentName("com.tencent.mobileqq",
                    "com.tencent.mobileqq.activity.JumpActivity"));
            startActivity(intent);
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns the host app's label for use as the share title; if the lookup throws, it falls back
     * to the fixed text "分享".
     */
    private String getAppName() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    getPackageName(), 0);
            return packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return "分享";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the QQ SDK, which calls mUIListener with onComplete, onError or
        // onCancel for shares started by shareToQQ.
        Tencent.onActivityResultData(requestCode, resultCode, data, mUIListener);
        if (resultCode == 10103
                || resultCode == 10104
                || resultCode == 11103) {
            Tencent.handleResultData(data, mUIListener);
        }
    }

    private Tencent mTencent;
    private IUiListener mUIListener;

    /**
     * Receives the SDK share outcome; only onComplete counts a share, while errors and cancels
     * just show a toast.
     */
    class BaseUIListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            hasShared();
        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(SetupInfoActivityVA.this, e.errorMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(SetupInfoActivityVA.this, "取消分享", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Increments the in-memory count, stores it under "ShareCount" in this activity's private
     * preferences (read back in initData) and reports the share; the counter text is refreshed
     * later by onResume.
     */
    private void hasShared() {
        mShareCount++;
        SharedPreferences share = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();//取得编辑器
        editor.putInt("ShareCount", mShareCount);
        editor.apply();//提交修改
        appAction(ACTION_APP_SHARE);
    }

    /**
     * Shares required before launch; 0 until refreshView or OnShareListener reads sharecount, so
     * with no requirement the check mShareCount >= mNeedShareCount passes.
     */
    private int mNeedShareCount = 0;
    private int mShareCount = 0;
    private LinearLayout rootContainer;
    private View mContainerContactAuthor, mContainerJoinGroup, mContainerShare;
    private View mContactAuthor, mJoinGroup, mShare;
    private TextView mTvShareCount, mTvRollText, mTextOne, mTextTwo;
    private ImageView mImgAd;

    private void initData() {
        // Each of these image views has a tag equal to its asset file name, so setImage can derive
        // the file from the tag.
        setImage("setup_sdk_share_author");
        setImage("setup_sdk_share_dot");
        setImage("setup_sdk_share_enter");
        setImage("setup_sdk_share_group");
        setImage("setup_sdk_share_notice");

        rootContainer = (LinearLayout) AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_share_bg");
        // Default background from assets; refreshView may replace it with the bjimg image.
        Bitmap bitmap = AssetsViewHelper.with(this).getImageFromAssetsFile("setup_sdk_share_bg.png");
        BitmapDrawable bd = new BitmapDrawable(bitmap);
        rootContainer.setBackground(bd);

        mContainerContactAuthor = AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_id_contact");
        mContainerJoinGroup = AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_id_join");
        mContainerShare = AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_id_share");
        mContactAuthor = AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_share_author");
        mJoinGroup = AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_share_group");
        mShare = AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_share_enter");
        mTvShareCount = (TextView) AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_id_count");

        mTvRollText = (TextView) AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_id_rolltxt");
        mImgAd = (ImageView) AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_id_adimage");
        mTextOne = (TextView) AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_text_one");
        mTextTwo = (TextView) AssetsViewHelper.with(this).getViewByTag(rootView, "setup_sdk_text_two");

        // Restores the count saved by hasShared, so share progress survives restarts.
        mShareCount = getPreferences(MODE_PRIVATE).getInt("ShareCount", 0);
        // Stays hidden unless refreshView finds sharing enabled.
        mTvShareCount.setVisibility(View.INVISIBLE);
        pack = getPackageName();
        // Created here, so shareToQQ and onActivityResult must not deliver results before initData
        // runs.
        mUIListener = new BaseUIListener();
    }

    /**
     * Loads tag + ".png" from assets into the ImageView with that tag; e.g. "setup_sdk_share_dot"
     * loads setup_sdk_share_dot.png.
     */
    private void setImage(String tag) {
        ImageView image = (ImageView) AssetsViewHelper.with(this).getViewByTag(rootView, tag);
        image.setImageBitmap(AssetsViewHelper.with(this).getImageFromAssetsFile(tag + ".png"));
    }

    /**
     * Looks up a view id by name in the base context's package; getIdentifier returns 0 when no id
     * has that name.
     */
    public int getResource(String idName) {
        return getResources().getIdentifier(idName, "id", getBaseContext().getPackageName());
    }

    /**
     * Applies each optional config field to the views; fields left empty keep the asset defaults.
     */
    private void refreshView() {
        if (!TextUtils.isEmpty(mConfig.getBjimg())) {
            HttpUtils.getURLimage(mConfig.getBjimg(), new HttpUtils.ImageCallback() {
                @Override
                public void success(final Bitmap bitmap) {
                    if (bitmap != null) {
                        // Views must be changed on the main thread, so the downloaded background
                        // is set through runOnUiThread; a null bitmap or a failure keeps the asset
                        // background.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BitmapDrawable bd = new BitmapDrawable(bitmap);
                                rootContainer.setBackground(bd);
                            }
                        });
                    }
                }

                @Override
                public void failed() {

                }
            });
        }

        // Each contact button is shown and wired only when its flag is 1 and a QQ value is
        // present, because its listener passes that value to Utils.startQQ.
        if (mConfig.getIs_show_qq() == 1 && !TextUtils.isEmpty(mConfig.getCsqq())) {
            //联系作者
            mContainerContactAuthor.setVisibility(View.VISIBLE);
            mContactAuthor.setOnClickListener(new OnContactAuthorListener());
        }
        if (mConfig.getIs_show_group() == 1 && !TextUtils.isEmpty(mConfig.getGroupqq())) {
            //加入交流群
            mContainerJoinGroup.setVisibility(View.VISIBLE);
            mJoinGroup.setOnClickListener(new OnJoinGroupListener());
        }
        if (!TextUtils.isEmpty(mConfig.getDeclare_t())) {
            mTextOne.setText(mConfig.getDeclare_t());
        }
        if (!TextUtils.isEmpty(mConfig.getDeclare_d())) {
            mTextTwo.setText(mConfig.getDeclare_d());
        }
        if (ACTIVE && mConfig.getRolltxton().equals("1")) {
            //运行跑马灯
            mTvRollText.setVisibility(View.VISIBLE);
            mTvRollText.setText(mConfig.getRolltxt());
        }


        // Wired in every case; OnShareListener rereads shareon and sharecount on each click.
        mShare.setOnClickListener(new OnShareListener());
        if (mConfig.getShareon().equals("1")) {
            //运行分享
            mTvShareCount.setVisibility(View.VISIBLE);
            // Empty sharecount means 0; non-numeric text makes Integer.valueOf throw
            // NumberFormatException.
            mNeedShareCount = TextUtils.isEmpty(mConfig.getSharecount()) ? 0 : Integer.valueOf(mConfig.getSharecount());
            updateShareCount();
        }

        //适配式广告
        if (ACTIVE && mConfig.getAdshow().equals("1")) {
            // Downloads the adimages URL and hands a non-null bitmap to showAd; a failure shows
            // nothing.
            HttpUtils.getURLimage(mConfig.getAdimages(), new HttpUtils.ImageCallback() {
                @Override
                public void success(Bitmap bitmap) {
                    if (bitmap != null) {
                        showAd(bitmap);
                    }
                }

                @Override
                public void failed() {

                }
            });
        }
    }

    private void showAd(final Bitmap bitmap) {
        // Posts to the UI thread because it is called from the download callback; the image
        // becomes clickable only when adurl is set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImgAd.setVisibility(View.VISIBLE);
                mImgAd.setImageBitmap(bitmap);
                if (!TextUtils.isEmpty(mConfig.getAdurl())) {
                    mImgAd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.openUrl(SetupInfoActivityVA.this, mConfig.getAdurl());
                        }
                    });
                }
            }
        });
    }

    private void updateShareCount() {
        String text = "您已经分享 " + mShareCount + "/" + mNeedShareCount + "次";
        // The prefix "您已经分享 " is 6 characters and the suffix "次" is 1, so a span starting at 5
        // covers the space plus "count/needed". Example: counts 2 and 5 give "您已经分享 2/5次", length
        // 10, number 4, so indices 5 to 8 (" 2/5") are coloured.
        int number = text.length() - 6;
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FFB265")), 5, 5 + number, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mTvShareCount.setText(ss);
    }

    private void appAction(String action) {
        /*
         * app_open：打开app
         * app_share ：分享app
         * app_contact_author：联系作者
         * app_contact_group：加入群
         * */
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        // Reports this host's package together with the SecurityConfig bundle; both callbacks are
        // empty, so a failed report does not affect the screen.
        params.put("bundle", pack);
        params.put("sbundle", SecurityConfig.getBundle());
        HttpUtils.submitPostData(SecurityConfig.getRequestUrl() + "/appapi/Config/action", params, new HttpUtils.Callback() {
            @Override
            public void success(String response) {

            }

            @Override
            public void failed() {

            }
        });
    }

    private void showAlertDialog(Activity context) {
        // Utils decides from mConfig whether to show the dialog and what it contains.
        if (Utils.showAlert(mConfig)) {
            AlertDialog alertDialog = Utils.createDialog(context, mConfig);
            alertDialog.show();
            // Buttons are fetched after show because AlertDialog.getButton returns null until the
            // dialog is created; neutral and negative may not exist, so only those are
            // null-checked.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            Button neuBtn = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neuBtn != null) {
                neuBtn.setTextColor(Color.BLACK);
            }
            Button negBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negBtn != null) {
                negBtn.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Reads SETUP_LAUNCHER_ACTIVITY from this package's manifest meta-data, returning null when
     * the package lookup fails.
     */
    private String getLauncherActivity() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("SETUP_LAUNCHER_ACTIVITY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a default-type SDK share that carries only the non-empty optional fields; the outcome
     * reaches mUIListener through onActivityResult.
     */
    private void shareToQQ(String title, String targetUrl, String summary, String imgUrl) {
        final Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        if (!TextUtils.isEmpty(summary)) {
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
        }
        if (!TextUtils.isEmpty(targetUrl)) {
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, targetUrl);
        }
        if (!TextUtils.isEmpty(imgUrl)) {
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgUrl);
        }
        mTencent.shareToQQ(this, params, mUIListener);
    }

    class OnShareListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Without a config or with shareon other than "1" the app launches directly. Example:
            // sharecount "3" and mShareCount 1 show a non-cancelable dialog whose button calls
            // shareQQ; with mShareCount 3 the app launches.
            if (mConfig != null && mConfig.getShareon().equals("1")) {
                // Reset before parsing so an empty sharecount means no requirement.
                mNeedShareCount = 0;
                if (!TextUtils.isEmpty(mConfig.getSharecount())) {
                    mNeedShareCount = Integer.parseInt(mConfig.getSharecount());
                }
                if (mShareCount >= mNeedShareCount) {
                    launchApp();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(SetupInfoActivityVA.this)
                            .setTitle("温馨提示")
                            .setMessage("在使用之前请通过QQ分享到" + mNeedShareCount + "个200人以上的QQ群。\n你现在已经分享了：" + mShareCount + "个QQ群，赶快去分享吧！")
                            .setPositiveButton("去分享", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    shareQQ();
                                }
                            }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                }
            } else {
                launchApp();
            }
        }
    }

    class OnJoinGroupListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Reports the event, then passes groupqq to Utils.startQQ; refreshView wires this
            // listener only when that value is non-empty.
            appAction(ACTION_APP_CONTACT_GROUP);
            Utils.startQQ(SetupInfoActivityVA.this, 3, mConfig.getGroupqq());
        }
    }

    class OnContactAuthorListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Reports the event, then passes csqq to Utils.startQQ; refreshView wires this
            // listener only when csqq is non-empty.
            appAction(ACTION_APP_CONTACT_AUTHOR);
            Utils.startQQ(SetupInfoActivityVA.this, 2, mConfig.getCsqq());
        }
    }
}
