/*
 * Shows three purchasable packages, lets the user pick one, and runs a Play Billing purchase for
 * it. Prices come from Config.skuDetailsList, which must already be filled. Tapping a tile sets
 * selectedItem, the purchase button launches the billing flow for that index, and results arrive
 * in onPurchasesUpdated. Each successful purchase is consumed and then reported to the server,
 * whose reply updates Config.maximumNumber and Config.currentPacket. A progress dialog covers the
 * whole flow, and the alert shown at the end has a button that returns to MainScreen.
 */
package com.solvorix.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solvorix.R;
import com.solvorix.special.Config;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopScreen extends AppCompatActivity implements PurchasesUpdatedListener {

    Button closeBtn;
    FrameLayout weekly;
    FrameLayout monthly;
    FrameLayout monthly3;
    /**
     * Progress dialog that cannot be cancelled; it is shown from the purchase tap until a billing
     * or server callback dismisses it.
     */
    ProgressDialog dialog;
    /**
     * Connected once in onCreate. This activity is its purchase listener, so billing results reach
     * onPurchasesUpdated.
     */
    BillingClient billingClient;
    /**
     * Index into Config.skuDetailsList, not a position on screen: weekly sets 0, monthly3 sets 1
     * and monthly sets 2. It starts at 0, so buying without tapping a tile uses entry 0.
     */
    int selectedItem=0;
    ImageView gifDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog=new ProgressDialog(ShopScreen.this);
        dialog.setMessage(getString(R.string.wait));
        billingClient = BillingClient.newBuilder(ShopScreen.this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.d("WatKit Debugger","Billing Ready!");
                } else {
                    Log.d("WatKit Debugger","Billing Error! -- "+billingResult.getResponseCode());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // The layout must be set before init, because init looks up every view by id.
        setContentView(R.layout.activity_shop);
        init();
    }

    public void init()
    {
        // One TextView variable is reused for each tile; 1, 2 and 4 are passed as the argument of
        // the phonetracklimit format string.
        TextView limitText=findViewById(R.id.weeklyNumberText);
        limitText.setText(getString(R.string.phonetracklimit,"1"));
        limitText=findViewById(R.id.monthlyNumberText);
        limitText.setText(getString(R.string.phonetracklimit,"2"));
        limitText=findViewById(R.id.monthly3NumberText);
        limitText.setText(getString(R.string.phonetracklimit,"4"));
        FrameLayout layout=findViewById(R.id.layoutShop);
        layout.setBackgroundColor(Color.parseColor(Config.backgroundColor));
        weekly=findViewById(R.id.weekly);
        monthly=findViewById(R.id.monthly);
        monthly3=findViewById(R.id.monthly3);
        // Price labels use the same indexes as the tiles: the monthly label reads entry 2, weekly
        // entry 0 and monthly3 entry 1, matching the selectedItem each tile sets.
        // Config.skuDetailsList needs at least three entries, or get throws
        // IndexOutOfBoundsException.
        TextView priceText=findViewById(R.id.monthlyPrice);
        priceText.setText(Config.skuDetailsList.get(2).getPrice());
        priceText=findViewById(R.id.weeklyPrice);
        priceText.setText(Config.skuDetailsList.get(0).getPrice());
        priceText=findViewById(R.id.monthly3Price);
        priceText.setText(Config.skuDetailsList.get(1).getPrice());
        // Each tile handler records its index and redraws all three backgrounds, so exactly one
        // tile shows the pressed drawable.
        weekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem=0;
                weekly.setBackgroundResource(R.drawable.itemslayoutpressed);
                monthly.setBackgroundResource(R.drawable.itemslayout);
                monthly3.setBackgroundResource(R.drawable.itemslayout);
            }
        });

        monthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem=2;
                weekly.setBackgroundResource(R.drawable.itemslayout);
                monthly.setBackgroundResource(R.drawable.itemslayoutpressed);
                monthly3.setBackgroundResource(R.drawable.itemslayout);
            }
        });
        monthly3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem=1;
                weekly.setBackgroundResource(R.drawable.itemslayout);
                monthly.setBackgroundResource(R.drawable.itemslayout);
                monthly3.setBackgroundResource(R.drawable.itemslayoutpressed);
            }
        });
        closeBtn=findViewById(R.id.shopClose);
        gifDrawable=findViewById(R.id.gifDrawable);
        // Close returns to MainScreen by the same route as the back button.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent m=new Intent(ShopScreen.this,MainScreen.class);
                changeActivity(m);
            }
        });
        findViewById(R.id.purchaseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled, so the user cannot dismiss it while the billing
                // flow or the follow-up calls are still running; one of the callbacks dismisses it
                // instead.
                dialog.show();
                dialog.setCancelable(false);
                // Example: after a tap on the monthly tile selectedItem is 2, so the flow is
                // launched for Config.skuDetailsList.get(2), the same entry whose price is shown
                // in monthlyPrice.
                BillingFlowParams billingFlowParams = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(Config.skuDetailsList.get(selectedItem))
                        .build();
                // The returned result is not used; the outcome of the flow is delivered later to
                // onPurchasesUpdated.
                billingClient.launchBillingFlow(ShopScreen.this, billingFlowParams);
            }
        });
    }

    /**
     * Finishing before starting the next activity removes this screen from the back stack, so back
     * from MainScreen does not return here. finish only marks the activity to close, so
     * startActivity still runs.
     */
    public void changeActivity(Intent m)
    {
        finish();
        startActivity(m);
    }

    /**
     * Back starts MainScreen explicitly instead of the default finish, so back, close and the
     * alert button all leave the same way.
     */
    @Override
    public void onBackPressed() {
        Intent m=new Intent(ShopScreen.this,MainScreen.class);
        changeActivity(m);
    }

    /**
     * Consumes one purchase and, once consumption succeeds, reports the package to the server.
     * Orders whose id lacks "GPA" are not consumed and only close the progress dialog.
     */
    public void handlePurchase(Purchase purchase) {
        // Only orders carrying a Google Play order id are consumed
        if (purchase.getOrderId().contains("GPA")) {
            // Consuming by purchase token lets the same in-app product be bought again later.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d("WatKit Debugger", "Consumed Succesfully!");
                        // The purchase flag is set in Config before the server call and stays set
                        // whatever that call returns.
                        Config.satinAlimVarMi=true;
                        // The server gets the user id from Config.ID and the SKU of the tile that
                        // is selected at this moment, read through selectedItem rather than from
                        // the purchase.
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://203.0.113.10/panel/api/updateuserpacket.php?id=" + Config.ID+"&sku="+Config.skuDetailsList.get(selectedItem).getSku(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d("WatKit Debugger", "RESPONSE:->" + response);
                                        try {
                                            JSONObject object=new JSONObject(response);
                                            // Only a status of "OK" shows the success alert and
                                            // updates the package values. Any other status leaves
                                            // Config unchanged and shows no alert, while malformed
                                            // JSON or a missing status key leads to the error
                                            // alert.
                                            if(object.getString("status").equals("OK"))
                                            {
                                                showAlert(false);
                                                // packetlevelone and packetleveltwo both set
                                                // maximumNumber to 2 and packetlevelthree sets 3.
                                                // Any other SKU leaves both Config values as they
                                                // were.
                                                switch (Config.skuDetailsList.get(selectedItem).getSku()) {
                                                    case "packetlevelone":{
                                                        Config.maximumNumber=2;
                                                        Config.currentPacket="packetlevelone";
                                                        break;}
                                                    case "packetleveltwo":{
                                                        Config.maximumNumber=2;
                                                        Config.currentPacket="packetleveltwo";
                                                        break;}
                                                    case "packetlevelthree":
                                                        Config.maximumNumber=3;
                                                        Config.currentPacket="packetlevelthree";
                                                        break;}

                                            }
                                        } catch (JSONException e) {
                                            showAlert(true);
                                        }
                                        // Reached after success, after a status other than OK and
                                        // after a parse error, so the dialog closes in every
                                        // response case.
                                        dialog.dismiss();
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Volley network or HTTP errors show the error alert and close the
                                // dialog.
                                showAlert(true);
                                dialog.dismiss();
                            }
                        });
                        Config.sendRequest(ShopScreen.this,stringRequest);
                    }
                }
            };
            // Consumption is asynchronous; the listener above runs when Play answers.
            billingClient.consumeAsync(consumeParams, listener);
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Receives billing results for flows launched from this screen. An OK code with a purchase
     * list handles each purchase in turn. Cancellation and every other code, including OK with a
     * null list, close the dialog and show the error alert.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            // Each purchase starts its own consume and server call, and all of them use the
            // current selectedItem for the SKU they send.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("WatKit Debugger", " USER CANCELLED BILLING!! "+billingResult.getResponseCode());
            dialog.dismiss();
            showAlert(true);
        } else {
            Log.d("WatKit Debugger", " ANY PROBLEM! "+billingResult.getResponseCode());
            showAlert(true);
            dialog.dismiss();
        }
    }

    /**
     * Shows a success or error message. The only button leaves for MainScreen, and because the
     * alert is cancelable, back dismisses it without navigating and leaves the user on this
     * screen.
     */
    public void showAlert(boolean error)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(ShopScreen.this);
        if(!error)
        {
            builder.setMessage(R.string.successfullyPurchased);
        }else{
            builder.setMessage(R.string.errorFatal);
        }
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.okay,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Here dialog is the alert passed to this callback, not the progress
                        // dialog field it shadows.
                        dialog.cancel();
                        Intent p=new Intent(ShopScreen.this,MainScreen.class);
                        changeActivity(p);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
