/*
 * Holds one process-wide Volley RequestQueue and an ImageLoader with an in-memory bitmap cache.
 * getInstance creates the object on first use, and later calls ignore their Context. Requests go
 * through addToRequestQueue, which builds the queue if it does not exist yet.
 */
package com.rennoro.ariwedsriya;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyManager
{
    private static VolleyManager instance;
    /**
     * Only the application context is kept, so no Activity is held by the static field.
     */
    private static Context appContext;
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    private VolleyManager(final Context context)
    {
        appContext = context.getApplicationContext();
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache()
        {
            // sizeOf is not overridden, so the limit of 20 counts bitmaps, not bytes.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url)
            {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap)
            {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that two threads cannot each build an instance on first use.
     */
    public static synchronized VolleyManager getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue()
    {
        if(requestQueue == null)
        {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request)
    {
        getRequestQueue().add(request);
    }

    public void cancelAll()
    {
        if(requestQueue != null)
        {
            // Volley cancels only requests whose tag equals the empty string. Requests with
            // another tag or no tag keep running.
            requestQueue.cancelAll("");
        }
    }
}
