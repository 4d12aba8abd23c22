/*
 * Stand-in for the old Weibo SDK's image part of a share (com.sina.weibo.sdk.api), which no
 * package registry serves in this API. It holds the bitmap the app sets.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
    public Bitmap bitmap;

    public void setImageObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
