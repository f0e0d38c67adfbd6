package com.rennoro.ariwedsriya;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class Pre_login extends Activity {
    PrefsManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(Pre_login.this).cancelAll();
        setContentView(R.layout.pre_login);
        session = new PrefsManager(Pre_login.this);
        // Holds the splash layout for 1200 ms before routing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Admin and Verifier each get their own home screen. A staff session of any other
                // type goes to MainActivity, as guests do.
                if(session.isAdminLoggedIn() && (session.getUserType().equals("Admin") || session.getUserType().equals("Verifier"))){
                    if(session.getUserType().equals("Admin")){
                        Intent intent = new Intent(getApplicationContext(), Admin_Home.class);
                        startActivity(intent);
                        finish();
                    }else if(session.getUserType().equals("Verifier")){
                        Intent intent = new Intent(getApplicationContext(), Verifier_Home.class);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    // Users without an Admin or Verifier session, guests included, go to MainActivity.
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 1200);
    }
}
