/*
 * Lets a verifier pair a hotel room with an RSVP. onCreate starts two loads, hotels and RSVPs,
 * through loadList, and onList appends each response to its pair of parallel lists. Picking a
 * hotel through showPicker and picked calls loadRooms, which empties the room lists and fetches
 * that hotel's rooms. The assign button checks all three selections and then calls assignRoom.
 * Every request goes through send, and each response or error hides the shared progress bar.
 */
package com.rennoro.ariwedsriya;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts a verified RSVP's party into a free room: the verifier picks a hotel, one of its rooms
 * that is not occupied, and an RSVP that answered yes, then assigns them. The server then marks
 * the room occupied with the RSVP's person count.
 */
public class Verifier_Hotel_Assign extends AppCompatActivity {

    PrefsManager session;
    AVLoadingIndicatorView progressBar;

    // Each pair of lists is parallel: the label shown in the picker and the id sent.
    ArrayList<String> hotelNames = new ArrayList<>();
    ArrayList<String> hotelIds = new ArrayList<>();
    ArrayList<String> roomLabels = new ArrayList<>();
    ArrayList<String> roomIds = new ArrayList<>();
    ArrayList<String> rsvpLabels = new ArrayList<>();
    ArrayList<String> rsvpIds = new ArrayList<>();

    String selectedHotelId;
    String selectedRoomId;
    String selectedRsvpId;

