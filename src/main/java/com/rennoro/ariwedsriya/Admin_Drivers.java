package com.rennoro.ariwedsriya;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
 * Admin list of the drivers. A tap opens Admin_Add_drivers to update or delete that driver, the
 * fab opens it to add one; it comes back here on success.
 */
public class Admin_Drivers extends AppCompatActivity {

    PrefsManager session;
    AVLoadingIndicatorView progressBar;

    // Parallel lists: the same index is the same driver in each.
    ArrayList<String> driverIds = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> phoneNumbers = new ArrayList<>();
    ArrayList<String> vehicleNumbers = new ArrayList<>();

    String[] colors = {"#b41c69", "#4A148C", "#6200EA", "#004D40", "#311B92", "#1B5E20", "#827717", "#F57F17", "#BF360C", "#3E2723"};
    DriverAdapter driverAdapter = new DriverAdapter();

    public void callPhone(String phone) {
        Intent in = new Intent(Intent.ACTION_CALL);
        in.setData(Uri.parse("tel:" + phone));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            startActivity(in);
        }
    }

    public void loadDrivers() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl() + "/ios/api/GetDriverList/1/", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        progressBar.hide();
                        progressBar.setVisibility(View.GONE);
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject object = response.getJSONObject(i);
                                driverIds.add(object.getString("ID"));
                                names.add(object.getString("Name"));
                                phoneNumbers.add(object.getString("PhoneNumber"));
                                vehicleNumbers.add(object.getString("VehicleNumber"));
                            }
                            driverAdapter.notifyDataSetChanged();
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
        setContentView(R.layout.admin_drivers);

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

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(driverAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), Admin_Add_drivers.class);
                intent.putExtra("type", "update");
                intent.putExtra("Name", names.get(position));
                intent.putExtra("PhoneNumber", phoneNumbers.get(position));
                intent.putExtra("VehicleNumber", vehicleNumbers.get(position));
                intent.putExtra("ID", driverIds.get(position));
                startActivity(intent);
                finish();
            }
        });
        loadDrivers();

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Admin_Add_drivers.class);
                intent.putExtra("type", "add");
                startActivity(intent);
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

    /**
     * One block_verifier row a driver: name, phone (a tap calls it) and vehicle number.
     */
    class DriverAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.block_verifier, null);
            }
            String color = colors[position % colors.length];
            ((TextView) view.findViewById(R.id.one)).setText(names.get(position));
            TextView phone = (TextView) view.findViewById(R.id.two);
            phone.setText("Phone No: " + phoneNumbers.get(position));
            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callPhone(phoneNumbers.get(position));
                }
            });
            ((TextView) view.findViewById(R.id.three)).setText("Vehicle No: " + vehicleNumbers.get(position));
            TextView count = (TextView) view.findViewById(R.id.count);
            count.setText("" + (position + 1));
            count.setTextColor(Color.parseColor(color));
            view.findViewById(R.id.colorview).setBackgroundColor(Color.parseColor(color));
            return view;
        }
    }
}
