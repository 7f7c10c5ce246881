/*
 * Holds the app's shared state in static fields: colours that setDatas copies from Remote Config,
 * plus values the screens fill and read. Every request goes through one Volley queue, built on
 * first use, which rewrites PANEL in each URL to the current panel.url.
 */
package com.solvorix.special;

import android.content.Context;

import com.android.billingclient.api.SkuDetails;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

public class Config {
    // The panel that the screens' URLs name; the setting "panel.url" points them at another
    static final String PANEL = "http://203.0.113.10";
    public static String backgroundColor = "#FFFFFF";
    public static String buttonColor = "#3F51B5";
    public static String numberLayoutColor = "#EEEEEE";
    public static String textColor = "#212121";
    public static String topBarColor = "#303F9F";
    public static List<SkuDetails> skuDetailsList;
    public static boolean satinAlimVarMi = false;
    public static String ID;
    public static String supportNumber;
    public static String currentPacket;
    public static int maximumNumber;
    public static boolean isTrial;
    public static InterstitialAd reklam;
    static RequestQueue queue;

    public static void setID(String id) {
        ID = id;
    }

    /**
     * Overwrites all five colours unconditionally, so a key the config has no value for replaces
     * the default above with whatever getString returns.
     */
    public static void setDatas(FirebaseRemoteConfig config) {
        backgroundColor = config.getString("backgroundColor");
        buttonColor = config.getString("buttonColor");
        numberLayoutColor = config.getString("numberLayoutColor");
        textColor = config.getString("textColor");
        topBarColor = config.getString("topBarColor");
    }

    public static void sendRequest(Context context, StringRequest request) {
        // Built once, on the application context so no activity is held; the rewriter reads
        // panel.url on every request, so setting the property after the queue exists still
        // redirects later requests.
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return originalUrl.replace(PANEL, System.getProperty("panel.url", PANEL));
                }
            }));
        }
        queue.add(request);
    }
}
