/*
 * Lets a guest confirm attendance by entering how many people are coming, then a name and an
 * optional phone number for each. Each edit of the count rebuilds a list of collapsible rows.
 * Their views get counted ids (rows from 2001, names from 3001, phones from 4001), so later code
 * finds them again by counting rather than by holding references. A contact icon in each row opens
 * the phone picker and remembers that row's fields for the result. Done collects the rows into a
 * JSON array and asks for confirmation. Yes sends an authorised PUT and moves to RSVP_Details on
 * success, while back returns to RSVP_Update.
 */
package com.rennoro.ariwedsriya;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSVP_Update_last extends AppCompatActivity {
    /**
     * Local variables named container inside addPersonField shadow this field. This one is the
     * list from R.id.list that holds every person row.
     */
    LinearLayout container;
    /**
     * Set by a row's contact icon just before the picker opens, so the later result knows which
     * row's name and phone fields to fill.
     */
    EditText pendingName, pendingPhone;
    Bundle extras;
    /**
     * Gives title views ids 2, 3, 4 and so on. It is never reset on rebuild, and nothing here
     * looks titles up by id.
     */
    int viewIdSeed = 1;
    int miscIdBase = 1000;
    /**
     * The three bases below are pre-incremented per row, so the nth row built gets ids 2000+n,
     * 3000+n and 4000+n. They are reset on every rebuild so that counting from 2001 finds the rows
     * again.
     */
    int rowIdBase = 2000;
    int nameIdBase = 3000;
    int phoneIdBase = 4000;

    /**
     * Number of rows currently built. It bounds the id loops in setVisibleRows and submitGuests.
     */
    int personCount = 0;
    PrefsManager prefs;
    ProgressDialog progressDialog;

    /**
     * Converts density-independent pixels to whole pixels by scaling with the screen density and
     * truncating; for example, dp(15) at density 2.0 gives 30.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The picker is opened on phone data rows, so the returned row carries both the number and the
     * display name. Any failure, such as null data or an empty cursor, is printed and leaves both
     * fields unchanged. The cursor is closed either way.
     */
    private void handleContactResult(Intent data) {
        Cursor cursor = null;
        try {
            Uri contactData = data.getData();
            cursor = getContentResolver().query(contactData, null, null, null, null);
            cursor.moveToFirst();
            int phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            String number = cursor.getString(phoneColumn);
            String name = cursor.getString(nameColumn);
            // pendingName and pendingPhone must already point at a row's fields; the contact
            // icon's click sets them before launching the picker.
            pendingName.setText(name);
            pendingPhone.setText(number);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Works like an accordion. It hides rows 2001 through 2000+until, then shows rowId, so only
     * one row stays open. For example, with 3 persons and rowId 2002 it hides 2001 to 2003 and
     * reopens 2002. until must not exceed the number of rows built, or findViewById returns null
     * for the missing ids.
     */
    public void setVisibleRows(int until, int rowId) {
        for (int i = 0, id = 2000; i < until; i++) {
            id += 1;
            LinearLayout innerContainer = (LinearLayout) findViewById(id);
            innerContainer.setVisibility(View.GONE);
        }
        LinearLayout rowLayout = (LinearLayout) findViewById(rowId);
        rowLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one person row and appends it to the list: an outer vertical box holding a clickable
     * header (title plus drop icon), a hidden body with a name field and a phone field beside a
     * contact icon, and a 1px divider. The name, phone and body ids come from the bases, so calls
     * must run in row order after a reset for the ids to line up with their row numbers.
     */
    @SuppressLint("ResourceAsColor")
    public void addPersonField(final String titleLabel) {

        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams.setMargins(0, 0, 0, dp(30));
        final LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(rootParams);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(dp(10), 0, dp(20), 0);
        LinearLayout titleContainer = new LinearLayout(this);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        titleContainer.setGravity(Gravity.CENTER_VERTICAL);
        titleContainer.setLayoutParams(titleParams);
        LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTextParams.weight = 1;
        final TextView titleView = new TextView(this);
        titleView.setText(titleLabel);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(Color.parseColor("#4d4d50"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setLayoutParams(titleTextParams);
        titleView.setId(viewIdSeed += 1);
        LinearLayout.LayoutParams dropParams = new LinearLayout.LayoutParams(dp(15), dp(15));
        ImageView dropIcon = new ImageView(this);
        dropIcon.setLayoutParams(dropParams);
        dropIcon.setImageResource(R.drawable.drop_icon);
        titleContainer.addView(titleView);
        titleContainer.addView(dropIcon);
        LinearLayout.LayoutParams strikeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        View strikeView = new View(this);
        strikeView.setBackgroundColor(Color.parseColor("#4d4d50"));
        strikeView.setLayoutParams(strikeParams);
        LinearLayout.LayoutParams innerContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        innerContainerParams.setMargins(dp(10), dp(20), dp(10), dp(10));
        final LinearLayout innerContainer = new LinearLayout(this);
        innerContainer.setOrientation(LinearLayout.VERTICAL);
        // Rows start collapsed; a header tap or a validation error opens them.
        innerContainer.setVisibility(View.GONE);
        innerContainer.setLayoutParams(innerContainerParams);
        // The body's id is the one setVisibleRows and submitGuests look up, so it must match the
        // name and phone ids of the same row.
        innerContainer.setId(rowIdBase += 1);
        LinearLayout.LayoutParams personNameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        personNameParams.weight = 1;
        TextInputLayout personNameView = new TextInputLayout(this);
        personNameView.setLayoutParams(personNameParams);
        final EditText personName = new EditText(this);
        personName.setHint("Name");
        personName.setId(nameIdBase += 1);
        personNameView.addView(personName);
        LinearLayout.LayoutParams personPhoneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout personPhoneView = new LinearLayout(this);
        personPhoneView.setLayoutParams(personPhoneParams);
        personPhoneView.setGravity(Gravity.CENTER_VERTICAL);
        personPhoneView.setOrientation(LinearLayout.HORIZONTAL);
        TextInputLayout personPhonePartView = new TextInputLayout(this);
        // Reuses the name field's weighted params, so the phone field takes the width left beside
        // the 40dp contact icon.
        personPhonePartView.setLayoutParams(personNameParams);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText personPhone = new EditText(this);
        personPhone.setHint("Phone");
        personPhone.setLayoutParams(editParams);
        personPhone.setId(phoneIdBase += 1);
        personPhonePartView.addView(personPhone);
        LinearLayout.LayoutParams contactParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        ImageView contactIcon = new ImageView(this);
        contactIcon.setLayoutParams(dropParams);
        // This second call replaces the 15dp params set just above, so the icon ends up 40dp
        // square.
        contactIcon.setLayoutParams(contactParams);
        contactIcon.setImageResource(R.drawable.contact_icon);
        personPhoneView.addView(personPhonePartView);
        personPhoneView.addView(contactIcon);
        innerContainer.addView(personNameView);
        innerContainer.addView(personPhoneView);
        container.addView(titleContainer);
        container.addView(innerContainer);
        container.addView(strikeView);
        // this.container is the activity's list; the local container is the row being added to it.
        this.container.addView(container);
        // Captured now because rowIdBase moves on when the next row is built, and the click
        // listener needs this row's own id.
        final int rowId = rowIdBase;
        titleContainer.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an open row closes it; tapping a closed row opens it through
                        // setVisibleRows, which first closes every other row.
                        if (innerContainer.getVisibility() == View.VISIBLE) {
                            innerContainer.setVisibility(View.GONE);
                        } else {
                            setVisibleRows(personCount, rowId);
                        }
                    }
                });
        contactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onActivityResult carries no reference to a row, so the target fields are stored
                // here for handleContactResult.
                pendingName = personName;
                pendingPhone = personPhone;
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                // Request code 100 is the only code onActivityResult handles.
                startActivityForResult(intent, 100);
            }
        });
        personName.addTextChangedListener
                (new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The header mirrors the typed name; clearing the name leaves the header
                        // blank rather than restoring "Person n".
                        titleView.setText(s.toString());
                    }
                });
    }

    /**
     * The flags and count are fixed when the dialog is built, but the body is only sent on yes. No
     * leaves for RSVP_Details without sending anything, and dismissing the dialog sends nothing
     * either.
     */
    public void showConfirmation(final JSONArray extraDetails, final String personCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View inflatedLayout = getLayoutInflater().inflate(R.layout.popup_confirmation, null);
        builder.setView(inflatedLayout);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        inflatedLayout.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("Yes", true);
                    jsonBody.put("No", false);
                    jsonBody.put("MayBe", false);
                    // The count travels as a string, as passed in by submitGuests.
                    jsonBody.put("PersonCount", personCount);
                    jsonBody.put("ExtraDetails", extraDetails);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                submitRsvp(jsonBody);
                dialog.cancel();
            }
        });

        inflatedLayout.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), RSVP_Details.class);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Sends the RSVP as a PUT to the update endpoint. Only a response whose "message" equals
     * "success" moves on; any other message keeps the guest on this screen with no notice.
     */
    public void submitRsvp(final JSONObject jsonBody) {
        JsonObjectRequest rsvpUpdate = new JsonObjectRequest(
                Request.Method.PUT,
                new ServerConfig().baseUrl() + "/api/UpdateRSVPForGuestUser/",
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("message").equals("success")) {
                                // Called before leaving for RSVP_Details, and only on a successful
                                // update.
                                prefs.disablePickup();
                                Intent i = new Intent(getApplicationContext(), RSVP_Details.class);
                                startActivity(i);
                                finish();
                                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // A failed request leaves the screen unchanged and says so.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Update Failed!", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                // The server call is authorised with the stored token, sent with a "JWT " prefix.
                params.put("Authorization", "JWT " + prefs.getToken());
                return params;
            }
        };
        // Ten second timeout, zero retries and backoff multiplier 1.0, so the PUT is attempted
        // once.
        rsvpUpdate.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(10L),
                0,
                1.0F));
        VolleyManager.getInstance(this).addToRequestQueue(rsvpUpdate);
    }

    /**
     * Walks the rows in id order, 2001/3001/4001 up to personCount, and adds one {Name,
     * PhoneNumber} object per named row. For example, with two rows where row 1 has a name and no
     * phone and row 2 has only a phone, the array holds one object with PhoneNumber "", and
     * PersonCount is still "2".
     */
    public void submitGuests() {
        JSONArray jsonBody = new JSONArray();
        for (int i = 0, rowId = 2000, nameId = 3000, phoneId = 4000; i < personCount; i++) {
            rowId += 1;
            nameId += 1;
            phoneId += 1;
            String name = ((EditText) findViewById(nameId)).getText().toString();
            String phone = ((EditText) findViewById(phoneId)).getText().toString();
            // A row with no name gets an error mark and is opened so the guest sees it. That row
            // adds nothing to the array, and the loop goes on to the next row.
            if (TextUtils.isEmpty(name)) {
                ((EditText) findViewById(nameId)).setError("Empty!");
                setVisibleRows(personCount, rowId);
            } else if (TextUtils.isEmpty(phone)) {
                JSONObject tempObj = new JSONObject();
                try {
                    tempObj.put("Name", name);
                    tempObj.put("PhoneNumber", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonBody.put(tempObj);

            } else {
                JSONObject tempObj = new JSONObject();
                try {
                    tempObj.put("Name", name);
                    tempObj.put("PhoneNumber", phone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonBody.put(tempObj);
            }
        }
        // The count comes from personCount, not from the array's length.
        showConfirmation(jsonBody, "" + personCount);
    }

    /**
     * Only successful picks are handled; a cancelled picker leaves the row's fields as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    handleContactResult(Data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops any queued or running requests so a late response cannot act after leaving, then
     * returns to RSVP_Update with the "name" extra this screen was started with.
     */
    @Override
    public void onBackPressed() {
        VolleyManager.getInstance(this).cancelAll();
        Intent i = new Intent(getApplicationContext(), RSVP_Update.class);
        i.putExtra("name", extras.getString("name"));
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears requests left by the previous screen before this one starts its own.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.rsvp_update_last);
        // Enables the up button, then hides the bar; the layout's own back view calls
        // onBackPressed instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        prefs = new PrefsManager(this);
        container = (LinearLayout) findViewById(R.id.list);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading....");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // Kept so onBackPressed can forward the "name" extra.
        extras = getIntent().getExtras();

        ((EditText) findViewById(R.id.person)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rebuilds all rows from scratch, so typed names and phones are lost.
                // For example, typing "1" then "2" to reach "12" builds 1 row, then 12 fresh rows.
                container.removeAllViews();
                // rows are looked up by ids counted from these bases, so restart them with the rebuilt rows
                rowIdBase = 2000;
                nameIdBase = 3000;
                phoneIdBase = 4000;
                // An emptied count field leaves no rows and sets personCount to 0.
                if (TextUtils.isEmpty(s.toString())) {
                    personCount = 0;
                } else {
                    personCount = Integer.parseInt(s.toString());
                }
                for (int i = 1; i <= personCount; i++)
                    addPersonField("Person " + i);
            }
        });
        // Done only validates and asks for confirmation; sending happens in the dialog's yes
        // handler.
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitGuests();
            }
        });
    }

    /**
     * The home (up) item behaves like back; every item reports itself as handled by returning
     * true.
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
}
