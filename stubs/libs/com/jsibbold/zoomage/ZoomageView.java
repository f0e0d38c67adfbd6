// Stand-in for the Zoomage library's ZoomageView (the served version needs AndroidX, which cannot
// sit beside the support library): an ImageView that scales its image on a pinch while zoomable.
package com.jsibbold.zoomage;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomageView extends ImageView {

    private boolean zoomable = true;
    private boolean autoCenter = true;
    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public ZoomageView(Context context) {
        this(context, null);
    }

    public ZoomageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                scale = Math.max(1f, Math.min(8f, scale * d.getScaleFactor()));
                applyScale(d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public void setAutoCenter(boolean autoCenter) {
        this.autoCenter = autoCenter;
    }

    /**
     * This stub only pinch-scales, about the view centre when autoCenter is set. The library also
     * pans and double-tap zooms, and its autoCenter re-centres an image left out of bounds.
     */
    private void applyScale(float focusX, float focusY) {
        Matrix matrix = new Matrix();
        if (autoCenter) {
            matrix.setScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        } else {
            matrix.setScale(scale, scale, focusX, focusY);
        }
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) {
            return super.onTouchEvent(event);
        }
        detector.onTouchEvent(event);
        return true;
    }
}
