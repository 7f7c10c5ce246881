/*
 * Drives the app's screens under Robolectric, from SplashScreen through MainScreen to ShopScreen,
 * against a PanelServer on a free local port, and steers the billing, ads and Remote Config stubs
 * through their static fields. startPanel and stopPanel reset that static state around every test,
 * so no test sees another's purchases or published values. Time passes only inside waitFor, and
 * open takes the activity the app last started, so each open must follow the step that starts that
 * screen.
 */
package com.solvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static java.util.stream.Collectors.joining;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solvorix.activities.MainScreen;
import com.solvorix.activities.ShopScreen;
import com.solvorix.activities.SplashScreen;
import com.solvorix.special.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import panel.PanelServer;

// The screens as the app joins them, against the panel stand-in
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The stub's default checkout, which pays nothing; kept so stopPanel can restore it after a
     * test replaces it.
     */
    static final BillingClient.Checkout UNPAID = BillingClient.checkout;
    PanelServer panel;

    @Before
    public void startPanel() throws Exception {
        // Port 0 lets the system choose a free port, read back through port(); the number is
        // returned as support in each sign-in answer.
        panel = new PanelServer(0, "+15550100");
        System.setProperty("panel.url", "http://127.0.0.1:" + panel.port());
        // The tests wait for these to change, so they must start null or false whatever an earlier
        // test left.
        Config.skuDetailsList = null;
        Config.satinAlimVarMi = false;
        Config.reklam = null;
    }

    @After
    public void stopPanel() {
        panel.stop();
        BillingClient.checkout = UNPAID;
        BillingClient.history.clear();
        FirebaseRemoteConfig.published.clear();
    }

    /**
     * Polls every 20 ms for up to 10 s; each round first runs what is queued on the paused main
     * looper, where the stubs post their callbacks and Volley delivers its answers.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("the app did not get there in 10 s");
    }

    static <T extends Activity> T open(Class<T> screen) throws InterruptedException {
        // Peeks rather than takes, so the intent stays queued for the next line to consume.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static SplashScreen splash() {
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    /**
     * The splash must finish its start-up before MainScreen is started, which open waits for.
     */
    static ShopScreen openShop() throws InterruptedException {
        splash();
        open(MainScreen.class).findViewById(R.id.openShop).performClick();
        return open(ShopScreen.class);
    }

    // Buys the chosen packet; once the wait dialog is gone, the alert's message, or null when none shows
    static String buy(ShopScreen shop) throws InterruptedException {
        shop.findViewById(R.id.purchaseBtn).performClick();
        // The dialog shown by the click is taken as the wait dialog; the latest dialog after it
        // closes is compared with it by identity.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
        Dialog last = ShadowDialog.getLatestDialog();
        return last == wait ? null : ((TextView) last.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        // Gives "" for a missing view, so wait conditions can be checked before the layout holding
        // it is shown.
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void publishedColourReachesConfigAndSplash() throws Exception {
        FirebaseRemoteConfig.published.put("backgroundColor", "#123456");
        SplashScreen splash = splash();
        waitFor(() -> splash.findViewById(R.id.layoutMain) != null);
        assertEquals("#123456", Config.backgroundColor);
        // Parsing the six-digit "#123456" adds a full alpha, giving 0xFF123456.
        assertEquals(0xFF123456, ((ColorDrawable) splash.findViewById(R.id.layoutMain).getBackground()).getColor());
    }

    @Test
    public void startUpWritesDatasOnceSignsInAndKeepsTheDeviceId() throws Exception {
        splash();
        SharedPreferences datas = open(MainScreen.class).getSharedPreferences("datas", 0);
        assertTrue(datas.getBoolean("online", false) && datas.getBoolean("offline", false));
        // A new device gets id 1, the panel's support number, an empty packet (hence the two
        // spaces), limit 1 and trial true.
        assertEquals("1 +15550100  1 true", Config.ID + " " + Config.supportNumber + " " + Config.currentPacket + " "
                + Config.maximumNumber + " " + Config.isTrial);
        datas.edit().putBoolean("online", false).commit();
        Config.setID(null);
        splash();
        open(MainScreen.class);
        // online stays false and the panel still has one device with id 1: the second start does
        // not rewrite the flags, and signing in with the same device id finds the existing device.
        assertEquals("false 1 1", datas.getBoolean("online", true) + " " + Config.ID + " " + panel.devices.size());
    }

    @Test
    public void storeAndAdsFillConfig() throws Exception {
        SplashScreen splash = splash();
        waitFor(() -> Config.skuDetailsList != null && Config.reklam != null);
        // The order follows the sku list the app asks for, since the billing stub walks that list.
        assertEquals("packetlevelone packetleveltwo packetlevelthree", Config.skuDetailsList.stream().map(SkuDetails::getSku).collect(joining(" ")));
        assertEquals(splash.getString(R.string.int_ads), Config.reklam.getAdUnitId());
        assertFalse(Config.satinAlimVarMi);
        BillingClient.history.add(new PurchaseHistoryRecord("packetlevelone"));
        splash();
        waitFor(() -> Config.satinAlimVarMi);
    }

    @Test
    public void badAnswerOrNoServerShowsTheReason() throws Exception {
        // The packet update's answer where the sign-in's is due
        System.setProperty("panel.url", "http://127.0.0.1:" + panel.port() + "/panel/api/updateuserpacket.php?");
        SplashScreen splash = splash();
        // The rewrite turns the sign-in URL into
        // .../updateuserpacket.php?/panel/api/signintoapp.php..., so the sign-in path falls into
        // the query and updatePacket answers NOT_FOUND, whose JSON lacks the id the splash reads.
        waitFor(() -> text(splash, R.id.splashErrorText).contains("No value for id"));
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.progress_loader_splash).getVisibility());
        panel.stop();
        // With the server stopped the request cannot connect, and the splash fills splashError
        // with that reason.
        SplashScreen noServer = splash();
        waitFor(() -> text(noServer, R.id.splashErrorText).equals(splash.getString(R.string.splashError, "Server connection error!")));
    }

    @Test
    public void shopShowsThePacketsAndHighlightsTheChoice() throws Exception {
        ShopScreen shop = openShop();
        // The format string is filled with "@" so the expected text for each packet's count can be
        // built; the prices are those the billing catalogue gives packetlevelone, two and three.
        String limit = shop.getString(R.string.phonetracklimit, "@");
        assertEquals(limit.replace("@", "1") + "$1.99" + limit.replace("@", "4") + "$4.99" + limit.replace("@", "2") + "$9.99",
                text(shop, R.id.weeklyNumberText) + text(shop, R.id.weeklyPrice) + text(shop, R.id.monthly3NumberText)
                        + text(shop, R.id.monthly3Price) + text(shop, R.id.monthlyNumberText) + text(shop, R.id.monthlyPrice));
        assertEquals(Color.parseColor(Config.backgroundColor), ((ColorDrawable) shop.findViewById(R.id.layoutShop).getBackground()).getColor());
        shop.findViewById(R.id.monthly).performClick();
        int[] packets = {R.id.weekly, R.id.monthly3, R.id.monthly};
        for (int i = 0; i < 3; i++) {
            int drawable = shadowOf(shop.findViewById(packets[i]).getBackground()).getCreatedFromResId();
            assertEquals(i == 2 ? R.drawable.itemslayoutpressed : R.drawable.itemslayout, drawable);
        }
    }

    @Test
    public void paidPurchaseIsRecordedOnThePanel() throws Exception {
        // An order id of this form gets recorded; the next test shows that one of another form
        // does not.
        BillingClient.checkout = skuDetails -> "GPA.0001";
        ShopScreen shop = openShop();
        shop.findViewById(R.id.monthly3).performClick();
        assertEquals(shop.getString(R.string.successfullyPurchased), buy(shop));
        assertEquals("packetleveltwo false", panel.devices.get(0).packet + " " + panel.devices.get(0).trial);
        // Config now matches the panel: packet packetleveltwo with limit 2, and the purchase flag
        // is set.
        assertEquals("packetleveltwo 2 true", Config.currentPacket + " " + Config.maximumNumber + " " + Config.satinAlimVarMi);
    }

    @Test
    public void purchasesNotRecordedShowNoSuccess() throws Exception {
        BillingClient.checkout = skuDetails -> "ORDER-7";
        ShopScreen shop = openShop();
        // Without a tap the shop buys whichever packet it starts with; ORDER-7 brings no alert.
        assertEquals(null, buy(shop));
        assertFalse(Config.satinAlimVarMi); // not consumed
        BillingClient.checkout = skuDetails -> "GPA.0002";
        // An id the panel does not know makes updatePacket answer NOT_FOUND, so again no alert
        // shows.
        Config.setID("99");
        assertEquals(null, buy(shop));
        panel.stop();
        assertEquals(shop.getString(R.string.errorFatal), buy(shop));
        // None of the three attempts was recorded: the device packet and Config.currentPacket both
        // stay empty.
        assertEquals("", panel.devices.get(0).packet + Config.currentPacket);
    }

    @Test
    public void unpaidPurchaseCloseAndBackLeaveTheShop() throws Exception {
        ShopScreen shop = openShop();
        assertEquals(shop.getString(R.string.errorFatal), buy(shop));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the errorFatal alert, closing the shop and pressing back each lead to
        // MainScreen.
        open(MainScreen.class).findViewById(R.id.openShop).performClick();
        open(ShopScreen.class).findViewById(R.id.shopClose).performClick();
        open(MainScreen.class).findViewById(R.id.openShop).performClick();
        open(ShopScreen.class).onBackPressed();
        open(MainScreen.class);
    }
}
