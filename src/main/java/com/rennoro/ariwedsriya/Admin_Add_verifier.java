/*
 * Creates a verifying user from a name, mobile number and password by posting JSON to
 * CreateVerifyingUser with the admin token. The add button's listener in onCreate checks that each
 * field is filled and that the password matches passwordPattern, then builds the body and calls
 * createVerifier. A "success" reply, the back view, the system back key and the home item all end
 * in onBackPressed, which cancels queued requests and reopens Admin_Verifier.
 */
package com.rennoro.ariwedsriya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Admin_Add_verifier extends AppCompatActivity {

    PrefsManager session;
    // at least one lowercase letter, 4 to 16 characters
    String passwordPattern = "((?=.*[a-z]).{4,16})";

    public void createVerifier(JSONObject jsonObject) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, new ServerConfig().baseUrl() + "/api/CreateVerifyingUser/", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any reply other than "success" keeps the form open without a
                            // message; a missing message key is only logged.
                            if (response.getString("message").equals("success")) {
                                onBackPressed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Add Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "JWT " + session.getAdminToken());
                return params;
            }
        };
        // 10000 ms timeout and no retries, so a timed-out create is not sent again by Volley.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(this).cancelAll();
        // Always lands on Admin_Verifier rather than the previous screen, after cancelling queued
        // requests.
        startActivity(new Intent(getApplicationContext(), Admin_Verifier.class));
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests still queued when this screen opens are cancelled before the form is shown.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.admin_add_verifier);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        session = new PrefsManager(this);
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ((EditText) findViewById(R.id.username)).getText().toString(),
                        phone = ((EditText) findViewById(R.id.phone)).getText().toString(),
                        pass = ((EditText) findViewById(R.id.password)).getText().toString();
                // Checks run in order and stop at the first failure; the pattern check runs only
                // after the password is non-empty.
                if (TextUtils.isEmpty(name)) {
                    ((EditText) findViewById(R.id.username)).setError("Empty!");
                    findViewById(R.id.username).requestFocus();
                } else if (TextUtils.isEmpty(phone)) {
                    ((EditText) findViewById(R.id.phone)).setError("Empty!");
                    findViewById(R.id.phone).requestFocus();
                } else if (TextUtils.isEmpty(pass)) {
                    ((EditText) findViewById(R.id.password)).setError("Empty!");
                    findViewById(R.id.password).requestFocus();
                } else if (!pass.trim().matches(passwordPattern)) {
                    ((EditText) findViewById(R.id.password)).setError("Password should have at least four Characters.");
                    findViewById(R.id.password).requestFocus();
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("Name", name);
                        json.put("MobileNumber", phone);
                        json.put("Password", pass);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached only when every check passes; the puts use literal keys and String
                    // values, so the catch is not expected to run.
                    createVerifier(json);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so all selections count as handled.
        return true;
    }
}
