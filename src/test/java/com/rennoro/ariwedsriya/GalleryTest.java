/*
 * Drives the gallery screen against seeded photos. A listener on the Volley queue counts every
 * request, so the test knows when replies are queued and when all work is done. The first test
 * opens a photo, uploads a picked file with a tag through the activity-result path and deletes it
 * as admin. The second checks paging, with photos in rows of three: a page is fetched only when a
 * scroll stops at the end while more exist, and no page is added twice or after a reload has
 * begun. Holding the store's monitor and waiting without idling fix the order in which replies
 * reach the screen.
 */
package com.rennoro.ariwedsriya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.jsibbold.zoomage.ZoomageView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import weddingserver.Store;

/** Job 4: the gallery's pages, a photo with its tag, an upload with a tag, an admin's delete. */
public class GalleryTest extends AppTest {

    /** Volley requests queued and not finished yet. */
    private final AtomicInteger pending = new AtomicInteger();
    /** Requests whose reply is queued for the main looper. */
    private final AtomicInteger answered = new AtomicInteger();

    @Before
    public void countRequests() {
        // Registered on the fresh queue left by AppTest's reset, which JUnit runs first, so the
        // screens use this queue. Queued raises pending and finished lowers it, so pending counts
        // requests in flight. Network-dispatch-finished counts replies handed back for delivery.
        VolleyManager.getInstance(context()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                pending.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                pending.decrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) {
                answered.incrementAndGet();
            }
        });
    }

    private void settle() throws InterruptedException {
        // Volley marks a request finished when its reply is delivered on the main thread, so
        // pending reaches zero only after waitFor's idling has delivered every reply.
        waitFor(() -> pending.get() == 0);
    }

    /** Waits, leaving the main looper alone, until one more request has its reply queued. */
    private void answeredOnceMore() throws InterruptedException {
        int before = answered.get();
        // Only sleeps and never idles, so the reply stays queued until the test chooses to run the
        // looper; gives up without failing after about ten seconds.
        for (int i = 0; i < 500 && answered.get() == before; i++) {
            Thread.sleep(20);
        }
    }

    /** Photos on the server as an upload leaves them, the last one newest; tags "photo 1", ... */
    private void addPhotos(int count) {
        synchronized (server.store()) {
            // Each new photo reuses the first past memory's image and thumbnail paths, so loading
            // it finds real media.
            Store.Image memory = server.store().pastMemories.get(0);
            for (int i = 0; i < count; i++) {
                Store.Image photo = new Store.Image();
                photo.id = server.store().nextId();
                photo.path = memory.path;
                photo.thumbnail = memory.thumbnail;
                // Tags continue from the gallery's size: twenty photos added to an empty gallery
                // are tagged photo 1 to photo 20, the last being the newest.
                photo.tag = "photo " + (server.store().gallery.size() + 1);
                server.store().gallery.add(photo);
            }
        }
    }

    private static int rows(Gallery gallery) {
        return ((ListView) gallery.findViewById(R.id.list)).getAdapter().getCount();
    }

    /** Taps the photo in the row's cell and gives the tag shown with it. */
    private static String open(Gallery gallery, int row, int cell) {
        ListView list = gallery.findViewById(R.id.list);
        list.getAdapter().getView(row, null, list).findViewById(cell).performClick();
        ViewGroup shown = gallery.findViewById(R.id.image);
        // Child 0 of the viewer holds the zoomable photo and child 1 its tag text.
        return ((TextView) shown.getChildAt(1)).getText().toString();
    }

    private static void scrolledAndStopped(Gallery gallery) {
        ListView list = gallery.findViewById(R.id.list);
        // Calls the list's registered scroll listener directly with the idle state, as if a scroll
        // had just come to rest at the list's current position.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void showsPhotosWithTagsUploadsOneAndAnAdminDeletesIt() throws Exception {
        signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        addPhotos(1);
        Gallery gallery = start(Gallery.class);
        settle();
        assertEquals(1, rows(gallery));
        assertEquals("photo 1", open(gallery, 0, R.id.one));
        ZoomageView photo = (ZoomageView) ((ViewGroup) gallery.findViewById(R.id.image)).getChildAt(0);
        waitFor(() -> photo.getDrawable() != null);
        gallery.onBackPressed();

        // The button picks a photo (the cropper stand-in asks for content), then sends it with a tag.
        File picked = new File(context().getCacheDir(), "picked.png");
        synchronized (server.store()) {
            // The picked file holds the bytes of the second past memory's media, so the upload
            // sends a real image.
            Files.write(picked.toPath(), server.store().media.get(server.store().pastMemories.get(1).path));
        }
        // Cleared so that the next started activity is the one the button opens.
        shadowOf(gallery).clearNextStartedActivities();
        click(gallery, R.id.fab);
        ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Returns the file's Uri as the picker's result, as if the person had chosen it.
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        type(gallery, R.id.tag, "Sangeet");
        // The second tap, now with a photo and a tag, sends the upload.
        gallery.findViewById(R.id.fab).performClick();
        ListView list = gallery.findViewById(R.id.list);
        // Waits until the upload's reply is queued but not yet run, so the reload it triggers is
        // issued only inside the locked block below.
        answeredOnceMore();
        synchronized (server.store()) {
            // The reload empties the rows while the first page is held back: the list is told at once.
            waitFor(() -> rows(gallery) == 0);
            // Growing the height by one forces a real layout pass. ListView throws if the
            // adapter's count changed without a notification, so this checks that the emptied rows
            // were announced.
            list.layout(0, 0, list.getWidth(), list.getHeight() + 1);
        }
        settle();
        synchronized (server.store()) {
            assertEquals("Sangeet", server.store().gallery.get(1).tag);
        }
        // Newest first: the upload leads the reloaded first page, and nothing shows twice.
        assertEquals(1, rows(gallery));
        assertEquals("Sangeet", open(gallery, 0, R.id.one));
        assertEquals("photo 1", open(gallery, 0, R.id.two));
        gallery.onBackPressed();

        // A long click on the first cell, then yes in the confirmation dialog, deletes the
        // uploaded photo.
        list.getAdapter().getView(0, null, list).findViewById(R.id.one).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        settle();
        synchronized (server.store()) {
            assertEquals(1, server.store().gallery.size());
            assertEquals("photo 1", server.store().gallery.get(0).tag);
        }
        assertEquals(1, rows(gallery));
        assertEquals("photo 1", open(gallery, 0, R.id.one));
        // The row's blank cells offer nothing to delete.
        list.getAdapter().getView(0, null, list).findViewById(R.id.two).performLongClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.three).performLongClick();
    }

    @Test
    public void pagesAreAddedOnceEachAndFetchedAtTheEndWhileMoreExist() throws Exception {
        signInStaff(ADMIN_PHONE, ADMIN_PASSWORD);
        addPhotos(20); // pages of 9, 9 and 1 once one is deleted: rows of three
        Gallery gallery = start(Gallery.class);
        settle();
        // The first page's nine photos fill three rows, newest first, so row 0 starts with photo
        // 20.
        assertEquals(3, rows(gallery));
        assertEquals("photo 20", open(gallery, 0, R.id.one));
        gallery.onBackPressed();

        // A delete's reload begins while the next page is on its way: that page adds nothing.
        ListView list = gallery.findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.one).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The delete's reply is queued first. The stop then issues the next-page fetch before that
        // reply runs, and the second wait queues the fetch's reply. settle delivers them in that
        // order, so the reload has begun when the page arrives.
        answeredOnceMore();
        scrolledAndStopped(gallery);
        answeredOnceMore();
        settle();
        // Nineteen photos remain, so the first page runs from photo 19 to photo 11 in three rows,
        // and the late page added nothing.
        assertEquals(3, rows(gallery));
        assertEquals("photo 19", open(gallery, 0, R.id.one));
        gallery.onBackPressed();

        // Two stops at the end before the reply: both ask for the same page, it is added once.
        scrolledAndStopped(gallery);
        scrolledAndStopped(gallery);
        settle();
        // The second page adds photo 10 to photo 2 as rows 3 to 5, so row 3 starts with photo 10.
        assertEquals(6, rows(gallery));
        assertEquals("photo 10", open(gallery, 3, R.id.one));
        gallery.onBackPressed();
        idle();

        // Not at the end: no fetch.
        assertTrue(list.getLastVisiblePosition() < 5);
        scrolledAndStopped(gallery);
        assertEquals(0, pending.get());

        // Selecting row 5 brings the end into view, and the stop fetches the third page: photo 1
        // alone in row 6.
        list.setSelection(5);
        idle();
        scrolledAndStopped(gallery);
        settle();
        assertEquals(7, rows(gallery));

        // The last page said no more: the end fetches nothing, though photos were added since.
        addPhotos(9);
        list.setSelection(6);
        idle();
        assertEquals(6, list.getLastVisiblePosition());
        scrolledAndStopped(gallery);
        assertEquals(0, pending.get());
    }
}
