package com.tencent.tauth;

/**
 * Stand-in for the QQ share SDK's error of a share.
 */
public class UiError {
    public final String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
