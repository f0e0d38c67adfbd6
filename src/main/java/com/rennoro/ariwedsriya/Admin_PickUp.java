/*
 * Shows an admin two lists of pickup requests, pending and approved, fetched from the server as
 * JSON arrays and drawn in one ListView. Each load clears the row lists, fills them from the reply
 * with one entry per row at the same index, and then notifies the adapter for its own tab. Both
 * adapters read those same shared lists, so the tab's adapter is set on the list before its load
 * runs. Tapping a row opens that row's ID proof image in an overlay, which the back button closes
 * first. Tapping a phone number places a call if the call permission is held.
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
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Admin_PickUp extends AppCompatActivity {

    /**
     * Palette cycled row by row by both loads; entries are parsed with Color.parseColor at bind
     * time, so each must stay a valid #RRGGBB string.
     */
    String[] colors = {"#b41c69", "#4A148C", "#6200EA", "#004D40", "#311B92", "#1B5E20", "#827717", "#F57F17", "#BF360C", "#3E2723"};

    /**
     * Parallel per-row lists: index i of each holds row i of the last reply. Both adapters take
     * their count from requesters, so every list an adapter reads must be at least as long as
     * requesters.
     */
    ArrayList<String> requesters = new ArrayList<>();
    ArrayList<String> idProofs = new ArrayList<>();
    ArrayList<String> rowColors = new ArrayList<>();
    ArrayList<String> phoneNumbers = new ArrayList<>();
    ArrayList<String> timeTexts = new ArrayList<>();
    ArrayList<String> approvedByTexts = new ArrayList<>();
    ArrayList<String> driverTexts = new ArrayList<>();

    /**
     * Filled only by loadPendingList and read only by PendingAdapter.
     */
    ArrayList<String> extraPersons = new ArrayList<>();

    /**
     * Only the adapter currently set on listView is notified when its load finishes.
     */
    PendingAdapter pendingAdapter = new PendingAdapter();
    ApprovedAdapter approvedAdapter = new ApprovedAdapter();

    PrefsManager sessionManager;

    ListView listView;
    /**
     * Overlay for a tapped row's ID proof image; while it is visible, back hides it instead of
     * leaving the screen.
     */
    ImageView pictureView;

    AVLoadingIndicatorView loadingIndicator;

    // The list load in flight; a newer load cancels it, so its reply can't land in the new tab's lists.
    JsonArrayRequest listRequest;

    /**
     * Dials straight away with ACTION_CALL rather than opening the dialer. If CALL_PHONE is not
     * granted, the intent is not started, no permission prompt is shown here, and the tap does
     * nothing.
     */
    public void callPhone(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + number));
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            startActivity(intent);
    }

    /**
     * Shows the indicator and clears the lists synchronously, so the list counts zero rows until
     * the reply arrives and notifies pendingAdapter.
     */
    public void loadPendingList() {

        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();

        phoneNumbers.clear();
        timeTexts.clear();
        rowColors.clear();
        idProofs.clear();
        requesters.clear();
        approvedByTexts.clear();
        driverTexts.clear();
        extraPersons.clear();

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl()+"/ios/api/PendingPickUpList/", null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        loadingIndicator.hide();
                        loadingIndicator.setVisibility(View.GONE);

                        // Colors wrap at the palette length: with ten colors, 12 rows get colors 0
                        // to 9 and then 0 and 1, so the row at i = 10 is "#b41c69" again.
                        int colorIndex = 0;
                        try {
                            for (int i = 0; i < response.length(); i++) {

                                JSONObject object = response.getJSONObject(i);

                                requesters.add(object.getString("RequestedBy"));
                                phoneNumbers.add(object.getString("PhoneNumber"));

                                // Builds two lines, arrival and then departure, each with the time
                                // before the date and padded by two spaces on each side of the
                                // line break.
                                String timeText = "Arrival " + object.getString("ComeTime") + " " + object.getString("ComeDate") + "  \n  Departure " + object.getString("GoTime") + " " + object.getString("GoDate") + "  ";

                                timeTexts.add(timeText);
                                idProofs.add(object.getString("IdProof"));

                                extraPersons.add(object.getString("ExtraPerson"));

                                if (colorIndex == colors.length)
                                    colorIndex = 0;

                                String color = colors[colorIndex];
                                rowColors.add(color);

                                colorIndex++;
                            }
                            // Notified only after the whole array has been read; a JSONException
                            // skips the notify and only prints the stack trace.
                            pendingAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the indicator is hidden and a toast is shown; the lists stay empty
                // because they were cleared before the request was sent.
                loadingIndicator.hide();
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Loading Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Headers are built whenever Volley asks for them, so the admin token is read from
                // preferences at send time and sent with a "JWT " prefix.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "JWT " + sessionManager.getAdminToken());

                return params;
            }

        };

        // Allows 10 seconds for the single attempt, with zero retries and a backoff multiplier of
        // 1, so a slow server leads to one timeout and the error toast rather than repeated GETs.
        int socketTimeout = 10000;//10 seconds
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 0, 1f));

        // The previous load is cancelled, and this request is stored before it is queued so that
        // the next load or tab switch can cancel it in turn.
        if (listRequest != null)
            listRequest.cancel();
        listRequest = jsonArrayRequest;
        VolleyManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Follows the same flow as loadPendingList against a different endpoint. It also builds the
     * approval line and the driver line for each row, and it does not touch extraPersons.
     */
    public void loadApprovedList() {

        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();

        phoneNumbers.clear();
        timeTexts.clear();
        rowColors.clear();
        idProofs.clear();
        requesters.clear();
        approvedByTexts.clear();
        driverTexts.clear();

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl()+"/api/ApprovedPickUpList/", null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        loadingIndicator.hide();
                        loadingIndicator.setVisibility(View.GONE);

                        int colorIndex = 0;
                        try {
                            for (int i = 0; i < response.length(); i++) {

                                JSONObject object = response.getJSONObject(i);

                                requesters.add(object.getString("RequestedBy"));

                                phoneNumbers.add(object.getString("PhoneNumber"));

                                String timeText = "Arrival " + object.getString("ComeTime") + " " + object.getString("ComeDate") + "  \n  Departure " + object.getString("GoTime") + " " + object.getString("GoDate") + "  ";

                                timeTexts.add(timeText);

                                // Example shape: "Approved By: <VerifiedBy> on <VerifyDate>", with
                                // both values inserted exactly as the server sends them.
                                String approved = "Approved By: " + object.getString("VerifiedBy") + " on " + object.getString("VerifyDate");
                                approvedByTexts.add(approved);

                                // A DriverName equal to the literal string "NaN" marks a row with
                                // no driver; DriverPhoneNumber is then not read at all.
                                if (object.getString("DriverName").equals("NaN"))
                                    driverTexts.add("Driver: Not Assign");
                                else {
                                    String driver = "Driver: " + object.getString("DriverName") + " (" + object.getString("DriverPhoneNumber") + ")";
                                    driverTexts.add(driver);
                                }


                                idProofs.add(object.getString("IdProof"));

                                if (colorIndex == colors.length)
                                    colorIndex = 0;

                                String color = colors[colorIndex];
                                rowColors.add(color);

                                colorIndex++;

                            }
                            approvedAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingIndicator.hide();
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Loading Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "JWT " + sessionManager.getAdminToken());

                return params;
            }

        };

        int socketTimeout = 10000;//10 seconds
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 0, 1f));

        if (listRequest != null)
            listRequest.cancel();
        listRequest = jsonArrayRequest;
        VolleyManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    @Override
    public void onBackPressed() {

        // Cancels every request in the shared queue, even when back only closes the picture
        // overlay.
        VolleyManager.getInstance(this).cancelAll();

        if (pictureView.getVisibility() == View.VISIBLE)
            pictureView.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is set, so requests still queued from earlier screens are dropped
        // before this screen starts its own load.
        VolleyManager.getInstance(this).cancelAll();

        setContentView(R.layout.admin_pickup);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar is hidden, but the layout's back view and the home item in
        // onOptionsItemSelected both route to onBackPressed.
        getSupportActionBar().hide();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sessionManager = new PrefsManager(this);

        loadingIndicator = findViewById(R.id.progressBar);
        pictureView = findViewById(R.id.picture);

        listView = findViewById(R.id.list);
        // Temporary choice; the initial setup below replaces it with pendingAdapter before the
        // first load.
        listView.setAdapter(approvedAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The overlay is shown before Glide finishes. The image URL is the base URL
                // followed by the row's stored IdProof path, and position indexes idProofs, which
                // both loads fill.
                pictureView.setVisibility(View.VISIBLE);

                Glide.with(Admin_PickUp.this)
                        .load(new ServerConfig().baseUrl()+"" + idProofs.get(position))
                        .into(pictureView);
            }
        });

        // tab1 is the approved tab: it is highlighted, tab2 is grayed out, and then the adapter is
        // swapped and the list loaded.
        findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tab1).setBackgroundResource(R.drawable.blue_button_simple);
                findViewById(R.id.tab2).setBackgroundResource(R.drawable.white_button_simple);

                ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_white);
                ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_gray);

                ((TextView) findViewById(R.id.text1)).setTextColor(Color.WHITE);
                ((TextView) findViewById(R.id.text2)).setTextColor(Color.parseColor("#666666"));

                // The adapter is swapped before the load so that the reply's notifyDataSetChanged
                // reaches the adapter on screen. The load empties the lists in the same call, so
                // the new adapter counts zero rows until then.
                listView.setAdapter(approvedAdapter);
                loadApprovedList();
            }
        });

        // The initial state matches a tab2 click: the pending tab is highlighted and loaded first.
        findViewById(R.id.tab1).setBackgroundResource(R.drawable.white_button_simple);
        findViewById(R.id.tab2).setBackgroundResource(R.drawable.blue_button_simple);

        ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_gray);
        ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_white);

        ((TextView) findViewById(R.id.text1)).setTextColor(Color.parseColor("#666666"));
        ((TextView) findViewById(R.id.text2)).setTextColor(Color.WHITE);

        listView.setAdapter(pendingAdapter);
        loadPendingList();

        findViewById(R.id.tab2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tab1).setBackgroundResource(R.drawable.white_button_simple);
                findViewById(R.id.tab2).setBackgroundResource(R.drawable.blue_button_simple);

                ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_gray);
                ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_white);

                ((TextView) findViewById(R.id.text1)).setTextColor(Color.parseColor("#666666"));
                ((TextView) findViewById(R.id.text2)).setTextColor(Color.WHITE);

                listView.setAdapter(pendingAdapter);
                loadPendingList();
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
        // Returns true for every item, so each menu selection counts as handled, not only home.
        return true;
    }

    /**
     * Builds pending rows from block_pickup_pending. getItem and getItemId return fixed values
     * because rows are read from the shared lists by position.
     */
    class PendingAdapter extends BaseAdapter {

        /**
         * Shared across calls and reassigned on every getView, so it is valid only within the
         * current call.
         */
        PendingHolder holder;

        @Override
        public int getCount() {
            return requesters.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // A recycled row keeps its holder in the view tag, which avoids repeating the
            // findViewById lookups. A new row is inflated with no parent.
            if (view == null) {
                holder = new PendingHolder();
                view = getLayoutInflater().inflate(R.layout.block_pickup_pending, null);
                holder.nameText = (TextView) view.findViewById(R.id.one);
                holder.phoneText = (TextView) view.findViewById(R.id.two);
                holder.timeText = (TextView) view.findViewById(R.id.three);
                holder.extraPersonText = (TextView) view.findViewById(R.id.four);
                holder.countText = (TextView) view.findViewById(R.id.count);
                holder.colorView = view.findViewById(R.id.colorview);
                view.setTag(holder);
            } else {
                holder = (PendingHolder) view.getTag();
            }

            holder.nameText.setText(requesters.get(position));
            holder.phoneText.setText("Phone No: " + phoneNumbers.get(position));
            // The listener is attached again on every bind, so a recycled row dials the number for
            // its current position rather than the one it was first created for.
            holder.phoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callPhone(phoneNumbers.get(position));
                }
            });
            holder.timeText.setText(timeTexts.get(position));
            holder.extraPersonText.setText("Extra Person: " + extraPersons.get(position));

            holder.timeText.setTextColor(Color.parseColor(rowColors.get(position)));

            // Row number is one-based: position 0 shows "1".
            holder.countText.setText("" + (position + 1));
            holder.countText.setTextColor(Color.parseColor(rowColors.get(position)));
            holder.colorView.setBackgroundColor(Color.parseColor(rowColors.get(position)));

            return view;
        }

        class PendingHolder {
            TextView nameText;
            TextView phoneText;
            TextView timeText;
            TextView extraPersonText;
            TextView countText;
            View colorView;
        }
    }

    /**
     * Builds approved rows from block_pickup_approved, with the same holder and recycling pattern
     * as PendingAdapter. Its rows show approval and driver lines instead of the extra person line.
     */
    class ApprovedAdapter extends BaseAdapter {

        /**
         * Like PendingAdapter's holder, it is reassigned on every getView and is meaningful only
         * within that call.
         */
        ApprovedHolder holder;

        @Override
        public int getCount() {
            return requesters.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                holder = new ApprovedHolder();
                view = getLayoutInflater().inflate(R.layout.block_pickup_approved, null);
                holder.nameText = (TextView) view.findViewById(R.id.one);
                holder.phoneText = (TextView) view.findViewById(R.id.two);
                holder.approvedText = (TextView) view.findViewById(R.id.three);
                holder.driverText = (TextView) view.findViewById(R.id.four);
                holder.timeText = (TextView) view.findViewById(R.id.five);
                holder.countText = (TextView) view.findViewById(R.id.count);
                holder.colorView = view.findViewById(R.id.colorview);
                view.setTag(holder);
            } else {
                holder = (ApprovedHolder) view.getTag();
            }

            holder.nameText.setText(requesters.get(position));
            holder.phoneText.setText("Phone No: " + phoneNumbers.get(position));
            holder.phoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callPhone(phoneNumbers.get(position));
                }
            });
            // approvedByTexts and driverTexts are filled only by loadApprovedList, so this adapter
            // is meant to be set only while the approved reply has filled the lists.
            holder.approvedText.setText(approvedByTexts.get(position));
            holder.driverText.setText(driverTexts.get(position));
            holder.timeText.setText(timeTexts.get(position));

            holder.timeText.setTextColor(Color.parseColor(rowColors.get(position)));

            // Rows share the one palette color for the number, the time and the side strip, so
            // they change color together as the palette cycles.
            holder.countText.setText("" + (position + 1));
            holder.countText.setTextColor(Color.parseColor(rowColors.get(position)));
            holder.colorView.setBackgroundColor(Color.parseColor(rowColors.get(position)));

            return view;
        }

        class ApprovedHolder {
            TextView nameText;
            TextView phoneText;
            TextView approvedText;
            TextView driverText;
            TextView timeText;
            TextView countText;
            View colorView;
        }
    }

}
