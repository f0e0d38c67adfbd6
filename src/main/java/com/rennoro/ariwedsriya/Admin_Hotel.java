package com.rennoro.ariwedsriya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin list of the hotels. A tap opens that hotel's rooms in Admin_Hotel_Details, the fab opens
 * Admin_Add_Hotel, which comes back here when the hotel is added.
 */
public class Admin_Hotel extends AppCompatActivity {

    PrefsManager session;
    AVLoadingIndicatorView progressBar;

    // Parallel lists: the same index is the same hotel in both.
    ArrayList<String> hotelNames = new ArrayList<>();
    ArrayList<String> hotelIds = new ArrayList<>();
    ArrayAdapter<String> hotelAdapter;

    public void loadHotels() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl() + "/api/ListHotel/", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        progressBar.hide();
                        progressBar.setVisibility(View.GONE);
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jsonObject = response.getJSONObject(i);
                                hotelIds.add(jsonObject.getString("HotelID"));
                                hotelNames.add(jsonObject.getString("Name"));
                            }
                            hotelAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "JWT " + session.getAdminToken());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(this).cancelAll();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.admin_hotel);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        session = new PrefsManager(this);
        progressBar = (AVLoadingIndicatorView) findViewById(R.id.progressBar);

        hotelAdapter = new ArrayAdapter<String>(this, R.layout.block_dd, R.id.one, hotelNames);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(hotelAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), Admin_Hotel_Details.class);
                intent.putExtra("hotelid", hotelIds.get(position));
                intent.putExtra("hotelname", hotelNames.get(position));
                startActivity(intent);
            }
        });
        loadHotels();

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Admin_Add_Hotel.class));
                finish();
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
        return true;
    }
}
