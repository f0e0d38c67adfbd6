/*
 * Decodes Base64 text into a Bitmap for display.
 */
package com.rennoro.ariwedsriya;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ImageUtils {
    // Convert base64 String to Byte Array and then to Bitmap
    public Bitmap decodeBase64Bitmap(String encodedString) {
        byte[] decodedBytes = Base64.decode(encodedString, Base64.DEFAULT);
        // BitmapFactory returns null when the decoded bytes are not an image it can read.
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
