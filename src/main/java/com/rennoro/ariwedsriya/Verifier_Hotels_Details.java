/*
 * Shows the rooms of one hotel as a grid five rooms wide, after the user picks the hotel from a
 * dialog. On create it fetches the hotel list once into hotelNames and hotelIds; the picker dialog
 * lists those names and, on a tap, stores the matching id and calls loadRooms. loadRooms empties
 * the twenty room lists, fetches that hotel's rooms and deals them round-robin into five columns,
 * which RoomAdapter draws one row per five rooms, orange when occupied and green otherwise. Both
 * requests hide the loading indicator on success or on error and send the admin token in their
 * headers.
 */
package com.rennoro.ariwedsriya;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class Verifier_Hotels_Details extends AppCompatActivity {

    ListView listView;
    PrefsManager prefs;

    /**
     * Shown while a request is pending and hidden again by both the success and the error listener
     * of each request.
     */
    AVLoadingIndicatorView loadingIndicator;

    @Override
    public void onBackPressed(){
        // Asks VolleyManager to cancel all requests before the default back handling closes the
        // screen.
        VolleyManager.getInstance(this).cancelAll();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.verifier_hotels_details);

        // The action bar is hidden, so the on-screen back view is the visible way back; the Up
        // handler in onOptionsItemSelected still routes to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must be assigned before loadHotels, which shows the indicator straight away.
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.progressBar);
        prefs=new PrefsManager(this);

        // The request runs asynchronously and its listener runs later, so wiring the list and
        // picker below can follow this call.
        loadHotels();


        listView = (ListView) findViewById(R.id.list);
        // The adapter reads the room lists directly, so it starts with zero rows until a hotel is
        // picked.
        listView.setAdapter(roomAdapter);
        TextView selectBox = (TextView) findViewById(R.id.hotel);
        selectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHotelPicker();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Reports every item as handled, including ones other than Up.
        return true;
    }

    public void showHotelPicker()
    {
        // A new dialog is built on each call, so the hotel list it shows is whatever hotelNames
        // holds at that moment.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.popup_dd, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        TextView title = (TextView) view.findViewById(R.id.one);
        title.setText("Select Hotel");
        ListView occupation = (ListView) view.findViewById(R.id.list);
        occupation.setAdapter(hotelAdapter);
        occupation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Position i indexes hotelNames and hotelIds together, because both lists are filled
            // in the same loop in the same order.
            public void onItemClick(AdapterView<?> parent, View v, final int i, long id) {
                TextView hotelName = (TextView) findViewById(R.id.hotel);
                hotelName.setText(hotelNames.get(i));
                selectedHotelId=hotelIds.get(i);
                loadRooms(hotelIds.get(i));
                // Dismisses the picker after loadRooms has started, so the room grid is already
                // cleared when the dialog closes.
                dialog.cancel();
            }
        });
    }


    /**
     * Lists the entries of typeNames one per row; getItem and getItemId return placeholders, so
     * callers work with the position only.
     */
    class TypeAdapter extends BaseAdapter {

        /**
         * One holder per adapter, reassigned on every getView call to the one tagged on the row
         * being bound.
         */
        TypeAdapter.ViewHolder holder;

        @Override
        public int getCount() {
            return typeNames.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {

            // A new row is inflated only when the list has none to reuse; a reused row carries its
            // holder as its tag, so lookups by id happen once per row.
            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_dd, null);
                holder.label=(TextView) view.findViewById(R.id.one);
                view.setTag(holder);
            } else {
                holder = (TypeAdapter.ViewHolder) view.getTag();
            }

            holder.label.setText(typeNames.get(i));

            return view;
        }

        class ViewHolder {
            TextView label;
        }
    }

    /**
     * Backs the picker dialog: one row per entry in hotelNames, with the position as the only key,
     * since getItem and getItemId return placeholders.
     */
    class HotelAdapter extends BaseAdapter {

        HotelAdapter.ViewHolder holder;

        @Override
        public int getCount() {
            return hotelNames.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_dd, null);
                holder.label=(TextView) view.findViewById(R.id.one);
                view.setTag(holder);
            } else {
                holder = (HotelAdapter.ViewHolder) view.getTag();
            }

            holder.label.setText(hotelNames.get(i));

            return view;
        }

        class ViewHolder {
            TextView label;
        }
    }

    /**
     * The adapters read the activity's lists directly rather than holding copies, so refreshing
     * them means changing those lists and then calling notifyDataSetChanged.
     */
    RoomAdapter roomAdapter = new RoomAdapter();
    HotelAdapter hotelAdapter = new HotelAdapter();
    TypeAdapter typeAdapter = new TypeAdapter();

    /**
     * Five columns of rooms: column c holds the response elements at c, c+5, c+10 and so on.
     * Within one column, the number, type, occupied and people-count lists line up by row index.
     */
    ArrayList<String> roomNumbers0 = new ArrayList<>();
    ArrayList<String> roomNumbers1 = new ArrayList<>();
    ArrayList<String> roomNumbers2 = new ArrayList<>();
    ArrayList<String> roomNumbers3 = new ArrayList<>();
    ArrayList<String> roomNumbers4 = new ArrayList<>();

    ArrayList<String> roomTypes0 = new ArrayList<>();
    ArrayList<String> roomTypes1 = new ArrayList<>();
    ArrayList<String> roomTypes2 = new ArrayList<>();
    ArrayList<String> roomTypes3 = new ArrayList<>();
    ArrayList<String> roomTypes4 = new ArrayList<>();

    ArrayList<Boolean> occupied0 = new ArrayList<>();
    ArrayList<Boolean> occupied1 = new ArrayList<>();
    ArrayList<Boolean> occupied2 = new ArrayList<>();
    ArrayList<Boolean> occupied3 = new ArrayList<>();
    ArrayList<Boolean> occupied4 = new ArrayList<>();

    ArrayList<String> peopleCounts0 = new ArrayList<>();
    ArrayList<String> peopleCounts1 = new ArrayList<>();
    ArrayList<String> peopleCounts2 = new ArrayList<>();
    ArrayList<String> peopleCounts3 = new ArrayList<>();
    ArrayList<String> peopleCounts4 = new ArrayList<>();

    /**
     * Source list that TypeAdapter draws from.
     */
    ArrayList<String> typeNames = new ArrayList<>();

    String selectedHotelName = "";
    /**
     * Set from the picker to the id at the tapped position.
     */
    String selectedHotelId = "";
    String selectedType = "";
    String selectedRoomNumber = "";
    // The room request in flight. Picking another hotel cancels it, so an earlier hotel's answer
    // is never added to the rooms of the hotel now picked.
    JsonArrayRequest roomRequest;

    /**
     * Draws one grid row for each entry of column 0; a row i shows the rooms at response indices
     * 5i to 5i+4.
     */
    class RoomAdapter extends BaseAdapter {

        RoomAdapter.ViewHolder holder;

        @Override
        public int getCount() {
            // Column 0 is never shorter than any other column, so its size is the row count. With
            // 7 rooms, column 0 holds indices 0 and 5, which gives 2 rows.
            return roomNumbers0.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_hotel_number, null);
                holder.typeView0=(TextView) view.findViewById(R.id.one);
                holder.typeView1=(TextView) view.findViewById(R.id.two);
                holder.typeView2=(TextView) view.findViewById(R.id.three);
                holder.typeView3=(TextView) view.findViewById(R.id.four);
                holder.typeView4=(TextView) view.findViewById(R.id.five);
                holder.numberView0=(TextView) view.findViewById(R.id.c1);
                holder.numberView1=(TextView) view.findViewById(R.id.c2);
                holder.numberView2=(TextView) view.findViewById(R.id.c3);
                holder.numberView3=(TextView) view.findViewById(R.id.c4);
                holder.numberView4=(TextView) view.findViewById(R.id.c5);
                holder.peopleView0=(TextView) view.findViewById(R.id.p1);
                holder.peopleView1=(TextView) view.findViewById(R.id.p2);
                holder.peopleView2=(TextView) view.findViewById(R.id.p3);
                holder.peopleView3=(TextView) view.findViewById(R.id.p4);
                holder.peopleView4=(TextView) view.findViewById(R.id.p5);
                holder.box0=(RelativeLayout) view.findViewById(R.id.box1);
                holder.box1=(RelativeLayout) view.findViewById(R.id.box2);
                holder.box2=(RelativeLayout) view.findViewById(R.id.box3);
                holder.box3=(RelativeLayout) view.findViewById(R.id.box4);
                holder.box4=(RelativeLayout) view.findViewById(R.id.box5);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.typeView0.setText(roomTypes0.get(i));
            holder.numberView0.setText(roomNumbers0.get(i));
            holder.peopleView0.setText(peopleCounts0.get(i));
            // Column 0 has an entry for every row, so it is drawn without a size check.
            if(occupied0.get(i))
                holder.box0.setBackgroundResource(R.drawable.lightorange_rectangle);
            else
                holder.box0.setBackgroundResource(R.drawable.lightgreen_rectangle);

            // Columns 1 to 4 can be one short in the last row, so they are filled only while i is
            // inside their size, and otherwise hidden, so a reused row shows no earlier room there.
            // With 12 rooms, row 2 shows only columns 0 and 1.
            holder.box1.setVisibility(i<roomNumbers1.size() ? View.VISIBLE : View.INVISIBLE);
            if(i<roomNumbers1.size()) {
                if (occupied1.get(i))
                    holder.box1.setBackgroundResource(R.drawable.lightorange_rectangle);
                else
                    holder.box1.setBackgroundResource(R.drawable.lightgreen_rectangle);
                holder.typeView1.setText(roomTypes1.get(i));
                holder.numberView1.setText(roomNumbers1.get(i));
                holder.peopleView1.setText(peopleCounts1.get(i));
            }

            holder.box2.setVisibility(i<roomNumbers2.size() ? View.VISIBLE : View.INVISIBLE);
            if(i<roomNumbers2.size()) {
                if (occupied2.get(i))
                    holder.box2.setBackgroundResource(R.drawable.lightorange_rectangle);
                else
                    holder.box2.setBackgroundResource(R.drawable.lightgreen_rectangle);
                holder.typeView2.setText(roomTypes2.get(i));
                holder.numberView2.setText(roomNumbers2.get(i));
                holder.peopleView2.setText(peopleCounts2.get(i));
            }

            holder.box3.setVisibility(i<roomNumbers3.size() ? View.VISIBLE : View.INVISIBLE);
            if(i<roomNumbers3.size()) {
                if (occupied3.get(i))
                    holder.box3.setBackgroundResource(R.drawable.lightorange_rectangle);
                else
                    holder.box3.setBackgroundResource(R.drawable.lightgreen_rectangle);
                holder.typeView3.setText(roomTypes3.get(i));
                holder.numberView3.setText(roomNumbers3.get(i));
                holder.peopleView3.setText(peopleCounts3.get(i));
            }

            holder.box4.setVisibility(i<roomNumbers4.size() ? View.VISIBLE : View.INVISIBLE);
            if(i<roomNumbers4.size()) {
                if (occupied4.get(i))
                    holder.box4.setBackgroundResource(R.drawable.lightorange_rectangle);
                else
                    holder.box4.setBackgroundResource(R.drawable.lightgreen_rectangle);
                holder.typeView4.setText(roomTypes4.get(i));
                holder.numberView4.setText(roomNumbers4.get(i));
                holder.peopleView4.setText(peopleCounts4.get(i));
            }
            return view;
        }

        class ViewHolder {
            TextView typeView0, typeView1, typeView2, typeView3, typeView4;
            TextView numberView0, numberView1, numberView2, numberView3, numberView4;
            RelativeLayout box0, box1, box2, box3, box4;
            TextView peopleView0, peopleView1, peopleView2, peopleView3, peopleView4;
        }
    }

    public void loadRooms(String hotelId)
    {
        // Clears every list before the request goes out, so rows from the previously picked hotel
        // are not shown while the new hotel's rooms load.
        roomNumbers0.clear();
        roomNumbers1.clear();
        roomNumbers2.clear();
        roomNumbers3.clear();
        roomNumbers4.clear();

        roomTypes0.clear();
        roomTypes1.clear();
        roomTypes2.clear();
        roomTypes3.clear();
        roomTypes4.clear();

        occupied0.clear();
        occupied1.clear();
        occupied2.clear();
        occupied3.clear();
        occupied4.clear();

        peopleCounts0.clear();
        peopleCounts1.clear();
        peopleCounts2.clear();
        peopleCounts3.clear();
        peopleCounts4.clear();
        // Tells the list that the row count is now zero before any new rooms arrive.
        roomAdapter.notifyDataSetChanged();

        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();

        // A GET with no body. The hotel id goes into the path ahead of a fixed "/1/" segment.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                (Request.Method.GET, new ServerConfig().baseUrl() + "/ios/api/GetRoomByHotel/" + hotelId + "/1/", null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        loadingIndicator.hide();
                        loadingIndicator.setVisibility(View.GONE);
                        try {

                            // Deals the rooms round-robin: with 7 rooms, column 0 gets indices 0
                            // and 5, column 1 gets 1 and 6, and columns 2 to 4 get 2, 3 and 4 in
                            // row 0 only.
                            for(int i=0;i<response.length();i=i+5)
                            {
                                JSONObject jsonObject = response.getJSONObject(i);
                                roomNumbers0.add(jsonObject.getString("RoomNumber"));
                                roomTypes0.add(jsonObject.getString("Type"));
                                occupied0.add(jsonObject.getBoolean("IsOccupied"));
                                peopleCounts0.add(jsonObject.getString("PeopleCount"));
                            }

                            for(int i=1;i<response.length();i=i+5)
                            {
                                JSONObject jsonObject = response.getJSONObject(i);
                                roomNumbers1.add(jsonObject.getString("RoomNumber"));
                                roomTypes1.add(jsonObject.getString("Type"));
                                occupied1.add(jsonObject.getBoolean("IsOccupied"));
                                peopleCounts1.add(jsonObject.getString("PeopleCount"));
                            }

                            for(int i=2;i<response.length();i=i+5)
                            {
                                JSONObject jsonObject = response.getJSONObject(i);
                                roomNumbers2.add(jsonObject.getString("RoomNumber"));
                                roomTypes2.add(jsonObject.getString("Type"));
                                occupied2.add(jsonObject.getBoolean("IsOccupied"));
                                peopleCounts2.add(jsonObject.getString("PeopleCount"));
                            }

                            for(int i=3;i<response.length();i=i+5)
                            {
                                JSONObject jsonObject = response.getJSONObject(i);
                                roomNumbers3.add(jsonObject.getString("RoomNumber"));
                                roomTypes3.add(jsonObject.getString("Type"));
                                occupied3.add(jsonObject.getBoolean("IsOccupied"));
                                peopleCounts3.add(jsonObject.getString("PeopleCount"));
                            }

                            for(int i=4;i<response.length();i=i+5)
                            {
                                JSONObject jsonObject = response.getJSONObject(i);
                                roomNumbers4.add(jsonObject.getString("RoomNumber"));
                                roomTypes4.add(jsonObject.getString("Type"));
                                occupied4.add(jsonObject.getBoolean("IsOccupied"));
                                peopleCounts4.add(jsonObject.getString("PeopleCount"));
                            }

                            // The grid is refreshed once, after all five columns are filled.
                            roomAdapter.notifyDataSetChanged();


                        } catch (JSONException e) {
                            // A missing or mistyped field stops the filling at that element, and
                            // the refresh above is then skipped.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On a failed request the lists stay empty from the clearing step, so the
                        // grid shows no rooms.
                        loadingIndicator.hide();
                        loadingIndicator.setVisibility(View.GONE);
                    }
                })

        {
            // Headers are built fresh for each request and carry the admin token with a "JWT "
            // prefix.
            @Override
            public Map<String, String> getHeaders() {

                Map<String,String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "JWT "+prefs.getAdminToken());

                return headers;
            }

        };

        int socketTimeout = (int) TimeUnit.SECONDS.toMillis(10);
        // A 10-second timeout with zero retries and a backoff multiplier of 1, so each request is
        // tried only once.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 0, 1);
        jsonArrayRequest.setRetryPolicy(retryPolicy);

        if(roomRequest!=null) roomRequest.cancel();
        roomRequest=jsonArrayRequest;
        // The cancel above runs before the new request is stored and queued, so only the most
        // recent room request can deliver results.
        VolleyManager.getInstance(this).addToRequestQueue(jsonArrayRequest);

    }

    /**
     * Parallel lists in server order: position i in the picker maps to hotelNames.get(i) and
     * hotelIds.get(i).
     */
    ArrayList<String> hotelNames = new ArrayList<>();
    ArrayList<String> hotelIds = new ArrayList<>();

    /**
     * Called once from onCreate; the response adds to hotelNames and hotelIds without clearing
     * them first.
     */
    public void loadHotels()
    {
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                (Request.Method.GET, new ServerConfig().baseUrl() + "/api/ListHotel/", null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        loadingIndicator.hide();
                        loadingIndicator.setVisibility(View.GONE);
                        try {

                            // No adapter is notified here, because the picker dialog reads the
                            // lists when it is opened.
                            for(int i=0;i<response.length();i++)
                            {
                                JSONObject jsonObject = response.getJSONObject(i);
                                hotelIds.add(jsonObject.getString("HotelID"));
                                hotelNames.add(jsonObject.getString("Name"));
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
                })

        {
            // Same headers as the room request: a JSON content type and the admin token with a
            // "JWT " prefix.
            @Override
            public Map<String, String> getHeaders() {

                Map<String,String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "JWT "+prefs.getAdminToken());

                return headers;
            }

        };

        int socketTimeout = (int) TimeUnit.SECONDS.toMillis(10);
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 0, 1);
        jsonArrayRequest.setRetryPolicy(retryPolicy);

        // This request is not stored, so picking a hotel does not cancel it.
        VolleyManager.getInstance(this).addToRequestQueue(jsonArrayRequest);

    }
}
