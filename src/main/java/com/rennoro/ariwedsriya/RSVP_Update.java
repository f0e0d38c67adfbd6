package com.rennoro.ariwedsriya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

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
 * Changes the answer of the guest's RSVP. Yes goes on to RSVP_Update_last for the persons; no is
 * sent from here with nobody along. Opened with "name" by RSVP_Details and RSVP_Update_last, each
 * of which finished itself, so back opens RSVP_Details again.
 */
public class RSVP_Update extends AppCompatActivity {

    PrefsManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.rsvp_update);
        getSupportActionBar().hide();
        session = new PrefsManager(this);
        ((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("name"));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RSVP_Update_last hands "name" back here when its back is pressed.
                Intent intent = new Intent(getApplicationContext(), RSVP_Update_last.class);
                intent.putExtra("name", getIntent().getStringExtra("name"));
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject object = new JSONObject();
                try {
                    object.put("Yes", false);
                    object.put("No", true);
                    object.put("MayBe", false);
                    object.put("PersonCount", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateRsvp(object);
            }
        });
    }

    public void updateRsvp(JSONObject object) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT,
                new ServerConfig().baseUrl() + "/api/UpdateRSVPForGuestUser/", object,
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
        VolleyManager.getInstance(this).cancelAll();
        openDetails();
    }
}
