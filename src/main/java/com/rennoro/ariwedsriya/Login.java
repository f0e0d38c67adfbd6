/*
 * Signs in admin and verifier users against the server and sends them to a home screen chosen by
 * user type. onCreate first checks PrefsManager for a stored session and redirects at once if one
 * exists. Otherwise the login button checks the two fields, shows a blocking progress dialog and
 * calls login. login posts the credentials as JSON. On a response carrying a token, it saves the
 * token and user type before applying the same Admin/Verifier routing used in onCreate.
 */
package com.rennoro.ariwedsriya;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

    PrefsManager session;
    ProgressDialog progressDialog;

    /**
     * Posts the given JSON body. The progress dialog the caller shows is closed in both listeners.
     */
    public void login(JSONObject object) {

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                new ServerConfig().baseUrl() + "/api/SingleLogin/",
                object,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        progressDialog.cancel();

                        try {

                            // isNull is true for a missing key as well as a JSON null. So a
                            // response without a token saves nothing and leaves the user on this
                            // screen.
                            if (!response.isNull("token")) {

                                // The session is saved before the type check, so a user type other
                                // than Admin or Verifier is stored but opens no screen.
                                session.saveAdminSession(response.getString("token"), response.getString("userType"));

                                if (response.getString("userType").equals("Admin")) {

                                    Intent intent = new Intent(getApplicationContext(), Admin_Home.class);
                                    startActivity(intent);
                                    // finish removes this screen from the back stack, so back from
                                    // the home screen does not return to the login form.
                                    finish();

                                } else if (response.getString("userType").equals("Verifier")) {

                                    Intent intent = new Intent(getApplicationContext(), Verifier_Home.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The dialog is not cancelable, so close it when the request fails
                        progressDialog.cancel();
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                // Only a Content-Type header is sent.
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };

        // 10000 ms timeout with no retries, so a slow server fails after one attempt and the error
        // listener closes the dialog.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(10),
                0,
                1f));

        VolleyManager.getInstance(this).addToRequestQueue(jsonRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.login);

        session = new PrefsManager(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying....");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back and outside taps cannot close it, so only the two request listeners dismiss it.
        progressDialog.setCancelable(false);

        // A stored session skips the form and goes straight to the matching home screen. finish
        // does not end onCreate, so the setup below still runs.
        if (session.isAdminLoggedIn()) {

            if (session.getUserType().equals("Admin")) {

                Intent intent = new Intent(getApplicationContext(), Admin_Home.class);
                startActivity(intent);
                finish();

            } else if (session.getUserType().equals("Verifier")) {

                Intent intent = new Intent(getApplicationContext(), Verifier_Home.class);
                startActivity(intent);
                finish();
            }
        }

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String username = ((EditText) findViewById(R.id.username)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();

                // The fields are checked in order, so with both empty only the username field gets
                // the error and focus.
                if (TextUtils.isEmpty(username)) {

                    ((EditText) findViewById(R.id.username)).setError("Empty!");
                    findViewById(R.id.username).requestFocus();

                } else if (TextUtils.isEmpty(password)) {

                    ((EditText) findViewById(R.id.password)).setError("Empty!");
                    findViewById(R.id.password).requestFocus();

                } else {

                    progressDialog.show();

                    JSONObject object = new JSONObject();

                    try {

                        // The username field is sent under the "MobileNumber" key.
                        object.put("MobileNumber", username);
                        object.put("password", password);

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    login(object);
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

        // Returns true for every item, handled or not.
        return true;
    }
}
