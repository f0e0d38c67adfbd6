/*
 * Lets a logged-in guest send a service request on behalf of a name picked from the party's extra
 * members. On start, the member names are fetched with the saved token into guestNames, which
 * backs the adapter shown in the picker dialog. Choosing a name fills the requestedby field. The
 * send button needs both a message and that name before it posts the request, and a success reply
 * shows a dialog that returns to MainActivity.
 */
package com.rennoro.ariwedsriya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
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

public class Request_Service extends AppCompatActivity {
    PrefsManager sessionManager;
    AVLoadingIndicatorView loadingIndicator;

    /**
     * Filled only by loadGuestList and read by the adapter and the picker's click handler, so list
     * positions match indexes here.
     */
    ArrayList<String> guestNames = new ArrayList<>();

    /**
     * Created once and reused by every picker dialog, so names that arrive while a picker is open
     * still reach it.
     */
    GuestListAdapter guestAdapter = new GuestListAdapter();

    /**
     * Shows res in a dialog that only OK can dismiss; OK opens MainActivity and finishes this
     * screen.
     */
    public void showSentDialog(String res) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Request_Service.this);
        final View dialogView = getLayoutInflater().inflate(R.layout.success, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        TextView text = (TextView) dialogView.findViewById(R.id.text);
        text.setText(res);
        final AlertDialog dialog = dialogBuilder.create();
        dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    public void sendRequest(JSONObject request) {
        // Shown for the duration of the call and hidden again in both handlers.
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();
        final ServerConfig serverConfig = new ServerConfig();
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, serverConfig.baseUrl() + "/api/CreateRequestServiceByGuest/", request,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loadingIndicator.hide();
                        loadingIndicator.setVisibility(View.GONE);
                        try {
                            // Any other message only hides the indicator.
                            if (response.getString("message").equals("success")) {
                                showSentDialog("Your REQUEST has successfully received..");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingIndicator.hide();
                loadingIndicator.setVisibility(View.GONE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("Content-Type", "application/json");
                // Reads the token from PrefsManager each time the headers are built.
                headerParams.put("Authorization", "JWT " + sessionManager.getToken());
                return headerParams;
            }
        };
        // A 10-second timeout with no retries.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(objectRequest);
    }

    class GuestListAdapter extends BaseAdapter {

        /**
         * Shared across getView calls; only the holder of the row currently being bound is
         * meaningful.
         */
        ViewHolder holder;

        @Override
        public int getCount() {
            return guestNames.size();
        }

        @Override
        public Object getItem(int i) {
            // No item object or id is exposed; the picker's click handler reads guestNames by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A row view is inflated only when the list has none to recycle; recycled views carry
            // their holder in the tag.
            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_dd, null);
                holder.nameLabel = (TextView) view.findViewById(R.id.one);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.nameLabel.setText(guestNames.get(i));
            return view;
        }

        class ViewHolder {
            TextView nameLabel;
        }
    }

    /**
     * Opens a dialog listing guestNames; a tap writes that name into the activity's requestedby
     * field and closes the dialog. The list is empty if the names have not arrived yet.
     */
    public void showGuestPicker() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Request_Service.this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.popup_dd, null);
        dialogBuilder.setView(dialogLayout);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        ListView guestsList = (ListView) dialogLayout.findViewById(R.id.list);
        guestsList.setAdapter(guestAdapter);
        guestsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looked up on the activity layout, not the dialog, since requestedby lives on the
                // main screen.
                TextView requestedByField = (TextView) findViewById(R.id.requestedby);
                requestedByField.setText(guestNames.get(position));
                dialog.cancel();
            }
        });
    }

    public void loadGuestList() {
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();
        final ServerConfig serverConfig = new ServerConfig();
        JsonArrayRequest arrayRequest = new JsonArrayRequest(Request.Method.GET, serverConfig.baseUrl() + "/api/GuestRsvpExtraMemberList/"
                , null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                loadingIndicator.hide();
                loadingIndicator.setVisibility(View.GONE);
                try {
                    // Each entry appends its "Name" without clearing earlier names; a malformed
                    // entry ends the loop but keeps the names added before it.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject guest = response.getJSONObject(i);
                        guestNames.add(guest.getString("Name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The picker may already show the list.
                guestAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingIndicator.hide();
                loadingIndicator.setVisibility(View.GONE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<>();
                // Set on a GET that carries no body.
                headerParams.put("Content-Type", "application/json; charset=utf-8");
                headerParams.put("Authorization", "JWT " + sessionManager.getToken());
                return headerParams;
            }
        };
        arrayRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(arrayRequest);
    }


    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(this).cancelAll();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancels queued requests through VolleyManager before this screen issues its own.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.request);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sessionManager = new PrefsManager(this);
        loadingIndicator = findViewById(R.id.progressBar);

        // Started at creation, before any picker can be opened.
        loadGuestList();

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = ((EditText) findViewById(R.id.message)).getText().toString(),
                        requestedBy = ((TextView) findViewById(R.id.requestedby)).getText().toString();
                // An empty message only gets an error, and nothing is sent.
                if (TextUtils.isEmpty(message))
                    ((EditText) findViewById(R.id.message)).setError("Empty");
                else {
                    // With no requester chosen yet, the picker opens instead of sending; the user
                    // taps send again after choosing.
                    if (TextUtils.isEmpty(requestedBy))
                        showGuestPicker();
                    else {
                        JSONObject object = new JSONObject();
                        try {
                            // Body and RequestedName are the keys the request endpoint receives.
                            object.put("Body", message);
                            object.put("RequestedName", requestedBy);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendRequest(object);
                    }
                }
            }
        });
        findViewById(R.id.requestedby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGuestPicker();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so the event counts as handled even when it is not home.
        return true;
    }
}
