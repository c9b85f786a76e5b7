package com.lody.virtual.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.appshell.proxysdk.model.ConfigBean;

/**
 * The notice dialog and the links that the setup screen opens.
 */
public class Utils {

    /**
     * True when the config holds a notice text.
     */
    public static boolean showAlert(ConfigBean.DataInfo config) {
        return config != null && !TextUtils.isEmpty(config.getNotice());
    }

    /**
     * The notice dialog; its one button closes it.
     */
    public static AlertDialog createDialog(Activity activity, ConfigBean.DataInfo config) {
        return new AlertDialog.Builder(activity)
                .setTitle("公告")
                .setMessage(config.getNotice())
                .setPositiveButton("知道了", null)
                .create();
    }

    /**
     * Type 2 opens a chat with the QQ number, type 3 the card of the QQ group.
     */
    public static void startQQ(Activity activity, int type, String qq) {
        if (type == 3) {
            openUrl(activity, "mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&uin=" + qq);
        } else {
            openUrl(activity, "mqqwpa://im/chat?chat_type=wpa&uin=" + qq);
        }
    }

    /**
     * Shows a toast instead when no app on the device opens the link.
     */
    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可以打开链接的应用", Toast.LENGTH_LONG).show();
        }
    }
}
