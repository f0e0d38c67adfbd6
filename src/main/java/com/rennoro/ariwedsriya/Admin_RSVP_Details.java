/*
 * Shows one RSVP record passed in as a JSON string under the intent extra "object", and lets an
 * admin verify it when the extra "approve" is "pending". bindDetails parses the record once in
 * onCreate: it shows the name and phone number, loads the ID proof image from the server base URL
 * plus the record's path, and lists the extra members with a row colour that cycles through the
 * palette. The verify button PUTs the stored RsvpID and goes back to the previous screen when the
 * server replies with "success".
 */
package com.rennoro.ariwedsriya;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.jsibbold.zoomage.ZoomageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Admin_RSVP_Details extends AppCompatActivity {

    /**
     * Member row colours are taken in order and wrap after all ten are used.
     */
    String[] colors = new String[]{"#b41c69", "#4A148C", "#6200EA", "#004D40", "#311B92", "#1B5E20", "#827717", "#F57F17", "#BF360C", "#3E2723"};
    PrefsManager session;

    /**
     * Parallel to guestColors; index i of each describes the same extra member.
     */
    ArrayList<String> guestNames = new ArrayList<>();
    ArrayList<String> guestColors = new ArrayList<>();

    GuestAdapter guestAdapter = new GuestAdapter();

    /**
     * Set by bindDetails and read by the verify button. It stays "" if parsing fails before RsvpID
     * is read.
     */
    String rsvpId = "";

    /**
     * Runs on the main thread from onCreate. A missing key throws, and the catch then only logs
     * it, so any fields shown before that point stay and the rest are left blank.
     */
    public void bindDetails(String rawJson) {
        try {
            JSONObject object = new JSONObject(rawJson);
            rsvpId = object.getString("RsvpID");
            ((TextView) findViewById(R.id.nam)).setText(object.getString("Name") + "\n" + object.getString("PhoneNumber"));
            // IdProof is a path appended to the server base URL. Glide loads it asynchronously
            // into the zoomable view, so the image may appear after onCreate returns.
            Glide.with(Admin_RSVP_Details.this).load(new ServerConfig().baseUrl() + object.getString("IdProof")).into((ZoomageView) findViewById(R.id.myZoomageView));
            JSONArray extraMembers = object.getJSONArray("ExtraMemberDetail");
            int selectColor = 0;
            for (int i = 0; i < extraMembers.length(); i++) {
                JSONObject currentMember = extraMembers.getJSONObject(i);
                // A member whose PhoneNumber is JSON null shows only a name. Otherwise the number
                // goes on a second line.
                if (currentMember.isNull("PhoneNumber")) {
                    guestNames.add(currentMember.getString("Name"));
                } else {
                    guestNames.add(currentMember.getString("Name") + "\n" + currentMember.getString("PhoneNumber"));
                }
                // Wraps the colour index. With 12 members, the 11th and 12th take colors[0] and
                // colors[1].
                if (selectColor == colors.length)
                    selectColor = 0;
                guestColors.add(colors[selectColor]);
                selectColor++;
            }
            guestAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a PUT with body {"RsvpID": id}. Only a "success" message leaves the screen, and an
     * error response leaves it unchanged, with a message.
     */
    public void verifyRsvp(JSONObject object) {
        String url = new ServerConfig().baseUrl() + "/api/VerifyRsvpForGuestUser/";
        // The JSON object passed in is the request body, and the reply must be a JSON object.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply with any other message leaves the screen as it is. A reply with no
                    // "message" key throws and is only logged.
                    if (response.getString("message").equals("success")) {
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Verify Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "JWT " + session.getAdminToken());
                return params;
            }
        };
        // Sets a 10,000 ms timeout and no retries, so one failed attempt shows the toast.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyManager.getInstance(Admin_RSVP_Details.this).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        // Cancels every queued request, including an unfinished verify, before leaving.
        VolleyManager.getInstance(Admin_RSVP_Details.this).cancelAll();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(Admin_RSVP_Details.this).cancelAll();
        setContentView(R.layout.admin_rsvp_dedails);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        AVLoadingIndicatorView progressBar = (AVLoadingIndicatorView) findViewById(R.id.progressBar);
        progressBar.show();
        // Both extras must be present: a missing bundle or missing "approve" would make this line
        // throw.
        Bundle bundle = getIntent().getExtras();
        // The verify button is only made visible for pending records. Its click handler is
        // attached either way.
        if (bundle.getString("approve").equals("pending")) {
            findViewById(R.id.fab).setVisibility(View.VISIBLE);
        }
        // Must be created before any verify call, because the request headers read the admin token
        // from it.
        session = new PrefsManager(this);

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(guestAdapter);
        // Parsing and binding happen right here, so the progress indicator is shown only for this
        // call.
        bindDetails(bundle.getString("object"));
        progressBar.hide();
        // Builds {"RsvpID": rsvpId} from the id saved by bindDetails.
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject object = new JSONObject();
                try {
                    object.put("RsvpID", rsvpId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                verifyRsvp(object);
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
     * Row view for extra members. Its count follows guestNames, and getItem and getItemId return
     * placeholder values.
     */
    class GuestAdapter extends BaseAdapter {
        GuestHolder holder;

        @Override
        public int getCount() {
            return guestNames.size();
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                holder = new GuestHolder();
                view = getLayoutInflater().inflate(R.layout.block_rsvp_name, null);
                holder.name = (TextView) view.findViewById(R.id.one);
                holder.count = (TextView) view.findViewById(R.id.count);
                holder.colorView = view.findViewById(R.id.colorview);
                holder.dustImage = (ImageView) view.findViewById(R.id.dust);
                view.setTag(holder);
            } else {
                holder = (GuestHolder) view.getTag();
            }
            holder.name.setText(guestNames.get(position));
            holder.count.setText((position + 1) + "");
            holder.count.setTextColor(Color.parseColor(guestColors.get(position)));
            holder.colorView.setBackgroundColor(Color.parseColor(guestColors.get(position)));
            // The dust icon in the shared row layout is hidden on every row, so this list offers
            // no delete action.
            holder.dustImage.setVisibility(View.GONE);
            return view;
        }

        class GuestHolder {
            TextView name, count;
            View colorView;
            ImageView dustImage;
        }
    }
}
