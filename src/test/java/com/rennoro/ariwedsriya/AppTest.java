/*
 * Base class for the Robolectric tests. Before each test it starts a fresh server, points the app
 * at it through a system property and resets the Volley singleton; after each test it stops the
 * server. Subclasses drive screens with start, follow, click, type and waitFor, which run the main
 * looper themselves. They seed server state with call, rsvpGuest, signInStaff and
 * oneVerifiedOnePendingRsvp. Every store access here is synchronized on the store object.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weddingserver.Store;
import weddingserver.WeddingServer;

/**
 * Runs each test against a fresh stand-in server started in-process, with the app's
 * ServerConfig pointed at it, and gives the steps a person takes on a screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Credentials for the staff account the tests act as; signInStaff sends them to SingleLogin,
     * so they must match an account the server knows.
     */
    protected static final String ADMIN_PHONE = "9000000001";
    protected static final String ADMIN_PASSWORD = "admin123";

    protected WeddingServer server;

    @Before
    public void startServer() throws Exception {
        server = WeddingServer.start(0);
        // Set before any screen is built, so every request the app makes during the test goes to
        // this server's address.
        System.setProperty("server.url", server.baseUrl());
        // The request queue is a process-wide singleton; each test gets one on its own context.
        Field instance = VolleyManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected PrefsManager prefs() {
        // A new PrefsManager over the application context on each call.
        return new PrefsManager(context());
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(context(), screen));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idle then runs
        // whatever the screen posted to the main looper while starting.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen that the activity asked Android to open, as Android would. */
    @SuppressWarnings("unchecked")
    protected Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent from the shadow's record, so each opened
        // screen can be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen was opened", next != null);
        // The class is loaded from the intent's component name and started with the same intent,
        // so the new screen sees the extras the old one put in.
        return start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds; the server answers on other threads. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds. Each round sleeps so server threads can
        // answer, then idles so callbacks posted to the main looper run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checks once more after the loop, so a condition that never held fails with a timeout
        // message instead of passing silently.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click means work the click posted to the main looper has run before the
        // test looks at the screen.
        idle();
    }

    /** Calls the server as the app does, for the state a test starts from; returns the reply. */
    protected String call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            // The header is the word JWT, a space, then the token.
            connection.setRequestProperty("Authorization", "JWT " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Replies with status 400 or more are read from the error stream, since getInputStream
        // throws for them; callers get the body either way, without the status.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        in.transferTo(reply);
        return reply.toString("UTF-8");
    }

    /**
     * A guest who has RSVP'd yes with the given extra persons, as RSVP_last leaves one: stored on
     * the server with an ID proof, the RSVP sent, the token saved. Returns the token.
     */
    protected String rsvpGuest(String name, String phone, String... extraNames) throws Exception {
        Store.User guest;
        synchronized (server.store()) {
            // The guest is created directly in the store, under its lock, with the Guest type and
            // an existing media path as the ID proof.
            guest = server.store().addUser(name, phone, null, "Guest", "/media/memory1.png");
        }
        String token = server.tokenFor(guest);
        JSONArray extras = new JSONArray();
        for (String extra : extraNames) {
            extras.put(new JSONObject().put("Name", extra).put("PhoneNumber", ""));
        }
        // PersonCount is the number of extras as a string, for example "11" for eleven names and
        // "0" for none; each extra has an empty phone number.
        call("POST", "/api/CreateRSVPForGuestUser/", token, new JSONObject().put("Yes", true).put("No", false)
                .put("MayBe", false).put("PersonCount", String.valueOf(extraNames.length)).put("ExtraDetails", extras));
        // Saved last, so the app acts as the most recently added guest; a later rsvpGuest replaces
        // this token.
        prefs().saveUserToken(token);
        return token;
    }

    /** Signs a staff user in through SingleLogin and keeps the session as Login does. */
    protected String signInStaff(String phone, String password) throws Exception {
        JSONObject reply = new JSONObject(call("POST", "/api/SingleLogin/", null,
                new JSONObject().put("MobileNumber", phone).put("password", password)));
        // Token and user type from the reply are stored together; a reply lacking either throws
        // JSONException and fails the test.
        prefs().saveAdminSession(reply.getString("token"), reply.getString("userType"));
        return reply.getString("token");
    }

    /** "Done Guest", whose RSVP the admin verified, and "Ari Guest", pending; returns the admin's token. */
    protected String oneVerifiedOnePendingRsvp() throws Exception {
        String admin = signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        rsvpGuest("Done Guest", "9100000002");
        int doneId;
        synchronized (server.store()) {
            // The store's first RSVP is the first guest's, since nothing else has been added; its
            // id is what the verify call needs.
            doneId = server.store().rsvps.get(0).id;
        }
        call("PUT", "/api/VerifyRsvpForGuestUser/", admin, new JSONObject().put("RsvpID", doneId));
        // Added after the verify, so this guest's RSVP is second in the store and stays pending.
        rsvpGuest("Ari Guest", "9100000001", "Cousin");
        return admin;
    }
}
