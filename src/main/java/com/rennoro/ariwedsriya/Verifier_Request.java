/*
 * Shows the verifier's service requests in two tabs. showTab records the tab in isApprovedTab and
 * calls loadRequests, which empties the six parallel lists and fetches the tab's list. The
 * response refills those lists and tells RequestAdapter, which picks a row layout by
 * isApprovedTab. A row tap shows the ID proof with Glide and, on the pending tab, stores
 * selectedRequestId for the fab. approveRequest PUTs that id and, on success, reloads the pending
 * tab.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The verifier's side of Admin_Request: pending and approved service requests. A tap shows the
 * requester's ID proof and selects the request; on the pending tab the fab approves the selected
 * one, which then moves to the approved list.
 */
public class Verifier_Request extends AppCompatActivity {

    PrefsManager session;
    ListView listView;
    ImageView pictureView;
    AVLoadingIndicatorView progressBar;

    // Parallel lists: the same index is the same request in each.
    ArrayList<String> requestIds = new ArrayList<>();
    ArrayList<String> requesterNames = new ArrayList<>();
    ArrayList<String> phoneNumbers = new ArrayList<>();
    ArrayList<String> idProofUrls = new ArrayList<>();
    ArrayList<String> requestBodies = new ArrayList<>();
    ArrayList<String> verificationInfo = new ArrayList<>();

    /**
     * A row's colour is colors[position % 10], so rows 0 and 10 both get "#b41c69" and row 9 gets
     * "#3E2723".
     */
    String[] colors = {"#b41c69", "#4A148C", "#6200EA", "#004D40", "#311B92", "#1B5E20", "#827717", "#F57F17", "#BF360C", "#3E2723"};
    RequestAdapter requestAdapter = new RequestAdapter();
    boolean isApprovedTab = false;
    // The request last tapped on the pending tab; null until one is tapped after a load.
    String selectedRequestId;

