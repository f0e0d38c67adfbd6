/*
 * Runs the app's start path in Robolectric and dumps the screen it lands on to standard output.
 * The splash activity is built and set up, then the main looper is advanced so the splash's timed
 * hand-off fires. The intent that hand-off started is turned back into an activity class, and that
 * activity is built with the same intent. After a wait that lets background replies post back,
 * print walks the window's view tree.
 */
package com.rennoro.ariwedsriya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as the host: launches Pre_login against the
 * server named by -Dserver.url, lets the splash pass, and prints the screen it lands on and what
 * it shows. Not part of the test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Activity splash = Robolectric.buildActivity(Pre_login.class).setup().get();
        // Advancing the paused main looper by 1300 ms lets the splash's delayed step run; without
        // it no intent is started and next is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The started intent only names its target, so the class is loaded by name before the
        // activity can be built.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        // One hundred rounds of a 30 ms sleep followed by idle, about three seconds in all, give
        // other threads time to post results and the looper time to apply them.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + screenClass.getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    /**
     * Prints visible views depth-first, two spaces deeper per level; a view that is not VISIBLE
     * cuts off its whole subtree.
     */
    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views and images that are not bitmaps print nothing themselves, but their
        // children are still walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable image = (BitmapDrawable) ((ImageView) view).getDrawable();
            System.out.println(indent + "image: " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight());
        }
        // An adapter view is walked through its adapter, with each row built fresh by getView, so
        // rows that are off screen print too; the adapter view's own children are not walked.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            // A null adapter prints no rows.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "row " + i + ":");
                print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
