/*
 * Shows a verifier two lists of pickup requests, pending and approved, on one screen, fetched as
 * JSON arrays over Volley with a JWT admin token. Each load clears a set of parallel lists shared
 * by both list adapters and refills them from the response, so index i in every list describes the
 * same pickup. Tapping a row remembers its pickup id and opens its ID-proof image. The floating
 * button then acts on that id: on the pending tab it sends a verify request, on the approved tab
 * it opens a driver picker whose choice is sent as an assignment. A successful verify or
 * assignment closes the image and reloads the relevant list.
 */
package com.rennoro.ariwedsriya;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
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
 * Holds the screen state in fields, because the adapters, the request callbacks and the click
 * listeners all read and write the same lists, the selected pickup id and the tab flag.
 */
public class Verifier_Pickup extends AppCompatActivity {
    AVLoadingIndicatorView progressBar;
    ImageView pictureView;
    RelativeLayout imageBlock;
    ListView listView;
    /**
     * Supplies the admin token that every request puts in its Authorization header as "JWT "
     * followed by the token.
     */
    PrefsManager session;
    /**
     * Set only by tapping a row in the main list; read by the floating button and by the driver
     * dialog. Until a row is tapped it is null, and JSONObject.put with a null value leaves the
     * PickUpID key out of the parameters.
     */
    String pickUpId;
    /**
     * Row accent colours, used in turn: row i gets colors[i % 10], so the eleventh row repeats the
     * first colour.
     */
    String[] colors = {"#b41c69", "#4A148C", "#6200EA", "#004D40", "#311B92", "#1B5E20", "#827717", "#F57F17", "#BF360C", "#3E2723"};
    /**
     * Parallel lists filled by the two load methods; each adapter reads them by position. The
     * pending load fills extraPersons but not approvedByTexts or driverTexts, and the approved
     * load does the reverse, so each adapter reads only the lists its own load fills.
     */
    ArrayList<String> pickUpIds = new ArrayList<>();
    ArrayList<String> rowColors = new ArrayList<>();
    ArrayList<String> requesterNames = new ArrayList<>();
    ArrayList<String> idProofPaths = new ArrayList<>();
    ArrayList<String> phoneNumbers = new ArrayList<>();
    ArrayList<String> scheduleTexts = new ArrayList<>();
    ArrayList<String> approvedByTexts = new ArrayList<>();
    ArrayList<String> driverTexts = new ArrayList<>();
    ArrayList<String> extraPersons = new ArrayList<>();
    /**
     * Filled once by loadDriverList from onCreate; driverIds and driverNames share indexes, so a
     * tap on row n of the driver dialog sends driverIds[n].
     */
    ArrayList<String> driverNames = new ArrayList<>();
    ArrayList<String> driverIds = new ArrayList<>();
    /**
     * Each adapter is attached to the single main ListView by whichever tab is active; the driver
     * adapter is used only inside the picker dialog.
     */
    PendingPickupAdapter pendingAdapter = new PendingPickupAdapter();
    ApprovedPickupAdapter approvedAdapter = new ApprovedPickupAdapter();
    DriverListAdapter driverAdapter = new DriverListAdapter();
    /**
     * Chooses what the floating button does: true opens the driver picker, false verifies.
     * onCreate sets it to false before the first load, so the screen opens on the pending tab.
     */
    boolean isApprovedTab = true;
    // The list request in flight. A new load cancels it, so an earlier tab's answer is never
    // added to the rows of the tab now shown.
    JsonArrayRequest listRequest;

