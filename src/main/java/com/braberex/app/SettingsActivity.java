package com.braberex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings screen of the main menu. It leads to the wallet, which is the way in to top-up,
 * withdrawal, red packets, transaction records and virtual assets.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ImageButton goToPreviousPage_btn = findViewById(R.id.settings_goToPreviousBt);
        goToPreviousPage_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Settings stays below the wallet, so the wallet's back buttons return here.
        Button wallet_btn = findViewById(R.id.settings_wallet_btn);
        wallet_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WalletActivity.class);
                new OpenActivity(SettingsActivity.this, intent).execute();
            }
        });
    }
}
