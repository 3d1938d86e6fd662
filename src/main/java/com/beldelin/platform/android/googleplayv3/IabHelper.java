/*
 * Drives Google Play's in-app billing service (API version 3) for one-time items. startSetup binds
 * the service and reports whether billing is supported. Later calls all use the service field,
 * which is set only in onServiceConnected, so setup must have connected first. Inventory queries
 * and consumes run on worker threads and report through handler on the main thread. A purchase
 * stores its request code and listener until handleActivityResult matches them, calls the listener
 * once and clears it. dispose unbinds the connection.
 */
package com.beldelin.platform.android.googleplayv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ERROR = 6;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Indexed by response code: 3 gives "Billing Unavailable", 7 gives "Item Already Owned" and 8
     * gives "Item not owned".
     */
    static final String[] RESPONSE_DESC = ("OK/User Canceled/Unknown/Billing Unavailable/Item unavailable/"
            + "Developer Error/Error/Item Already Owned/Item not owned").split("/");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private boolean subscriptionsSupported;
    private ServiceConnection serviceConnection;
    private IInAppBillingService service;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept, so binding and unbinding do not go through the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    public static String getResponseDesc(int code) {
        // Gives code:description. For example, 6 gives "6:Error", while codes outside 0..8, such
        // as -1, give "-1:Unknown IAB Helper Error".
        return code + ":" + (code >= 0 && code < RESPONSE_DESC.length ? RESPONSE_DESC[code] : "Unknown IAB Helper Error");
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // Only the inapp answer decides the setup result. Subscription support is
                    // recorded separately, as true when the subs check returns 0. The listener
                    // runs on the main thread, where Android delivers onServiceConnected.
                    int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                    subscriptionsSupported = service.isBillingSupported(3, context.getPackageName(), "subs") == 0;
                    listener.onIabSetupFinished(new IabResult(response, null));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(ERROR, "RemoteException while setting up in-app billing."));
                }
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A false return means no service answers the intent, and code 3 is reported at once. On
        // true, the result arrives later through onServiceConnected.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        // Clearing the field makes a second dispose do nothing.
        serviceConnection = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The remote query runs off the main thread, and both outcomes are posted back through
        // handler.
        new Thread(() -> {
            try {
                Inventory inventory = queryInventory();
                handler.post(() -> listener.onQueryInventoryFinished(new IabResult(0, null), inventory));
            } catch (IabException e) {
                handler.post(() -> listener.onQueryInventoryFinished(e.getResult(), null));
            }
        }).start();
    }

    Inventory queryInventory() throws IabException {
        try {
            Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt(RESPONSE_CODE);
            // A non-zero service code becomes an IabException carrying that code, which
            // queryInventoryAsync passes on as the result with a null inventory.
            if (response != 0) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            List<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            Inventory inventory = new Inventory();
            // The two lists are paired by index, so the signature list must have at least as many
            // entries as the data list.
            for (int i = 0; i < purchaseData.size(); i++) {
                inventory.purchases.add(new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i), signatures.get(i)));
            }
            return inventory;
        } catch (RemoteException | JSONException e) {
            // JSONException comes from Purchase parsing a malformed entry. It and RemoteException
            // are both reported as code 6.
            throw new IabException(ERROR, "Error refreshing inventory.", e);
        }
    }

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        // The single purchase goes into a one-element list, so results.get(0) is its result.
        consumeAsync(Collections.singletonList(purchase), (purchases, results) -> listener.onConsumeFinished(purchase, results.get(0)));
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        new Thread(() -> {
            List<IabResult> results = new ArrayList<>();
            // Purchases are consumed one at a time. A RemoteException on one is recorded as code 6
            // and the loop goes on, so results lines up with purchases by index.
            for (Purchase purchase : purchases) {
                if (debugLog) {
                    Log.d("IabHelper", "Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
                }
                try {
                    results.add(new IabResult(service.consumePurchase(3, context.getPackageName(), purchase.getToken()), null));
                } catch (RemoteException e) {
                    results.add(new IabResult(ERROR, "Remote exception while consuming. " + purchase));
                }
            }
            // One callback, on the main thread, once all consumes are done.
            handler.post(() -> listener.onConsumeMultiFinished(purchases, results));
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData travels as the developer payload and comes back inside the purchase data.
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // A non-zero code ends the flow at once with a null purchase, and the stored request
            // code and listener are left unchanged.
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // These are stored before the billing screen starts, so that handleActivityResult can
            // recognise the answer to this request.
            this.requestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // A failed remote call and a failed intent send are both reported as code 6 with no
            // purchase.
            listener.onIabPurchaseFinished(new IabResult(ERROR, "Failed to send intent."), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code, or when no purchase is pending (for example a
        // repeat result after the first was handled), leaving the result to the caller.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        // A result other than RESULT_OK gives 1 (user canceled), and OK with null data gives 6.
        // Otherwise the RESPONSE_CODE extra is used, defaulting to 0 when absent.
        int response = resultCode != Activity.RESULT_OK ? USER_CANCELED : data == null ? ERROR : data.getIntExtra(RESPONSE_CODE, 0);
        // Data is non-null whenever response is 0, because a null data already gave 6.
        String purchaseData = response == 0 ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        Purchase purchase = null;
        try {
            if (purchaseData != null) {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            }
        } catch (JSONException e) {
            Log.e("IabHelper", "Failed to parse purchase data: " + purchaseData, e);
        }
        // The listener is cleared before it is called, so a later result with the same code
        // returns false instead of calling it again.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // A 0 with missing or unparsable purchase data is reported as 6. For example, RESULT_OK
        // with RESPONSE_CODE 0 but no INAPP_PURCHASE_DATA gives code 6 and a null purchase.
        listener.onIabPurchaseFinished(new IabResult(purchase == null && response == 0 ? ERROR : response, null), purchase);
        return true;
    }
}
