/*
 * Lists verifier accounts from the server with each one's name, phone number and Password field,
 * and opens the add-verifier screen from a button. One authorized GET fills three parallel lists
 * plus a colour list, and the adapter reads the same index from each. Data arrives only through
 * loadVerifiers, which onCreate calls once. The add button starts Admin_Add_verifier and finishes
 * this activity.
 */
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Admin_Verifier extends AppCompatActivity {

    PrefsManager session;
    ListView listView;

    /**
     * Parallel lists: index i of names, passwords, phoneNumbers and rowColors belongs to the same
     * record.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> passwords = new ArrayList<>();
    ArrayList<String> phoneNumbers = new ArrayList<>();


    VerifierAdapter verifierAdapter = new VerifierAdapter();
    ArrayList<String> rowColors = new ArrayList<>();

    /**
     * Palette cycled by row: record 10 wraps back to the first colour.
     */
    String[] colors = {"#b41c69", "#4A148C", "#6200EA", "#004D40", "#311B92", "#1B5E20", "#827717", "#F57F17", "#BF360C", "#3E2723"};
    AVLoadingIndicatorView progressBar;



    /**
     * Dials only when CALL_PHONE is already granted. Otherwise it does nothing and requests no
     * permission.
     */
    public void callPhone(String phone) {
        Intent in = new Intent(Intent.ACTION_CALL);
        in.setData(Uri.parse("tel:" + phone));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            startActivity(in);
        }
    }


    /**
     * Appends to the lists without clearing them, so each call adds the full server list after
     * whatever is already there. onCreate calls it once per activity instance.
     */
    public void loadVerifiers() {

        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl() + "/api/ListVerifyingUser/", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {


                progressBar.hide();
                progressBar.setVisibility(View.GONE);

                int j = 0;

                try {


                    for (int i = 0; i < response.length(); i++) {

                        // Wraps the palette index, the same as i % colors.length.
                        if (j == colors.length) {
                            j = 0;
                        }

                        // getString throws on a missing key, which ends the loop and skips the
                        // adapter notification below.
                        JSONObject object = response.getJSONObject(i);
                        phoneNumbers.add(object.getString("PhoneNumber"));
                        passwords.add(object.getString("Password"));
                        names.add(object.getString("Name"));
                        rowColors.add(colors[j]);
                        j++;
                    }

                    verifierAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                // On failure the list keeps its earlier contents, and only a toast is shown.
                Toast.makeText(getApplicationContext(), "Loading Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Sends the stored admin token with the JWT prefix and a JSON content type.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "JWT " + session.getAdminToken());
                return params;
            }
        };

        // 10 s timeout with no retries, so a slow server produces one failure toast.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1.0F));
        VolleyManager.getInstance(this).addToRequestQueue(jsonArrayRequest);

    }


    @Override
    public void onBackPressed() {
        // Cancels all queued requests, the verifier load included, so no reply arrives after
        // leaving.
        VolleyManager.getInstance(this).cancelAll();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops requests still queued from other screens before this load starts.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.admin_verifier);

        progressBar = (AVLoadingIndicatorView) findViewById(R.id.progressBar);

        // Action bar setup
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        session = new PrefsManager(this);

        listView = (ListView) findViewById(R.id.list);
        // The adapter is attached before loading so that the reply's notification refreshes the
        // visible list.
        listView.setAdapter(verifierAdapter);
        loadVerifiers();
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Admin_Add_verifier.class);
                startActivity(intent);
                // Finishing here means back from the add screen does not return to this list
                // instance.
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
     * Row count comes from names, so the other three lists must hold at least as many entries.
     */
    class VerifierAdapter extends BaseAdapter {

        VerifierViewHolder viewHolder;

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
            // Inflates only when no recycled view is given. Recycled rows reuse the holder stored
            // in their tag.
            if (view == null) {
                viewHolder = new VerifierViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_verifier, null);

                viewHolder.line1 = (TextView) view.findViewById(R.id.one);
                viewHolder.line2 = (TextView) view.findViewById(R.id.two);
                viewHolder.line3 = (TextView) view.findViewById(R.id.three);
                viewHolder.countLabel = (TextView) view.findViewById(R.id.count);
                viewHolder.colorView = view.findViewById(R.id.colorview);

                view.setTag(viewHolder);
            } else {
                viewHolder = (VerifierViewHolder) view.getTag();
            }
            viewHolder.line1.setText(names.get(position));
            viewHolder.line2.setText("Phone No: " +phoneNumbers.get(position));
            // Rebinding the listener each time keeps recycled rows dialling the number for their
            // current position.
            viewHolder.line2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    callPhone(phoneNumbers.get(position));
                }
            });

            // Shows the Password field exactly as received from the server.
            viewHolder.line3.setText(passwords.get(position));
            // 1-based count: position 0 displays "1".
            viewHolder.countLabel.setText("" + (position + 1));
            viewHolder.countLabel.setTextColor(Color.parseColor(rowColors.get(position)));
            viewHolder.colorView.setBackgroundColor(Color.parseColor(rowColors.get(position)));
            return view;
        }

        class VerifierViewHolder {
            TextView line1;
            TextView line2;
            TextView line3;
            TextView countLabel;
            View colorView;
        }
    }
}
