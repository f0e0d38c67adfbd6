/*
 * Shows a day-by-day event schedule from the server as tabs over one list. fetchItinerary, called
 * from onCreate, requests the schedule, adds one tab per day and stores that day's JSON array in
 * dayData at the tab's index. Selecting a tab, or the first load, passes that array to
 * showItinerary. showItinerary refills four parallel lists, and ItineraryAdapter reads them by row
 * position. A tap on a row's map area opens the event's coordinates in a maps viewer, and leaving
 * through back or the layout's back view cancels queued requests first.
 */
package com.rennoro.ariwedsriya;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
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

public class Itinenary extends AppCompatActivity {
    /**
     * Parallel lists: index n in each holds the title, time, location and "lat,lng" string of row
     * n. getCount reads only titles, so all four must have the same length whenever the adapter is
     * notified.
     */
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> times = new ArrayList<>();
    ArrayList<String> locations = new ArrayList<>();
    ArrayList<String> coordinates = new ArrayList<>();

    /**
     * One JSON array of events per day, in tab order. Index i belongs to the tab at position i.
     */
    ArrayList<JSONArray> dayData = new ArrayList<>();
    ListView listView;
    ItineraryAdapter adapter = new ItineraryAdapter();
    TabLayout tabLayout;
    AVLoadingIndicatorView loadingIndicator;


    /**
     * Replaces the visible list with the entries of one day. If an entry lacks any of the four
     * keys, the loop stops there. Entries read before it stay in the lists, and the list is
     * notified either way.
     */
    public void showItinerary(JSONArray array) {

        titles.clear();
        times.clear();
        coordinates.clear();
        locations.clear();

        // Returns to the top so a newly chosen day is not shown at the previous day's scroll
        // offset.
        listView.smoothScrollToPosition(0);

        try {

            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.getJSONObject(i);
                // Every key is read before any list grows, so a missing one leaves them in step.
                String time = object.getString("Time"), location = object.getString("Location");
                // Example: Latitude 12.9 and Longitude 77.6 are stored as "12.9,77.6", which the
                // map click later puts into the query.
                String coordinate = object.getString("Latitude") + "," + object.getString("Longitude");
                titles.add(object.getString("Title"));
                times.add(time);
                locations.add(location);
                coordinates.add(coordinate);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    public void fetchItinerary() {

        // Hidden again in both the success and the error listener.
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();

        // cancelAll on the shared VolleyManager is called before this request is queued, as
        // onCreate and onBackPressed also do.
        VolleyManager.getInstance(this).cancelAll();

        JsonArrayRequest arrayRequest = new JsonArrayRequest(
                Request.Method.GET,
                new ServerConfig().baseUrl() + "/api/ItineraryList/",
                null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        loadingIndicator.hide();
                        loadingIndicator.setVisibility(View.GONE);

                        try {

                            // Expects an array of day objects, each with a "Date" label and a
                            // "Data" array of events in the shape showItinerary reads.
                            for (int i = 0; i < response.length(); i++) {

                                JSONObject object = response.getJSONObject(i);
                                JSONArray data = object.getJSONArray("Data");

                                // Adds one tab per element, labelled with its "Date". The listener
                                // is set again on every pass. showItinerary looks up dayData with
                                // tab.getPosition(), so dayData must grow in step with the tabs.
                                tabLayout = (TabLayout) findViewById(R.id.tab_layout);
                                tabLayout.addTab(tabLayout.newTab().setText(object.getString("Date")));
                                tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                    @Override
                                    public void onTabSelected(TabLayout.Tab tab) {
                                        showItinerary(dayData.get(tab.getPosition()));
                                    }

                                    @Override
                                    public void onTabUnselected(TabLayout.Tab tab) {

                                    }

                                    @Override
                                    public void onTabReselected(TabLayout.Tab tab) {

                                    }
                                });

                                // "Data" is read before the tab is added, so a day without it
                                // adds no tab and ends the loop.
                                dayData.add(data);
                            }

                            // The tab listener is only attached after the first tab has been
                            // added, so day 0 is not shown by a tab event and is loaded here
                            // directly. An empty response leaves the list empty.
                            if (dayData.size() != 0) {
                                showItinerary(dayData.get(0));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On a failed or timed-out request no tabs are added and the list stays
                        // empty.
                        loadingIndicator.hide();
                        loadingIndicator.setVisibility(View.GONE);
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/json; charset=utf-8");

                return headers;
            }
        };

        // Volley's DefaultRetryPolicy takes the timeout in milliseconds (10 s gives 10000), then
        // the retry count and the backoff multiplier. Zero retries means a single attempt that
        // fails after 10 seconds.
        arrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(10),
                0,
                1f));

        VolleyManager.getInstance(this).addToRequestQueue(arrayRequest);
    }

    @Override
    public void onBackPressed() {

        // Queued requests are cancelled before leaving. The layout's back view and the home menu
        // item both route through here.
        VolleyManager.getInstance(this).cancelAll();

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.itinenary);

        // The up arrow is enabled but the action bar is hidden, so the layout's own back view
        // stands in for it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Itinenary.this.onBackPressed();
            }
        });

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);

        // Runs after listView and loadingIndicator are assigned, because fetchItinerary and
        // showItinerary use both.
        fetchItinerary();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns true for every item, including ones not matched above.
        return true;
    }

    /**
     * Binds rows from the four parallel lists by position. No item object or stable id is
     * provided, and rows are built only in getView.
     */
    class ItineraryAdapter extends BaseAdapter {

        class ItineraryViewHolder {

            TextView titleView;
            TextView timeView;
            TextView venueView;
            LinearLayout mapLayout;
        }

        /**
         * Holder of the row bound most recently. It is shared across getView calls and reassigned
         * on each one.
         */
        ItineraryAdapter.ItineraryViewHolder holder;

        @Override
        public int getCount() {

            return titles.size();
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
        public View getView(final int position, View v, ViewGroup parent) {

            // A row view is inflated only when no recycled view is passed. Recycled views carry
            // their holder in the tag.
            if (v == null) {

                holder = new ItineraryAdapter.ItineraryViewHolder();
                v = getLayoutInflater().inflate(R.layout.block_itinenary, null);
                holder.titleView = (TextView) v.findViewById(R.id.one);
                holder.timeView = (TextView) v.findViewById(R.id.two);
                holder.venueView = (TextView) v.findViewById(R.id.four);
                holder.mapLayout = (LinearLayout) v.findViewById(R.id.five);
                v.setTag(holder);

            } else {

                holder = (ItineraryAdapter.ItineraryViewHolder) v.getTag();
            }

            holder.titleView.setText(titles.get(position));
            holder.timeView.setText("at " + times.get(position));
            holder.venueView.setText("Venue: " + locations.get(position));

            // The listener is replaced on every bind so that it captures this row's position, not
            // the one a recycled view was first built for.
            holder.mapLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Example: coordinate "12.9,77.6" with location "Hall" gives a query of
                    // loc:12.9,77.6 (Hall) after the maps prefix. ACTION_VIEW hands it to
                    // whichever app handles that address.
                    final String labeledUri = "http://maps.google.com/maps?q=loc:" + coordinates.get(position) + " (" + locations.get(position) + ")";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(labeledUri));
                    startActivity(intent);
                }
            });

            return v;
        }
    }
}
