/*
 * Parses one product listing from its JSON into SKU, type, price, title and description, and keeps
 * the raw JSON for toString.
 */
package com.beldelin.platform.android.googleplayv3;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private String itemJson;
    private String type;
    private String sku;
    private String mPrice;
    private String mTitle;
    private String mDescription;

    /**
     * Passes inapp as the item type; the stored type still comes from the JSON type field, because
     * the itemType argument is not kept.
     */
    public SkuDetails(String json) throws JSONException {
        this("inapp", json);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemJson = jsonSkuDetails;
        // Missing keys yield empty strings through optString; only malformed JSON throws.
        JSONObject o = new JSONObject(this.itemJson);
        this.sku = o.optString("productId");
        this.type = o.optString("type");

        this.mPrice = o.optString("price");
        this.mTitle = o.optString("title");
        this.mDescription = o.optString("description");
    }

    public String getDescription(){
        return this.mDescription;
    }

    public String getPrice(){
        return this.mPrice;
    }

    public String getSku(){
        return this.sku;
    }

    public String getTitle(){
        return this.mTitle;
    }

    public String getType(){
        return this.type;
    }

    public String toString(){
        return "SkuDetails:" + this.itemJson;
    }
}