    /**
     * The call starts only if CALL_PHONE is already granted; otherwise the tap does nothing,
     * because permission is never requested here.
     */
    public void callPhone(String phone) {
        Intent in = new Intent(Intent.ACTION_CALL);
        in.setData(Uri.parse("tel:" + phone));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            startActivity(in);
        }
    }

    Map<String, String> staffHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Authorization", "JWT " + session.getAdminToken());
        return headers;
    }

    /**
     * Loads the approved list (ApprovedRequestServiceList, with who approved it and when) or the
     * pending one into the shared lists.
     */
    public void loadRequests(final boolean approved) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        // The lists are emptied and the adapter told before the fetch, so the old rows never show
        // against the new tab's layout. The selection is dropped so the fab cannot approve an id
        // from the old list.
        requestIds.clear();
        requesterNames.clear();
        phoneNumbers.clear();
        idProofUrls.clear();
        requestBodies.clear();
        verificationInfo.clear();
        selectedRequestId = null;
        requestAdapter.notifyDataSetChanged();

        String url = new ServerConfig().baseUrl() + (approved ? "/api/ApprovedRequestServiceList/" : "/api/PendingRequestServiceList/");
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                // A list that arrives after its tab was left is dropped.
                if (approved != isApprovedTab) {
                    return;
                }
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        requestIds.add(object.getString("RequestID"));
                        // For example "Cousin (Ari Guest)": the name given on the request, then
                        // the RSVP's user.
                        requesterNames.add(object.getString("RequestedBy") + " (" + object.getString("RsvpUser") + ")");
                        phoneNumbers.add(object.getString("PhoneNumber"));
                        idProofUrls.add(object.getString("IdProof"));
                        requestBodies.add(object.getString("Body"));
                        // verificationInfo stays empty for pending lists, and the adapter reads it
                        // only when isApprovedTab is true.
                        if (approved) {
                            verificationInfo.add("Approved By: " + object.getString("VerifiedBy") + " on " + object.getString("VerifyDate"));
                        }
                    }
                    requestAdapter.notifyDataSetChanged();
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
                return staffHeaders();
            }
        };

        // The same single ten-second try as every other request here, with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Approves the request on the server; on "success" the ID proof closes and the pending list
     * reloads without it.
     */
    public void approveRequest(String requestId) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        JSONObject params = new JSONObject();
        try {
            params.put("RequestID", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, new ServerConfig().baseUrl() + "/api/ApproveRequestServiceByVerifier/", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.hide();
                        progressBar.setVisibility(View.GONE);
                        // Any message other than "success" leaves the picture, the list and the
                        // selection as they were.
                        if ("success".equals(response.optString("message"))) {
                            pictureView.setVisibility(View.GONE);
                            loadRequests(false);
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
                return staffHeaders();
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Highlights tab1 (approved) or tab2 (pending) and loads its list.
     */
    public void showTab(boolean approved) {
        // tab1 is the approved tab and tab2 the pending one; each gets the blue background, white
        // icon and white text when it is active.
        findViewById(R.id.tab1).setBackgroundResource(approved ? R.drawable.blue_button_simple : R.drawable.white_button_simple);
        findViewById(R.id.tab2).setBackgroundResource(approved ? R.drawable.white_button_simple : R.drawable.blue_button_simple);
        ((ImageView) findViewById(R.id.image1)).setImageResource(approved ? R.drawable.approve_icon_white : R.drawable.approve_icon_gray);
        ((ImageView) findViewById(R.id.image2)).setImageResource(approved ? R.drawable.pending_icon_gray : R.drawable.pending_icon_white);
        ((TextView) findViewById(R.id.text1)).setTextColor(approved ? Color.WHITE : Color.parseColor("#666666"));
        ((TextView) findViewById(R.id.text2)).setTextColor(approved ? Color.parseColor("#666666") : Color.WHITE);
        // Set before loading, so both the stale-response check in loadRequests and the adapter's
        // layout choice already see the new tab.
        isApprovedTab = approved;
        loadRequests(approved);
    }

    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(this).cancelAll();
        // Back first closes an open ID proof, then leaves the screen.
        if (pictureView.getVisibility() == View.VISIBLE) {
            pictureView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.verifier_request);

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
        pictureView = (ImageView) findViewById(R.id.picture);

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(requestAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On the approved tab a tap only shows the ID proof and leaves selectedRequestId
                // unchanged.
                if (!isApprovedTab) {
                    selectedRequestId = requestIds.get(position);
                }
                pictureView.setVisibility(View.VISIBLE);
                // IdProof is joined to the server's base URL, so the server sends a path, not a
                // full address.
                Glide.with(Verifier_Request.this)
                        .load(new ServerConfig().baseUrl() + idProofUrls.get(position))
                        .into(pictureView);
            }
        });

        findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(true);
            }
        });
        findViewById(R.id.tab2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(false);
            }
        });
        // Opens on the pending tab, as the other verifier lists do.
        showTab(false);

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fab does nothing on the approved tab or before a row has been tapped, and it
                // gives no message.
                if (!isApprovedTab && selectedRequestId != null) {
                    approveRequest(selectedRequestId);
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
        return true;
    }

    /**
     * Rows as Admin_Request shows them: block_request_pending, or block_request_approved with the
     * approval line, by the tab the lists were loaded for.
     */
    class RequestAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes from requesterNames, which loadRequests fills in step with the
            // other lists.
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
        public int getViewTypeCount() {
            // Two view types, chosen by tab, keep ListView from recycling a pending row, which has
            // no fourth text view, into the approved layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isApprovedTab ? 1 : 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(isApprovedTab ? R.layout.block_request_approved : R.layout.block_request_pending, null);
            }
            String color = colors[position % colors.length];
            ((TextView) view.findViewById(R.id.one)).setText(requesterNames.get(position));
            TextView phone = (TextView) view.findViewById(R.id.two);
            phone.setText("Phone No: " + phoneNumbers.get(position));
            // The listener is set again each time the view is bound, so a recycled row calls the
            // phone number at its current position.
            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callPhone(phoneNumbers.get(position));
                }
            });
            TextView body;
            // The approved layout puts the approval line at R.id.three, which moves the request
            // body down to R.id.four.
            if (isApprovedTab) {
                ((TextView) view.findViewById(R.id.three)).setText(verificationInfo.get(position));
                body = (TextView) view.findViewById(R.id.four);
            } else {
                body = (TextView) view.findViewById(R.id.three);
            }
            body.setText("Requested: " + requestBodies.get(position));
            body.setTextColor(Color.parseColor(color));
            TextView count = (TextView) view.findViewById(R.id.count);
            // Shown 1-based, so position 0 reads "1".
            count.setText("" + (position + 1));
            count.setTextColor(Color.parseColor(color));
            view.findViewById(R.id.colorview).setBackgroundColor(Color.parseColor(color));
            return view;
        }
    }
}
