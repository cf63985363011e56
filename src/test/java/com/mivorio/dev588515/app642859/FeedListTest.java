/*
 * Robolectric tests of the feed list screen against the feed server set up by the support
 * superclass. Each test sets the feed text or response status, builds the activity, runs the
 * service the activity started, then polls until the list or the channel row reaches the expected
 * state. The latch is released only after progress has been seen, so the running state can be
 * observed.
 */
package com.mivorio.dev588515.app642859;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest extends FeedTestSupport {

    @Test
    public void listsTheFeedAndRefreshAddsNewItems() throws Exception {
        feed = rss("First", "Second");
        gate = new CountDownLatch(1);
        FeedListActivity activity = Robolectric.buildActivity(FeedListActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Robolectric records a started service without running it, so the recorded start is run
        // here.
        runStartedService();
        // Progress must show while the fetch is still held.
        waitFor(() -> progressShown(decor));
        gate.countDown();
        // Both titles in feed order and progress gone mark the end of the first fetch.
        waitFor(() -> titles(recycler).equals(Arrays.asList("First", "Second")) && !progressShown(decor));

        // The new feed text is served on the next fetch, and the two items already stored must not
        // appear twice.
        feed = rss("First", "Second", "Third");
        // clickMenuItem returns true only when the menu handled the refresh item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        runStartedService();
        waitFor(() -> titles(recycler).equals(Arrays.asList("First", "Second", "Third")));
    }

    @Test
    public void cacheIsReusedForFiveMinutesOnly() throws Exception {
        feed = rss("First");
        Robolectric.buildActivity(FeedListActivity.class).setup();
        runStartedService();
        // A stamped last_update marks the first fetch as finished.
        waitFor(() -> !lastUpdate().isEmpty());

        FeedListActivity reopened = Robolectric.buildActivity(FeedListActivity.class).setup().get();
        // Reopening within the cache window starts no service, yet the stored items still show.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        waitFor(() -> titles(reopened.findViewById(R.id.recycler)).equals(Collections.singletonList("First")));

        // Six minutes is just past the five-minute window.
        String sixMinutesAgo = DateUtils.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000));
        // An old stamp and a blank one must each make the next screen fetch.
        for (String stale : new String[]{sixMinutesAgo, ""}) {
            ContentValues values = new ContentValues();
            values.put("last_update", stale);
            // With no selection every channel row is updated; there is only one.
            RuntimeEnvironment.getApplication().getContentResolver()
                    .update(RssContract.ChannelsTable.CONTENT_URI, values, null, null);
            Robolectric.buildActivity(FeedListActivity.class).setup();
            // getNextStartedService takes the start it returns off the queue, so each round checks
            // its own start.
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
    }

    @Test
    public void aResumedScreenFetchesItsOwnFeed() {
        ActivityController<FeedListActivity> first = Robolectric.buildActivity(FeedListActivity.class).setup();
        // The first screen is paused before the setting changes, so its later resume shows whether
        // it kept its own URL.
        first.pause();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("feed_url", url + "?second").commit();
        Robolectric.buildActivity(FeedListActivity.class).setup().pause();
        // Starts made while the screens were created are cleared, so only the resume's start
        // remains.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        first.resume();
        // The resumed screen fetches the URL it opened with, not the changed setting.
        assertEquals(url, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void atomFeedIsListedNewestFirst() throws Exception {
        // The older entry has only updated, the newer only published with an offset; both are
        // stored as local text and listed newest first. The link without rel and the alternate
        // link both become the item's link.
        feed = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>T</title>"
                + "<link href=\"http://127.0.0.1/\"/><entry><title>Older</title><link href=\"http://127.0.0.1/a\"/>"
                + "<updated>2026-12-01T10:00:00Z</updated><summary>A</summary></entry>"
                + "<entry><title>Newer</title><link rel=\"alternate\" href=\"http://127.0.0.1/b\"/>"
                + "<published>2026-12-02T10:00:00+01:00</published><content type=\"html\">B</content></entry></feed>";
        FeedListActivity activity = Robolectric.buildActivity(FeedListActivity.class).setup().get();
        runStartedService();
        waitFor(() -> titles(activity.findViewById(R.id.recycler)).equals(Arrays.asList("Newer", "Older")));
    }

    @Test
    public void failedFetchStillEndsProgress() throws Exception {
        // The server answers with an error status instead of a feed.
        status = 404;
        gate = new CountDownLatch(1);
        FeedListActivity activity = Robolectric.buildActivity(FeedListActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        runStartedService();
        waitFor(() -> progressShown(decor));
        gate.countDown();
        // last_update is stamped even though nothing was stored.
        waitFor(() -> !progressShown(decor) && !lastUpdate().isEmpty());

        // With the server stopped the connection itself fails, another error path that must also
        // end progress.
        server.stop(0);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runStartedService();
        waitFor(() -> !progressShown(decor) && !lastUpdate().isEmpty());
    }

    /**
     * The feed's one channel row keeps last_update: blank while a fetch runs, stamped when it ends.
     */
    private static String lastUpdate() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(RssContract.ChannelsTable.CONTENT_URI, null, null, null, null)) {
            // Repeated fetches must reuse the one channel row, not add rows.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
            // Null and blank read the same to callers.
            return lastUpdate == null ? "" : lastUpdate;
        }
    }
}
