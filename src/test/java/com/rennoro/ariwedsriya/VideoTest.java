/*
 * Starts Video through the AppTest helpers and checks three things: it finishes itself, follow
 * gives a Web_Page titled Video, and that page's WebView last loaded a URL on the test server.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

/** Job 6: Video shows the server's video page in Web_Page. */
public class VideoTest extends AppTest {

    @Test
    public void opensTheServersVideoPageInWebPage() throws Exception {
        Video video = start(Video.class);
        assertTrue(video.isFinishing());
        Activity page = follow(video);
        assertEquals(Web_Page.class, page.getClass());
        assertEquals("Video", ((TextView) page.findViewById(R.id.title)).getText().toString());

        String url = shadowOf((WebView) page.findViewById(R.id.web_page)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/"));
        // Fetches that URL again by its path after the base URL and checks that the reply holds a
        // video tag.
        assertTrue(call("GET", url.substring(server.baseUrl().length()), null, null).contains("<video"));
    }
}
