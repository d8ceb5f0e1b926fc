/*
 * Launch screen that starts WebHost and finishes itself right away, so going back from WebHost
 * does not return here.
 */
package com.caldalia.genericwebapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, WebHost.class);
        startActivity(intent);
        finish();
    }
}