    /**
     * Starts a direct phone call, but only if CALL_PHONE is already granted; without that
     * permission nothing happens and no prompt is shown.
     */
    public void callPhone(String number) {
        Intent phoneIntent = new Intent(Intent.ACTION_CALL);

        String phoneStr = "tel:" + number;
        phoneIntent.setData(Uri.parse(phoneStr));
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            startActivity(phoneIntent);
        }
    }


    /**
     * Sends a PUT with the selected pickup id and shows the progress indicator until a reply or an
     * error arrives. Only a reply whose message field equals "success" triggers a follow-up; any
     * other message leaves the screen as it is.
     */
    public void verifyPickUp(JSONObject params) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        String baseUrl = new ServerConfig().baseUrl();
        String url = baseUrl + "/api/VerifyPickUpByVerifier/";
        // A JSON body of {"PickUpID": id}, built by the floating button on the pending tab.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                try {
                    // getString throws JSONException when the reply has no message field; the
                    // catch below then only prints the trace, so the image stays open.
                    if (response.getString("message").equals("success")) {
                        // Closes the ID-proof image, which is open while a row is selected, and
                        // cancels queued requests before the reload below is queued.
                        onBackPressed();
                        // The flag, adapter and reload are set together so the button, the
                        // ListView and the data stay on the pending tab.
                        isApprovedTab = false;
                        listView.setAdapter(pendingAdapter);
                        loadPendingList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // On a network failure or timeout only the indicator is hidden; the pickup stays
            // selected and the image stays open, so the user can press the button again.
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
            }
        }) {
            // Adds the JSON content type and the token to the request headers, read when Volley
            // sends it.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "JWT " + session.getAdminToken());
                return headers;
            }
        };
        // A 10-second timeout, zero retries and a backoff multiplier of 1.0, so a PUT that times
        // out is never sent a second time.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10),
                0,
                1.0F));
        // Adding request to request queue
        VolleyManager.getInstance(Verifier_Pickup.this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Sends the selected pickup id and the chosen driver id as a PUT. It follows the same success,
     * error, header and timeout rules as verifyPickUp, but afterwards reloads the approved list.
     */
    public void assignDriver(JSONObject params) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        String baseUrl = new ServerConfig().baseUrl();
        String url = baseUrl + "/ios/api/AssignDriverForPickUp/";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                try {
                    if (response.getString("message").equals("success")) {
                        // Closes the image, then reloads the approved list; the approved adapter
                        // is still attached because the driver dialog opens only from the approved
                        // tab.
                        onBackPressed();
                        isApprovedTab = true;
                        loadApprovedList();
                    }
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
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "JWT " + session.getAdminToken());
                return headers;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10),
                0,
                1.0F));
        // Adding request to request queue
        VolleyManager.getInstance(Verifier_Pickup.this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Clears the shared lists and fetches the pending pickups, filling one entry per array element
     * in every list the pending adapter reads.
     */
    public void loadPendingList() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        // The lists are cleared before the request is queued, so the old rows are gone from the
        // data while the new rows load. The pending adapter is not told here; it redraws only in
        // the success callback.
        phoneNumbers.clear();
        scheduleTexts.clear();
        rowColors.clear();
        idProofPaths.clear();
        requesterNames.clear();
        approvedByTexts.clear();
        driverTexts.clear();
        pickUpIds.clear();
        extraPersons.clear();

        String baseUrl = new ServerConfig().baseUrl();
        String url = baseUrl + "/ios/api/PendingPickUpList/";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                try {
                    // The colour index restarts at zero on every load, so row colours depend only
                    // on position, not on earlier loads.
                    int colorIndex = 0;
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject block = response.getJSONObject(i);

                        // getString throws on a missing key; the catch below then stops the loop,
                        // so earlier elements stay but that element and later ones are not shown.
                        // The entry in which the key failed may be only part-filled, leaving the
                        // lists of unequal length.
                        requesterNames.add(block.getString("RequestedBy"));
                        phoneNumbers.add(block.getString("PhoneNumber"));
                        // Two lines per row, for example "Arrival <ComeTime> <ComeDate>" then
                        // "Departure <GoTime> <GoDate>", with padding spaces around each line.
                        String scheduleText = "Arrival " + block.getString("ComeTime") + " " + block.getString("ComeDate") + "  " + "\n" + "  Departure " + block.getString("GoTime") + " " + block.getString("GoDate") + "  ";

                        scheduleTexts.add(scheduleText);

                        pickUpIds.add(block.getString("PickUpID"));
                        idProofPaths.add(block.getString("IdProof"));
                        extraPersons.add(block.getString("ExtraPerson"));


                        // Wraps the colour index: after colors[9] it goes back to 0, so the 10th
                        // row (index 9) is the last before the colours repeat.
                        if (colorIndex == colors.length) {
                            colorIndex = 0;
                        }

                        rowColors.add(colors[colorIndex]);
                        colorIndex++;

                    }
                    // Redraws only after the whole array is read; on a JSONException this line is
                    // skipped, so rows added before the failure show only on a later redraw.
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
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "JWT " + session.getAdminToken());
                return headers;
            }
        };

        // The same 10-second, no-retry policy as the PUT requests.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10),
                0,
                1.0F));

        // Cancelling here drops the other tab's request before this one is queued, so its callback
        // cannot add rows to the lists just cleared above.
        if (listRequest != null) listRequest.cancel();
        listRequest = jsonArrayRequest;
        // Adding request to request queue
        VolleyManager.getInstance(Verifier_Pickup.this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Same flow as loadPendingList, but it reads the verifier and driver fields and does not fill
     * extraPersons.
     */
    public void loadApprovedList() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        phoneNumbers.clear();
        scheduleTexts.clear();
        rowColors.clear();
        idProofPaths.clear();
        requesterNames.clear();
        approvedByTexts.clear();
        driverTexts.clear();
        pickUpIds.clear();
        // Tells the approved adapter right away that its lists are empty, so the old rows vanish
        // before the request runs.
        approvedAdapter.notifyDataSetChanged();

        String baseUrl = new ServerConfig().baseUrl();
        String url = baseUrl + "/api/VerifierApprovedPickUpList/";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                try {
                    int colorIndex = 0;
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject block = response.getJSONObject(i);

                        requesterNames.add(block.getString("RequestedBy"));
                        phoneNumbers.add(block.getString("PhoneNumber"));

                        String scheduleText = "Arrival " + block.getString("ComeTime") + " " + block.getString("ComeDate") + "  " + "\n" + "  Departure " + block.getString("GoTime") + " " + block.getString("GoDate") + "  ";

                        scheduleTexts.add(scheduleText);

                        // Builds the text "Approved By: <VerifiedBy> on <VerifyDate>".
                        String approvedByText = "Approved By: " + block.getString("VerifiedBy") + " on " + block.getString("VerifyDate");
                        approvedByTexts.add(approvedByText);

                        // The server marks a pickup with no driver by the string "NaN"; that row
                        // shows "Driver: Not Assign", otherwise the name with the driver's phone
                        // number in brackets.
                        if (block.getString("DriverName").equals("NaN")) {
                            driverTexts.add("Driver: Not Assign");
                        } else {
                            driverTexts.add("Driver: " + block.getString("DriverName") + " (" + block.getString("DriverPhoneNumber") + ")");
                        }

                        pickUpIds.add(block.getString("PickUpID"));
                        idProofPaths.add(block.getString("IdProof"));

                        if (colorIndex == colors.length) {
                            colorIndex = 0;
                        }

                        rowColors.add(colors[colorIndex]);
                        colorIndex++;

                    }
                    // Same rule as in the pending load: rows are redrawn only after the whole
                    // array has been read.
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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "JWT " + session.getAdminToken());
                return headers;
            }
        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10),
                0,
                1.0F));
        // Shares listRequest with the pending load, so switching tabs quickly leaves only the
        // newest list request live.
        if (listRequest != null) listRequest.cancel();
        listRequest = jsonArrayRequest;
        // Adding request to request queue
        VolleyManager.getInstance(Verifier_Pickup.this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Builds a dialog from popup_dd whose list shows the names in driverNames. A tap assigns that
     * driver to the pickup selected in the main list and closes the dialog.
     */
    public void showDriverDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Verifier_Pickup.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.popup_dd, null);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        // The dialog is shown before its views are filled; the title and adapter set below still
        // apply to the visible dialog.
        dialog.show();
        ((TextView) dialogLayout.findViewById(R.id.one)).setText("Select Driver");


        ListView list = (ListView) dialogLayout.findViewById(R.id.list);
        // If the driver list has not arrived yet or failed to load, driverNames is empty and the
        // dialog shows no rows to choose.
        list.setAdapter(driverAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject params = new JSONObject();
                try {
                    // Uses the pickup id from the last tap in the main list, not anything chosen
                    // in this dialog.
                    params.put("PickUpID", pickUpId);
                    params.put("DriverID", driverIds.get(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The request is queued before the dialog closes; its result is handled in
                // assignDriver.
                assignDriver(params);
                dialog.cancel();
            }
        });
    }

    /**
     * Fetches the drivers once, from onCreate, appending each element's ID and Name to the driver
     * lists. Nothing here clears those lists, and the driver adapter is not notified when they
     * change.
     */
    public void loadDriverList() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();
        String baseUrl = new ServerConfig().baseUrl();
        String url = baseUrl + "/ios/api/GetDriverList/1/";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                try {
                    // A JSONException ends the loop early, keeping drivers already added; each ID
                    // is added before its Name, so a missing Name leaves driverIds one longer than
                    // driverNames.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject block = response.getJSONObject(i);
                        driverIds.add(block.getString("ID"));
                        driverNames.add(block.getString("Name"));
                    }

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
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "JWT " + session.getAdminToken());
                return headers;
            }
        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10),
                0,
                1.0F));
        // Adding request to request queue
        VolleyManager.getInstance(Verifier_Pickup.this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Used as a "close" step by the toolbar back button, the home item and both success callbacks.
     * When the ID-proof image is open it only hides the image and the indicator; otherwise it
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        // Runs first in both branches, so pressing back while a list or PUT is loading also drops
        // that request.
        VolleyManager.getInstance(this).cancelAll();
        if (imageBlock.getVisibility() == View.VISIBLE) {
            imageBlock.setVisibility(View.GONE);
            progressBar.hide();
            progressBar.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Wires the views, starts the driver load, attaches the click handlers, styles the pending tab
     * as selected and loads the pending list. The tab2 listener is attached after the first
     * pending load starts, but it runs the same steps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls cancelAll on the shared VolleyManager before any view exists, so nothing this
        // screen queues below is affected.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.verifier_pickup);

        //Tool Bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar is hidden; the layout's own back view takes its place.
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
        imageBlock = (RelativeLayout) findViewById(R.id.imageblock);

         /*
        List View Setup
        */

        listView = (ListView) findViewById(R.id.list);
        // The approved adapter is attached only briefly; the pending adapter replaces it a few
        // lines down, before any data arrives.
        listView.setAdapter(approvedAdapter);
        loadDriverList();

        // Selecting a row is what makes the floating button usable: it stores the pickup id and
        // opens the ID-proof image loaded from the base URL plus the stored path.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // The indicator shown here is hidden by onBackPressed when the image is closed.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.show();
                // position indexes pickUpIds and idProofPaths in the same order the adapter used
                // to draw the row.
                pickUpId = pickUpIds.get(position);
                imageBlock.setVisibility(View.VISIBLE);
                Glide.with(Verifier_Pickup.this)
                        .load(new ServerConfig().baseUrl() + idProofPaths.get(position))
                        .into(pictureView);
            }
        });

        //Tabs

        findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tab1).setBackgroundResource(R.drawable.blue_button_simple);
                findViewById(R.id.tab2).setBackgroundResource(R.drawable.white_button_simple);
                ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_white);
                ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_gray);
                ((TextView) findViewById(R.id.text1)).setTextColor(Color.WHITE);
                ((TextView) findViewById(R.id.text2)).setTextColor(Color.parseColor("#666666"));

                isApprovedTab = true;
                listView.setAdapter(approvedAdapter);
                loadApprovedList();
            }
        });

        // Styles tab2 (pending) as selected at start; the colours and icons match what the tab2
        // listener sets.
        findViewById(R.id.tab1).setBackgroundResource(R.drawable.white_button_simple);
        findViewById(R.id.tab2).setBackgroundResource(R.drawable.blue_button_simple);
        ((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.approve_icon_gray);
        ((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.pending_icon_white);
        ((TextView) findViewById(R.id.text1)).setTextColor(Color.parseColor("#666666"));
        ((TextView) findViewById(R.id.text2)).setTextColor(Color.WHITE);
        // The flag, adapter and load must all change together; otherwise the button would act for
        // one tab while the list shows the other.
        isApprovedTab = false;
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
                isApprovedTab = false;
                listView.setAdapter(pendingAdapter);
                loadPendingList();
            }
        });

        // Acts on the last tapped row. On the approved tab it only opens the picker, and the
        // network call waits for a driver to be chosen.
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isApprovedTab) {
                    showDriverDialog();
                } else {
                    // On the pending tab a tap sends the verify at once, with no confirmation
                    // step.
                    JSONObject params = new JSONObject();
                    try {
                        params.put("PickUpID", pickUpId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    verifyPickUp(params);
                }
            }
        });
    }

    /**
     * Sends the home item through onBackPressed, and returns true for every item, so no item is
     * passed on to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return true;
    }


    /**
     * Draws pending rows from the shared lists by position; getCount uses requesterNames, so that
     * list sets how many positions are read from the others.
     */
    class PendingPickupAdapter extends BaseAdapter {

        PendingViewHolder holder;

        @Override
        public int getCount() {
            return requesterNames.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item objects or ids; everything is looked up by position in the
            // activity's lists.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Reuses recycled row views through the tagged holder; a new holder and layout are
            // made only when no view is passed in.
            if (view == null) {
                holder = new PendingViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_pickup_pending, null);

                holder.requesterNameView = (TextView) view.findViewById(R.id.one);
                holder.phoneView = (TextView) view.findViewById(R.id.two);
                holder.scheduleView = (TextView) view.findViewById(R.id.three);
                holder.extraPersonView = (TextView) view.findViewById(R.id.four);
                holder.countView = (TextView) view.findViewById(R.id.count);
                holder.colorView = view.findViewById(R.id.colorview);


                view.setTag(holder);
            } else {
                holder = (PendingViewHolder) view.getTag();
            }

            holder.requesterNameView.setText(requesterNames.get(position));

            holder.phoneView.setText("Phone No: " + phoneNumbers.get(position));

            // The listener is set again on every bind, because a recycled view would otherwise
            // still call the number of the row it showed before.
            holder.phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callPhone(phoneNumbers.get(position));
                }
            });

            holder.scheduleView.setText(scheduleTexts.get(position));
            // The schedule text, count and side strip share the row colour, which Color.parseColor
            // turns from a "#RRGGBB" string into an int.
            holder.scheduleView.setTextColor(Color.parseColor(rowColors.get(position)));

            holder.extraPersonView.setText("Extra Person: " + extraPersons.get(position));

            // Shows a 1-based row number, so position 0 shows "1".
            holder.countView.setText("" + (position + 1));
            holder.countView.setTextColor(Color.parseColor(rowColors.get(position)));
            holder.colorView.setBackgroundColor(Color.parseColor(rowColors.get(position)));


            return view;
        }

        /**
         * Caches the row's views so findViewById runs only when a row layout is first inflated.
         */
        class PendingViewHolder {
            TextView requesterNameView;
            TextView phoneView;
            TextView scheduleView;
            TextView extraPersonView;
            TextView countView;
            View colorView;
        }

    }

    /**
     * Draws approved rows in the same way, adding the verifier text and driver text that only
     * loadApprovedList fills.
     */
    class ApprovedPickupAdapter extends BaseAdapter {
        ApprovedViewHolder holder;

        @Override
        public int getCount() {
            return requesterNames.size();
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
                holder = new ApprovedViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_pickup_approved, null);

                holder.requesterNameView = (TextView) view.findViewById(R.id.one);
                holder.phoneView = (TextView) view.findViewById(R.id.two);
                holder.approvedByView = (TextView) view.findViewById(R.id.three);
                holder.driverView = (TextView) view.findViewById(R.id.four);
                holder.scheduleView = (TextView) view.findViewById(R.id.five);
                holder.countView = (TextView) view.findViewById(R.id.count);
                holder.colorView = view.findViewById(R.id.colorview);

                view.setTag(holder);
            } else {
                holder = (ApprovedViewHolder) view.getTag();
            }

            holder.requesterNameView.setText(requesterNames.get(position));

            holder.phoneView.setText("Phone No: " + phoneNumbers.get(position));

            holder.phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callPhone(phoneNumbers.get(position));
                }
            });

            // approvedByTexts and driverTexts are filled only by the approved load, so this
            // adapter relies on being attached only after that load.
            holder.approvedByView.setText(approvedByTexts.get(position));
            holder.driverView.setText(driverTexts.get(position));

            holder.scheduleView.setText(scheduleTexts.get(position));
            holder.scheduleView.setTextColor(Color.parseColor(rowColors.get(position)));
            holder.countView.setText("" + (position + 1));
            holder.countView.setTextColor(Color.parseColor(rowColors.get(position)));
            holder.colorView.setBackgroundColor(Color.parseColor(rowColors.get(position)));

            return view;
        }

        class ApprovedViewHolder {
            TextView requesterNameView;
            TextView phoneView;
            TextView approvedByView;
            TextView driverView;
            TextView scheduleView;
            TextView countView;
            View colorView;
        }
    }


    /**
     * Draws one driver name per row in the picker dialog; a row's position is the index the dialog
     * uses to read driverIds.
     */
    class DriverListAdapter extends BaseAdapter {

        DriverViewHolder holder;

        @Override
        public int getCount() {
            return driverNames.size();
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
                holder = new DriverViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_dd, null);

                holder.driverNameView = (TextView) view.findViewById(R.id.one);

                view.setTag(holder);
            } else {
                holder = (DriverViewHolder) view.getTag();
            }

            // The row text is the name only; the id stays in driverIds at the same index.
            holder.driverNameView.setText(driverNames.get(position));
            return view;
        }

        class DriverViewHolder {
            TextView driverNameView;
        }
    }

}
