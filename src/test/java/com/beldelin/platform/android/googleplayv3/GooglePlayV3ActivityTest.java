/*
 * Robolectric tests of GooglePlayV3Activity, run against the GooglePlayStandIn and
 * PlatformServerStandIn that PayScreenHost sets up. Each test opens the pay screen with a goods
 * id, an orientation flag and an age, then checks what the screen did: orientation and title, the
 * wait dialog, the service binding, toasts, and the orders and reports the server received. It
 * also checks the items left owned and the code:message pairs in closes. Purchase results are
 * delivered by calling onActivityResult with the answer prepared at getBuyIntent.
 */
package com.beldelin.platform.android.googleplayv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.view.Window;

import com.beldelin.platform.android.Beldelin;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class GooglePlayV3ActivityTest extends PayScreenHost {

    @Test
    public void opensWithOrientationNoTitleWaitDialogAndSetup() throws Exception {
        GooglePlayV3Activity activity = open("gem_100", true, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The ternary makes the check fail with null if the latest dialog was already dismissed,
        // instead of passing on stale text.
        assertEquals("Please wait...", dialog.isShowing() ? shadowOf(dialog).getMessage() : null);
        // One bound connection shows that setup bound the billing service.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, open("gem_100", false, 0).getRequestedOrientation());
    }

    @Test
    public void japaneseMessagesForJapan() throws Exception {
        // With location jp2, the setup-failure toast is expected in Japanese.
        Beldelin.setLocation("jp2");
        shadowOf(app).declareActionUnbindable(BIND);
        open("gem_100", true, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google ウォレットが開けません "));
    }

    @Test
    public void setupFailureToastsAndCloses() throws Exception {
        // declareActionUnbindable makes bindService return false, so IabHelper reports code 3 at
        // once.
        shadowOf(app).declareActionUnbindable(BIND);
        assertTrue(open("gem_100", true, 0).isFinishing());
        String message = "Problem setting up in-app billing:Billing service unavailable on device.";
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // The close carries code 0 even though setup failed with code 3, and its message is the
        // toast text.
        assertEquals(List.of("0:" + message), closes);
    }

    @Test
    public void restoreConsumesAndReportsOwnedItemsThenOrders() throws Exception {
        // An item already owned with payload order0 is expected to be consumed and reported, and
        // one order is still made. goods_id joins the sku and payload with three underscores.
        play.own("gem_1", "order0");
        open("gem_100", true, 0);
        await(() -> !server.reports.isEmpty());
        assertTrue(play.owned.isEmpty());
        assertEquals("gem_1___order0", server.reports.get(0).get("goods_id"));
        assertEquals(1, server.orders.size());
    }

    @Test
    public void orderStartsPurchaseWithOrderIdAsPayload() throws Exception {
        play.payNextBuy();
        GooglePlayV3Activity activity = open("gem_100", true, 18);
        // The intent sender request code is 10001, the code the screen is expected to use when it
        // starts the purchase.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The ext carries goodsId, V and age as strings, so age 18 appears as "18".
        assertEquals("{\"goodsId\":\"gem_100\",\"V\":\"3\",\"age\":\"18\"}", server.orders.get("order1").get("ext"));
        assertEquals("googleplay", server.orders.get("order1").get("channel"));
        // The order id from the server answer must come back as the purchase's developer payload.
        assertEquals("order1", new Purchase("inapp", play.answer.getStringExtra("INAPP_PURCHASE_DATA"), "").getDeveloperPayload());
    }

    @Test
    public void refusedOrderOrWebPurchaseCloses() throws Exception {
        // A null goodsId makes the server refuse with code 1. The screen closes and shows
        // "Generate order failed:" followed by the server message.
        assertTrue(open(null, true, 0).isFinishing());
        assertEquals("Generate order failed:goodsId is missing", ShadowToast.getTextOfLatestToast());
        server.webPurchase = true;
        assertTrue(open("gem_100", true, 0).isFinishing());
        // A refused order closes with 0 and a fixed message, while the web-purchase answer passes
        // on the server's code 88888 and message.
        assertEquals(List.of("0:googlePurchase create order error", "88888:call web purchase"), closes);
    }

    @Test
    public void paidPurchaseIsConsumedReportedAndClosesOrShowsRefusal() throws Exception {
        Beldelin.setPartenersOrderId("partner-7");
        play.payNextBuy();
        GooglePlayV3Activity activity = open("gem_100", true, 0);
        // The prepared answer stands in for the billing screen's result. 10001 matches the stored
        // request code, so IabHelper handles it.
        activity.onActivityResult(10001, play.resultCode, play.answer);
        await(activity::isFinishing);
        assertTrue(play.owned.isEmpty());
        // Success means the item is consumed, then reported with the partner order id, shown as
        // Pay Success and closed with code 0.
        assertEquals("partner-7", server.reports.get(0).get("pay_partners_order_id"));
        assertEquals("Pay Success", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("0:GooglePlayV3Activity platFormPurchase onComplete"), closes);

        play.payNextBuy();
        GooglePlayV3Activity refused = open("gem_100", true, 0);
        // Clearing the server's orders makes it refuse the report, and the server's message is
        // expected as the toast.
        server.orders.clear();
        refused.onActivityResult(10001, play.resultCode, play.answer);
        await(refused::isFinishing);
        assertEquals("order order2 is unknown or already reported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidOrEmptyAnswerCloses() throws Exception {
        GooglePlayV3Activity activity = open("gem_100", true, 0);
        // Without payNextBuy, the answer is RESULT_CANCELED (code 1 in IabHelper). RESULT_OK with
        // null data gives code 6. Both are expected to close with 0:Google play Error.
        activity.onActivityResult(10001, play.resultCode, play.answer);
        assertTrue(activity.isFinishing());
        GooglePlayV3Activity empty = open("gem_100", true, 0);
        empty.onActivityResult(10001, Activity.RESULT_OK, null);
        assertTrue(empty.isFinishing());
        assertEquals(List.of("0:Google play Error.", "0:Google play Error."), closes);
    }

    @Test
    public void leavingDismissesDialogAndUnbinds() throws Exception {
        open("gem_100", true, 0);
        // Destroying the screen is expected to dismiss the wait dialog and unbind the billing
        // service.
        screen.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void payloadCheckNeedsPayloadAndToken() throws Exception {
        String json = "{\"productId\":\"gem_100\",\"developerPayload\":\"%s\",\"purchaseToken\":\"%s\"}";
        // verifyDeveloperPayload is expected to reject a purchase with an empty payload, and one
        // with an empty token.
        assertFalse(GooglePlayV3Activity.verifyDeveloperPayload(new Purchase("inapp", String.format(json, "", "token"), "")));
        assertFalse(GooglePlayV3Activity.verifyDeveloperPayload(new Purchase("inapp", String.format(json, "order1", ""), "")));
    }

    @Test
    public void failedConnectionReachesListenerAsFailure() throws Exception {
        // With the server stopped, the connection fails with an IOException, which BeldelinUtil
        // reports as -1.
        server.stop();
        int[] responseCode = {0};
        // The entry already holds the inner quote-colon-quote that getOrder's wrapping needs,
        // giving ext {"V":"3"}.
        Beldelin.setPayOrderExt(List.of("V\":\"3"));
        Beldelin.getOrder("googleplay", (code, message, payEntity) -> responseCode[0] = code);
        // The starting 0 means "not answered yet", since a failure gives -1.
        await(() -> responseCode[0] != 0);
        assertEquals(-1, responseCode[0]);
    }
}
