/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, doing the real work.
 */
package com.tds.common.widgets.image;

import android.graphics.Bitmap;

public interface ImageTarget {
    void onSuccess(Bitmap bitmap);

    void onFailure(Throwable throwable);
}
