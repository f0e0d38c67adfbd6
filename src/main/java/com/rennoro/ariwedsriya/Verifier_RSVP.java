/*
 * Shows a verifier the RSVPs in two tabs, pending and verified, each loaded from the server by a
 * Volley GET that carries the admin JWT from PrefsManager. Both loads empty and refill the same
 * parallel lists of names, ids, phones, status texts and colours. Whichever of the two adapters is
 * attached to the ListView reads those lists by row position, so the attached adapter and the last
 * load must match. showingVerified records the current tab, and a row click opens
 * Admin_RSVP_Details with that row's JSON. The floating button sends a PUT to verify the last
 * clicked id and, on success, shows the pending list again.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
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

public class Verifier_RSVP extends AppCompatActivity {

    ListView listView;
    PrefsManager sessionManager;
    String[] colors = {"#b41c69", "#4A148C", "#6200EA", "#004D40", "#311B92", "#1B5E20", "#827717", "#F57F17", "#BF360C", "#3E2723"};
    /**
     * rsvpIds through approvalTexts are parallel: entry i of each describes row i. Each load
     * clears the lists it fills, then adds one entry per response object to each of them, so
     * getCount, which uses names, matches their sizes. approvalTexts is filled only by
     * loadVerifiedList.
     */
    ArrayList<String> rsvpIds = new ArrayList<>();
    ArrayList<String> statusColors = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> idProofs = new ArrayList<>();
    ArrayList<String> phoneNumbers = new ArrayList<>();
    ArrayList<String> personCountTexts = new ArrayList<>();
    ArrayList<String> statusTexts = new ArrayList<>();
    ArrayList<String> approvalTexts = new ArrayList<>();
    /**
     * The raw response objects of the verified and pending tabs, indexed like the lists above; a
     * row click sends one of them on as a string.
     */
    ArrayList<JSONObject> verifiedObjects = new ArrayList<>();
    ArrayList<JSONObject> pendingObjects = new ArrayList<>();

    ImageView pictureView;
    /**
     * The id of the last row clicked on either tab; the floating button's verify request sends it.
     */
    String selectedRsvpId;
    RelativeLayout imageBlock;
    AVLoadingIndicatorView progressBar;
    PendingAdapter pendingAdapter = new PendingAdapter();
    VerifiedAdapter verifiedAdapter = new VerifiedAdapter();
    /**
     * True while the verified tab's adapter and data are shown. onCreate sets it to false before
     * the first load, so this initial value is overwritten at once.
     */
    boolean showingVerified = true;
    /**
     * The list request in flight. A new load cancels it, so an earlier tab's answer is never
     * added to the rows of the tab now shown.
     */
    JsonArrayRequest listRequest;

    /**
     * Starts a phone call to the given number with an ACTION_CALL intent on a tel: URI, and is
     * used by each row's phone text. When CALL_PHONE has not been granted, nothing happens: there
     * is no call and no permission prompt.
     */
    public void callPhone(String phone) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phone));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(callIntent);
        }
    }


    /**
     * Sends jsonObject, which holds an RsvpID, to the verify endpoint as a PUT. Either reply hides
     * the progress indicator. Only a body whose message is exactly "success" leads on to reloading
     * the pending tab; a failed request or any other message leaves the list as it is.
     */
    public void verifyRsvp(final JSONObject jsonObject) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, new ServerConfig().baseUrl() + "/api/VerifyRsvpForGuestUser/", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.hide();
                        progressBar.setVisibility(View.GONE);
                        try {
                            // getString throws JSONException when the reply has no message field,
                            // and the catch only prints the trace, so nothing reloads.
                            if (response.getString("message").equals("success")) {
                                // onBackPressed only closes the image overlay, if it shows, so the
                                // screen stays open for the pending reload queued after it.
                                if (imageBlock.getVisibility() == View.VISIBLE) {
                                    onBackPressed();
                                }
                                // The pending adapter is attached and showingVerified is cleared
                                // before the reload, so the refilled lists are read by the
                                // matching adapter and later row clicks pick from pendingObjects.
                                // The tab buttons' styling is not changed here.
                                showingVerified = false;
                                listView.setAdapter(pendingAdapter);
                                loadPendingList();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The header map is built anew on each call and sends the admin token as "JWT
                // <token>"; the request body is the jsonObject passed in.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "JWT " + sessionManager.getAdminToken());
                return headers;
            }
        };
        // This allows one attempt only: a 10-second timeout (TimeUnit.SECONDS.toMillis(10) = 10000
        // ms), zero retries, and a backoff multiplier of 1 that would not lengthen the timeout. A
        // server that does not answer reaches the error listener after about ten seconds.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(10),
                0,
                1f));
        VolleyManager.getInstance(this).addToRequestQueue(jsonRequest);
    }

    /**
     * Fetches the RSVPs not yet verified and refills the shared row lists from them for
     * PendingAdapter. The progress indicator is shown here and is hidden by either listener.
     */
    public void loadPendingList() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();
        // The lists are emptied before the request goes out, so rows from the other tab never mix
        // with these. approvalTexts and verifiedObjects are left untouched because PendingAdapter
        // does not read them.
        names.clear();
        rsvpIds.clear();
        personCountTexts.clear();
        phoneNumbers.clear();
        statusTexts.clear();
        idProofs.clear();
        statusColors.clear();
        pendingObjects.clear();
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl() + "/api/RSVPPendingList/", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        progressBar.hide();
                        progressBar.setVisibility(View.GONE);
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                // Each object is kept whole in pendingObjects so that a row click
                                // can pass on every field, not only the ones shown.
                                JSONObject jsonObject = response.getJSONObject(i);
                                pendingObjects.add(jsonObject);
                                names.add(jsonObject.getString("Name"));
                                rsvpIds.add(jsonObject.getString("RsvpID"));
                                phoneNumbers.add(jsonObject.getString("PhoneNumber"));
                                // Yes takes precedence over No. An object with Yes true gets the
                                // green "#23d160" and a person-count line; for example,
                                // PersonCount 3 gives "Number of Person: 3". No true and neither
                                // flag set both show "No" in "#b41c69" with an empty count line.
                                // getBoolean throws if either flag it reads is missing.
                                if (jsonObject.getBoolean("Yes")) {
                                    statusTexts.add("Yes");
                                    statusColors.add("#23d160");
                                    personCountTexts.add("Number of Person: " + jsonObject.getString("PersonCount"));
                                } else if (jsonObject.getBoolean("No")) {
                                    statusTexts.add("No");
                                    personCountTexts.add("");
                                    statusColors.add("#b41c69");
                                } else {
                                    statusTexts.add("No");
                                    personCountTexts.add("");
                                    statusColors.add("#b41c69");
                                }
                                idProofs.add(jsonObject.getString("IdProof"));
                            }
                            // This runs only when every object parsed. A missing or mistyped field
                            // throws JSONException, which leaves the loop and skips this notify,
                            // with the objects read before it already added.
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

            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "JWT " + sessionManager.getAdminToken());
                return headers;
            }
        }
                ;
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(10),
                0,
                1f));
        // The old request is cancelled and replaced before the new one is queued, so at most one
        // list request stays live, and a quick second tab click cancels this one in turn.
        if (listRequest != null) listRequest.cancel();
        listRequest = jsonArrayRequest;
        VolleyManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Fetches the verified RSVPs for the verified tab. It fills the same lists as loadPendingList
     * with the same Yes and No rules, plus approvalTexts and verifiedObjects, and leaves
     * pendingObjects as it was.
     */
    public void loadVerifiedList() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();
        names.clear();
        rsvpIds.clear();
        personCountTexts.clear();
        phoneNumbers.clear();
        statusTexts.clear();
        idProofs.clear();
        statusColors.clear();
        approvalTexts.clear();
        verifiedObjects.clear();
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl() + "/api/RSVPVerifiedListForVerifier/", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        progressBar.hide();
                        progressBar.setVisibility(View.GONE);


                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jsonObject = response.getJSONObject(i);
                                verifiedObjects.add(jsonObject);
                                names.add(jsonObject.getString("Name"));
                                rsvpIds.add(jsonObject.getString("RsvpID"));
                                phoneNumbers.add(jsonObject.getString("PhoneNumber"));
                                if (jsonObject.getBoolean("Yes")) {
                                    statusTexts.add("Yes");
                                    statusColors.add("#23d160");
                                    personCountTexts.add("Number of Person: " + jsonObject.getString("PersonCount"));
                                } else if (jsonObject.getBoolean("No")) {
                                    statusTexts.add("No");
                                    personCountTexts.add("");
                                    statusColors.add("#b41c69");
                                } else {
                                    statusTexts.add("No");
                                    personCountTexts.add("");
                                    statusColors.add("#b41c69");
                                }
                                idProofs.add(jsonObject.getString("IdProof"));
                                // Each row reads "Approved By: <VerifiedBy> on <VerifiedOn>", with
                                // both fields taken as the strings the server sends.
                                approvalTexts.add("Approved By: " + jsonObject.getString("VerifiedBy")+ " on "+ jsonObject.getString("VerifiedOn"));
                            }
                            verifiedAdapter.notifyDataSetChanged();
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
        }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "JWT " + sessionManager.getAdminToken());
                return headers;
            }
        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(10),
                0,
                1f));
        if (listRequest != null) listRequest.cancel();
        listRequest = jsonArrayRequest;
        VolleyManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Back, whether it comes from the system key, the layout's back view or the action bar's home
     * item, first calls cancelAll on the shared VolleyManager. It then either hides the image
     * overlay and progress indicator or, when no overlay is shown, lets the activity finish
     * through the default behaviour.
     */
    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(this).cancelAll();
        if (imageBlock.getVisibility() == View.VISIBLE) {
            imageBlock.setVisibility(View.GONE);
            progressBar.hide();
            progressBar.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // cancelAll runs here before the layout is set and ahead of the first list load below.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.verifier_rsvp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar is hidden, so the up arrow enabled just before is not shown; the layout's
        // own back view takes that role.
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        sessionManager = new PrefsManager(this);
        progressBar = (AVLoadingIndicatorView) findViewById(R.id.progressBar);
        pictureView = (ImageView) findViewById(R.id.picture);
        imageBlock = (RelativeLayout) findViewById(R.id.imageblock);
        listView = (ListView) findViewById(R.id.list);
        // This first attachment is replaced by pendingAdapter further down, because the screen
        // opens on the pending tab.
        listView.setAdapter(verifiedAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the lists filled by the last load, which belongs to the tab now
                // shown. selectedRsvpId is set on either tab.
                selectedRsvpId = rsvpIds.get(position);
                if (showingVerified) {
                    // Admin_RSVP_Details receives the row's JSON as a string under "object" and
                    // the tab under "approve", as either "approved" or "pending".
                    Intent intent = new Intent(getApplicationContext(), Admin_RSVP_Details.class);
                    intent.putExtra("object", verifiedObjects.get(position).toString());
                    intent.putExtra("approve","approved");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), Admin_RSVP_Details.class);
                    intent.putExtra("object", pendingObjects.get(position).toString());
                    intent.putExtra("approve","pending");
                    startActivity(intent);

                }

            }
        });

        // tab1 is the verified tab. It is drawn as selected and tab2 as unselected, then the flag,
        // adapter and data are switched in that order, so the refilled lists meet the adapter that
        // reads approvalTexts.
        findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tab1).setBackgroundResource(R.drawable.blue_button_simple);
                findViewById(R.id.tab2).setBackgroundResource(R.drawable.white_button_simple);
                ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_white);
                ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_gray);
                ((TextView) findViewById(R.id.text1)).setTextColor(Color.WHITE);
                ((TextView) findViewById(R.id.text2)).setTextColor(Color.parseColor("#666666"));
                showingVerified = true;
                listView.setAdapter(verifiedAdapter);
                loadVerifiedList();
            }
        });
        // In the initial state the pending tab is drawn as selected and then loaded, matching what
        // the tab2 handler below does.
        findViewById(R.id.tab1).setBackgroundResource(R.drawable.white_button_simple);
        findViewById(R.id.tab2).setBackgroundResource(R.drawable.blue_button_simple);
        ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_gray);
        ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_white);
        ((TextView) findViewById(R.id.text1)).setTextColor(Color.parseColor("#666666"));
        ((TextView) findViewById(R.id.text2)).setTextColor(Color.WHITE);
        showingVerified = false;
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
                showingVerified = false;
                listView.setAdapter(pendingAdapter);
                loadPendingList();
            }
        });

        // Verifies the RSVP of the row clicked most recently.
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Before any row is clicked, selectedRsvpId is null, and JSONObject.put with a
                    // null value stores no key, so the PUT body is then an empty object.
                    jsonObject.put("RsvpID", selectedRsvpId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                verifyRsvp(jsonObject);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item has a case. The method returns true for every item, which marks each
        // as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }
        return true;
    }

    /**
     * Binds the verified tab's rows from the shared lists and adds the approval line. It relies on
     * loadVerifiedList having filled approvalTexts up to names.size().
     */
    class VerifiedAdapter extends BaseAdapter {
        VerifiedHolder holder;

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are addressed only by position into the shared lists, so no item object or
            // stable id is supplied.
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row inflates the layout once and keeps its views in a holder stored as the
            // tag; a recycled row gets the holder back from its tag. holder is a field but is
            // reassigned on every call, so it only refers to the current row.
            if (convertView == null) {
                holder = new VerifiedHolder();
                convertView = getLayoutInflater().inflate(R.layout.block_rsvp_approved, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.one);
                holder.phoneView = (TextView) convertView.findViewById(R.id.two);
                holder.detailView = (TextView) convertView.findViewById(R.id.three);
                holder.statusView = (TextView) convertView.findViewById(R.id.four);
                holder.approvalView = (TextView) convertView.findViewById(R.id.five);
                holder.countView = (TextView) convertView.findViewById(R.id.count);
                holder.colorBar = convertView.findViewById(R.id.colorview);
                convertView.setTag(holder);
            } else {
                holder = (VerifiedHolder) convertView.getTag();
            }
            holder.nameView.setText(names.get(position));
            holder.phoneView.setText("Phone No: " + phoneNumbers.get(position));
            // The listener is set again on each bind because rows are recycled; its captured
            // position picks this row's number when tapped.
            holder.phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callPhone(phoneNumbers.get(position));
                }
            });
            holder.detailView.setText(personCountTexts.get(position));
            holder.approvalView.setText(approvalTexts.get(position));
            holder.statusView.setText(statusTexts.get(position));
            holder.statusView.setTextColor(Color.parseColor(statusColors.get(position)));
            // The counter is 1-based, so position 0 shows "1". The counter, the status text and
            // the side bar share the row's colour, parsed from "#23d160" for Yes and from
            // "#b41c69" otherwise.
            holder.countView.setText("" + (position + 1));
            holder.countView.setTextColor(Color.parseColor(statusColors.get(position)));
            holder.colorBar.setBackgroundColor(Color.parseColor(statusColors.get(position)));

            return convertView;
        }

        class VerifiedHolder {
            TextView nameView, phoneView, detailView, statusView, approvalView, countView;
            View colorBar;
        }
    }

    /**
     * Binds the pending tab's rows the same way as VerifiedAdapter, using the pending layout and
     * no approval line. It reads names, phones, count texts, status texts and colours, but not
     * approvalTexts.
     */
    class PendingAdapter extends BaseAdapter {
        PendingHolder holder;

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new PendingHolder();
                convertView = getLayoutInflater().inflate(R.layout.block_rsvp, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.one);
                holder.phoneView = (TextView) convertView.findViewById(R.id.two);
                holder.detailView = (TextView) convertView.findViewById(R.id.three);
                holder.statusView = (TextView) convertView.findViewById(R.id.four);
                holder.countView = (TextView) convertView.findViewById(R.id.count);
                holder.colorBar = convertView.findViewById(R.id.colorview);
                convertView.setTag(holder);
            } else {
                holder = (PendingHolder) convertView.getTag();
            }
            holder.nameView.setText(names.get(position));
            holder.phoneView.setText("Phone No: " + phoneNumbers.get(position));
            holder.phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callPhone(phoneNumbers.get(position));
                }
            });
            holder.detailView.setText(personCountTexts.get(position));
            holder.statusView.setText(statusTexts.get(position));
            holder.statusView.setTextColor(Color.parseColor(statusColors.get(position)));
            holder.countView.setText("" + (position + 1));
            holder.countView.setTextColor(Color.parseColor(statusColors.get(position)));
            holder.colorBar.setBackgroundColor(Color.parseColor(statusColors.get(position)));
            return convertView;
        }

        class PendingHolder {
            TextView nameView, phoneView, detailView, statusView, countView;
            View colorBar;
        }
    }
}
