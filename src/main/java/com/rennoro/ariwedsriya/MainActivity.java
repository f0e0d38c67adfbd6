/*
 * Home screen: a navigation drawer over a three-column photo grid loaded from the server.
 * loadGallery deals the returned images round-robin into three columns, each holding thumbnail
 * strings and original-image paths. GalleryAdapter shows one row per entry of the first column and
 * fills gaps with a blank image. Tapping a thumbnail loads the matching original over the grid in
 * a zoomable view, which back closes before it leaves the app. Drawer items open the other
 * screens, and the RSVP, pickup and service choices depend on PrefsManager's login state. At start
 * it also asks for camera and then storage permission.
 */
package com.rennoro.ariwedsriya;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bumptech.glide.Glide;
import com.jsibbold.zoomage.ZoomageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Thumbnail strings per column, decoded with ImageUtils.decodeBase64Bitmap when a row is
     * bound.
     */
    ArrayList<String> thumbnailsColumn1 = new ArrayList<>();
    ArrayList<String> thumbnailsColumn2 = new ArrayList<>();
    ArrayList<String> thumbnailsColumn3 = new ArrayList<>();

    /**
     * OriImage paths per column, joined to the server base URL when a cell is tapped. Each index
     * matches the thumbnail list of the same column.
     */
    ArrayList<String> originalsColumn1 = new ArrayList<>();
    ArrayList<String> originalsColumn2 = new ArrayList<>();
    ArrayList<String> originalsColumn3 = new ArrayList<>();

    PrefsManager session;
    GalleryAdapter galleryAdapter = new GalleryAdapter();
    ListView listView;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * Full-screen holder for the zoomable original. Its visibility tells onBackPressed whether an
     * image is open.
     */
    RelativeLayout imageContainer;

    /**
     * Each row shows the entries at the same index in the three column lists.
     */
    class GalleryAdapter extends BaseAdapter {

        class GalleryViewHolder {

            ImageView leftImage;
            ImageView middleImage;
            ImageView rightImage;
        }

        GalleryViewHolder holder;

        @Override
        public int getCount() {

            // Column 1 is filled first and gets every third image starting at 0, so it is never
            // shorter than the others and sets the row count. Example: 7 images give columns of 3,
            // 2 and 2, so 3 rows. In row 2 only the left cell has an image.
            return thumbnailsColumn1.size();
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

            if (v == null) {

                holder = new GalleryAdapter.GalleryViewHolder();
                v = getLayoutInflater().inflate(R.layout.block_image, null);
                holder.leftImage = (ImageView) v.findViewById(R.id.one);
                holder.middleImage = (ImageView) v.findViewById(R.id.two);
                holder.rightImage = (ImageView) v.findViewById(R.id.three);
                v.setTag(holder);

            } else {

                holder = (GalleryAdapter.GalleryViewHolder) v.getTag();
            }

            // Every row index exists in column 1, so the left cell needs no bounds check.
            holder.leftImage.setImageBitmap(new ImageUtils().decodeBase64Bitmap(thumbnailsColumn1.get(position)));

            // Rows past the end of a column show the blank mipmap. Setting it also replaces a
            // bitmap left on a recycled view.
            if (position < thumbnailsColumn2.size()) {

                holder.middleImage.setImageBitmap(new ImageUtils().decodeBase64Bitmap(thumbnailsColumn2.get(position)));

            } else {

                holder.middleImage.setImageResource(R.mipmap.blank);
            }

            if (position < thumbnailsColumn3.size()) {

                holder.rightImage.setImageBitmap(new ImageUtils().decodeBase64Bitmap(thumbnailsColumn3.get(position)));

            } else {

                holder.rightImage.setImageResource(R.mipmap.blank);
            }

            // The listeners are set on every bind so they use this row's position, not that of the
            // view's earlier row.
            holder.leftImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    loadingIndicator.setVisibility(View.VISIBLE);
                    loadingIndicator.show();

                    // Any earlier zoom view is removed first, so only one original is shown at a
                    // time.
                    imageContainer.removeAllViews();
                    imageContainer.setVisibility(View.VISIBLE);

                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    final ZoomageView zoomView = new ZoomageView(MainActivity.this);
                    zoomView.setLayoutParams(params);
                    zoomView.setAutoCenter(true);
                    zoomView.setZoomable(true);

                    imageContainer.addView(zoomView);

                    // The indicator shown above is hidden only when back closes the viewer.
                    Glide.with(MainActivity.this)
                            .load(new ServerConfig().baseUrl() + originalsColumn1.get(position))
                            .into(zoomView);
                }
            });

            holder.middleImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A blank cell has no original, so a tap on it does nothing.
                    if (position < thumbnailsColumn2.size()) {

                        loadingIndicator.setVisibility(View.VISIBLE);
                        loadingIndicator.show();

                        imageContainer.removeAllViews();
                        imageContainer.setVisibility(View.VISIBLE);

                        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        final ZoomageView zoomView = new ZoomageView(MainActivity.this);
                        zoomView.setLayoutParams(params);
                        zoomView.setAutoCenter(true);
                        zoomView.setZoomable(true);

                        imageContainer.addView(zoomView);

                        Glide.with(MainActivity.this)
                                .load(new ServerConfig().baseUrl() + originalsColumn2.get(position))
                                .into(zoomView);
                    }
                }
            });

            holder.rightImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (position < thumbnailsColumn3.size()) {

                        loadingIndicator.setVisibility(View.VISIBLE);
                        loadingIndicator.show();

                        imageContainer.removeAllViews();
                        imageContainer.setVisibility(View.VISIBLE);

                        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        final ZoomageView zoomView = new ZoomageView(MainActivity.this);
                        zoomView.setLayoutParams(params);
                        zoomView.setAutoCenter(true);
                        zoomView.setZoomable(true);

                        imageContainer.addView(zoomView);

                        Glide.with(MainActivity.this)
                                .load(new ServerConfig().baseUrl() + originalsColumn3.get(position))
                                .into(zoomView);
                    }
                }
            });


            return v;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Most branches cancel queued requests before opening their screen; the logged-out RSVP
        // branch and the two dialogs do not.
        if (id == R.id.itinenary) {

            VolleyManager.getInstance(this).cancelAll();

            Intent intent = new Intent(getApplicationContext(), Itinenary.class);
            startActivity(intent);

        } else if (id == R.id.nav_gallery) {

            VolleyManager.getInstance(this).cancelAll();

            Intent intent = new Intent(getApplicationContext(), Gallery.class);
            startActivity(intent);

        } else if (id == R.id.rsvp) {

            // Without a login, RSVP opens directly. Pickup and service requests instead show a
            // dialog whose OK button also leads to RSVP.
            if (session.isLoggedIn()) {

                VolleyManager.getInstance(this).cancelAll();
                Intent intent = new Intent(getApplicationContext(), RSVP_Details.class);
                startActivity(intent);

            } else {

                Intent intent = new Intent(getApplicationContext(), RSVP.class);
                startActivity(intent);
            }

        } else if (id == R.id.pickup) {

            if (session.isLoggedIn()) {

                VolleyManager.getInstance(this).cancelAll();
                Intent intent = new Intent(getApplicationContext(), PickUp.class);
                startActivity(intent);

            } else {

                showPickupDialog();
            }

        } else if (id == R.id.req_service) {

            if (session.isLoggedIn()) {

                VolleyManager.getInstance(this).cancelAll();
                Intent intent = new Intent(getApplicationContext(), Request_Service.class);
                startActivity(intent);

            } else {

                showRequestDialog();
            }

        } else if (id == R.id.admin) {

            VolleyManager.getInstance(this).cancelAll();
            Intent intent = new Intent(getApplicationContext(), Login.class);
            startActivity(intent);

        } else if (id == R.id.video) {

            VolleyManager.getInstance(this).cancelAll();
            Intent intent = new Intent(getApplicationContext(), Video.class);
            startActivity(intent);
        }

        // Returns true for every item.
        return true;
    }

    public void loadGallery() {

        JsonArrayRequest arrayRequest = new JsonArrayRequest(
                Request.Method.GET,
                new ServerConfig().baseUrl() + "/api/PastMemoriesImages/",
                null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray array) {

                        try {

                            // Three passes start at 0, 1 and 2 and step by 3, so element i goes to
                            // column i % 3 + 1, filling each row from left to right.
                            for (int i = 0; i < array.length(); i = i + 3) {

                                JSONObject jsonObject = array.getJSONObject(i);
                                thumbnailsColumn1.add(jsonObject.getString("Thumbnail"));
                                originalsColumn1.add(jsonObject.getString("OriImage"));
                            }

                            for (int i = 1; i < array.length(); i = i + 3) {

                                JSONObject jsonObject = array.getJSONObject(i);
                                thumbnailsColumn2.add(jsonObject.getString("Thumbnail"));
                                originalsColumn2.add(jsonObject.getString("OriImage"));
                            }

                            for (int i = 2; i < array.length(); i = i + 3) {

                                JSONObject jsonObject = array.getJSONObject(i);
                                thumbnailsColumn3.add(jsonObject.getString("Thumbnail"));
                                originalsColumn3.add(jsonObject.getString("OriImage"));
                            }

                            // A missing key leaves the indicator showing; a failed request hides
                            // it and says so.
                            galleryAdapter.notifyDataSetChanged();

                            loadingIndicator.setVisibility(View.GONE);
                            loadingIndicator.hide();

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        loadingIndicator.setVisibility(View.GONE);
                        loadingIndicator.hide();
                        Toast.makeText(getApplicationContext(), "Loading Failed!", Toast.LENGTH_SHORT).show();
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

        // No retry policy is set here, so Volley's default policy applies.
        VolleyManager.getInstance(this).addToRequestQueue(arrayRequest);
    }

    /**
     * Request codes 101 and 102 are matched in onRequestPermissionsResult. When camera is not
     * asked for, storage is asked for at once.
     */
    public void requestCameraPermission() {

        // Camera is requested only when it is not granted and no rationale is due. In every other
        // case the flow moves straight on to storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.CAMERA},
                        101);
            } else {
                requestStoragePermission();
            }
        } else {
            requestStoragePermission();
        }
    }

    public void requestStoragePermission() {

        // Storage follows the same rule. If it is already granted, or a rationale is due, nothing
        // happens.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }
        }
    }

    /**
     * Back and outside taps cannot dismiss it. The OK button is the only way out, and it opens
     * RSVP.
     */
    public void showPickupDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.pickup_alart, null);

        builder.setView(v);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();

                Intent intent = new Intent(getApplicationContext(), RSVP.class);
                startActivity(intent);
            }
        });

        dialog.show();
    }

    /**
     * Same as showPickupDialog apart from the inflated layout.
     */
    public void showRequestDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.request_alart, null);

        builder.setView(v);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();

                Intent intent = new Intent(getApplicationContext(), RSVP.class);
                startActivity(intent);
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {

        // Back works in three stages: an open drawer is closed; otherwise an open image viewer is
        // hidden; otherwise the launcher home screen is started and this activity finishes.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(Gravity.START)) {

            drawer.closeDrawer(Gravity.START);

        } else {

            if (imageContainer.getVisibility() == View.VISIBLE) {

                imageContainer.setVisibility(View.GONE);

                loadingIndicator.hide();
                loadingIndicator.setVisibility(View.GONE);

            } else {

                // Starts the device home screen rather than returning to any earlier activity.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before getSupportActionBar, which then returns the bar backed by this toolbar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // Set before the navigation listener is attached, because item handling reads it.
        session = new PrefsManager(this);

        // Camera permission is asked for at start. Storage permission is asked for from the camera
        // result, or at once when camera is not asked for.
        requestCameraPermission();

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.progressBar);
        // Stays visible until loadGallery succeeds or fails, or back closes the image viewer.
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();

        // Assigned before the adapter is attached, because GalleryAdapter's click handlers use it.
        imageContainer = (RelativeLayout) findViewById(R.id.image);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(galleryAdapter);

        // Called last, so the adapter, indicator and container are all set before a response can
        // arrive.
        loadGallery();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {

            case 101:

                // Storage is requested whether camera was granted or denied, including the case of
                // an empty result array.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestStoragePermission();

                } else {

                    requestStoragePermission();
                }

                break;

            case 102:

                // A storage result leads to no further step either way.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }

                break;
        }
    }
}
