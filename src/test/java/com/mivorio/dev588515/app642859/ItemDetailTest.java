/*
 * Tests the path from a tapped feed row to the detail pager for the default open mode and
 * LINK_IN_APP, EXTERNAL_LINK's hand-off to a browser, and how NestedScrollWebView splits a drag
 * with its parent. open builds the list activity, runs the feed service, taps a row and replays
 * the started intent into RSSClassicContentActivity, and page and pageTitle read the fragment
 * shown on the pager's current item. The last two tests build NestedScrollWebView directly inside
 * NestedScrollView subclasses that record or consume nested scrolls.
 */
package com.mivorio.dev588515.app642859;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest extends FeedTestSupport {

    /**
     * The launcher with one of the other open modes that RSSActivityBase offers its subclasses.
     */
    public static class ModeActivity extends FeedListActivity {
        /**
         * Static so a test can set it before the activity is built; it is never reset, so each
         * test that builds ModeActivity sets it first.
         */
        static int mode;

        @Override
        protected int getDisplayMode() {
            return mode;
        }
    }

    /**
     * Launches activityClass on the served feed, taps row position and opens what the tap started.
     */
    private RSSClassicContentActivity open(Class<? extends FeedListActivity> activityClass, int rows, int position)
            throws Exception {
        // setup runs the activity through create, start and resume, which is when the app records
        // its RssService start that runStartedService then runs.
        FeedListActivity list = Robolectric.buildActivity(activityClass).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        runStartedService();
        // rows is the number of items in the served feed; waiting until all are laid out
        // guarantees a child exists at position before the click.
        waitFor(() -> titles(recycler).size() == rows);
        recycler.getChildAt(position).performClick();
        // Robolectric records the started activity instead of launching it, so the intent is built
        // into a detail activity by hand.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        // Waits until the adapter has pages and the pager has moved to the tapped position.
        waitFor(() -> page(detail) != null && detail.viewPager.getCurrentItem() == position);
        return detail;
    }

    private static View page(RSSClassicContentActivity detail) {
        // Returns null while the adapter is empty so waitFor can poll this safely.
        if (detail.pagerAdapter.getCount() == 0) {
            return null;
        }
        // Takes the view of the fragment for the current item; it stays null until that fragment
        // has created its view.
        return ((Fragment) detail.pagerAdapter.instantiateItem(detail.viewPager, detail.viewPager.getCurrentItem())).getView();
    }

    private static String pageTitle(RSSClassicContentActivity detail) {
        return ((TextView) page(detail).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void tapOpensTheDetailPagerOnTheTappedItem() throws Exception {
        feed = rss("First", "Second");
        // Two rows with the tap on position 1, so the pager must open on "Second".
        RSSClassicContentActivity detail = open(FeedListActivity.class, 2, 1);
        assertEquals("RSS Feed", detail.getTitle().toString());
        assertEquals("Second", pageTitle(detail));
        // In the default mode the description, "About Second" from rss, is rendered into the
        // WebView as data rather than loaded from the link.
        assertTrue(shadowOf((WebView) page(detail).findViewById(R.id.web)).getLastLoadDataWithBaseURL().data.contains("About Second"));
        assertEquals(R.menu.rss_content_options_menu_no_refresh, detail.getOptionsMenuId());

        detail.viewPager.setCurrentItem(0);
        // The page change is not immediate, so the title is polled.
        waitFor(() -> "First".equals(pageTitle(detail)));

        // Up starts the feed list and finishes the detail activity.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(FeedListActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void linkInAppLoadsTheLinkAndOffersRefreshWhenThereIsOne() throws Exception {
        // Only the first item has a link, so the two pages get different options menus.
        feed = "<rss version=\"2.0\"><channel><item><title>Linked</title><link>http://127.0.0.1/linked</link></item>"
                + "<item><title>Unlinked</title></item></channel></rss>";
        ModeActivity.mode = RSSActivityBase.OpenMode.LINK_IN_APP;
        RSSClassicContentActivity detail = open(ModeActivity.class, 2, 0);
        WebView web = page(detail).findViewById(R.id.web);
        // In this mode the WebView loads the item's link itself.
        assertEquals("http://127.0.0.1/linked", shadowOf(web).getLastLoadedUrl());
        assertEquals(R.menu.rss_content_options_menu, detail.getOptionsMenuId());
        shadowOf(detail).clickMenuItem(R.id.refresh);
        // Refresh reloads the WebView exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        detail.viewPager.setCurrentItem(1);
        // Moving to the unlinked page switches to the menu without refresh at once, with no
        // polling.
        assertEquals(R.menu.rss_content_options_menu_no_refresh, detail.getOptionsMenuId());
    }

    @Test
    public void externalLinkOpensInABrowserOrSaysItCannot() {
        ModeActivity.mode = RSSActivityBase.OpenMode.EXTERNAL_LINK;
        ModeActivity activity = Robolectric.buildActivity(ModeActivity.class).setup().get();
        // The cursor carries only the link column, which is all this click is given.
        MatrixCursor row = new MatrixCursor(new String[]{"link"});
        row.addRow(new Object[]{"http://127.0.0.1/item"});
        row.moveToFirst();
        activity.onItemClick(row, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/item", view.getDataString());

        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // second click must fall back to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.onItemClick(row, 0);
        assertEquals("Unable to open the link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragPastThePageTopHandsTheRestToTheParent() {
        // Keeps the consumed and unconsumed dy of the last nested scroll the parent received.
        int[] received = new int[2];
        NestedScrollView parent = new NestedScrollView(RuntimeEnvironment.getApplication()) {
            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                       int type) {
                received[0] = dyConsumed;
                received[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(RuntimeEnvironment.getApplication());
        parent.addView(web);
        // Worked case: the page is 5 px from its top and the finger drags down 20 px (y 100 to
        // 120), a scroll of -20; the WebView consumes -5 to reach its top and hands -15 to the
        // parent as unconsumed.
        web.setScrollY(5);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 120, 0));
        assertArrayEquals(new int[]{-5, -15}, received);
    }

    @Test
    public void eventsAfterTheParentShiftedThePageKeepOneFrame() {
        NestedScrollView parent = new NestedScrollView(RuntimeEnvironment.getApplication()) {
            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
                // Takes the whole pre-scroll only while the WebView still sits at top 0, moving it
                // by -dy, so only the first move of a gesture is taken.
                if (target.getTop() == 0) {
                    target.offsetTopAndBottom(-dy);
                    consumed[1] = dy;
                }
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(RuntimeEnvironment.getApplication());
        parent.addView(web);
        // Attaching to an activity window and idling lays the views out so offsets and nested
        // scrolling take effect.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView's own engine records the y of each event that reaches it.
        List<Float> ys = new ArrayList<>();
        // Each call on this delegate records args[0] as a MotionEvent's y and returns true from
        // add, which serves as onTouchEvent's boolean result.
        Object engine = Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.ViewDelegate.class}, (proxy, method, args) -> ys.add(((MotionEvent) args[0]).getY()));
        // Every WebViewProvider call, including the one that fetches the view delegate, returns
        // the recording engine.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, (proxy, method, args) -> engine));
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        // The move to 80 is a 20 px upward drag that the parent takes whole by shifting the
        // WebView up 20 px; the engine gets y 60, and the later events at 80 also arrive as 60, so
        // the 20 px offset holds for the rest of the gesture.
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 80, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 0, 80, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 0, 80, 0));
        assertEquals(Arrays.asList(100f, 60f, 60f, 60f), ys);
    }
}
