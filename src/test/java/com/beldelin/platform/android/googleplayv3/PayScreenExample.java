/*
 * Runs one pay-screen session from system properties and prints what the caller sees: orientation
 * and wait-dialog text, orders made, Play's answer, the last toast, the close codes, and whether
 * leaving dismissed the dialog and unbound the service.
 */
package com.beldelin.platform.android.googleplayv3;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;

import com.beldelin.platform.android.Beldelin;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The start: a game opens the pay screen with -DgoodsId, -DisLandscape, -Dage and -Dlocation, and Play answers unpaid.
public class PayScreenExample extends PayScreenHost {

    @Test
    public void run() throws Exception {
        Beldelin.setLocation(System.getProperty("location"));
        // Integer.getInteger gives 0 when -Dage is absent. Boolean.getBoolean gives false unless
        // the property equals true, ignoring case.
        GooglePlayV3Activity activity = open(System.getProperty("goodsId"), Boolean.getBoolean("isLandscape"), Integer.getInteger("age", 0));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        System.out.println("orientation: " + (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "landscape") + ", dialog: " + shadowOf(dialog).getMessage());
        System.out.println("orders made by the platform server: " + server.orders);
        // Only a screen still waiting for Play gets the answer. A screen already closed by a
        // failed setup or order skips it.
        if (!activity.isFinishing()) {
            // With no payNextBuy, the answer holds code 1, printed as 1:User Canceled.
            System.out.println("Play's answer: " + IabHelper.getResponseDesc(play.answer.getIntExtra("RESPONSE_CODE", 0)));
            activity.onActivityResult(10001, play.resultCode, play.answer);
            await(activity::isFinishing);
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("close (code:message): " + closes);
        screen.destroy();
        System.out.println("after leaving, dialog showing: " + dialog.isShowing() + ", services unbound: " + shadowOf(app).getUnboundServiceConnections().size());
    }
}
