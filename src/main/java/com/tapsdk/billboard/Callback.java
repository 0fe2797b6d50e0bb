/*
 * Generic success-or-error callback whose failures carry a TapBillboardException.
 */
package com.tapsdk.billboard;

import com.tapsdk.billboard.exceptions.TapBillboardException;

public interface Callback<T> {
    void onSuccess(T data);

    void onError(TapBillboardException e);
}
