/*
 * Runs one form in two modes, chosen by the "type" extra of the launching intent: "update" fills
 * the fields from extras and sends the edits with the driver's ID, and any other value adds a new
 * driver. addDriver, updateDriver and deleteDriver build the same kind of authenticated JSON
 * request and differ only in method, endpoint and failure text. Each calls onBackPressed on a
 * "success" reply, which cancels queued requests and returns to Admin_Drivers. The session and
 * extras fields are set in onCreate and read later by the click listeners and header builders.
 */
package com.rennoro.ariwedsriya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class Admin_Add_drivers extends AppCompatActivity {

    /**
     * Set in onCreate; every request's getHeaders reads the admin token from it.
     */
    PrefsManager session;
    /**
     * The launching intent's extras; onCreate and both click listeners read "type" and "ID" from
     * it, so the intent must carry a bundle with "type".
     */
    Bundle extras;

    public void addDriver(JSONObject jsonObject) {
        // POSTs the add body, which holds Name, PhoneNumber, VehicleNumber and OrganizerID; only a
        // "success" message leaves the screen, and any other reply is ignored.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, new ServerConfig().baseUrl() + "/ios/api/AddDriver/", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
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
        // 10000 ms timeout with zero retries, so a slow add is reported as failed instead of being
        // resent.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    public void updateDriver(JSONObject jsonObject) {
        // Sends the edited fields plus ID with PUT; the reply is handled the same way as in
        // addDriver, with its own failure text.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, new ServerConfig().baseUrl() + "/ios/api/UpdateDriver/", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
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
                Toast.makeText(getApplicationContext(), "Update Failed!", Toast.LENGTH_SHORT).show();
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
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    public void deleteDriver(JSONObject jsonObject) {
        // Also a PUT, not DELETE, and its body carries only the ID taken from extras.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, new ServerConfig().baseUrl() + "/ios/api/DeleteDriver/", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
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
                Toast.makeText(getApplicationContext(), "Delete Failed!", Toast.LENGTH_SHORT).show();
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
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(this).cancelAll();
        // Back always reopens Admin_Drivers explicitly, so the list screen is shown again after
        // any add, update or delete that succeeds.
        startActivity(new Intent(getApplicationContext(), Admin_Drivers.class));
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests still queued when this screen opens are cancelled before the form is set up.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.admin_add_drivers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        session = new PrefsManager(this);
        extras = getIntent().getExtras();

        // Only the exact string "update" turns on edit mode; any other value leaves empty fields,
        // the add label and the fab as the layout defines it.
        if (extras.getString("type").equals("update")) {
            ((EditText) findViewById(R.id.username)).setText(extras.getString("Name"));
            ((EditText) findViewById(R.id.phone)).setText(extras.getString("PhoneNumber"));
            ((EditText) findViewById(R.id.driver)).setText(extras.getString("VehicleNumber"));
            ((Button) findViewById(R.id.add)).setText("Update Driver");
            // The delete button is made visible only in edit mode, where an ID exists to send.
            findViewById(R.id.fab).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes at once on tap, with no confirmation step; on success the screen returns
                // to the list like the other actions.
                JSONObject json = new JSONObject();
                try {
                    json.put("ID", extras.getString("ID"));
                    deleteDriver(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ((EditText) findViewById(R.id.username)).getText().toString(),
                        phone = ((EditText) findViewById(R.id.phone)).getText().toString(),
                        vehicleNum = ((EditText) findViewById(R.id.driver)).getText().toString();
                // Fields are checked in order and the first empty one is flagged and focused; a
                // blank name hides any problem in phone or vehicle number until the name is
                // filled.
                if (TextUtils.isEmpty(name)) {
                    ((EditText) findViewById(R.id.username)).setError("Empty!");
                    findViewById(R.id.username).requestFocus();
                } else if (TextUtils.isEmpty(phone)) {
                    ((EditText) findViewById(R.id.phone)).setError("Empty!");
                    findViewById(R.id.phone).requestFocus();
                } else if (TextUtils.isEmpty(vehicleNum)) {
                    ((EditText) findViewById(R.id.driver)).setError("Empty!");
                    findViewById(R.id.driver).requestFocus();
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("Name", name);
                        json.put("PhoneNumber", phone);
                        json.put("VehicleNumber", vehicleNum);

                        // The mode is checked again at submit time; update sends the ID from
                        // extras, while add sends the fixed OrganizerID "1" and no ID.
                        if (extras.getString("type").equals("update")) {
                            json.put("ID", extras.getString("ID"));
                            updateDriver(json);
                        } else {
                            json.put("OrganizerID", "1");
                            addDriver(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
