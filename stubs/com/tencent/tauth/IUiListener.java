package com.tencent.tauth;

/**
 * Stand-in for the QQ share SDK's listener of a share's result.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
