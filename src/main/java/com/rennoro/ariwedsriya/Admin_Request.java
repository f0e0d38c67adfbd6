/*
 * Shows an admin two tabs of server requests, pending and approved, in one ListView. Both loaders
 * clear six parallel lists that the two adapters share. Each then sends an authorized GET, and the
 * reply appends one entry per JSON record to every list at the same index before notifying the
 * adapter in use. Each adapter reads position i from all the lists. Switching tabs swaps the
 * adapter before reloading, and listRequest cancels the earlier load. Tapping a row shows that
 * row's ID-proof image full screen until back is pressed.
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Admin_Request extends AppCompatActivity {

    PrefsManager session;
    ListView listView;

    /**
     * Parallel lists: index i in each one describes the same request, so a loader must add to all
     * the lists it fills in the same loop pass. verificationInfo is filled only by the approved
     * loader.
     */
    ArrayList<String> requesterNames = new ArrayList<>();
    ArrayList<String> idProofUrls = new ArrayList<>();
    ArrayList<String> phoneNumbers = new ArrayList<>();
    ArrayList<String> verificationInfo = new ArrayList<>();
    ArrayList<String> requestBodies = new ArrayList<>();
    /**
     * Hex colour strings taken from colors in rotation, one per row, at the same index as the
     * other lists.
     */
    ArrayList<String> rowColors = new ArrayList<>();

    /**
     * Both adapters read the same lists. Only the adapter currently set on listView is shown and
     * notified.
     */
    PendingRequestAdapter pendingAdapter = new PendingRequestAdapter();
    ApprovedRequestAdapter approvedAdapter = new ApprovedRequestAdapter();
    /**
     * Full-screen ID-proof image. Whether it is visible decides what back does.
     */
    ImageView pictureView;
    /**
     * Row palette cycled by row index: row 0 gets the first entry, and row 10 wraps back to the
     * first.
     */
    String [] colors = {"#b41c69", "#4A148C", "#6200EA", "#004D40", "#311B92", "#1B5E20", "#827717", "#F57F17", "#BF360C", "#3E2723"};
    AVLoadingIndicatorView progressBar;

    // The list load in flight; a newer load cancels it, so its reply can't land in the new tab's lists.
    JsonArrayRequest listRequest;


    /**
     * Starts a direct call only when CALL_PHONE is already granted. Otherwise it returns without
     * doing anything, and no permission is requested here.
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
     * Clears every shared list up front, including verificationInfo, which this tab never fills.
     * It then queues a GET to the pending endpoint whose reply refills the lists.
     */
    public void loadPendingRequests() {


        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        requesterNames.clear();
        phoneNumbers.clear();
        rowColors.clear();
        idProofUrls.clear();
        requestBodies.clear();
        verificationInfo.clear();
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl() + "/api/PendingRequestServiceList/", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                // j steps through the palette separately from i and resets at colors.length. With
                // ten colours, record 10 gets colors[0] again, the same as i % colors.length.
                int j = 0;
                try {


                    for (int i = 0; i < response.length(); i++) {

                        if (j == colors.length) {
                            j = 0;
                        }

                        JSONObject object = response.getJSONObject(i);
                        // The display name joins two fields: RequestedBy X and RsvpUser Y give "X
                        // (Y)". getString throws if a key is missing, which ends the loop.
                        requesterNames.add(object.getString("RequestedBy") + " (" + object.getString("RsvpUser")+ ")");
                        phoneNumbers.add(object.getString("PhoneNumber"));
                        idProofUrls.add(object.getString("IdProof"));
                        requestBodies.add(object.getString("Body"));
                        rowColors.add(colors[j]);
                        j++;
                    }

                    // Reached only when every record parsed. A JSONException keeps the entries
                    // added before it and skips this notification.
                    pendingAdapter.notifyDataSetChanged();


                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the lists stay empty as cleared above, and only a toast is shown.
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Loading Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "JWT " + session.getAdminToken());
                return params;
            }
        };

        // 10 s timeout, zero retries, backoff multiplier 1. A slow server fails once after 10 s
        // and shows the toast instead of retrying.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1.0F));
        // Volley does not deliver a reply for a cancelled request. The cancel must come before
        // listRequest is overwritten, or the old handle is lost while still queued.
        if (listRequest != null) {
            listRequest.cancel();
        }
        listRequest = jsonArrayRequest;
        VolleyManager.getInstance(this).addToRequestQueue(jsonArrayRequest);

    }

    /**
     * Same flow as loadPendingRequests against the approved endpoint. It also fills
     * verificationInfo, which approved rows read at every position.
     */
    public void loadApprovedRequests() {


        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        requesterNames.clear();
        phoneNumbers.clear();
        rowColors.clear();
        idProofUrls.clear();
        requestBodies.clear();
        verificationInfo.clear();
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl() + "/api/ApprovedRequestServiceList/", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                int j = 0;
                try {


                    for (int i = 0; i < response.length(); i++) {

                        if (j == colors.length) {
                            j = 0;
                        }

                        JSONObject object = response.getJSONObject(i);
                        requesterNames.add(object.getString("RequestedBy") + " (" + object.getString("RsvpUser")+ ")");
                        phoneNumbers.add(object.getString("PhoneNumber"));
                        idProofUrls.add(object.getString("IdProof"));
                        requestBodies.add(object.getString("Body"));
                        rowColors.add(colors[j]);
                        // Only this loader fills verificationInfo, as text of the form "Approved
                        // By: V on D" built from VerifiedBy and VerifyDate.
                        verificationInfo.add("Approved By: " + object.getString("VerifiedBy") + " on " + object.getString("VerifyDate"));
                        j++;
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "JWT " + session.getAdminToken());
                return params;
            }
        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1.0F));
        if (listRequest != null) {
            listRequest.cancel();
        }
        listRequest = jsonArrayRequest;
        VolleyManager.getInstance(this).addToRequestQueue(jsonArrayRequest);

    }

    /**
     * Cancels every queued Volley request, the list load included, before deciding what back does.
     * If the image is open, it only closes it and hides the spinner the row tap left showing.
     * Otherwise the activity finishes.
     */
    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(this).cancelAll();

        if (pictureView.getVisibility() == View.VISIBLE) {
            pictureView.setVisibility(View.GONE);
            progressBar.hide();
            progressBar.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops requests still queued from other screens before this screen starts its own load.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.admin_request);


        // Action bar setup
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar is hidden, and the back view wired below calls onBackPressed instead.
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
        // The approved adapter is set here but replaced by pendingAdapter below before anything
        // loads, so pending is the starting tab.
        listView.setAdapter(approvedAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {


                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.show();
                        pictureView.setVisibility(View.VISIBLE);
                        Glide
                                .with(Admin_Request.this)
                                .load(new ServerConfig().baseUrl() + idProofUrls.get(position))
                                .into(pictureView);


            }
        });


        //Set up tab actions
        findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tab1).setBackgroundResource(R.drawable.blue_button_simple);
                findViewById(R.id.tab2).setBackgroundResource(R.drawable.white_button_simple);

                ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_white);
                ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_gray);

                ((TextView) findViewById(R.id.text1)).setTextColor(Color.parseColor("#ffffff"));
                ((TextView) findViewById(R.id.text2)).setTextColor(Color.parseColor("#666666"));

                // The adapter is swapped before loading so that notifyDataSetChanged in the reply
                // reaches the adapter the ListView shows.
                listView.setAdapter(approvedAdapter);
                loadApprovedRequests();
            }
        });

        // The starting state styles tab2 as selected, matching the pending list loaded just after.
        findViewById(R.id.tab1).setBackgroundResource(R.drawable.white_button_simple);
        findViewById(R.id.tab2).setBackgroundResource(R.drawable.blue_button_simple);

        ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_gray);
        ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_white);

        ((TextView) findViewById(R.id.text1)).setTextColor(Color.parseColor("#666666"));
        ((TextView) findViewById(R.id.text2)).setTextColor(Color.parseColor("#ffffff"));

        listView.setAdapter(pendingAdapter);
        loadPendingRequests();


        findViewById(R.id.tab2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tab1).setBackgroundResource(R.drawable.white_button_simple);
                findViewById(R.id.tab2).setBackgroundResource(R.drawable.blue_button_simple);

                ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_gray);
                ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_white);

                ((TextView) findViewById(R.id.text1)).setTextColor(Color.parseColor("#666666"));
                ((TextView) findViewById(R.id.text2)).setTextColor(Color.parseColor("#ffffff"));

                // Mirrors the tab1 handler: restyle, swap to pendingAdapter, then reload.
                listView.setAdapter(pendingAdapter);
                loadPendingRequests();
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
        // Returns true for every item, so the menu event counts as handled even when it is not
        // home.
        return true;
    }

    /**
     * Renders approved rows from the shared lists. getCount uses requesterNames, so every list
     * read here needs at least that many entries, verificationInfo included.
     */
    class ApprovedRequestAdapter extends BaseAdapter {

        /**
         * Holds whichever row was bound last. getView only uses it as a working variable.
         */
        ApprovedViewHolder viewHolder;

        @Override
        public int getCount() {
            return requesterNames.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem and getItemId return fixed values; rows are addressed by position only.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Inflates a row only when the ListView supplies no recycled view. Recycled views
            // carry their holder as a tag, which avoids repeating findViewById.
            if (view == null) {
                viewHolder = new ApprovedViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_request_approved, null);

                viewHolder.line1 = (TextView) view.findViewById(R.id.one);
                viewHolder.line2 = (TextView) view.findViewById(R.id.two);
                viewHolder.line3 = (TextView) view.findViewById(R.id.three);
                viewHolder.line4 = (TextView) view.findViewById(R.id.four);
                viewHolder.countLabel = (TextView) view.findViewById(R.id.count);
                viewHolder.colorView = view.findViewById(R.id.colorview);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ApprovedViewHolder) view.getTag();
            }
            viewHolder.line1.setText(requesterNames.get(position));
            viewHolder.line2.setText("Phone No: " +phoneNumbers.get(position));
            // The listener is replaced on every bind, so a recycled row dials the number for its
            // current position.
            viewHolder.line2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    callPhone(phoneNumbers.get(position));
                }
            });
            viewHolder.line3.setText(verificationInfo.get(position));
            viewHolder.line4.setText("Requested: " +requestBodies.get(position));
            viewHolder.line4.setTextColor(Color.parseColor(rowColors.get(position)));
            // Shows a 1-based count: position 0 displays "1".
            viewHolder.countLabel.setText("" + (position + 1));
            viewHolder.countLabel.setTextColor(Color.parseColor(rowColors.get(position)));
            viewHolder.colorView.setBackgroundColor(Color.parseColor(rowColors.get(position)));
            return view;
        }

        class ApprovedViewHolder {
            TextView line1;
            TextView line2;
            TextView line3;
            TextView line4;
            TextView countLabel;
            View colorView;
        }
    }


    /**
     * Same binding as the approved adapter but with three text lines. It never reads
     * verificationInfo, so it works after the pending loader.
     */
    class PendingRequestAdapter extends BaseAdapter {

        PendingViewHolder viewHolder;

        @Override
        public int getCount() {
            return requesterNames.size();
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
                viewHolder = new PendingViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_request_pending, null);

                viewHolder.line1 = (TextView) view.findViewById(R.id.one);
                viewHolder.line2 = (TextView) view.findViewById(R.id.two);
                viewHolder.line3 = (TextView) view.findViewById(R.id.three);
                viewHolder.countLabel = (TextView) view.findViewById(R.id.count);
                viewHolder.colorView = view.findViewById(R.id.colorview);

                view.setTag(viewHolder);
            } else {
                viewHolder = (PendingViewHolder) view.getTag();
            }
            viewHolder.line1.setText(requesterNames.get(position));
            viewHolder.line2.setText("Phone No: " +phoneNumbers.get(position));
            viewHolder.line2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    callPhone(phoneNumbers.get(position));
                }
            });
            // The request body takes the row colour, as the approved row's fourth line does.
            viewHolder.line3.setText("Requested: " +requestBodies.get(position));
            viewHolder.line3.setTextColor(Color.parseColor(rowColors.get(position)));
            viewHolder.countLabel.setText("" + (position + 1));
            viewHolder.countLabel.setTextColor(Color.parseColor(rowColors.get(position)));
            viewHolder.colorView.setBackgroundColor(Color.parseColor(rowColors.get(position)));
            return view;
        }

        class PendingViewHolder {
            TextView line1;
            TextView line2;
            TextView line3;
            TextView countLabel;
            View colorView;
        }

    }
}
