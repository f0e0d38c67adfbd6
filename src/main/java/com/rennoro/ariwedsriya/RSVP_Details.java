/*
 * Shows a guest's RSVP reply with the extra members attached to it, and lets the guest remove a
 * member, add one or change the plan. loadRsvpDetails fetches the RSVP with the session's JWT
 * token and fills the heading text plus three parallel lists of names, ids and row colors that
 * RsvpNameAdapter reads by position. Tapping a row opens a confirm dialog that sends that row's id
 * to deleteExtraMember, which reloads the list after a success reply. The add and change buttons
 * open other screens with the RSVP id or the heading text and close this one.
 */
package com.rennoro.ariwedsriya;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSVP_Details extends AppCompatActivity{
    PrefsManager session;
    /**
     * Ten row colors, used in turn by loadRsvpDetails; each must be a form Color.parseColor
     * accepts.
     */
    String[] colors = { "#b41c69", "#4A148C", "#6200EA", "#004D40",
            "#311B92","#1B5E20","#827717","#F57F17","#BF360C","#3E2723" };
    /**
     * names, rowColors and ids are parallel: index i in each describes the same extra member, and
     * the adapter reads all three by position.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> rowColors = new ArrayList<>();
    ArrayList<String> ids = new ArrayList<>();
    /**
     * Set from the details reply and passed to RSVP_Extra; it is null until that reply arrives.
     */
    String rsvpId;
    /**
     * The details request in flight. A reload cancels it, so an older reply adds no rows.
     */
    JsonObjectRequest detailsRequest;

    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(RSVP_Details.this).cancelAll();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancels requests left from the previous screen before this one queues its own.
        VolleyManager.getInstance(RSVP_Details.this).cancelAll();
        setContentView(R.layout.rsvp_dedails);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        session = new PrefsManager(RSVP_Details.this);
        ListView listView = (ListView) findViewById(R.id.list);
        // adapter is a field initialized when the activity is constructed, so it already exists
        // here although it is declared further down.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ids shares positions with the adapter's rows, so the tapped row's id is the one
                // offered for deletion.
                showDeleteDialog(ids.get(position));
            }
        });
        loadRsvpDetails();
        findViewById(R.id.addperson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),RSVP_Extra.class);
                // If tapped before the details reply arrives, this extra carries null.
                intent.putExtra("id",rsvpId);
                startActivity(intent);
                // finish removes this screen, so the next one is not stacked on top of it.
                finish();
            }
        });
        findViewById(R.id.changeplan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),RSVP_Update.class);
                // Passes the heading text as displayed, which for a No reply is the whole farewell
                // message rather than just the name.
                intent.putExtra("name",((TextView)findViewById(R.id.nam)).getText().toString());
                startActivity(intent);
                finish();
            }
        });
    }

    public void showDeleteDialog(final String id){
        AlertDialog.Builder builder = new AlertDialog.Builder(RSVP_Details.this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.popup_delete, null);
        builder.setView(dialogView);
        // Cancelable, so Back or a tap outside closes the dialog with no delete.
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialogView.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("ID",id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog closes at once; the list changes only when the delete reply arrives.
                deleteExtraMember(jsonObject);
                dialog.cancel();
            }
        });
        dialogView.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public void deleteExtraMember(final JSONObject jsonObject){
        // The delete goes as a PUT to the delete endpoint, with the same JWT header as the other
        // calls.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, new ServerConfig().baseUrl() +"/api/DeleteExtraMemberFromRsvp/", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The list reloads only after a confirmed delete. Other messages
                            // leave it unchanged, and errors say so.
                            if(response.getString("message").equals("success")){
                                loadRsvpDetails();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Delete Failed!", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "JWT "+session.getToken());
                return headers;
            }
        };
        // Zero retries, so a delete that times out is not sent twice.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(10),
                0,
                1f));
        VolleyManager.getInstance(RSVP_Details.this).addToRequestQueue(jsonRequest);
    }

    /**
     * Clears the three lists and the list view before requesting, and cancels the request still in
     * flight, so a reload never duplicates rows.
     */
    public void loadRsvpDetails(){
        rowColors.clear();
        ids.clear();
        names.clear();
        adapter.notifyDataSetChanged();
        if (detailsRequest != null) detailsRequest.cancel();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, new ServerConfig().baseUrl() +"/api/GuestRsvpDetail/", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Read before the branches; a missing key throws and skips everything
                            // after it in this block.
                            rsvpId = response.getString("RsvpID");
                            // Only a Yes reply shows the add-person button and the bare name; the
                            // other branches leave the button as the layout sets it.
                            if(response.getBoolean("Yes")){
                                findViewById(R.id.addperson).setVisibility(View.VISIBLE);
                                ((TextView)findViewById(R.id.nam)).setText(response.getString("Name"));
                            }else if(response.getBoolean("No")){
                                ((TextView)findViewById(R.id.nam)).setText("Dear "+response.getString("Name")
                                        +",\n\n\nThank you for your kind response, we will miss you.");
                            }else {
                                ((TextView)findViewById(R.id.nam)).setText("Dear "+response.getString("Name")
                                        +",\n\n\nThank you for your kind response, we will miss you.");
                            }
                            JSONArray extraArray = response.getJSONArray("ExtraDetails");
                            int extraSize = extraArray.length();
                            // j walks the palette separately from i and wraps at its end, so each
                            // row gets the color at i modulo 10.
                            int j = 0;
                            for(int i = 0;i<extraSize;i++){
                                JSONObject jsonObject = extraArray.getJSONObject(i);
                                // The three lists grow together in each pass, keeping them the
                                // same length for the adapter.
                                names.add(jsonObject.getString("Name"));
                                ids.add(jsonObject.getString("Id"));
                                // Cycle through the palette
                                if(j==colors.length){
                                    j = 0;
                                }
                                rowColors.add(colors[j]);
                                j++;
                            }
                            // The list view refreshes here, after all three lists are filled.
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // On an error the lists stay as cleared above, so the list shows no rows.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "JWT "+session.getToken());
                return headers;
            }
        };
        // Kept so the next call to this method can cancel it before queuing another.
        detailsRequest = jsonRequest;
        // No retry policy is set on this request, so Volley's default applies.
        VolleyManager.getInstance(RSVP_Details.this).addToRequestQueue(jsonRequest);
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

    RsvpNameAdapter adapter = new RsvpNameAdapter();
    class RsvpNameAdapter extends BaseAdapter {
        /**
         * A shared scratch field; each row keeps its own holder in its tag, and this field only
         * points at the row being bound.
         */
        ViewHolder holder;
        public int getCount() {
            // The row count follows names; rowColors and ids are read at the same positions, which
            // the load loop keeps valid by filling all three together.
            return names.size();
        }

        public Object getItem(int position) {
            // Rows are looked up by position in the lists rather than through getItem or
            // getItemId.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled view already has its holder in its tag, so inflation and view lookups
            // happen only for new rows.
            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_rsvp_name, null);
                holder.nameView = (TextView) view.findViewById(R.id.one);
                holder.countView = (TextView) view.findViewById(R.id.count);
                holder.colorView = view.findViewById(R.id.colorview);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.nameView.setText(names.get(position));
            // Row numbers are one-based, so position 0 shows "1".
            holder.countView.setText("" + (position + 1));
            // The same color goes on the number and the side block, so a row's number matches its
            // stripe.
            holder.countView.setTextColor(Color.parseColor(rowColors.get(position)));
            holder.colorView.setBackgroundColor(Color.parseColor(rowColors.get(position)));
            return view;
        }

        class ViewHolder {
            TextView nameView,countView;
            View colorView;
        }
    }
}
