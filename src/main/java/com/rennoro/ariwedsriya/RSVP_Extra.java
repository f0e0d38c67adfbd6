package com.rennoro.ariwedsriya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds one person to the guest's RSVP, whose id comes in the "id" extra. RSVP_Details finished
 * itself to open this screen, so both a success and back open it again.
 */
public class RSVP_Extra extends AppCompatActivity {

    PrefsManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.rsvp_extra);
        getSupportActionBar().hide();
        session = new PrefsManager(this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText nameField = (EditText) findViewById(R.id.name);
                String name = nameField.getText().toString();
                String phone = ((EditText) findViewById(R.id.phone)).getText().toString();
                // As on the other RSVP screens, a person needs a name; the phone may be left
                // empty.
                if (TextUtils.isEmpty(name)) {
                    nameField.setError("Empty!");
                    nameField.requestFocus();
                } else {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("RsvpID", getIntent().getStringExtra("id"));
                        object.put("Name", name);
                        object.put("PhoneNumber", phone);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    addMember(object);
                }
            }
        });
    }

    public void addMember(JSONObject object) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                new ServerConfig().baseUrl() + "/api/AddExtraMemberToRsvp/", object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("message").equals("success")) {
                                openDetails();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "JWT " + session.getToken());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(request);
    }

    public void openDetails() {
        Intent intent = new Intent(getApplicationContext(), RSVP_Details.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Cancelled first, so a late success does not open RSVP_Details a second time.
        VolleyManager.getInstance(this).cancelAll();
        openDetails();
    }
}
