/*
 * Collects a hotel's name, address and contact number from a form and posts them as JSON to the
 * AddHotel endpoint, signed with the admin token. The add button's listener in onCreate checks the
 * fields in order, builds the body and hands it to addHotel, which queues the request. A "success"
 * reply and every back control go through onBackPressed, which cancels queued requests and reopens
 * Admin_Hotel. The session field is set in onCreate before any click can reach getHeaders, which
 * reads the token from it.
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

public class Admin_Add_Hotel extends AppCompatActivity {

    /**
     * Set in onCreate; getHeaders reads the admin token from it for each request.
     */
    PrefsManager session;

    public void addHotel(JSONObject jsonObject) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, new ServerConfig().baseUrl() + "/api/AddHotel/", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply whose message is anything other than "success" leaves the
                            // form open with no feedback, and a reply without a message key makes
                            // getString throw, which is only logged.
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
                // Shown for network errors, timeouts and non-2xx replies alike, so the user cannot
                // tell them apart.
                Toast.makeText(getApplicationContext(), "Add Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                // The token is read when Volley asks for headers, not when the request object is
                // built.
                params.put("Authorization", "JWT " + session.getAdminToken());
                return params;
            }
        };
        // TimeUnit turns 10 seconds into 10000 ms of timeout; zero retries means Volley never
        // resends a timed-out POST, and the 1f backoff multiplier has no effect without retries.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(this).cancelAll();
        // Opens the list screen explicitly rather than popping the back stack, so back always
        // lands on Admin_Hotel; the slide animation must follow startActivity to apply to this
        // switch, and finish removes the form.
        startActivity(new Intent(getApplicationContext(), Admin_Hotel.class));
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests still queued when this screen opens are cancelled before the form is shown.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.admin_add_hotel);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up is enabled but the bar is hidden, so the on-screen back view is the visible way out;
        // onOptionsItemSelected still handles home if the bar is shown.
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
                String name = ((EditText) findViewById(R.id.name)).getText().toString(),
                        address = ((EditText) findViewById(R.id.address)).getText().toString(),
                        phone = ((EditText) findViewById(R.id.phone)).getText().toString();
                // Checks stop at the first empty field, marking and focusing only that one; for
                // example, name filled and address empty flags address alone. Spaces count as
                // text, since isEmpty tests length only.
                if (TextUtils.isEmpty(name)) {
                    ((EditText) findViewById(R.id.name)).setError("Empty!");
                    findViewById(R.id.name).requestFocus();
                } else if (TextUtils.isEmpty(address)) {
                    ((EditText) findViewById(R.id.address)).setError("Empty!");
                    findViewById(R.id.address).requestFocus();
                } else if (TextUtils.isEmpty(phone)) {
                    ((EditText) findViewById(R.id.phone)).setError("Empty!");
                    findViewById(R.id.phone).requestFocus();
                } else {
                    JSONObject json = new JSONObject();
                    // With literal keys and String values these puts do not throw, so the catch
                    // only logs and addHotel always runs.
                    try {
                        json.put("Name", name);
                        json.put("Address", address);
                        json.put("ContactNumber", phone);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    addHotel(json);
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
        // Returns true for every item, so all menu selections count as handled.
        return true;
    }
}
