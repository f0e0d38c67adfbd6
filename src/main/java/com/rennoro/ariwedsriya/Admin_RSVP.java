/*
 * Lists RSVP records for an admin in two tabs, pending and approved, and opens one record in a
 * detail screen when it is tapped. Both tabs share one set of parallel lists, with one entry per
 * record at the same index in each. loadPending or loadApproved clears those lists, fetches a JSON
 * array with the admin token, and refills them before telling the active adapter to redraw. A tab
 * click sets showApproved, swaps the ListView's adapter and starts the matching load. The item
 * click handler uses showApproved to choose which list of raw JSON objects the tapped position
 * indexes.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class Admin_RSVP extends AppCompatActivity {

    /**
     * Ten hex colours kept as a palette; the row colours the adapters draw come from colorCodes
     * instead.
     */
    String[] statusColors = new String[]{"#b41c69", "#4A148C", "#6200EA", "#004D40", "#311B92", "#1B5E20", "#827717", "#F57F17", "#BF360C", "#3E2723"};
    /**
     * Row colour per record, "#23d160" for a Yes reply and "#b41c69" otherwise, used by the status
     * text, row number and side bar.
     */
    ArrayList<String> colorCodes = new ArrayList<>();
    AVLoadingIndicatorView progressBar;
    ListView listView;
    PrefsManager session;
    /**
     * Shared by both tabs; its size is the row count of either adapter, so every other per-row
     * list must hold an entry at each of its indices.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> idProofs = new ArrayList<>();
    ArrayList<String> phoneNumbers = new ArrayList<>();
    ArrayList<String> details = new ArrayList<>();
    ArrayList<String> statuses = new ArrayList<>();
    /**
     * Filled only by loadApproved, one "Approved By: ... on ..." line per approved record, and
     * read only by ApprovedAdapter.
     */
    ArrayList<String> approvalInfo = new ArrayList<>();
    /**
     * The raw records in row order, kept so a tapped position can be sent whole to the detail
     * screen.
     */
    ArrayList<JSONObject> approvedObjects = new ArrayList<>();
    ArrayList<JSONObject> pendingObjects = new ArrayList<>();
    PendingAdapter pendingAdapter = new PendingAdapter();
    ApprovedAdapter approvedAdapter = new ApprovedAdapter();
    /**
     * Which tab is active: true for approved and false for pending. It starts true but onCreate
     * sets it to false before the first load.
     */
    boolean showApproved = true;
    ImageView pictureView;
    // The list load in flight; a newer load cancels it, so its reply can't land in the new tab's lists.
    JsonArrayRequest listRequest;

    /**
     * Places a phone call at once, not through the dialer, but only if CALL_PHONE is already
     * granted. Without the permission it does nothing and asks for nothing.
     */
    public void dial(String phoneNumber) {
        final Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        final int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent);
        }
    }

    /**
     * Clears the shared row lists and pendingObjects, then GETs the pending list. The lists fill
     * in reply order, so row i, pendingObjects i and every per-row list refer to the same record.
     */
    public void loadPending() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();
        names.clear();
        details.clear();
        phoneNumbers.clear();
        statuses.clear();
        idProofs.clear();
        colorCodes.clear();
        pendingObjects.clear();
        String url = new ServerConfig().baseUrl() + "/api/RSVPPendingList/";
        // Sent as a GET with a null body, so the only payload is the header map built below.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                try {
                    // Each element must have Name, PhoneNumber, Yes and IdProof, and also No when
                    // Yes is false. A missing key throws, stops parsing at that record and skips
                    // the redraw below.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        pendingObjects.add(object);
                        String name = object.getString("Name");
                        String phone = object.getString("PhoneNumber");
                        names.add(name);
                        phoneNumbers.add(phone);
                        // Yes takes priority over No. For example Yes=true with PersonCount 3
                        // gives status "Yes", green, and the detail "Number of Person: 3". Any
                        // record without Yes is shown as "No" in red with an empty detail.
                        if (object.getBoolean("Yes")) {
                            statuses.add("Yes");
                            colorCodes.add("#23d160");
                            details.add("Number of Person: " + object.getString("PersonCount"));
                        } else if (object.getBoolean("No")) {
                            statuses.add("No");
                            details.add("");
                            colorCodes.add("#b41c69");
                        } else {
                            statuses.add("No");
                            details.add("");
                            colorCodes.add("#b41c69");
                        }
                        idProofs.add(object.getString("IdProof"));
                    }
                    // Redraws only the pending adapter, which is the one the pending tab sets on
                    // the ListView before calling here.
                    pendingAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Loading Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            // Every request sends the stored admin token with a "JWT " prefix. An expired or
            // missing token reaches the error listener as a failed load.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("Content-Type", "application/json; charset=utf-8");
                parameters.put("Authorization", "JWT " + session.getAdminToken());
                return parameters;
            }
        };
        // Uses a 10,000 ms timeout and 0 retries, so one slow or failed attempt goes straight to
        // the error toast.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Cancelling the earlier load before queueing this one keeps a late pending reply from
        // filling the lists after the user has switched tabs.
        if (listRequest != null) {
            listRequest.cancel();
        }
        listRequest = jsonArrayRequest;
        VolleyManager.getInstance(Admin_RSVP.this).addToRequestQueue(jsonArrayRequest);

    }

    /**
     * Does the same job as loadPending against the verified list, and also fills approvalInfo.
     * ApprovedAdapter reads approvalInfo at every row, so it must be refilled in step with names.
     */
    public void loadApproved() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();
        names.clear();
        details.clear();
        phoneNumbers.clear();
        statuses.clear();
        idProofs.clear();
        colorCodes.clear();
        approvalInfo.clear();
        approvedObjects.clear();
        String url = new ServerConfig().baseUrl() + "/api/RSVPVerifiedList/";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        approvedObjects.add(object);
                        String name = object.getString("Name");
                        String phone = object.getString("PhoneNumber");
                        names.add(name);
                        phoneNumbers.add(phone);
                        if (object.getBoolean("Yes")) {
                            statuses.add("Yes");
                            colorCodes.add("#23d160");
                            details.add("Number of Person: " + object.getString("PersonCount"));
                        } else if (object.getBoolean("No")) {
                            statuses.add("No");
                            details.add("");
                            colorCodes.add("#b41c69");
                        } else {
                            statuses.add("No");
                            details.add("");
                            colorCodes.add("#b41c69");
                        }
                        idProofs.add(object.getString("IdProof"));
                        // Needs VerifiedBy and VerifiedOn on each record. For example "A" and "B"
                        // give "Approved By: A on B".
                        approvalInfo.add("Approved By: " + object.getString("VerifiedBy") + " on " + object.getString("VerifiedOn"));
                    }
                    approvedAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Loading Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("Content-Type", "application/json; charset=utf-8");
                parameters.put("Authorization", "JWT " + session.getAdminToken());
                return parameters;
            }
        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (listRequest != null) {
            listRequest.cancel();
        }
        listRequest = jsonArrayRequest;
        VolleyManager.getInstance(Admin_RSVP.this).addToRequestQueue(jsonArrayRequest);

    }

    /**
     * Cancels every queued request first, so no list reply arrives after leaving. When the picture
     * overlay is showing, back only hides it and stays on this screen.
     */
    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(Admin_RSVP.this).cancelAll();
        if (pictureView.getVisibility() == View.VISIBLE) {
            pictureView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops any requests still queued from an earlier screen before this one starts its own
        // load.
        VolleyManager.getInstance(Admin_RSVP.this).cancelAll();
        setContentView(R.layout.admin_rsvp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The layout's own back view stands in for the hidden action bar, and both routes end in
        // onBackPressed.
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        session = new PrefsManager(this);
        progressBar = (AVLoadingIndicatorView) findViewById(R.id.progressBar);
        pictureView = (ImageView) findViewById(R.id.picture);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(approvedAdapter);
        // ListView reports the tapped position even though the adapters return null items and id
        // 0. showApproved picks which raw list that position indexes, and "approve" tells the
        // detail screen whether to offer verification.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showApproved) {
                    Intent intent = new Intent(getApplicationContext(), Admin_RSVP_Details.class);
                    intent.putExtra("object", approvedObjects.get(position).toString());
                    intent.putExtra("approve", "approved");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), Admin_RSVP_Details.class);
                    intent.putExtra("object", pendingObjects.get(position).toString());
                    intent.putExtra("approve", "pending");
                    startActivity(intent);
                }
            }
        });
        // Handler for the approved tab: it highlights tab1, dims tab2, then switches the adapter
        // before loading so the redraw after the load lands on the visible list.
        findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tab1).setBackgroundResource(R.drawable.blue_button_simple);
                findViewById(R.id.tab2).setBackgroundResource(R.drawable.white_button_simple);
                ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_white);
                ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_gray);
                ((TextView) findViewById(R.id.text1)).setTextColor(Color.WHITE);
                ((TextView) findViewById(R.id.text2)).setTextColor(Color.parseColor("#666666"));
                showApproved = true;
                listView.setAdapter(approvedAdapter);
                loadApproved();
            }
        });
        // The screen opens on the pending tab, so this block draws the same state that the tab2
        // handler below draws, then loads the pending list.
        findViewById(R.id.tab1).setBackgroundResource(R.drawable.white_button_simple);
        findViewById(R.id.tab2).setBackgroundResource(R.drawable.blue_button_simple);
        ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_gray);
        ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_white);
        ((TextView) findViewById(R.id.text1)).setTextColor(Color.parseColor("#666666"));
        ((TextView) findViewById(R.id.text2)).setTextColor(Color.WHITE);
        showApproved = false;
        listView.setAdapter(pendingAdapter);
        loadPending();
        findViewById(R.id.tab2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tab1).setBackgroundResource(R.drawable.white_button_simple);
                findViewById(R.id.tab2).setBackgroundResource(R.drawable.blue_button_simple);
                ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_gray);
                ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_white);
                ((TextView) findViewById(R.id.text1)).setTextColor(Color.parseColor("#666666"));
                ((TextView) findViewById(R.id.text2)).setTextColor(Color.WHITE);
                showApproved = false;
                listView.setAdapter(pendingAdapter);
                loadPending();
            }
        });

    }

    /**
     * Treats the home (up) item as back and reports every item as handled by returning true.
     */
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
     * Row view for the pending tab. Every row value is read by position from the shared lists, and
     * getCount follows names.
     */
    class PendingAdapter extends BaseAdapter {
        /**
         * One holder field is reused across calls. It only points at the holder of the row being
         * bound during the current getView.
         */
        PendingHolder holder;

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
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            // Inflates and caches the child views only for a new row. A recycled row gets its
            // holder back from the tag.
            if (view == null) {
                holder = new PendingHolder();
                view = getLayoutInflater().inflate(R.layout.block_rsvp, null);
                holder.name = (TextView) view.findViewById(R.id.one);
                holder.phone = (TextView) view.findViewById(R.id.two);
                holder.details = (TextView) view.findViewById(R.id.three);
                holder.status = (TextView) view.findViewById(R.id.four);
                holder.count = (TextView) view.findViewById(R.id.count);
                holder.colorView = view.findViewById(R.id.colorview);
                view.setTag(holder);
            } else {
                holder = (PendingHolder) view.getTag();
            }
            holder.name.setText(names.get(position));
            holder.phone.setText("Phone No: " + phoneNumbers.get(position));
            // The listener is set again on each bind because recycled rows change position; it
            // dials the number of the row now shown.
            holder.phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dial(phoneNumbers.get(position));
                }
            });
            holder.details.setText(details.get(position));
            holder.status.setText(statuses.get(position));
            holder.status.setTextColor(Color.parseColor(colorCodes.get(position)));
            // Row numbers are 1-based, so position 0 shows "1".
            holder.count.setText((position + 1) + "");
            holder.count.setTextColor(Color.parseColor(colorCodes.get(position)));
            holder.colorView.setBackgroundColor(Color.parseColor(colorCodes.get(position)));
            return view;
        }

        class PendingHolder {
            TextView name, phone, details, status, count;
            View colorView;
        }
    }

    /**
     * Same as PendingAdapter but with an extra line from approvalInfo, so it needs approvalInfo to
     * hold as many entries as names.
     */
    class ApprovedAdapter extends BaseAdapter {
        ApprovedHolder holder;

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
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                holder = new ApprovedHolder();
                view = getLayoutInflater().inflate(R.layout.block_rsvp_approved, null);
                holder.name = (TextView) view.findViewById(R.id.one);
                holder.phone = (TextView) view.findViewById(R.id.two);
                holder.details = (TextView) view.findViewById(R.id.three);
                holder.status = (TextView) view.findViewById(R.id.four);
                holder.approvalInfo = (TextView) view.findViewById(R.id.five);
                holder.count = (TextView) view.findViewById(R.id.count);
                holder.colorView = view.findViewById(R.id.colorview);
                view.setTag(holder);
            } else {
                holder = (ApprovedHolder) view.getTag();
            }
            holder.name.setText(names.get(position));
            holder.phone.setText("Phone No: " + phoneNumbers.get(position));
            holder.phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dial(phoneNumbers.get(position));
                }
            });
            holder.details.setText(details.get(position));
            // The approval line comes from the list that only loadApproved fills.
            holder.approvalInfo.setText(approvalInfo.get(position));
            holder.status.setText(statuses.get(position));
            holder.status.setTextColor(Color.parseColor(colorCodes.get(position)));
            holder.count.setText((position + 1) + "");
            holder.count.setTextColor(Color.parseColor(colorCodes.get(position)));
            holder.colorView.setBackgroundColor(Color.parseColor(colorCodes.get(position)));
            return view;
        }

        class ApprovedHolder {
            TextView name, phone, details, status, approvalInfo, count;
            View colorView;
        }
    }

}
