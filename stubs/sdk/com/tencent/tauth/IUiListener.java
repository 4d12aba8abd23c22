/*
 * Stand-in for the QQ Connect SDK's result listener (com.tencent.tauth), which no package
 * registry serves. The app implements it for sign-in, user info and share results.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
