/*
 * Holds one purchase parsed from its JSON, along with the signature that came with it. The raw
 * JSON and signature are kept as given and sent to the server as signture_data and signture. The
 * parsed SKU, payload and token feed verifyDeveloperPayload and the goods_id and order_id fields
 * of those reports.
 */
package com.beldelin.platform.android.googleplayv3;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    String itemType;

    private String orderId;

    private String mPackageName;

    private String sku;

    private long purchaseTime;

    private int purchaseState;

    private String developerPayload;

    private String mToken;

    private String originalJson;

    private String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // optString, optLong and optInt return empty or zero defaults for missing keys, so a
        // purchase without developerPayload gets an empty payload and fails verifyDeveloperPayload
        // instead of throwing; only malformed JSON throws here.
        JSONObject o = new JSONObject(this.originalJson);
        this.orderId = o.optString("orderId");
        this.mPackageName = o.optString("packageName");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");

        // Reads the token key, falling back to purchaseToken when token is absent.
        this.mToken = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getDeveloperPayload(){
        return this.developerPayload;
    }

    public String getItemType(){
        return this.itemType;
    }

    public String getOrderId(){
        return this.orderId;
    }

    public String getOriginalJson(){
        return this.originalJson;
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    public int getPurchaseState(){
        return this.purchaseState;
    }

    public long getPurchaseTime(){
        return this.purchaseTime;
    }

    public String getSignature(){
        return this.signature;
    }

    public String getSku(){
        return this.sku;
    }

    public String getToken(){
        return this.mToken;
    }

    public String toString(){
        return "PurchaseInfo(type:" + this.itemType + "):" + this.originalJson;
    }
}
