/*
 * Shows a paged, three-column gallery of server images and lets the user view them, upload new
 * ones and, for the Admin user type, delete them. loadImageList fetches one page with Volley and
 * deals its images round-robin into left, middle and right column lists; GalleryAdapter then binds
 * one ListView row per left-column entry, turning each thumbnail string into a bitmap through
 * ImageUtils. Tapping a cell opens its photo in a zoomable overlay. The floating button first
 * starts a crop activity, whose result becomes a preview, and a second tap uploads that preview
 * with a tag. A successful upload or delete clears every list and reloads from page "0", and
 * onBackPressed closes the overlay, then the preview, before leaving.
 */
package com.rennoro.ariwedsriya;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.jsibbold.zoomage.ZoomageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery extends AppCompatActivity {

    /**
     * Request codes that let onRequestPermissionsResult tell the camera prompt from the storage
     * prompt; the storage prompt always follows the camera step, whether the camera prompt was
     * shown or skipped.
     */
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 101;
    private static final int PERMISSION_REQUEST_CODE_STORAGE = 102;

    /**
     * Supplies the user type that decides whether long-press delete is wired, and the admin token
     * sent with deletes.
     */
    PrefsManager session;

    /**
     * Loading indicator shared by paging, uploads and the photo viewer; each path pairs show or
     * hide with a matching visibility change.
     */
    AVLoadingIndicatorView progressBar;

    /**
     * Overlay holding the zoomable photo and its tag text; its visibility is the first thing
     * onBackPressed checks.
     */
    RelativeLayout imageContainer;

    ListView galleryList;

    /**
     * Column lists filled by loadImageList: image i of a page goes to left when i % 3 is 0, middle
     * when 1, right when 2. Each page adds at least as many entries to left as to the other two
     * columns, so left is never shorter and its size is the row count.
     */
    ArrayList<String> leftThumbnails = new ArrayList<>();
    ArrayList<String> middleThumbnails = new ArrayList<>();
    ArrayList<String> rightThumbnails = new ArrayList<>();

    /**
     * Photo paths stored beside the thumbnails; the viewer loads each one by putting the baseUrl()
     * string in front of it.
     */
    ArrayList<String> leftPhotos = new ArrayList<>();
    ArrayList<String> middlePhotos = new ArrayList<>();
    ArrayList<String> rightPhotos = new ArrayList<>();

    /**
     * Image ids, index-aligned with the other lists of the same column; an admin long press passes
     * the id at the row's position to the delete dialog.
     */
    ArrayList<String> leftImageIds = new ArrayList<>();
    ArrayList<String> middleImageIds = new ArrayList<>();
    ArrayList<String> rightImageIds = new ArrayList<>();

    /**
     * Tag text shown over an opened photo; a null or absent tag is stored as an empty string, so
     * each column's four lists grow by exactly one entry per image.
     */
    ArrayList<String> leftTags = new ArrayList<>();
    ArrayList<String> middleTags = new ArrayList<>();
    ArrayList<String> rightTags = new ArrayList<>();

    /**
     * Reads all twelve column lists directly, so every change to them is followed by
     * notifyDataSetChanged.
     */
    GalleryAdapter adapter = new GalleryAdapter();

    /**
     * Preview panel for a freshly cropped image waiting to be sent; onBackPressed closes it as the
     * second layer.
     */
    RelativeLayout imageLayout;

    FloatingActionButton fab;

    /**
     * The cropped bitmap and the flag that switch the floating button from cropping (camera icon)
     * to sending; both are set in onActivityResult and reset in onBackPressed.
     */
    Bitmap selectedBitmap = null;

    boolean imageSelected = false;

    /**
     * Paging state: pageIndex goes into the list URL and is replaced by the Index of each accepted
     * reply; nextPageFlag holds the reply's ImageNext, and only the value "Yes" lets scrolling
     * fetch more.
     */
    String pageIndex = "0";
    String nextPageFlag = "Yes";

    /** The page request in flight; cancelled when the next one is queued. */
    JsonArrayRequest listRequest;

    /**
     * Opens the crop result read-only through the content resolver and decodes it at full size
     * with no sampling, closing the descriptor afterwards. BitmapFactory returns null for data it
     * cannot decode, and the preview then shows nothing.
     */
    private Bitmap loadBitmap(Uri selectedImage) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(selectedImage, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Sends the tag as param Tag and the encoded bitmap as file part Image through
     * MultipartRequest. Both listeners hide the indicator first; a reply whose message is
     * "success" rebuilds the gallery from page "0", while any other message or a network error
     * shows a failure toast.
     */
    public void uploadImage(final Bitmap bitmap, final String tag) {
        String url = new ServerConfig().baseUrl() + "/api/UploadImageWithTAg/";
        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {

                progressBar.hide();
                progressBar.setVisibility(View.GONE);

                try {
                    // The raw response bytes are parsed as a JSON object; a parse failure is only
                    // logged, with the indicator already hidden.
                    JSONObject object = new JSONObject(new String(response.data));
                    if (object.getString("message").equals("success")) {
                        Toast.makeText(getApplicationContext(), "Uploaded Successfully.", Toast.LENGTH_SHORT).show();
                        reloadFromFirstPage();
                    } else {
                        Toast.makeText(getApplicationContext(), "Upload Failed!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Upload Failed!", Toast.LENGTH_SHORT).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Tag", tag);
                return map;
            }

            @Override
            protected Map<String, FilePart> getFileParts() {
                HashMap<String, FilePart> map = new HashMap<>();
                // The part name is the millisecond clock at the moment the parts are built,
                // followed by the .jpg suffix.
                long imageName = System.currentTimeMillis();
                map.put("Image", new FilePart(imageName + ".jpg", toPngBytes(bitmap)));
                return map;
            }

            @Override
            public Map<String, String> getHeaders() {
                // No headers are added here, so the upload carries no Authorization token, unlike
                // deleteImage.
                HashMap<String, String> map = new HashMap<String, String>();
                return map;
            }
        };

        // A 10 s timeout, zero retries and a backoff multiplier of 1: a slow upload is not sent
        // again and ends in the error listener.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1));
        VolleyManager.getInstance(this).addToRequestQueue(multipartRequest);
    }

    /**
     * After an upload or a delete, every column list is emptied and paging restarts from "0". The
     * reload then rebuilds all three columns from the first page, not on top of the old rows.
     */
    public void reloadFromFirstPage() {
        pageIndex = "0";
        leftImageIds.clear();
        middleImageIds.clear();
        rightImageIds.clear();
        leftPhotos.clear();
        middlePhotos.clear();
        rightPhotos.clear();
        leftThumbnails.clear();
        middleThumbnails.clear();
        rightThumbnails.clear();
        leftTags.clear();
        middleTags.clear();
        rightTags.clear();
        // Notifying before the new request lets the ListView drop its old row count at once, so no
        // stale position is bound against the emptied lists.
        adapter.notifyDataSetChanged();
        // Rows come back only if the reply's Index differs from "0"; see the check in
        // loadImageList.
        loadImageList();
    }

    /**
     * Builds a cancelable confirm dialog from popup_delete. Yes closes it and passes {"ImageID":
     * id} to deleteImage; no only closes it.
     */
    public void showDeleteDialog(final String imageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Gallery.this);
        View dialogView = getLayoutInflater().inflate(R.layout.popup_delete, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        TextView message = (TextView) dialogView.findViewById(R.id.one);
        message.setText("Do you want to remove this PHOTO.");

        dialogView.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                JSONObject object = new JSONObject();
                try {
                    object.put("ImageID", imageId);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                deleteImage(object);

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

    /**
     * Sends the JSON body with PUT and the admin token as a JWT Authorization header. Only a reply
     * whose message is "success" reloads the gallery; any other message leaves the screen
     * unchanged, and a network error shows a toast. It uses the same single-attempt 10 s policy as
     * the upload.
     */
    public void deleteImage(JSONObject object) {
        String url = new ServerConfig().baseUrl() + "/api/DeleteGalleryImage/";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("message").equals("success")) {
                                reloadFromFirstPage();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Delete Failed!", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "JWT " + session.getAdminToken());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, 1));
        VolleyManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect; the whole encoded image is held
     * in memory as one byte array.
     */
    public byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    /**
     * Fetches the page named by pageIndex. The reply is an array whose first object carries Index,
     * ImageNext and Images; rows are appended only when Index differs from the current pageIndex,
     * so a reply that repeats the current index adds nothing. Example: starting from "0", a reply
     * with Index "1" and seven images adds images 0, 3 and 6 to left, 1 and 4 to middle, and 2 and
     * 5 to right. That gives three rows, and the last row has blank middle and right cells.
     */
    public void loadImageList() {
        String url = new ServerConfig().baseUrl() + "/api/SamsonGetImageList/" + pageIndex + "/";
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            JSONObject object = response.getJSONObject(0);
                            if (!pageIndex.equals(object.getString("Index"))) {

                                pageIndex = object.getString("Index");
                                nextPageFlag = object.getString("ImageNext");
                                JSONArray imageJsonArray = object.getJSONArray("Images");

                                // Columns grow independently across pages. After a first page of
                                // seven images, left has 3 entries and middle 2, so the next
                                // page's image 1 becomes middle entry 2 and sits in the row whose
                                // left cell is image 6 of the first page.
                                for (int i = 0; i < imageJsonArray.length(); i = i + 3) {
                                    JSONObject imageObject = imageJsonArray.getJSONObject(i);

                                    leftThumbnails.add(imageObject.getString("Thumbnail"));
                                    leftPhotos.add(imageObject.getString("Photo"));
                                    // isNull is true both for a missing key and for a JSON null.
                                    if (imageObject.isNull("Tag")) {
                                        leftTags.add("");
                                    } else {
                                        leftTags.add(imageObject.getString("Tag"));
                                    }
                                    leftImageIds.add(imageObject.getString("ImageID"));

                                }
                                for (int i = 1; i < imageJsonArray.length(); i = i + 3) {
                                    JSONObject imageObject = imageJsonArray.getJSONObject(i);

                                    middleThumbnails.add(imageObject.getString("Thumbnail"));
                                    middlePhotos.add(imageObject.getString("Photo"));
                                    if (imageObject.isNull("Tag")) {
                                        middleTags.add("");
                                    } else {
                                        middleTags.add(imageObject.getString("Tag"));
                                    }
                                    middleImageIds.add(imageObject.getString("ImageID"));
                                }
                                for (int i = 2; i < imageJsonArray.length(); i = i + 3) {
                                    JSONObject imageObject = imageJsonArray.getJSONObject(i);

                                    rightThumbnails.add(imageObject.getString("Thumbnail"));
                                    rightPhotos.add(imageObject.getString("Photo"));
                                    if (imageObject.isNull("Tag")) {
                                        rightTags.add("");
                                    } else {
                                        rightTags.add(imageObject.getString("Tag"));
                                    }
                                    rightImageIds.add(imageObject.getString("ImageID"));
                                }
                                adapter.notifyDataSetChanged();
                            }
                            // The indicator is hidden for every reply that parses, including one
                            // that added no rows; a JSONException skips these lines.
                            progressBar.setVisibility(View.GONE);
                            progressBar.hide();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        progressBar.hide();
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
        // Volley does not deliver a cancelled request's reply, so an older page cannot append rows
        // late, for example into lists just cleared by reloadFromFirstPage.
        if (listRequest != null) listRequest.cancel();
        listRequest = request;
        VolleyManager.getInstance(this).addToRequestQueue(request);
    }

    public void requestCameraPermission() {
        // Camera access is asked for only when it is not granted and no rationale is due; else
        // storage is asked for at once, as the camera result would.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Asks for write-storage only when it is missing and no rationale is due; otherwise it returns
     * without a prompt.
     */
    public void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_STORAGE);
        }
    }

    /**
     * Handles the crop activity's result for any request code. On RESULT_OK the bitmap is decoded
     * and shown in the preview, the button switches to the send icon and imageSelected is set, so
     * the next tap uploads instead of cropping again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CropImage.ActivityResult result = CropImage.getActivityResult(data);
        if (resultCode == RESULT_OK) {
            Uri resultUri = result.getUri();
            try {
                selectedBitmap = loadBitmap(resultUri);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            progressBar.setVisibility(View.VISIBLE);
            progressBar.show();

            imageLayout.setVisibility(View.VISIBLE);

            ImageView image = (ImageView) findViewById(R.id.img);
            image.setImageBitmap(selectedBitmap);

            fab.setImageResource(R.drawable.ic_menu_send);
            imageSelected = true;

        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            // crop activity reported an error
            result.getError();
        }
    }

    /**
     * Closes one layer per press. An open photo overlay closes first and the button shows again;
     * otherwise a pending preview closes, clearing the selected bitmap and restoring the camera
     * icon. Only when neither is open does VolleyManager.cancelAll run and the activity finish.
     */
    @Override
    public void onBackPressed() {
        if (imageContainer.getVisibility() == View.VISIBLE) {
            imageContainer.setVisibility(View.GONE);

            progressBar.hide();
            progressBar.setVisibility(View.GONE);

            fab.setVisibility(View.VISIBLE);

        } else if (imageLayout.getVisibility() == View.VISIBLE) {
            fab.setImageResource(R.drawable.ic_menu_camera);
            imageLayout.setVisibility(View.GONE);
            progressBar.hide();
            progressBar.setVisibility(View.GONE);
            // Resetting here is also how a send ends: the button handler calls onBackPressed right
            // after queuing the upload, and the upload keeps its own reference to the bitmap.
            selectedBitmap = null;
            imageSelected = false;

        } else {
            VolleyManager.getInstance(this).cancelAll();
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // VolleyManager.cancelAll runs before this screen queues any request of its own.
        VolleyManager.getInstance(this).cancelAll();
        setContentView(R.layout.gallery);


        // The action bar is hidden and the layout's back view routes through onBackPressed, so the
        // same layered close applies to it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The permission prompt starts before the views are looked up; its result arrives later in
        // onRequestPermissionsResult.
        requestCameraPermission();

        session = new PrefsManager(this);

        progressBar = (AVLoadingIndicatorView) findViewById(R.id.progressBar);

        progressBar.setVisibility(View.VISIBLE);
        // Shown before the first page request; that request's listeners hide it.
        progressBar.show();

        imageContainer = (RelativeLayout) findViewById(R.id.image);

        galleryList = (ListView) findViewById(R.id.list);
        galleryList.setAdapter(adapter);

        // Loads more when scrolling stops with the last row visible and the last reply said more
        // pages exist. Example: with 10 rows the count is 10, and a last visible position of 9
        // triggers a request. Each such stop queues a fresh request, cancelling one still in
        // flight.
        galleryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int count = galleryList.getCount();

                int currentVisiblePosition = galleryList.getLastVisiblePosition();

                if (scrollState == SCROLL_STATE_IDLE) {
                    if (currentVisiblePosition >= count - 1) {
                        if (nextPageFlag.equals("Yes")) {
                            loadImageList();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The request is queued before imageLayout and fab are assigned. Its listeners touch only
        // the indicator and the lists, and Volley delivers them on the main thread after onCreate
        // has returned.
        loadImageList();


        imageLayout = (RelativeLayout) findViewById(R.id.imageLayout);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The same button crops and sends. With a crop pending, the tag (an empty field becomes a
        // single space) and the bitmap are uploaded. onBackPressed then closes the preview, and
        // the indicator is shown again because that call hid it; the upload's listeners hide it
        // when the reply arrives.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageSelected) {

                    String tag = ((EditText) findViewById(R.id.tag)).getText().toString();
                    if (TextUtils.isEmpty(tag)) {
                        tag = " ";
                    }
                    uploadImage(selectedBitmap, tag);

                    Toast.makeText(getApplicationContext(), "Uploading....", Toast.LENGTH_LONG).show();

                    onBackPressed();
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.show();
                } else {

                    // Starts the cropper with guidelines on; its result returns to
                    // onActivityResult.
                    CropImage.activity()
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(Gallery.this);

                }
            }
        });

    }

    /**
     * Home routes through onBackPressed; every item, including an unknown one, is reported as
     * handled.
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

    /**
     * A camera result, granted or denied, moves on to the storage prompt; the storage result
     * itself triggers nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                } else {
                    requestStoragePermission();
                }
                break;

            case PERMISSION_REQUEST_CODE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;
        }
    }

    /**
     * Binds rows of three cells from the column lists. The row count is the left column's size,
     * and a middle or right cell past its list's end shows the blank image and ignores taps and
     * long presses.
     */
    class GalleryAdapter extends BaseAdapter {

        /**
         * One holder field shared by all binds; getView reassigns it before each use, so during a
         * bind it refers to the row being bound.
         */
        ViewHolder holder;

        @Override
        public int getCount() {
            return leftThumbnails.size();
        }

        /**
         * Cells read the lists by position, so no item object or id is provided.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Inflates block_image only for a new row and otherwise reuses the holder stored in the
         * view's tag. Each bind turns the thumbnail strings into bitmaps again on the main thread.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.block_image, null);
                //init holder variables here

                holder.imageOne = (ImageView) view.findViewById(R.id.one);
                holder.imageTwo = (ImageView) view.findViewById(R.id.two);
                holder.imageThree = (ImageView) view.findViewById(R.id.three);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // No bound check is needed for left: position is below getCount, which is the left
            // list's size.
            holder.imageOne.setImageBitmap(new ImageUtils().decodeBase64Bitmap(leftThumbnails.get(position)));

            if (position < middleThumbnails.size()) {
                holder.imageTwo.setImageBitmap(new ImageUtils().decodeBase64Bitmap(middleThumbnails.get(position)));
            } else {
                holder.imageTwo.setImageResource(R.mipmap.blank);
            }

            if (position < rightThumbnails.size()) {
                holder.imageThree.setImageBitmap(new ImageUtils().decodeBase64Bitmap(rightThumbnails.get(position)));
            } else {
                holder.imageThree.setImageResource(R.mipmap.blank);
            }

            // The listeners capture this bind's position, so they are set again on every bind,
            // replacing those of the row's previous position.
            holder.imageOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening the viewer hides the button, so neither send nor crop can start
                    // under the overlay; this listener never hides the indicator again,
                    // onBackPressed does when the overlay closes.
                    fab.setVisibility(View.GONE);

                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.show();

                    // The overlay is rebuilt on each tap: the previous photo and tag views are
                    // removed before the new ZoomageView and TextView are added.
                    imageContainer.removeAllViews();
                    imageContainer.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    ZoomageView image = new ZoomageView(Gallery.this);
                    image.setLayoutParams(imageParam);
                    image.setAutoCenter(true);
                    image.setZoomable(true);
                    imageContainer.addView(image);

                    LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textParam.setMargins(50, 50, 50, 50);

                    TextView imageTag = new TextView(Gallery.this);
                    imageTag.setTextColor(Color.WHITE);
                    imageTag.setLayoutParams(textParam);
                    imageTag.setGravity(8);
                    imageTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                    imageTag.setText(leftTags.get(position));
                    imageContainer.addView(imageTag);

                    // The baseUrl() string is prefixed to the stored path; Glide loads the photo
                    // asynchronously into the zoomable view.
                    Glide.with(Gallery.this).load(new ServerConfig().baseUrl() + leftPhotos.get(position)).into(image);
                }
            });

            holder.imageTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row past the middle column's end shows the blank image, and this check
                    // makes a tap on it do nothing.
                    if (position < middleThumbnails.size()) {
                        fab.setVisibility(View.GONE);

                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.show();

                        imageContainer.removeAllViews();
                        imageContainer.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        ZoomageView image = new ZoomageView(Gallery.this);
                        image.setLayoutParams(imageParam);
                        image.setAutoCenter(true);
                        image.setZoomable(true);
                        imageContainer.addView(image);

                        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textParam.setMargins(50, 50, 50, 50);

                        TextView imageTag = new TextView(Gallery.this);
                        imageTag.setTextColor(Color.WHITE);
                        imageTag.setLayoutParams(textParam);
                        imageTag.setGravity(8);
                        imageTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                        imageTag.setText(middleTags.get(position));
                        imageContainer.addView(imageTag);

                        Glide.with(Gallery.this).load(new ServerConfig().baseUrl() + middlePhotos.get(position)).into(image);
                    }
                }
            });

            holder.imageThree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position < rightThumbnails.size()) {
                        fab.setVisibility(View.GONE);

                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.show();

                        imageContainer.removeAllViews();
                        imageContainer.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        ZoomageView image = new ZoomageView(Gallery.this);
                        image.setLayoutParams(imageParam);
                        image.setAutoCenter(true);
                        image.setZoomable(true);
                        imageContainer.addView(image);

                        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textParam.setMargins(50, 50, 50, 50);

                        TextView imageTag = new TextView(Gallery.this);
                        imageTag.setTextColor(Color.WHITE);
                        imageTag.setLayoutParams(textParam);
                        imageTag.setGravity(8);
                        // This column's tag text is 18 sp, where the other two columns use 14 sp.
                        imageTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        imageTag.setText(rightTags.get(position));
                        imageContainer.addView(imageTag);

                        Glide.with(Gallery.this).load(new ServerConfig().baseUrl() + rightPhotos.get(position)).into(image);
                    }
                }
            });

            // Delete by long press is wired only when the stored user type equals "Admin", checked
            // on each bind.
            if (session.getUserType().equals("Admin")) {
                holder.imageOne.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showDeleteDialog(leftImageIds.get(position));
                        return false;
                    }
                });

                holder.imageTwo.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The same bound check as the tap: a blank cell opens no dialog.
                        if (position < middleImageIds.size()) {
                            showDeleteDialog(middleImageIds.get(position));
                        }
                        return false;
                    }
                });

                holder.imageThree.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (position < rightImageIds.size()) {
                            showDeleteDialog(rightImageIds.get(position));
                        }
                        return false;
                    }
                });
            }


            return view;
        }

        /**
         * Holds the three cell views of one inflated row and is stored in that row's tag.
         */
        class ViewHolder {
            ImageView imageOne, imageTwo, imageThree;
        }
    }

}
