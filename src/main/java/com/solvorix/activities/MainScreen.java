/*
 * Shows the main layout and, on a tap of the openShop view, closes itself and starts ShopScreen.
 */
package com.solvorix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solvorix.R;

public class MainScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.openShop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only marks this activity to close, so the startActivity call below
                // still launches the shop from it.
                finish();
                startActivity(new Intent(MainScreen.this, ShopScreen.class));
            }
        });
    }
}
