/*
 * Runs one Google Play in-app purchase as a transparent activity behind a progress dialog. It sets
 * up the billing helper, queries inventory, consumes any purchases still owned, and asks the
 * platform server for an order. It then launches the purchase flow with that order id as developer
 * payload, consumes the new purchase and reports it to the server. Each stage continues from the
 * previous stage's listener. The setup, inventory, order and purchase callbacks first check
 * whether iabHelper is null, the marker onDestroy sets. Failures end through showError or through
 * direct calls to Beldelin.purchaseClose and finish.
 */
package com.beldelin.platform.android.googleplayv3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinOrderListUtil;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayV3Activity extends Activity {

    private static final String TAG = "kunlunGooglePlayV3Activity";

    /**
     * Holds this activity, set in onCreate; the static helpers reach the intent, toasts and
     * finish() through it.
     */
    Activity context;

    /**
     * Billing helper created in onCreate; onDestroy sets it to null, and callbacks treat null as
     * the activity having been torn down.
     */
    IabHelper iabHelper;

    /**
     * User-facing messages; onCreate replaces them with Japanese text when Beldelin.getLocation()
     * is jp or jp2, before any callback can read them.
     */
    String setupErrorPrefix = "Problem setting up in-app billing:";
    String verificationErrorMessage = "Error purchasing. Authenticity verification failed.";
    String paySuccessMessage = "Pay Success";
    String consumeErrorPrefix = "Error while consuming:";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the purchase-flow result (request code 10001 from requestOrder) to the helper
        // first; only results the helper does not claim reach the default handling.
        BeldelinUtil.logd(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if(!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            BeldelinUtil.logd(TAG, "onActivityResult handled not by IABUtil.");
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            BeldelinUtil.logd(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // A negative requested orientation means none was set, so the intent's isLandscape extra
        // decides: landscape (sensor landscape above Froyo) when true, portrait when false or
        // absent.
        if (getRequestedOrientation() < 0) {
            int orientation = (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            Intent intent = getIntent();
            boolean isLandscape = intent.getBooleanExtra("isLandscape", false);
            if (!isLandscape) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            super.setRequestedOrientation(orientation);
        }
        // The title bar is removed before any content is set; with the transparent background only
        // the progress dialog shows over the caller.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The wait dialog stays up through the whole flow and is hidden by onDestroy or showError.
        setWaitScreen(true);
        if("jp".equals(Beldelin.getLocation())
                ||
                "jp2".equals(Beldelin.getLocation())
                ){
            setupErrorPrefix = "Google ウォレットが開けません ";
            verificationErrorMessage = "チャージエラー。信頼性認証に失敗";
            paySuccessMessage = "チャージ成功";
            consumeErrorPrefix = "消費エラー: ";
        }

        BeldelinUtil.logd(TAG, "Creating IAB helper.");

        iabHelper = new IabHelper(GooglePlayV3Activity.this, "");

        iabHelper.enableDebugLogging(Beldelin.isDebug());

        BeldelinUtil.logd(TAG, "Starting setup.");
        // Setup is asynchronous; on success the flow continues in queryInventoryListener,
        // otherwise showError closes the purchase with the setup prefix plus the result text.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                BeldelinUtil.logd(TAG, "Setup finished.");

                // iabHelper is null only after onDestroy, so a late callback closes the purchase
                // instead of using the released helper.
                if(iabHelper == null){
                    Beldelin.purchaseClose("GooglePlayV3Activity terminated during callback listener");
                    return;
                }

                if (result != null && result.isSuccess()) {
                    BeldelinUtil.logd(TAG, "Setup successful. Querying inventory.");
                    iabHelper.queryInventoryAsync(queryInventoryListener);
                } else {
                    showError(GooglePlayV3Activity.this, setupErrorPrefix + result);
                }
            }
        });
    }

    /**
     * Decides whether owned purchases must be consumed before a new order: if inventory holds any,
     * all of them are consumed and consumeMultiListener starts the order; if none, or if the query
     * failed, the order is requested straight away.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    BeldelinUtil.logd(TAG, "Query inventory finished.");

                    if(iabHelper == null){
                        Beldelin.purchaseClose("GooglePlayV3Activity terminated during callback listener");
                        return;
                    }

                    if (result != null && result.isSuccess()) {
                        BeldelinUtil.logd(TAG, "Query inventory was successful.");

                        List<Purchase> allPurchases = inventory.getAllPurchases();
                        if(allPurchases != null && allPurchases.size() > 0){
                            iabHelper.consumeAsync(allPurchases, consumeMultiListener);
                        }
                        else{
                            requestOrder(GooglePlayV3Activity.this);
                        }
                    }
                    else{
                        requestOrder(GooglePlayV3Activity.this);
                    }
                    return;
                }
            };

    /**
     * Starts the new order first, then reports each purchase that was consumed successfully to the
     * server. purchases and results are paired by index, and results.size() bounds the loop. These
     * reports carry no partner order id and pass a null listener, so their outcome does not affect
     * this activity.
     */
    IabHelper.OnConsumeMultiFinishedListener consumeMultiListener =
            new IabHelper.OnConsumeMultiFinishedListener(){
                public void onConsumeMultiFinished(List<Purchase> purchases,
                                                   List<IabResult> results){
                    requestOrder(GooglePlayV3Activity.this);

                    for(int i=0; i<results.size(); i++){
                        Purchase purchase = purchases.get(i);
                        IabResult result = results.get(i);

                        BeldelinUtil.logd(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                        if (result != null && result.isSuccess() && purchase != null) {
                            BeldelinUtil.logd(TAG, "Consumption successful. Provisioning.");

                            Bundle bundle = new Bundle();
                            bundle.putString("channel", "googleplay");
                            bundle.putString("signture_data", purchase.getOriginalJson());
                            bundle.putString("signture", purchase.getSignature());
                            // goods_id joins the SKU and the developer payload (the order id set
                            // in requestOrder) with three underscores; for example, SKU gem_100
                            // and payload A17 give gem_100___A17.
                            bundle.putString("goods_id", purchase.getSku() + "___" +purchase.getDeveloperPayload());
                            bundle.putString("order_id",purchase.getDeveloperPayload());

                            BeldelinOrderListUtil.getInstance(getApplicationContext()).platFormPurchase(bundle, null);
                        }
                    }
                }};

    /**
     * Set on the first requestOrder call, so a later call from another callback path does not
     * create a second order for the same activity.
     */
    private boolean orderRequested = false;
    /**
     * Builds the order extras from the intent and asks the server for a googleplay order. On
     * response 0 it launches the Play purchase flow with the returned order_id as developer
     * payload.
     */
    static void requestOrder(final GooglePlayV3Activity activity){
        if(activity.orderRequested == false ){
            activity.orderRequested = true;
            final String goodsId = activity.context.getIntent().getStringExtra("goodsId");

            List<String> payOrderExt = new ArrayList<String>();
            // Each extra is a key and value joined by a quote, colon and quote; for example,
            // goodsId gem_100 becomes goodsId":"gem_100. V is always 3, and age is added only when
            // it is positive.
            payOrderExt.add("goodsId\":\"" +goodsId);

            payOrderExt.add("V\":\"3");

            int age = activity.context.getIntent().getIntExtra("age", 0);
            if(age > 0){
                payOrderExt.add("age\":\"" + age);
            }
            Beldelin.setPayOrderExt(payOrderExt);

            Beldelin.getOrder("googleplay", new Beldelin.GetOrderListener() {
                public void onComplete(int responseCode, String message, BeldelinDataEntity payEntity) {

                    if(activity.iabHelper == null){
                        Beldelin.purchaseClose("GooglePlayV3Activity terminated during callback listener");
                        return;
                    }

                    // 0 means the order was created; a missing order_id makes getString throw
                    // JSONException, which ends the flow with a toast.
                    if (responseCode == 0) {
                        String orderId = "";
                        JSONObject data;
                        try {
                            data = BeldelinUtil.parseJson(payEntity.getData());
                            orderId = data.getString("order_id");
                            BeldelinUtil.logd(TAG, "iabHelper.launchPurchaseFlow:"
                                    + "|productCode:" + goodsId
                                    + "|orderId:" + orderId);
                            // The request code 10001 comes back through onActivityResult to the
                            // helper, which then calls purchaseFinishedListener.
                            activity.iabHelper.launchPurchaseFlow(activity.context,
                                    goodsId,
                                    10001,
                                    activity.purchaseFinishedListener,
                                    orderId);
                        } catch (JSONException e) {
                            BeldelinToastUtil.showMessage(activity.context, "Generate order failed,please try again later.");
                            Beldelin.purchaseClose("googlePurchase create order error");
                            activity.context.finish();
                        }
                    } else if (responseCode == 88888) {
                        Beldelin.purchaseClose(responseCode, "call web purchase");
                        activity.context.finish();
                    } else {
                        BeldelinToastUtil.showMessage(activity.context, "Generate order failed:"+message);
                        Beldelin.purchaseClose("googlePurchase create order error");
                        activity.context.finish();
                    }
                }
            });
        }
    }

    public void onDestroy(){
        super.onDestroy();
        setWaitScreen(false);

        BeldelinUtil.logd(TAG, "Destroying helper.");

        // dispose runs only when subscriptionsSupported() is true. If no exception occurs,
        // iabHelper is set to null whether or not dispose ran, so pending callbacks see the
        // activity as gone. Exceptions are logged, not rethrown.
        try {
            if (iabHelper != null && iabHelper.subscriptionsSupported())
                iabHelper.dispose();
            iabHelper = null;
        } catch (Exception e) {
            Log.e(TAG, "GooglePlayV3Activity onDestroy error", e);
        }
    }

    /**
     * Shows or hides the progress dialog; hiding is a static call that does not take this
     * activity.
     */
    private void setWaitScreen(boolean set) {

        if (set) {
            BeldelinToastUtil.showProgressDialog(this, "", "Please wait...");
        } else {
            BeldelinToastUtil.hideProgressDialog();
        }
    }

    /**
     * Handles consumption of the purchase just made. On success it sends the signed purchase and
     * the partner order id to the server. When the server answers, it toasts the success text or
     * the error, closes the purchase and finishes. A failed consume goes to showError with the
     * consume prefix.
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(final Purchase purchase, IabResult result) {

                    BeldelinUtil.logd(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
                    if (result.isSuccess()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("channel", "googleplay");
                        bundle.putString("signture_data", purchase.getOriginalJson());
                        bundle.putString("signture", purchase.getSignature());
                        bundle.putString("goods_id", purchase.getSku() + "___" + purchase.getDeveloperPayload());
                        bundle.putString("order_id", purchase.getDeveloperPayload());

                        bundle.putString("pay_partners_order_id", Beldelin.getPartenersOrderId());
                        BeldelinOrderListUtil.getInstance(getApplicationContext()).platFormPurchase(bundle, new Beldelin.PurchaseListener() {
                            @Override
                            public void onComplete(int responseCode, String error) {
                                if (responseCode == 0) {
                                    BeldelinToastUtil.showMessage(context, paySuccessMessage);
                                } else {
                                    BeldelinToastUtil.showMessage(context, error);
                                }
                                Beldelin.purchaseClose("GooglePlayV3Activity platFormPurchase onComplete");
                                context.finish();
                            }
                        });
                    } else {
                        showError(GooglePlayV3Activity.this, consumeErrorPrefix + result);
                    }
                    BeldelinUtil.logd(TAG, "End consumption flow.");
                }
            };

    /**
     * Runs when Play returns from the purchase flow. A purchase whose payload, token and SKU are
     * all non-empty is consumed before the result is checked. A failed result then finishes and
     * closes the purchase. A successful result that fails the check goes to showError, and one
     * that passes waits for consumeFinishedListener.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    BeldelinUtil.logd(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                    if(iabHelper == null){
                        Beldelin.purchaseClose("GooglePlayV3Activity terminated during callback listener");
                        return;
                    }

                    if(purchase != null && verifyDeveloperPayload(purchase)){
                        iabHelper.consumeAsync(purchase, consumeFinishedListener);
                    }

                    if (result.isFailure()) {
                        context.finish();
                        Beldelin.purchaseClose("Google play Error.");
                        return;
                    }
                    else if (!verifyDeveloperPayload(purchase)) {
                        showError(GooglePlayV3Activity.this, verificationErrorMessage);
                    } else {
                        BeldelinUtil.logd(TAG, "Purchase successful.");
                    }
                }
            };

    /**
     * Acts only while the activity is not finishing and the helper is not yet released. It hides
     * the dialog, toasts the message, finishes, and closes the purchase with the same text.
     * Otherwise it only logs, so an error that arrives after finish does nothing more.
     */
    static void showError(GooglePlayV3Activity activity, String errMessage) {
        BeldelinUtil.logd(TAG, "complain:" + errMessage);
        if (activity.context != null &&
                activity.context.isFinishing() == false &&
                activity.iabHelper != null) {
            BeldelinToastUtil.hideProgressDialog();
            BeldelinToastUtil.showMessage(activity.context, errMessage);
            activity.context.finish();
            Beldelin.purchaseClose(errMessage);
        }
    }

    /**
     * Passes only when the developer payload, token and SKU are all non-null and non-empty; a null
     * purchase fails.
     */
    static boolean verifyDeveloperPayload(Purchase purchase) {
        boolean result = false;
        if (purchase != null) {
            String developerPayload = purchase.getDeveloperPayload();
            String token = purchase.getToken();
            String sku = purchase.getSku();

            BeldelinUtil.logd(TAG, "verifyDeveloperPayload:" + developerPayload + "|" + token + "|" + sku);

            if (developerPayload != null && !("".equals(developerPayload))
                    && token != null && !("".equals(token))
                    && sku != null && !("".equals(sku))) {
                result = true;
            }
        }

        return result;
    }
}
