package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the QQ share SDK. shareToQQ starts QQ's share with the params for a result; the
 * caller hands that result back through onActivityResultData, which calls the listener: RESULT_OK
 * completes, unless QQ put an error message under KEY_ERROR, and RESULT_CANCELED cancels.
 */
public class Tencent {
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final String KEY_ERROR = "error";
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq")
                .putExtras(params).putExtra("appid", appId);
        activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
    }

    /**
     * Passes on only the results of a share.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (resultCode == Activity.RESULT_OK) {
            handleResultData(data, listener);
        }
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        String error = data == null ? null : data.getStringExtra(KEY_ERROR);
        if (error != null) {
            listener.onError(new UiError(error));
        } else {
            listener.onComplete(data);
        }
    }
}
