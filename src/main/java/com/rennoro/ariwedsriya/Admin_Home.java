package com.rennoro.ariwedsriya;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Admin landing screen. Each button opens one admin screen, and back leaves for the device home
 * screen rather than returning to the previous activity.
 */
public class Admin_Home extends AppCompatActivity {

    PrefsManager prefs;

    /**
     * The admin lists place calls only while CALL_PHONE is held, so it is asked for here as
     * Verifier_Home does for the verifier's lists.
     */
    public void requestCallPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 105);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Makes the view with the given id open the given screen.
     */
    void opens(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), screen));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.admin_home);
        requestCallPermission();

        prefs = new PrefsManager(this);

        opens(R.id.rsvp, Admin_RSVP.class);
        opens(R.id.request, Admin_Request.class);
        opens(R.id.pickup, Admin_PickUp.class);
        opens(R.id.hotel, Admin_Hotel.class);
        opens(R.id.verifier, Admin_Verifier.class);
        opens(R.id.drivers, Admin_Drivers.class);
        opens(R.id.gallery, Gallery.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // Logs out: clears every stored preference and opens MainActivity, finishing this
            // screen so back cannot return here.
            prefs.clearAll();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
