package com.rennoro.ariwedsriya;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First RSVP step. Takes the answer, name, phone, number of extra persons and an ID proof image,
 * then hands them to RSVP_last, which creates the guest and posts the RSVP. Nothing is sent from
 * here, so the requests of the screen below are left running.
 */
public class RSVP extends AppCompatActivity {

    /**
     * The picked ID proof as Uri text, null until one is picked.
     */
    String imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsvp);
        getSupportActionBar().hide();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(RSVP.this);
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText nameField = (EditText) findViewById(R.id.name);
                EditText phoneField = (EditText) findViewById(R.id.phone);
                EditText countField = (EditText) findViewById(R.id.count);
                boolean yes = ((RadioButton) findViewById(R.id.yes)).isChecked();
                boolean no = ((RadioButton) findViewById(R.id.no)).isChecked();
                String name = nameField.getText().toString();
                String phone = phoneField.getText().toString();
                // A "no" brings nobody along, so its count is "0" whatever the field holds.
                String count = yes ? countField.getText().toString() : "0";
                if (!yes && !no) {
                    Snackbar.make(v, "Select Yes or No", Snackbar.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(name)) {
                    nameField.setError("Empty!");
                    nameField.requestFocus();
                } else if (TextUtils.isEmpty(phone)) {
                    phoneField.setError("Empty!");
                    phoneField.requestFocus();
                } else if (TextUtils.isEmpty(count)) {
                    countField.setError("Empty!");
                    countField.requestFocus();
                } else if (imageUri == null) {
                    Snackbar.make(v, "Select ID Proof", Snackbar.LENGTH_SHORT).show();
                } else {
                    JSONObject object = new JSONObject();
                    try {
                        // The same keys and types RSVP_Update_last sends; RSVP_last adds
                        // ExtraDetails.
                        object.put("Yes", yes);
                        object.put("No", no);
                        object.put("MayBe", false);
                        object.put("PersonCount", count);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(getApplicationContext(), RSVP_last.class);
                    intent.putExtra("object", object.toString());
                    intent.putExtra("count", count);
                    intent.putExtra("image", imageUri);
                    intent.putExtra("name", name);
                    intent.putExtra("phone", phone);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps the image picked before, if any.
        if (resultCode == RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            Uri uri = result.getUri();
            imageUri = uri.toString();
            ((ImageView) findViewById(R.id.img)).setImageURI(uri);
        }
    }
}
