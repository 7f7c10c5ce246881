/*
 * Starts the app: it seeds first-run preferences, loads Play Billing product details and purchase
 * history into Config, loads an interstitial ad and applies Firebase Remote Config colors. The
 * remote config callbacks form a chain that sets the layout, applies colors on success, gets the
 * Firebase Messaging token and signs the device in with the server. A valid sign-in reply fills
 * Config and moves to MainScreen; failures leave the splash showing an error text. Billing and ad
 * loading run alongside this chain, so their results may arrive after MainScreen has started.
 */
package com.solvorix.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.icu.util.TimeZone;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solvorix.R;
import com.solvorix.special.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    SharedPreferences preferences;
    /**
     * Used only to read product details and purchase history. No purchase flow is launched here,
     * so its purchase listener does nothing.
     */
    BillingClient billingClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(/*context=*/getApplicationContext());
        // The contains check means seeding runs only on the first launch. Both "online" and
        // "offline" start as true, and commit writes them synchronously before continuing.
        preferences=getSharedPreferences("datas",MODE_PRIVATE);
        if(!preferences.contains("online"))
        {
            SharedPreferences.Editor editor=preferences.edit();
            editor.putBoolean("online",true);
            editor.putBoolean("offline",true);
            editor.commit();
        }
        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                    }
                }).enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setupResult) {
                // If setup fails nothing is queried, and Config.skuDetailsList and
                // Config.satinAlimVarMi keep their previous values.
                if(setupResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The three package SKUs are queried as one-time in-app products.
                    List<String> skuList=new ArrayList<>();
                    skuList.add("packetlevelone");
                    skuList.add("packetleveltwo");
                    skuList.add("packetlevelthree");
                    SkuDetailsParams.Builder paramsBuilder= SkuDetailsParams.newBuilder();
                    paramsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    SkuDetailsParams skuDetailsParams = paramsBuilder.build();
                    billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult queryResult, List<SkuDetails> skuDetails) {
                            System.out.println("WatKit Debugger  QUERY PURCHASES-- RESULT; "+skuDetails);
                            // The list is stored as returned. ShopScreen later reads entries 0, 1
                            // and 2 from it, so it relies on three details having arrived.
                            Config.skuDetailsList=skuDetails;
                        }
                    });
                    // Any earlier in-app purchase in the history sets Config.satinAlimVarMi to
                    // true; an empty history leaves it as it is.
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                            if(!list.isEmpty())
                            {
                                Config.satinAlimVarMi=true;
                            }
                        }
                    });
                }

            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // init starts without waiting for billing setup, and the two proceed concurrently.
        init();
    }

    public void init()
    {
            // The ad load starts before MobileAds.initialize is called; its result goes to
            // Config.reklam.
            loadInterstitialAd();
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d("WatKit Debugger","InitializationStatus is --"+initializationStatus.toString());
                }
            });

            Window window = this.getWindow();

            // Clearing translucent status and enabling system bar backgrounds lets the
            // setStatusBarColor call below take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // The defaults are the current Config colors, so any key missing from the fetched
            // config keeps its built-in value.
            Map<String, Object> defaults = new HashMap<>();
            defaults.put("backgroundColor",Config.backgroundColor);
            defaults.put("buttonColor",Config.buttonColor);
            defaults.put("numberLayoutColor",Config.numberLayoutColor);
            defaults.put("textColor",Config.textColor);
            defaults.put("topBarColor",Config.topBarColor);
            mFirebaseRemoteConfig.setDefaultsAsync(defaults);

            // 1200 is the minimum fetch interval in seconds. If the last fetch is less than 20
            // minutes old, the cached values are reused instead of fetching again.
            mFirebaseRemoteConfig.fetch(1200).addOnCompleteListener(new OnCompleteListener<Void>() {

                @Override
                public void onComplete(Task<Void> task) {
                    // The layout is set only after the fetch finishes, whether or not it
                    // succeeded, so the later findViewById calls and showError always find their
                    // views.
                    setContentView(R.layout.activity_splashscreen);
                    mFirebaseRemoteConfig.activate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> activation) {
                            // This tests the outer fetch task, not the activation result, so
                            // colors are applied whenever the fetch succeeded.
                            if (task.isSuccessful()) {
                                Log.d("WatKit Debugger", "Remote Config Fetching Completed --- "+mFirebaseRemoteConfig.toString());
                                Config.setDatas(mFirebaseRemoteConfig);
                                window.setStatusBarColor(Color.parseColor(Config.backgroundColor));
                                TextView errorText=findViewById(R.id.splashErrorText);
                                errorText.setTextColor(Color.parseColor(Config.textColor));
                                ConstraintLayout layout=findViewById(R.id.layoutMain);
                                layout.setBackgroundColor(Color.parseColor(Config.backgroundColor));
                            } else {
                                Log.d("WatKit Debugger", "Remote Config Fetching Failed");
                            }
                            // Called on both branches, so sign-in goes ahead with the default
                            // colors when the fetch fails.
                            checkToken();
                        }
                    });
                }
            });
    }

    /**
     * Signs the device in with the server, sending ANDROID_ID, the messaging token and the default
     * time zone id as query parameters. A reply with id, support, currentPacket, maxNumber and
     * trial fills Config and opens MainScreen. A missing key or a body that is not JSON throws
     * JSONException, and its message is shown instead.
     */
    public void runDeviceAuth(String token)
    {
       StringRequest request=new StringRequest(Request.Method.GET, "http://203.0.113.10/panel/api/signintoapp.php?appname=whatkit&deviceid="+Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID)+"&token="+token+"&timezone="+ TimeZone.getDefault().getID(),
               new Response.Listener<String>() {
                   @Override
                   public void onResponse(String response) {
                       try {
                           JSONObject object=new JSONObject(response);
                           // Fields are read in order. If a later key is missing, the values
                           // already assigned stay in Config even though the screen does not
                           // change.
                           Config.setID(object.getString("id"));
                           Config.supportNumber=object.getString("support");
                           Config.currentPacket=object.getString("currentPacket");
                           Config.maximumNumber=object.getInt("maxNumber");
                           Config.isTrial=object.getBoolean("trial");
                           changeActivity();
                       } catch (JSONException e) {
                           Log.d("WatKit Debugger", "Error when signing app -- "+e.getMessage());
                           showError(e.getMessage());
                       }

                   }
               }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
               Log.d("WatKit Debugger", "Error when signing app -- "+error.getMessage());
               // Network failures show a fixed text rather than the Volley message.
               showError("Server connection error!");
           }
       });
       Config.sendRequest(this,request);
    }

    /**
     * Finishing first drops the splash from the back stack, so back from MainScreen does not
     * return to it.
     */
    public void changeActivity()
    {
        finish();
        Intent m=new Intent(SplashScreen.this,MainScreen.class);
        startActivity(m);
    }

    /**
     * Shows the reason through the splashError format string and hides the spinner. The user stays
     * on the splash, and nothing here retries.
     */
    public void showError(String reason)
    {
        TextView errorText = findViewById(R.id.splashErrorText);
        errorText.setText(getString(R.string.splashError,reason));
        ProgressBar loader = findViewById(R.id.progress_loader_splash);
        loader.setVisibility(View.INVISIBLE);
    }

    /**
     * Links remote config to sign-in: when the messaging token task completes, its result is
     * passed to runDeviceAuth.
     */
    public void checkToken()
    {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        Log.d("WatKit Debugger","FIREBASE TOKEN received");
                        runDeviceAuth(task.getResult());
                    }
                });
    }

    /**
     * Loads one interstitial ad into Config.reklam. On failure the field is set to null, so it
     * holds no ad from an earlier load.
     */
    public void loadInterstitialAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getString(R.string.int_ads), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Config.reklam=interstitialAd;
                Log.e("TAG", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.e("TAG", loadAdError.getMessage());
                Log.e("TAGHATA", "TAGHATA");
                Config.reklam=null;
            }
        });
    }
}
