// Google Play stand-in (the billing service, not rebuilt): keeps the items owned and answers unpaid; only a test's
// own call makes the next buy paid or gives an item owned. Its signature is a plain hash: nothing here checks it.
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GooglePlayStandIn extends IInAppBillingService.Stub {
    public final Map<String, String> owned = new LinkedHashMap<>();
    public int resultCode;
    public Intent answer;
    private final Context context;
    private boolean payNext;

    public GooglePlayStandIn(Context context) {
        this.context = context;
    }

    public void payNextBuy() {
        payNext = true;
    }

    public String own(String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject(Map.of("orderId", "GPA." + token, "packageName", context.getPackageName(),
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", developerPayload, "purchaseToken", token)).toString();
        owned.put(token, json);
        return json;
    }

    static String sign(String json) {
        return Integer.toHexString(json.hashCode());
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? 0 : 3;
    }

    /**
     * Always answers RESPONSE_CODE 0 with a buy intent, even when the sku is already owned. Google
     * Play's getBuyIntent answers 7 (item already owned) in that case.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        answer = new Intent().putExtra("RESPONSE_CODE", 1);
        resultCode = Activity.RESULT_CANCELED;
        if (payNext) {
            String json = own(sku, developerPayload);
            answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                    .putExtra("INAPP_DATA_SIGNATURE", sign(json));
            resultCode = Activity.RESULT_OK;
        }
        payNext = false;
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Ignores type and continuationToken and returns every owned item at once. Google Play may
     * split a long list and return a continuation token.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> signatures = new ArrayList<>();
        for (String json : owned.values()) {
            signatures.add(sign(json));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
