// Stand-in for the image cropper library (not served by any registry here): only the guideline
// setting the app passes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        /**
         * The library's enum also has OFF and ON_TOUCH.
         */
        ON
    }
}
