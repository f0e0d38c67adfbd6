/*
 * Collects names and phone numbers for a party of extra guests and submits them as one RSVP.
 * onCreate builds rows for Person 1 to Person count with predictable view ids, so later steps find
 * each field by number rather than by reference. Tapping done runs a fixed chain of calls: decode
 * the ID image, create the guest user with it, log in for a token, gather the rows into
 * ExtraDetails on the JSON passed in, then post the RSVP. Each step starts the next from its
 * network callback, and authToken carries the login result to the RSVP post and to the saved
 * session.
 */
package com.rennoro.ariwedsriya;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSVP_last extends AppCompatActivity {

    /**
     * Written only on final success, when it is cleared and then given the login token.
     */
    PrefsManager sessionManager;
    /**
     * requestJson is the JSON text from the "object" extra that the RSVP body is built on;
     * authToken is null until loginGuest receives a token.
     */
    String requestJson, authToken;
    /**
     * Point at the name and phone fields of the row whose contact icon was tapped last;
     * handleContactResult writes into them, and they are null until an icon is tapped.
     */
    EditText nameInput, phoneInput;
    LinearLayout listLayout;
    /**
     * Number of person rows, parsed from the "count" extra; showRowAt and collectGuests walk
     * exactly this many ids, so it must match how many times addPersonRow ran.
     */
    int guestCount;
    AVLoadingIndicatorView loadingIndicator;
    ProgressDialog uploadDialog;
    Bundle extras;

    Intent launchIntent;

    // View ids are handed out from these counters: person labels from 2, collapsible rows from 2001,
    // name fields from 3001 and phone fields from 4001.
    int labelIdCounter = 1, unusedIdBase = 1000, collapsibleIdCounter = 2000, nameIdCounter = 3000, phoneIdCounter = 4000;

    /**
     * Converts density-independent pixels to pixels for this screen and drops the fraction; for
     * example, 15 dp at a density of 2.0 gives 30 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Fills the fields stored in nameInput and phoneInput by the last contact icon click, using
     * the first row of the picked phone entry. Any exception, including a null cursor, is printed
     * and leaves the fields unchanged. The cursor is closed either way.
     */
    private void handleContactResult(Intent contact) {
        // Declared outside the try so finally can close it even when a later step throws.
        Cursor cu = null;
        try {
            Uri contactUri = contact.getData();
            cu = getContentResolver().query(contactUri, null, null, null, null);
            // The picked URI points at a single phone data row, so only the first row is read.
            cu.moveToFirst();
            int numberColumn = cu.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameColumn = cu.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            String number = cu.getString(numberColumn);
            String name = cu.getString(nameColumn);
            nameInput.setText(name);
            phoneInput.setText(number);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cu != null) cu.close();
        }
    }

    /**
     * Decodes the image whose URI string came in the "image" extra. A file that cannot be opened
     * or decoded raises an IOException to the caller.
     */
    private Bitmap loadImageBitmap() throws IOException {
        Bitmap image;
        // Expects the "image" extra to be present and treats the string as a content URI for the
        // resolver.
        Uri uri = Uri.parse(extras.getString("image"));
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        // Closed before the result is checked, so a failed decode still releases the descriptor.
        parcelFileDescriptor.close();
        // decodeFileDescriptor returns null instead of throwing when the data is not an image, so
        // null becomes an IOException that the done handler reports.
        if (image == null) throw new IOException("not an image: " + uri);
        return image;
    }

    // Collapses every person row and expands the one with the given id.
    public void showRowAt(int counter, int id) {

        // Collapsible rows are numbered from 2001, matching addPersonRow; with counter 3 the loop
        // hides 2001, 2002 and 2003. counter must not exceed the number of rows built, or
        // findViewById returns null.
        int rowId = 2000;
        for (int i = 0; i < counter; i++) {
            rowId++;
            findViewById(rowId).setVisibility(View.GONE);
        }
        // Runs after the loop so the chosen row ends up open even though the loop hid it too.
        findViewById(id).setVisibility(View.VISIBLE);
    }

    /**
     * Creates the guest user with the ID image attached. A "success" message logs in with the same
     * phone, and "exist" stops with a message. A failed request closes the upload dialog and says
     * so; any other message leaves the loading indicator and the upload dialog as they are.
     */
    public void submitGuest(final Bitmap bitmap, final String name, final String phone) {
        final ServerConfig serverConfig = new ServerConfig();
        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, serverConfig.baseUrl() + "/api/CreateGuestUser/", new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {

                try {
                    // The reply body is parsed as JSON text; a body without a "message" key throws
                    // JSONException, which is only printed.
                    JSONObject json = new JSONObject(new String(response.data));
                    if (json.getString("message").equals("success")) {
                        JSONObject jsonBody = new JSONObject();
                        // Login needs only the phone just registered, so the name is not sent
                        // again.
                        jsonBody.put("MobileNumber", phone);
                        loginGuest(jsonBody);
                    } else if (json.getString("message").equals("exist")) {
                        loadingIndicator.hide();
                        loadingIndicator.setVisibility(View.GONE);
                        showMessageDialog("Your number has already been RSVP'd. Thank You.");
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
                uploadDialog.cancel();
                Toast.makeText(getApplicationContext(), "Upload Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Adds no headers of its own, unlike the JSON requests below, which set
                // Content-Type.
                Map<String, String> headerParams = new HashMap<>();
                return headerParams;
            }

            @Override
            protected Map<String, String> getParams() {
                // Sent as plain form fields alongside the file part.
                Map<String, String> params = new HashMap<>();
                params.put("Name", name);
                params.put("MobileNumber", phone);
                return params;
            }

            @Override
            protected Map<String, MultipartRequest.FilePart> getFileParts() {
                Map<String, FilePart> params = new HashMap<>();
                // The upload file name comes from the current time in milliseconds, so uploads
                // made in different milliseconds get different names.
                long imagename = System.currentTimeMillis();
                // The image goes under the "IdProof" field as PNG bytes.
                params.put("IdProof", new MultipartRequest.FilePart(imagename + ".png", bitmapToPngBytes(bitmap)));
                return params;
            }
        };
        // A 10-second timeout with zero retries and a backoff multiplier of 1 means the request is
        // tried exactly once; every request in these screens uses the same policy.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        // Goes onto the shared queue, which onCreate and onBackPressed clear through cancelAll.
        VolleyManager.getInstance(this).addToRequestQueue(multipartRequest);
    }

    /**
     * Appends one person block to listLayout: a header with the title and a drop icon, a hidden
     * section with name and phone fields plus a contact picker icon, then a divider. Each call
     * takes the next label, row, name and phone ids, so the nth call gives row 2000+n, name 3000+n
     * and phone 4000+n; the second call, for example, yields 2002, 3002 and 4002. collectGuests
     * and showRowAt depend on that numbering.
     */
    @SuppressLint("ResourceAsColor")
    public void addPersonRow(final String title) {
        LinearLayout.LayoutParams outerContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 30 dp bottom margin separates one person block from the next.
        outerContainerParams.setMargins(0, 0, 0, dpToPx(30));

        LinearLayout outerContainerLayout = new LinearLayout(this);
        outerContainerLayout.setOrientation(LinearLayout.VERTICAL);
        outerContainerLayout.setLayoutParams(outerContainerParams);


        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerLayoutParams.setMargins(dpToPx(10), 0, dpToPx(20), 0);

        LinearLayout containerLayout = new LinearLayout(this);
        containerLayout.setOrientation(LinearLayout.HORIZONTAL);
        containerLayout.setGravity(Gravity.CENTER_VERTICAL);
        containerLayout.setLayoutParams(containerLayoutParams);


        LinearLayout.LayoutParams personLabelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Weight 1 gives the label the leftover width, which pushes the drop icon to the right end
        // of the header.
        personLabelParams.weight = 1;

        final TextView personLabel = new TextView(this);
        personLabel.setText(title);
        personLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        personLabel.setTextColor(Color.parseColor("#4d4d50"));
        personLabel.setTypeface(Typeface.DEFAULT_BOLD);
        personLabel.setLayoutParams(personLabelParams);
        personLabel.setId(++labelIdCounter);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dpToPx(15), dpToPx(15));

        final ImageView dropIcon = new ImageView(this);
        dropIcon.setLayoutParams(imageParams);
        dropIcon.setImageResource(R.drawable.drop_icon);

        containerLayout.addView(personLabel);
        containerLayout.addView(dropIcon);


        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

        View dividerView = new View(this);
        dividerView.setBackgroundColor(Color.parseColor("#4d4d50"));
        dividerView.setLayoutParams(dividerParams);


        LinearLayout.LayoutParams innerContainerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        innerContainerLayoutParams.setMargins(dpToPx(10), dpToPx(20), dpToPx(10), dpToPx(10));

        final LinearLayout innerContainerLayout = new LinearLayout(this);
        innerContainerLayout.setOrientation(LinearLayout.VERTICAL);
        // Starts collapsed; the header click or showRowAt opens it.
        innerContainerLayout.setVisibility(View.GONE);
        innerContainerLayout.setLayoutParams(innerContainerLayoutParams);
        innerContainerLayout.setId(++collapsibleIdCounter);

        LinearLayout.LayoutParams nameFieldParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        nameFieldParams.weight = 1;

        TextInputLayout nameLayout = new TextInputLayout(this);
        nameLayout.setLayoutParams(nameFieldParams);

        final EditText nameField = new EditText(this);
        nameField.setHint("Name");
        nameField.setId(++nameIdCounter);
        nameLayout.addView(nameField);


        LinearLayout.LayoutParams phoneRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout phoneRow = new LinearLayout(this);
        phoneRow.setLayoutParams(phoneRowParams);
        phoneRow.setGravity(Gravity.CENTER_VERTICAL);
        phoneRow.setOrientation(LinearLayout.HORIZONTAL);

        TextInputLayout phoneLayout = new TextInputLayout(this);
        phoneLayout.setLayoutParams(nameFieldParams);

        LinearLayout.LayoutParams phoneFieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final EditText phoneField = new EditText(this);
        phoneField.setHint("Phone");
        phoneField.setLayoutParams(phoneFieldParams);
        phoneField.setId(++phoneIdCounter);
        phoneLayout.addView(phoneField);

        final LinearLayout.LayoutParams contactIconParams = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40));
        final ImageView contactIcon = new ImageView(this);
        contactIcon.setLayoutParams(imageParams);
        contactIcon.setLayoutParams(contactIconParams);
        contactIcon.setImageResource(R.drawable.contact_icon);

        phoneRow.addView(phoneLayout);
        phoneRow.addView(contactIcon);

        innerContainerLayout.addView(nameLayout);
        innerContainerLayout.addView(phoneRow);


        // The block is ordered header, collapsible fields, divider, so the divider sits below the
        // fields when they open.
        outerContainerLayout.addView(containerLayout);
        outerContainerLayout.addView(innerContainerLayout);
        outerContainerLayout.addView(dividerView);
        listLayout.addView(outerContainerLayout);


        // Copies the id just assigned, because collapsibleIdCounter keeps growing as later rows
        // are added and this listener must keep its own row's id.
        final int finalId = collapsibleIdCounter;
        containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping an open header only closes it; tapping a closed one goes through
                // showRowAt, so at most one row is open at a time.
                if (innerContainerLayout.getVisibility() == View.VISIBLE) {
                    innerContainerLayout.setVisibility(View.GONE);
                } else
                    showRowAt(guestCount, finalId);
            }
        });

        contactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remembers this row's fields before launching the picker, since the result
                // arrives later in onActivityResult with no row attached.
                nameInput = nameField;
                phoneInput = phoneField;
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                // onActivityResult checks request code 100 to route the result to
                // handleContactResult.
                startActivityForResult(intent, 100);
            }
        });
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The header mirrors the typed name and goes blank if the name is cleared.
                personLabel.setText(editable.toString());
            }
        });
    }

    /**
     * Logs in with {"MobileNumber": ...} and keeps the returned token for submitRsvp and for the
     * saved session. A missing or null token ends the flow with nothing further shown; a failed
     * request closes the upload dialog and says so.
     */
    public void loginGuest(JSONObject request) {
        final ServerConfig serverConfig = new ServerConfig();
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, serverConfig.baseUrl() + "/api/GuestUserLogin/", request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // isNull is true both for a missing key and for a JSON null, so either case
                    // skips collectGuests.
                    if (!response.isNull("token")) {
                        // Stored in the field because the submitRsvp header and the success
                        // handler read it later.
                        authToken = response.getString("token");
                        collectGuests();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                uploadDialog.cancel();
                Toast.makeText(getApplicationContext(), "Login Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<>();
                // Content-Type is set explicitly for the JSON body.
                headerParams.put("Content-Type", "application/json");
                return headerParams;
            }
        };
        objectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(objectRequest);
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect; the whole encoded image is held
     * in memory.
     */
    public byte[] bitmapToPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();
        return bytes;
    }

    public void showMessageDialog(String res) {

        // Closes the upload spinner before the message dialog appears.
        uploadDialog.cancel();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RSVP_last.this);
        final View dialogView = getLayoutInflater().inflate(R.layout.success, null);
        dialogBuilder.setView(dialogView);
        // Not cancelable, so only the OK button dismisses it.
        dialogBuilder.setCancelable(false);
        TextView text = (TextView) dialogView.findViewById(R.id.text);
        text.setText(res);
        final AlertDialog dialog = dialogBuilder.create();
        dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The onBackPressed override cancels queued requests through VolleyManager and
                // leaves this screen.
                onBackPressed();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Posts the RSVP under the token from loginGuest. Only a "success" message moves on; other
     * replies and failures close the upload dialog and say so.
     */
    public void submitRsvp(JSONObject request) {
        final ServerConfig serverConfig = new ServerConfig();
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, serverConfig.baseUrl() + "/api/CreateRSVPForGuestUser/", request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The indicator is hidden before the reply is read, so it is hidden whether or not
                // "message" can be parsed.
                loadingIndicator.hide();
                loadingIndicator.setVisibility(View.GONE);
                try {
                    if (response.getString("message").equals("success")) {
                        showSuccessAndExit();
                    } else {
                        uploadDialog.cancel();
                        Toast.makeText(getApplicationContext(), "RSVP Failed!", Toast.LENGTH_SHORT).show();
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
                uploadDialog.cancel();
                Toast.makeText(getApplicationContext(), "RSVP Failed!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("Content-Type", "application/json");
                // The token saved by loginGuest is sent with the JWT scheme prefix.
                headerParams.put("Authorization", "JWT " + authToken);
                return headerParams;
            }
        };
        objectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(objectRequest);
    }

    public void collectGuests() {
        // Starts one below the first ids so the pre-increments in the loop give 2001, 3001 and
        // 4001 on the first pass, matching addPersonRow.
        int rowId = 2000, nameId = 3000, phoneId = 4000;
        JSONArray array = new JSONArray();
        for (int i = 0; i < guestCount; i++) {
            rowId++;
            nameId++;
            phoneId++;
            // Fields are fetched by the ids addPersonRow assigned, so row i of guestCount uses
            // name id 3000+i and phone id 4000+i.
            EditText nameField = findViewById(nameId);
            EditText phoneField = findViewById(phoneId);
            String name = nameField.getText().toString(),
                    phone = phoneField.getText().toString();
            // A row with no name gets an error, is expanded, and adds nothing to the array.
            if (TextUtils.isEmpty(name)) {
                nameField.setError("Empty!");
                showRowAt(guestCount, rowId);
            } else if (TextUtils.isEmpty(phone)) {
                JSONObject object = new JSONObject();
                try {
                    object.put("Name", name);
                    object.put("PhoneNumber", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(object);
            } else {
                JSONObject object = new JSONObject();
                try {
                    object.put("Name", name);
                    object.put("PhoneNumber", phone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(object);
            }
        }
        try {
            // A fresh object is parsed from requestJson on each call, so the stored string is not
            // changed; put replaces any existing ExtraDetails key.
            JSONObject jsonObject = new JSONObject(requestJson);
            jsonObject.put("ExtraDetails", array);
            // If requestJson is not valid JSON the constructor throws, so no RSVP is posted and
            // the exception is only printed.
            submitRsvp(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the success layout with its default text; its OK button clears saved preferences,
     * stores the new token, opens MainActivity and finishes this screen.
     */
    public void showSuccessAndExit() {

        uploadDialog.cancel();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RSVP_last.this);
        final View dialogView = getLayoutInflater().inflate(R.layout.success, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        final AlertDialog dialog = dialogBuilder.create();
        dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first so no earlier session value remains next to the new token.
                sessionManager.clearAll();
                sessionManager.saveUserToken(authToken);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and any other request code are ignored, which leaves the fields
        // untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    handleContactResult(data);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Asks VolleyManager to cancel queued requests before leaving the screen.
        VolleyManager.getInstance(this).cancelAll();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancels queued requests through VolleyManager before this screen issues any of its own.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.rsvp_last);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar is hidden, so the layout's back view is the visible way out; the home
        // case in onOptionsItemSelected does the same.
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sessionManager = new PrefsManager(this);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.progressBar);
        launchIntent = getIntent();
        extras = launchIntent.getExtras();
        // Expects "object" and "count" as string extras; a missing or non-numeric count makes
        // parseInt throw, and the screen fails to open.
        requestJson = extras.getString("object");
        guestCount = Integer.parseInt(extras.getString("count"));
        listLayout = (LinearLayout) findViewById(R.id.list);
        uploadDialog = new ProgressDialog(this);
        uploadDialog.setMessage("Uploading....");
        uploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so it stays up until a response handler or the failure path closes it.
        uploadDialog.setCancelable(false);
        // Labels count from 1 to guestCount; a count of 2 builds Person 1 and Person 2.
        for (int i = 1; i <= guestCount; i++) {
            String member = "Person " + i;
            addPersonRow(member);
        }
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The progress dialog is shown before decoding, and closed again if the image
                    // cannot be read.
                    uploadDialog.show();
                    // Decoding runs on the main thread before the upload is queued; the "name" and
                    // "phone" extras identify the guest user, not the rows on this screen.
                    submitGuest(loadImageBitmap(), extras.getString("name"), extras.getString("phone"));
                } catch (IOException e) {
                    e.printStackTrace();
                    uploadDialog.cancel();
                    Toast.makeText(getApplicationContext(), "Upload Failed!", Toast.LENGTH_SHORT).show();
                }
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
