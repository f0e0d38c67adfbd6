/*
 * Lets a signed-in guest create or reschedule a pick-up request, made of an arrival date and time
 * and a departure date and time. onCreate wires date and time pickers that write formatted text
 * into four TextViews, and the register button reads those texts back into a JSON body. A
 * PrefsManager flag chooses the path: when it is set, loadRequest first fills the fields and the
 * stored PickUpID from the server, and register sends a PUT through updateRequest; otherwise
 * submitRequest sends a POST. A success reply opens a dialog whose OK sets that flag and returns
 * to MainActivity.
 */
package com.rennoro.ariwedsriya;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session, the id of the stored request and the loader are shared by onCreate, the three
 * network calls and the success dialog.
 */
public class PickUp extends AppCompatActivity{
    PrefsManager session;
    /**
     * Filled only by a successful loadRequest reply and sent back as PickUpID in an update; until
     * then it keeps this empty default.
     */
    String pickUpId = "";
    AVLoadingIndicatorView loader;
    @Override
    public void onBackPressed() {
        // Cancels pending requests through the shared VolleyManager before the screen closes, so a
        // late reply does not reach this screen's listeners.
        VolleyManager.getInstance(PickUp.this).cancelAll();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancels at start too, so requests queued by the previous screen are dropped before this
        // one queues its own.
        VolleyManager.getInstance(PickUp.this).cancelAll();
        setContentView(R.layout.pickup);
        // The action bar is hidden on the next lines, so the back view and the home case in
        // onOptionsItemSelected both route to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new PrefsManager(PickUp.this);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Must be bound before loadRequest below, which shows this indicator at once and would
        // otherwise touch a null field.
        loader = (AVLoadingIndicatorView)findViewById(R.id.progressBar) ;
        // The flag is set by the success dialog's OK button, so a guest who has already sent a
        // request gets it loaded for editing and the button relabeled.
        if(session.isPickupEnabled()){
            loadRequest();
            ((Button)findViewById(R.id.register)).setText("Update");
        }
        findViewById(R.id.time1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both time buttons share pickTime; only the TextView that receives the result
                // differs.
                pickTime((TextView)findViewById(R.id.intime));
            }
        });
        findViewById(R.id.time2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime((TextView)findViewById(R.id.outtime));
            }
        });
        findViewById(R.id.sdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date view is both the tap target and the place the chosen date is written.
                pickDate((TextView)findViewById(R.id.sdate));
            }
        });
        findViewById(R.id.edate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end date uses its own picker, whose lowest day is the 16th instead of the
                // 12th.
                pickEndDate((TextView)findViewById(R.id.edate));
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String intime = ((TextView)findViewById(R.id.intime)).getText().toString();
                String outime = ((TextView)findViewById(R.id.outtime)).getText().toString();
                String startdate = ((TextView)findViewById(R.id.sdate)).getText().toString();
                String endate = ((TextView)findViewById(R.id.edate)).getText().toString();
                // Only the two times are checked here; the two date texts go into the body as they
                // stand, empty or not.
                if (TextUtils.isEmpty(intime)) {
                    Snackbar.make(v, "Select In Time", Snackbar.LENGTH_SHORT).show();

                } else if (TextUtils.isEmpty(outime)) {
                    Snackbar.make(v, "Select Out Time", Snackbar.LENGTH_SHORT).show();

                }else if(session.isPickupEnabled()){
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ComeDate",startdate);
                        jsonObject.put("ComeTime",intime);
                        jsonObject.put("GoDate",endate);
                        jsonObject.put("GoTime",outime);
                        // Holds the id from loadRequest, or the empty default if that reply has
                        // not arrived or could not be parsed.
                        jsonObject.put("PickUpID",pickUpId);
                        updateRequest(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    // A new request carries no PickUpID; the server's reply message decides
                    // whether success is shown.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ComeDate",startdate);
                        jsonObject.put("ComeTime",intime);
                        jsonObject.put("GoDate",endate);
                        jsonObject.put("GoTime",outime);
                        submitRequest(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }
        });

    }

    public void showSuccessDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(PickUp.this);
        LayoutInflater inflater = getLayoutInflater();
        // The inflated layout supplies the message text view and the OK button looked up below.
        final View dialogView = inflater.inflate(R.layout.success, null);
        builder.setView(dialogView);
        // Not cancelable, so OK is the only way to close it, and the pick-up flag below is always
        // set once success is shown.
        builder.setCancelable(false);
        ((TextView)dialogView.findViewById(R.id.text)).setText(message);
        final AlertDialog dialog = builder.create();
        dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the pick-up as sent so the next visit loads it and updates it instead of
                // creating a new one.
                session.enablePickup();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                dialog.cancel();
                // finish removes this form, so Back from MainActivity does not return to it.
                finish();
            }
        });
        dialog.show();
    }

    public void pickDate(final TextView textView){
        // Only the current year is used, as the picker's starting year; month and day start at
        // February 12.
        Calendar mcurrentDate = Calendar.getInstance();
        int mYear = mcurrentDate.get(Calendar.YEAR);

        // The picker's min and max bounds limit which days can be chosen.
        DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // DatePicker months are zero-based, so February arrives as 1 and becomes 2
                        // here.
                        selectedmonth = selectedmonth + 1;
                        String sm = "" + selectedmonth;
                        String sd = "" + selectedday;
                        // Pads to two digits, for example month 2 and day 5 give "02" and "05".
                        if (selectedmonth < 10) {
                            sm = "0" + selectedmonth;
                        }
                        if (selectedday < 10) {
                            sd = "0" + selectedday;
                        }
                        // Force year 2018, month February (unless January) and a day no earlier than the 12th
                        if (selectedmonth != 1) {
                            sm = "02";
                        }
                        if (selectedday < 12) {
                            sd = "12";
                        }
                        if (selectedyear != 2018) {
                            selectedyear = 2018;
                        }
                        // Example: picking 14 February in any year gives month 2, so sm becomes
                        // "02", day 14 stays, the year becomes 2018, and "2018-02-14" goes to
                        // formatDisplayDate.
                        textView.setText(new DateUtils().formatDisplayDate(selectedyear + "-" + sm + "-" + sd));
                    }
                }, mYear, Calendar.FEBRUARY, 12);
        // These bounds come from DateUtils and limit the calendar; the clamps in onDateSet act on
        // the values the callback receives.
        mDatePicker.getDatePicker().setMinDate(new DateUtils().getFeb12Millis());
        mDatePicker.getDatePicker().setMaxDate(new DateUtils().getFeb17Millis());
        mDatePicker.show();
    }

    public void pickEndDate(final TextView textView){
        Calendar mcurrentDate = Calendar.getInstance();
        int mYear = mcurrentDate.get(Calendar.YEAR);

        DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                // Months are zero-based here as well, so the same plus-one shift applies.
                selectedmonth = selectedmonth + 1;
                String sm = "" + selectedmonth;
                String sd = "" + selectedday;
                if (selectedmonth < 10) {
                    sm = "0" + selectedmonth;
                }
                if (selectedday < 10) {
                    sd = "0" + selectedday;
                }
                // Force year 2018, month February (unless January) and a day no earlier than the 16th
                if (selectedmonth != 1) {
                    sm = "02";
                }
                // Example: a pick of 10 February keeps "02" as the month but raises the day to
                // "16", giving "2018-02-16".
                if (selectedday < 16) {
                    sd = "16";
                }
                if (selectedyear != 2018) {
                    selectedyear = 2018;
                }
                textView.setText(new DateUtils().formatDisplayDate(selectedyear + "-" + sm + "-" + sd));
            }
        }, mYear, Calendar.FEBRUARY, 16);
        // Bounds come from DateUtils, as in pickDate, but with the end-date getters.
        mDatePicker.getDatePicker().setMinDate(new DateUtils().getFeb16Millis());
        mDatePicker.getDatePicker().setMaxDate(new DateUtils().getFeb21Millis());
        mDatePicker.show();
    }

    public void pickTime(final TextView textView){
        final Calendar c = Calendar.getInstance();
        // The dialog opens at the current hour and minute.
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        TimePickerDialog mTimePicker = new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // hourOfDay is 0 to 23 even though the dialog shows AM and PM, because the last
                // constructor argument is false.
                String min = "" + minute;
                String hour = "" + hourOfDay;
                if (minute < 10) {
                    min = "0" + minute;
                }
                if (hourOfDay < 10) {
                    hour = "0" + hourOfDay;
                }

                // Example: 9:05 PM arrives as 21 and 5, becomes "21:05", and formatTime12h renders
                // it in 12-hour form.
                textView.setText(new DateUtils().formatTime12h(hour + ":" + min));
            }

        }, mHour, mMinute, false);
        mTimePicker.show();
    }

    public void loadRequest(){
        // The loader is hidden again in both listeners, so it clears whether the GET succeeds or
        // fails.
        loader.setVisibility(View.VISIBLE);
        loader.show();
        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, new ServerConfig().baseUrl() +"/api/RequestedPickUpByGuest/", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        loader.hide();
                        loader.setVisibility(View.GONE);
                        try {
                            // Only the first array element is used; an empty array throws
                            // JSONException, which is caught and leaves the fields and pickUpId as
                            // they were.
                            JSONObject jsonObject = response.getJSONObject(0);
                            ((TextView)findViewById(R.id.sdate)).setText(jsonObject.getString("ComeDate"));
                            ((TextView)findViewById(R.id.edate)).setText(jsonObject.getString("GoDate"));
                            ((TextView)findViewById(R.id.intime)).setText(jsonObject.getString("ComeTime"));
                            ((TextView)findViewById(R.id.outtime)).setText(jsonObject.getString("GoTime"));
                            // Kept for updateRequest, which sends it back as PickUpID.
                            pickUpId = jsonObject.getString("PickUpID");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loader.hide();
                loader.setVisibility(View.GONE);
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "JWT "+session.getToken());
                return headers;
            }
        };
        // Ten-second timeout, zero retries and a backoff multiplier of 1, so a request that times
        // out is not sent again.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(10),
                0,
                1f));
        VolleyManager.getInstance(PickUp.this).addToRequestQueue(jsonRequest);
    }

    public void submitRequest(final JSONObject jsonObject){
        loader.setVisibility(View.VISIBLE);
        loader.show();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, new ServerConfig().baseUrl() +"/api/CreatePickUpRequestByGuest/", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        loader.hide();
                        loader.setVisibility(View.GONE);
                        try {
                            // Any other message closes the loader but shows nothing; a reply
                            // without a message key throws and is caught.
                            if(result.getString("message").equals("success")){
                                showSuccessDialog("Your Pick-Up request has successfully received..");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loader.hide();
                loader.setVisibility(View.GONE);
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
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(10),
                0,
                1f));
        VolleyManager.getInstance(PickUp.this).addToRequestQueue(jsonRequest);
    }

    public void updateRequest(final JSONObject jsonObject){
        loader.setVisibility(View.VISIBLE);
        loader.show();
        // Same flow as submitRequest, but a PUT whose body includes PickUpID, and a different
        // success message.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, new ServerConfig().baseUrl() +"/api/UpdateRequestedPickUpByGuest/", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        loader.hide();
                        loader.setVisibility(View.GONE);
                        try {
                            if(result.getString("message").equals("success")){
                                showSuccessDialog("Your Pick-Up request has reschedule..");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loader.hide();
                loader.setVisibility(View.GONE);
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
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(10),
                0,
                1f));
        VolleyManager.getInstance(PickUp.this).addToRequestQueue(jsonRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so menu events never fall through to the superclass.
        return true;
    }
}