    /**
     * Shows the progress bar and queues the request with one 10-second try.
     */
    void send(Request<?> request) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();
        // With zero retries the backoff multiplier of 1 never comes into play, so a slow server
        // fails once after ten seconds.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * The token is read from PrefsManager each time Volley asks for headers, so every request
     * carries the current admin token after the "JWT " prefix.
     */
    Map<String, String> staffHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Authorization", "JWT " + session.getAdminToken());
        return headers;
    }

    /**
     * Shared by both list loads: a failed load only hides the bar and leaves that list's pickers
     * empty, with no message and no retry.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressBar.hide();
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * GETs a list with the staff token; list ("hotels", "rooms" or "rsvps") tells onList where
     * its items go.
     */
    void loadList(final String path, final String list) {
        // The anonymous subclass overrides getHeaders so the GET carries the staff token as well
        // as the URL.
        send(new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl() + path, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                try {
                    // onList appends while it reads, so if an item fails to parse, the items
                    // before it stay in the lists and the rest are lost.
                    onList(list, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return staffHeaders();
            }
        });
    }

    /**
     * Each object is routed by the list tag, and any tag other than "hotels" or "rooms" is treated
     * as RSVPs. Labels come out as "201 (Single)" for a room and "Name (3)" for an RSVP with
     * PersonCount 3. optBoolean returns false when "Yes" is missing, so such RSVPs are skipped.
     */
    void onList(String list, JSONArray response) throws JSONException {
        for (int i = 0; i < response.length(); i++) {
            JSONObject object = response.getJSONObject(i);
            if (list.equals("hotels")) {
                hotelIds.add(object.getString("HotelID"));
                hotelNames.add(object.getString("Name"));
            } else if (list.equals("rooms")) {
                // Only free rooms can take a party.
                if (!object.getBoolean("IsOccupied")) {
                    roomIds.add(object.getString("RoomID"));
                    roomLabels.add(object.getString("RoomNumber") + " (" + object.getString("Type") + ")");
                }
            } else if (object.optBoolean("Yes")) {
                // Only a party that is coming needs a room.
                rsvpIds.add(object.getString("RsvpID"));
                rsvpLabels.add(object.getString("Name") + " (" + object.getString("PersonCount") + ")");
            }
        }
    }

    /**
     * The room lists, selection and label are cleared before the fetch, so a room id from the
     * previous hotel can never go out with the new hotel id. Until the response arrives, the room
     * picker is empty.
     */
    public void loadRooms(String hotelId) {
        roomIds.clear();
        roomLabels.clear();
        selectedRoomId = null;
        ((TextView) findViewById(R.id.room)).setText("");
        // The path takes the hotel id followed by a fixed "/1/" segment.
        loadList("/ios/api/GetRoomByHotel/" + hotelId + "/1/", "rooms");
    }

    /**
     * Only reached after onCreate's assign button has found all three selected ids non-null.
     */
    public void assignRoom() {
        JSONObject params = new JSONObject();
        try {
            params.put("HotelID", selectedHotelId);
            params.put("RoomID", selectedRoomId);
            params.put("RsvpID", selectedRsvpId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(new JsonObjectRequest(Request.Method.POST, new ServerConfig().baseUrl() + "/ios/api/AssignRoomToRsvp/", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                // optString gives "" when "message" is missing, so any other reply just hides the
                // bar, shows nothing and keeps the selections.
                if ("success".equals(response.optString("message"))) {
                    Snackbar.make(findViewById(R.id.assign), "Room Assigned", Snackbar.LENGTH_SHORT).show();
                    // The room is now occupied, so the hotel's free rooms are fetched again.
                    loadRooms(selectedHotelId);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.assign), "Assign Failed", Snackbar.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return staffHeaders();
            }
        });
    }

    /**
     * Opens popup_dd listing labels; a tap calls picked with the field's view id and position.
     */
    public void showPicker(final int field, String title, ArrayList<String> labels) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.popup_dd, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        ((TextView) view.findViewById(R.id.one)).setText(title);
        ListView list = (ListView) view.findViewById(R.id.list);
        // The adapter shows the labels in list order, so a tapped position indexes the matching id
        // list directly.
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.block_dd, R.id.one, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                picked(field, position);
                dialog.cancel();
            }
        });
    }

    /**
     * The field id chooses which pair of lists the position is read from, and any id other than
     * hotel or room is taken as the RSVP picker. Picking a hotel always reloads its rooms, even
     * when it is the same hotel again.
     */
    void picked(int field, int position) {
        if (field == R.id.hotel) {
            selectedHotelId = hotelIds.get(position);
            ((TextView) findViewById(R.id.hotel)).setText(hotelNames.get(position));
            loadRooms(selectedHotelId);
        } else if (field == R.id.room) {
            selectedRoomId = roomIds.get(position);
            ((TextView) findViewById(R.id.room)).setText(roomLabels.get(position));
        } else {
            selectedRsvpId = rsvpIds.get(position);
            ((TextView) findViewById(R.id.rsvp)).setText(rsvpLabels.get(position));
        }
    }

    @Override
    public void onBackPressed() {
        // Whatever the shared VolleyManager still has queued is cancelled before the screen
        // closes.
        VolleyManager.getInstance(this).cancelAll();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancels requests queued before this screen starts, so only this screen's loads are in
        // the queue.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.verifier_hotel_assign);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar is hidden, so the layout's own back view calls onBackPressed instead of
        // the up arrow.
        getSupportActionBar().hide();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        session = new PrefsManager(this);
        progressBar = (AVLoadingIndicatorView) findViewById(R.id.progressBar);

        // The two loads run at the same time and each fills only its own lists.
        loadList("/api/ListHotel/", "hotels");
        loadList("/api/RSVPVerifiedListForVerifier/", "rsvps");

        findViewById(R.id.hotel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(R.id.hotel, "Select Hotel", hotelNames);
            }
        });
        findViewById(R.id.room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(R.id.room, "Select Room", roomLabels);
            }
        });
        findViewById(R.id.rsvp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(R.id.rsvp, "Select RSVP", rsvpLabels);
            }
        });

        findViewById(R.id.assign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in pick order, so the Snackbar names the first selection still
                // missing.
                if (selectedHotelId == null) {
                    Snackbar.make(v, "Select Hotel", Snackbar.LENGTH_SHORT).show();
                } else if (selectedRoomId == null) {
                    Snackbar.make(v, "Select Room", Snackbar.LENGTH_SHORT).show();
                } else if (selectedRsvpId == null) {
                    Snackbar.make(v, "Select RSVP", Snackbar.LENGTH_SHORT).show();
                } else {
                    assignRoom();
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
        // Every menu item is reported as handled, not only home.
        return true;
    }
}
