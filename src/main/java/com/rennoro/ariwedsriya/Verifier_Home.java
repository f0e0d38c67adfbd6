/*
 * Serves as a hub screen: on create it asks for the CALL_PHONE permission and wires six buttons,
 * each of which opens its own activity on top of this one. Back sends the user to the launcher
 * instead of to the previous screen. The settings menu item clears the stored preferences and
 * returns to MainActivity, closing this screen.
 */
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

public class Verifier_Home extends AppCompatActivity {

    /**
     * Created in onCreate and used only by the settings menu item to clear stored values on
     * sign-out.
     */
    PrefsManager prefs;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {

        // Result codes match the ones passed to ActivityCompat.requestPermissions;
        // requestCallPermission uses 105.
        switch (requestCode) {
            case 105:
                if (grantResults.length > 0&& grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                } else {
                }
                break;
            // Whether granted or not, this calls requestCallPermission again, which asks again
            // under code 105 only while CALL_PHONE is still not granted.
            case 102:
                if (grantResults.length > 0&& grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    requestCallPermission();
                } else {
                    requestCallPermission();
                }
                break;
        }

    }

    public void requestCallPermission()
    {
        // Nothing is requested once CALL_PHONE is granted, so calling this method repeatedly has
        // no effect after the first grant.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        105 );

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        105 );
            }
        }
    }

    @Override
    public void onBackPressed(){
        // A home-category MAIN intent brings the launcher to the front, so back leaves the app
        // instead of returning to whatever screen started this one.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing removes this screen, so returning to the app does not land back here from the
        // back stack.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks VolleyManager to cancel all requests before this screen is built.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.verifier_home);
        // Asks for the permission as soon as the screen opens; the answer arrives later in
        // onRequestPermissionsResult.
        requestCallPermission();

        prefs= new PrefsManager(this);

        // Each button starts its target activity on top of this one without finishing this one, so
        // back from those screens returns here.
        findViewById(R.id.rsvp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Verifier_RSVP.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Verifier_Request.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.pickup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Verifier_Pickup.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.itinerary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Itinenary.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.hotel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Verifier_Hotels_Details.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.assignhotel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Verifier_Hotel_Assign.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // True by default because the settings branch fully handles its item; other items take the
        // answer from the superclass.
        boolean handled=true;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            // Clears preferences before starting MainActivity and finishing, so the next screen
            // starts without the stored values.
            prefs.clearAll();
            startActivity(new Intent(getApplicationContext(),MainActivity.class));
            finish();

        } else {
            handled=super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
