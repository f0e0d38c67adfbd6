/*
 * Shows an admin one hotel's rooms as a grid five rooms wide and lets the admin add a room of a
 * chosen type. onCreate reads the hotel id and name from the intent extras, binds RoomAdapter to
 * the list, and starts two GET requests: one for the hotel's rooms and one for the room types.
 * Rooms are dealt round-robin into five sets of parallel lists (number, type, occupied, people
 * count), so list row r is built from index r of each set. The type picker writes the type label
 * and selectedTypeId from the type lists. The add button checks the form, posts the room, and
 * reloads the rooms on success. Every request sends the admin token in a JWT Authorization header,
 * waits 10 seconds with no retry, and goes through the VolleyManager queue, which is cancelled on
 * create and on back.
 */
package com.rennoro.ariwedsriya;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class Admin_Hotel_Details extends AppCompatActivity {

    /**
     * Each field is assigned in onCreate; the request methods use loadingIndicator, sessionManager
     * and extras, so those must be set before the requests run.
     */
    ListView listView;
    AVLoadingIndicatorView loadingIndicator;
    PrefsManager sessionManager;
    Bundle extras;

    /**
     * The lists with the same digit form one column and stay index-aligned: column k holds
     * response items k-1, k+4, k+9 and so on. loadRooms clears all twenty lists together and fills
     * them together.
     */
    ArrayList<String> roomTypes1 = new ArrayList<>();
    ArrayList<String> roomTypes2 = new ArrayList<>();
    ArrayList<String> roomTypes3 = new ArrayList<>();
    ArrayList<String> roomTypes4 = new ArrayList<>();
    ArrayList<String> roomTypes5 = new ArrayList<>();

    ArrayList<String> roomNumbers1 = new ArrayList<>();
    ArrayList<String> roomNumbers2 = new ArrayList<>();
    ArrayList<String> roomNumbers3 = new ArrayList<>();
    ArrayList<String> roomNumbers4 = new ArrayList<>();
    ArrayList<String> roomNumbers5 = new ArrayList<>();

    ArrayList<Boolean> occupied1 = new ArrayList<>();
    ArrayList<Boolean> occupied2 = new ArrayList<>();
    ArrayList<Boolean> occupied3 = new ArrayList<>();
    ArrayList<Boolean> occupied4 = new ArrayList<>();
    ArrayList<Boolean> occupied5 = new ArrayList<>();

    ArrayList<String> peopleCounts1 = new ArrayList<>();
    ArrayList<String> peopleCounts2 = new ArrayList<>();
    ArrayList<String> peopleCounts3 = new ArrayList<>();
    ArrayList<String> peopleCounts4 = new ArrayList<>();
    ArrayList<String> peopleCounts5 = new ArrayList<>();

    /**
     * These two lists are parallel, so a picker position indexes both. They are only appended to,
     * never cleared, and this class fills them only from the onCreate call.
     */
    ArrayList<String> roomTypeIds = new ArrayList<>();
    ArrayList<String> roomTypeNames = new ArrayList<>();

    RoomAdapter roomAdapter = new RoomAdapter();
    RoomTypeAdapter typeAdapter = new RoomTypeAdapter();

    /**
     * Stays empty until a type is picked and is sent as TypeID. The add button checks the type
     * label's text rather than this field.
     */
    String selectedTypeId = "";

    /**
     * Empties the grid, shows the spinner and fetches the hotel's rooms. A success fills the five
     * columns; a failure hides the spinner and leaves the grid empty.
     */
    public void loadRooms(String hotelId) {
        roomNumbers1.clear();
        roomNumbers2.clear();
        roomNumbers3.clear();
        roomNumbers4.clear();
        roomNumbers5.clear();

        roomTypes1.clear();
        roomTypes2.clear();
        roomTypes3.clear();
        roomTypes4.clear();
        roomTypes5.clear();

        occupied1.clear();
        occupied2.clear();
        occupied3.clear();
        occupied4.clear();
        occupied5.clear();

        peopleCounts1.clear();
        peopleCounts2.clear();
        peopleCounts3.clear();
        peopleCounts4.clear();
        peopleCounts5.clear();
        // Notifies right after clearing, so the list never asks the adapter for rows whose lists
        // are now empty.
        roomAdapter.notifyDataSetChanged();

        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();

        // The list is fetched again on every call, so all twenty column lists are emptied first,
        // and the list told. Without that, reloading after an add would append the same rooms a
        // second time.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl() + "/ios/api/GetRoomByHotel/" + hotelId + "/1/", null, new Response.Listener<JSONArray>() {
            // Runs on the main thread through Volley, so the lists and the adapter can be changed
            // here directly.
            @Override
            public void onResponse(JSONArray response) {
                loadingIndicator.hide();
                loadingIndicator.setVisibility(View.GONE);
                // Example with 12 rooms: column 1 gets items 0, 5 and 10, column 2 gets 1, 6 and
                // 11, column 3 gets 2 and 7, column 4 gets 3 and 8, and column 5 gets 4 and 9.
                // That gives three rows, and the last row fills only columns 1 and 2.
                try {
                    // Rooms are spread over five columns, five rooms per list row
                    for (int i = 0; i < response.length(); i = i + 5) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        roomNumbers1.add(jsonObject.getString("RoomNumber"));
                        roomTypes1.add(jsonObject.getString("Type"));
                        occupied1.add(jsonObject.getBoolean("IsOccupied"));
                        peopleCounts1.add(jsonObject.getString("PeopleCount"));
                    }
                    for (int i = 1; i < response.length(); i = i + 5) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        roomNumbers2.add(jsonObject.getString("RoomNumber"));
                        roomTypes2.add(jsonObject.getString("Type"));
                        occupied2.add(jsonObject.getBoolean("IsOccupied"));
                        peopleCounts2.add(jsonObject.getString("PeopleCount"));
                    }
                    for (int i = 2; i < response.length(); i = i + 5) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        roomNumbers3.add(jsonObject.getString("RoomNumber"));
                        roomTypes3.add(jsonObject.getString("Type"));
                        occupied3.add(jsonObject.getBoolean("IsOccupied"));
                        peopleCounts3.add(jsonObject.getString("PeopleCount"));
                    }
                    for (int i = 3; i < response.length(); i = i + 5) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        roomNumbers4.add(jsonObject.getString("RoomNumber"));
                        roomTypes4.add(jsonObject.getString("Type"));
                        occupied4.add(jsonObject.getBoolean("IsOccupied"));
                        peopleCounts4.add(jsonObject.getString("PeopleCount"));
                    }
                    for (int i = 4; i < response.length(); i = i + 5) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        roomNumbers5.add(jsonObject.getString("RoomNumber"));
                        roomTypes5.add(jsonObject.getString("Type"));
                        occupied5.add(jsonObject.getBoolean("IsOccupied"));
                        peopleCounts5.add(jsonObject.getString("PeopleCount"));
                    }

                    roomAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    // If any item lacks one of the four fields, the getter throws and the
                    // remaining loops and the notify below are skipped. The columns are then left
                    // partly filled.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingIndicator.hide();
                loadingIndicator.setVisibility(View.GONE);
                // The lists were cleared before the request, so after a failure the grid stays
                // empty.
                Toast.makeText(getApplicationContext(), "Loading Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "JWT " + sessionManager.getAdminToken());
                return headers;
            }
        };

        // 10 000 ms timeout, zero retries and a backoff multiplier of 1. A slow or failed request
        // reports once to the error listener.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Posts one new room. A success reply empties the room and type fields and runs loadRooms
     * again, which rebuilds the whole grid so the new room appears in its place.
     */
    public void addRoom(JSONObject postData) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, new ServerConfig().baseUrl() + "/ios/api/AddRoomToHotel/", postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only an exact "success" message clears the form and reloads. Any other
                    // reply, and a failed request, leave the form and the list as they were.
                    if (response.getString("message").equals("success")) {
                        ((EditText) findViewById(R.id.room)).setText("");
                        ((TextView) findViewById(R.id.type)).setText("");
                        // The hotel id is read again from the intent extras, so the reload fetches
                        // the same hotel the screen opened with.
                        loadRooms(extras.getString("hotelid"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The form keeps its input after a failure, so the admin can press add again.
                Toast.makeText(getApplicationContext(), "Add Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "JWT " + sessionManager.getAdminToken());
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fetches every room type once for the picker. It shows no spinner, and its error listener is
     * empty, so a failure only leaves the picker with no rows.
     */
    public void loadRoomTypes() {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl() + "/ios/api/RoomTypeList/", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        roomTypeIds.add(jsonObject.getString("ID"));
                        roomTypeNames.add(jsonObject.getString("Type"));
                    }
                    // typeAdapter may already be bound to an open picker list, and this refresh
                    // shows the types that arrived.
                    typeAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "JWT " + sessionManager.getAdminToken());
                return headers;
            }
        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Opens a dialog that lists the room types through the shared typeAdapter. Tapping a row
     * copies that type's name and id to the form and closes the dialog.
     */
    public void showTypePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Admin_Hotel_Details.this);
        View view = getLayoutInflater().inflate(R.layout.popup_dd, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        ((TextView) view.findViewById(R.id.one)).setText("Select Room Type");
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(typeAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) findViewById(R.id.type)).setText(roomTypeNames.get(position));
                selectedTypeId = roomTypeIds.get(position);
                dialog.cancel();
            }
        });
    }

    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(this).cancelAll();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.admin_hotel_details);

        // Home-as-up is enabled, but the bar is then hidden, so the layout's own back view is what
        // the user taps.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.progressBar);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.title)).setText(extras.getString("hotelname"));

        sessionManager = new PrefsManager(this);

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(roomAdapter);
        loadRooms(extras.getString("hotelid"));

        loadRoomTypes();

        findViewById(R.id.type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePicker();
            }
        });

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is checked first, then the room number. Only when both are filled is a
                // post built.
                if (TextUtils.isEmpty(((TextView) findViewById(R.id.type)).getText().toString())) {
                    Snackbar.make(v, "Select Room Type", Snackbar.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(((TextView) findViewById(R.id.room)).getText().toString())) {
                    ((EditText) findViewById(R.id.room)).setError("Empty!");
                    // Marks the empty room field and moves focus to it; nothing is sent.
                    findViewById(R.id.room).requestFocus();
                } else {
                    JSONObject postData = new JSONObject();
                    try {
                        // OrganizerID is always the string "1". The new room is always sent as not
                        // occupied.
                        postData.put("OrganizerID", "1");
                        postData.put("HotelID", extras.getString("hotelid"));
                        postData.put("RoomNumber", ((EditText) findViewById(R.id.room)).getText().toString());
                        postData.put("IsOccupied", false);
                        postData.put("TypeID", selectedTypeId);
                    } catch (JSONException e) {
                        // A put failure is only logged, and addRoom still runs with whatever keys
                        // were put before it.
                        e.printStackTrace();
                    }
                    addRoom(postData);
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
        // Returns true for every item, so all menu selections count as handled here.
        return true;
    }


    /**
     * Feeds the type picker: one row per type id, with text from roomTypeNames. getItem and
     * getItemId are never used for the choice; the click handler works from the position alone.
     */
    class RoomTypeAdapter extends BaseAdapter {

        /**
         * One holder field is reused across calls; getView sets it again from the row's tag before
         * any use.
         */
        TypeViewHolder holder;

        class TypeViewHolder {
            TextView label;
        }

        @Override
        public int getCount() {
            return roomTypeIds.size();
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
        public View getView(final int position, View v, ViewGroup parent) {
            // A fresh row is inflated and tagged with its holder. A recycled row gives back the
            // holder it was tagged with.
            if (v == null) {
                holder = new TypeViewHolder();
                v = getLayoutInflater().inflate(R.layout.block_dd, null);
                holder.label = (TextView) v.findViewById(R.id.one);
                v.setTag(holder);
            } else {
                holder = (TypeViewHolder) v.getTag();
            }

            // Relies on roomTypeNames being at least as long as roomTypeIds, which holds because
            // loadRoomTypes adds to both in the same step.
            holder.label.setText(roomTypeNames.get(position));

            return v;
        }
    }

    /**
     * Draws one grid row per index of column 1. Each row has five boxes, and box k shows entry r
     * of column k.
     */
    class RoomAdapter extends BaseAdapter {

        RoomViewHolder holder;

        class RoomViewHolder {
            TextView typeText1, typeText2, typeText3, typeText4, typeText5;
            TextView roomText1, roomText2, roomText3, roomText4, roomText5;
            TextView peopleText1, peopleText2, peopleText3, peopleText4, peopleText5;
            RelativeLayout boxLayout1, boxLayout2, boxLayout3, boxLayout4, boxLayout5;
        }

        @Override
        public int getCount() {
            // Column 1 takes the first item of every group of five, so its size is the row count,
            // the number of rooms divided by five and rounded up; 12 rooms give 3 rows. No other
            // column is longer.
            return roomNumbers1.size();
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
        public View getView(final int position, View v, ViewGroup parent) {
            // The holder caches the twenty views of one row so a recycled row needs no fresh
            // lookups.
            if (v == null) {
                holder = new RoomViewHolder();
                v = getLayoutInflater().inflate(R.layout.block_hotel_number, null);
                holder.typeText1 = (TextView) v.findViewById(R.id.one);
                holder.typeText2 = (TextView) v.findViewById(R.id.two);
                holder.typeText3 = (TextView) v.findViewById(R.id.three);
                holder.typeText4 = (TextView) v.findViewById(R.id.four);
                holder.typeText5 = (TextView) v.findViewById(R.id.five);

                holder.roomText1 = (TextView) v.findViewById(R.id.c1);
                holder.roomText2 = (TextView) v.findViewById(R.id.c2);
                holder.roomText3 = (TextView) v.findViewById(R.id.c3);
                holder.roomText4 = (TextView) v.findViewById(R.id.c4);
                holder.roomText5 = (TextView) v.findViewById(R.id.c5);

                holder.peopleText1 = (TextView) v.findViewById(R.id.p1);
                holder.peopleText2 = (TextView) v.findViewById(R.id.p2);
                holder.peopleText3 = (TextView) v.findViewById(R.id.p3);
                holder.peopleText4 = (TextView) v.findViewById(R.id.p4);
                holder.peopleText5 = (TextView) v.findViewById(R.id.p5);

                holder.boxLayout1 = (RelativeLayout) v.findViewById(R.id.box1);
                holder.boxLayout2 = (RelativeLayout) v.findViewById(R.id.box2);
                holder.boxLayout3 = (RelativeLayout) v.findViewById(R.id.box3);
                holder.boxLayout4 = (RelativeLayout) v.findViewById(R.id.box4);
                holder.boxLayout5 = (RelativeLayout) v.findViewById(R.id.box5);

                v.setTag(holder);
            } else {
                holder = (RoomViewHolder) v.getTag();
            }

            // Column 1 needs no range check, since position is always below its size, and its box
            // is never hidden.
            holder.typeText1.setText(roomTypes1.get(position));
            holder.roomText1.setText(roomNumbers1.get(position));
            holder.peopleText1.setText(peopleCounts1.get(position));
            // Orange when the room is occupied, green otherwise; the same rule holds in every
            // column.
            if (occupied1.get(position)) {
                holder.boxLayout1.setBackgroundResource(R.drawable.lightorange_rectangle);
            } else {
                holder.boxLayout1.setBackgroundResource(R.drawable.lightgreen_rectangle);
            }
            // Columns 2 to 5 can be one shorter than column 1 in the last row. These checks keep
            // the get calls in range, and hide a column with no room, so a reused row shows no
            // earlier room there.
            holder.boxLayout2.setVisibility(position < roomNumbers2.size() ? View.VISIBLE : View.INVISIBLE);
            // Setting the background and texts only when in range keeps the get calls valid.
            // INVISIBLE, not GONE, keeps the empty box's space, so the boxes still line up with
            // the rows above.
            if (position < roomNumbers2.size()) {
                if (occupied2.get(position)) {
                    holder.boxLayout2.setBackgroundResource(R.drawable.lightorange_rectangle);
                } else {
                    holder.boxLayout2.setBackgroundResource(R.drawable.lightgreen_rectangle);
                }
                holder.typeText2.setText(roomTypes2.get(position));
                holder.roomText2.setText(roomNumbers2.get(position));
                holder.peopleText2.setText(peopleCounts2.get(position));
            }
            holder.boxLayout3.setVisibility(position < roomNumbers3.size() ? View.VISIBLE : View.INVISIBLE);
            if (position < roomNumbers3.size()) {
                if (occupied3.get(position)) {
                    holder.boxLayout3.setBackgroundResource(R.drawable.lightorange_rectangle);
                } else {
                    holder.boxLayout3.setBackgroundResource(R.drawable.lightgreen_rectangle);
                }
                holder.typeText3.setText(roomTypes3.get(position));
                holder.roomText3.setText(roomNumbers3.get(position));
                holder.peopleText3.setText(peopleCounts3.get(position));
            }
            holder.boxLayout4.setVisibility(position < roomNumbers4.size() ? View.VISIBLE : View.INVISIBLE);
            if (position < roomNumbers4.size()) {
                if (occupied4.get(position)) {
                    holder.boxLayout4.setBackgroundResource(R.drawable.lightorange_rectangle);
                } else {
                    holder.boxLayout4.setBackgroundResource(R.drawable.lightgreen_rectangle);
                }
                holder.typeText4.setText(roomTypes4.get(position));
                holder.roomText4.setText(roomNumbers4.get(position));
                holder.peopleText4.setText(peopleCounts4.get(position));
            }
            holder.boxLayout5.setVisibility(position < roomNumbers5.size() ? View.VISIBLE : View.INVISIBLE);
            if (position < roomNumbers5.size()) {
                if (occupied5.get(position)) {
                    holder.boxLayout5.setBackgroundResource(R.drawable.lightorange_rectangle);
                } else {
                    holder.boxLayout5.setBackgroundResource(R.drawable.lightgreen_rectangle);
                }
                holder.typeText5.setText(roomTypes5.get(position));
                holder.roomText5.setText(roomNumbers5.get(position));
                holder.peopleText5.setText(peopleCounts5.get(position));
            }

            // The same row view may be handed back later for another position, so each call sets
            // every box's visibility again, not just the texts.
            return v;
        }
    }
}
