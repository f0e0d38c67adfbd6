/*
 * A screen with no layout of its own: onCreate builds a Web_Page intent with URL and TITLE extras,
 * starts it and finishes at once.
 */
package com.rennoro.ariwedsriya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opens the wedding's video page, served by the server at /video/, in Web_Page and closes itself,
 * so back from the page returns to the screen that opened this one.
 */
public class Video extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplicationContext(), Web_Page.class);
        intent.putExtra("URL", new ServerConfig().baseUrl() + "/video/");
        intent.putExtra("TITLE", "Video");
        startActivity(intent);
        finish();
    }
}
