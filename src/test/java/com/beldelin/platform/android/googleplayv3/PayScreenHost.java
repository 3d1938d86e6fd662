/*
 * Base for the pay-screen tests. Before each test it starts a new server and Play service, routes
 * the billing bind intent to Play, points Beldelin at the server and records each purchase close
 * as code:message in closes. After each test it stops the server. open starts the pay screen and
 * waits until it finishes or launches the purchase intent.
 */
package com.beldelin.platform.android.googleplayv3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.beldelin.platform.android.Beldelin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GooglePlayStandIn;
import standin.PlatformServerStandIn;

// The host's and the game's part: the stand-ins, Beldelin's settings, the pay screen opened with the game's extras.
@RunWith(RobolectricTestRunner.class)
public abstract class PayScreenHost {
    /**
     * Must match the action and package IabHelper binds with, or bindService finds no service.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> closes = new ArrayList<>();
    PlatformServerStandIn server;
    GooglePlayStandIn play;
    ActivityController<GooglePlayV3Activity> screen;

    @Before
    public void startHost() throws Exception {
        server = new PlatformServerStandIn();
        play = new GooglePlayStandIn(app);
        // Robolectric returns play as the binder for this intent, so IabHelper's asInterface cast
        // yields the GooglePlayStandIn.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), play);
        Beldelin.setServerUrl(server.url());
        // Beldelin keeps location in a static field, so without this reset a test's jp2 would
        // carry into the next test.
        Beldelin.setLocation(null);
        Beldelin.setPurchaseListener((responseCode, error) -> closes.add(responseCode + ":" + error));
    }

    @After
    public void stopHost() {
        server.stop();
    }

    GooglePlayV3Activity open(String goodsId, boolean isLandscape, int age) throws InterruptedException {
        Intent intent = new Intent(app, GooglePlayV3Activity.class)
                .putExtra("goodsId", goodsId).putExtra("isLandscape", isLandscape).putExtra("age", age);
        // Only create runs here. Tests drive later steps, such as destroy, through screen.
        screen = Robolectric.buildActivity(GooglePlayV3Activity.class, intent).create();
        GooglePlayV3Activity activity = screen.get();
        // Setup and the order request finish asynchronously, so the looper is idled until the
        // screen closes or starts the purchase.
        await(() -> activity.isFinishing() || shadowOf(activity).getLastIntentSenderRequest() != null);
        return activity;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 500 times with 10 ms sleeps, about 5 seconds. On timeout it returns quietly,
        // and the caller's assertions fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Runs queued main-thread tasks, such as the answers BeldelinUtil and IabHelper post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
