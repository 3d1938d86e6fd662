/*
 * Holds process-wide static settings that the other classes read (server URL, location, debug
 * flag, partner order id, order extras and the close listener) and starts order requests. getOrder
 * sends a channel and an ext built from payOrderExt to the server's order path through
 * BeldelinUtil.post, and the listener gets the answer on the main thread. purchaseClose hands a
 * code and a message to whichever PurchaseListener was registered last.
 */
package com.beldelin.platform.android;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

public class Beldelin {

    public interface GetOrderListener {
        void onComplete(int responseCode, String message, BeldelinDataEntity payEntity);
    }

    public interface PurchaseListener {
        void onComplete(int responseCode, String error);
    }

    static String serverUrl;
    private static String location;
    private static boolean debug;
    private static String partenersOrderId;
    private static List<String> payOrderExt;
    private static PurchaseListener purchaseListener;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void setLocation(String value) {
        location = value;
    }

    public static String getLocation() {
        return location;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setPartenersOrderId(String value) {
        partenersOrderId = value;
    }

    public static String getPartenersOrderId() {
        return partenersOrderId;
    }

    public static void setPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
    }

    public static void setPayOrderExt(List<String> ext) {
        payOrderExt = ext;
    }

    public static void getOrder(String channel, GetOrderListener listener) {
        Bundle params = new Bundle();
        params.putString("channel", channel);
        // Only an outer pair of quotes and braces is added, so each entry must already hold a key,
        // a quote-colon-quote and a value. For example, the list ["V\":\"3"] gives {"V":"3"}, and
        // ["goodsId\":\"gem_100", "V\":\"3"] gives {"goodsId":"gem_100","V":"3"}.
        params.putString("ext", "{\"" + TextUtils.join("\",\"", payOrderExt) + "\"}");
        BeldelinUtil.post("order", params, listener);
    }

    public static void purchaseClose(String message) {
        purchaseClose(0, message);
    }

    /**
     * Does nothing while no listener is set. The one-argument form always reports code 0.
     */
    public static void purchaseClose(int responseCode, String message) {
        if (purchaseListener != null) {
            purchaseListener.onComplete(responseCode, message);
        }
    }
}
