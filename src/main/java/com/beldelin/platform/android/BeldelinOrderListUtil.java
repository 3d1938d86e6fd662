/*
 * Posts a purchase report to the server's purchase path through BeldelinUtil.post and passes only
 * its code and message to a PurchaseListener. getInstance ignores its context and returns one
 * shared instance.
 */
package com.beldelin.platform.android;

import android.content.Context;
import android.os.Bundle;

public class BeldelinOrderListUtil {
    private static final BeldelinOrderListUtil instance = new BeldelinOrderListUtil();

    public static BeldelinOrderListUtil getInstance(Context context) {
        return instance;
    }

    public void platFormPurchase(Bundle bundle, final Beldelin.PurchaseListener listener) {
        BeldelinUtil.post("purchase", bundle, (responseCode, message, payEntity) -> {
            if (listener != null) {
                listener.onComplete(responseCode, message);
            }
        });
    }
}
