/*
 * Abstract base for screens that list one feed's items. Subclasses supply the feed URL, adapter,
 * display mode, item activity and up intent. onCreate finds this class's index in a string array,
 * registers the start receiver, calls loadFeed, and then starts loader 1, which queries the items
 * table for channelId and feeds the adapter. loadFeed inserts a channel row for the URL and takes
 * channelId from the returned URI. If the feed is stale or a refresh is asked for, it blanks
 * last_update, registers responseReceiver and starts RssService; when the service reports
 * completion, the receiver hides progress, unregisters itself and stamps last_update. onPause
 * removes both receivers and stops the service, and onResume registers the start receiver again
 * and calls loadFeed.
 */
package com.mivorio.dev588515.app642859;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, FeedAdapter.ItemClickListener, FeedAdapter.CursorListener {
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected FeedAdapter adapter;

    /**
     * Stays -1 unless onCreate finds this class in the activity class array; it is passed to
     * FeedTitleHelper for item titles.
     */
    int activityIndex = -1;
    /**
     * -1 until loadFeed reads the channel row; the loader selection and the last_update writes
     * both use it.
     */
    private long channelId = -1;
    /**
     * Non-null while a load is in progress, and loadFeed returns early in that case, so at most
     * one load runs at a time.
     */
    private RSSResponseReceiver responseReceiver;
    /**
     * Null whenever it is unregistered, which lets registerStartReceiver register it again.
     */
    private RSSStartReceiver startReceiver;
    /**
     * This screen's feed, set in onCreate. Both receivers compare incoming URLs against it.
     */
    private String feedUrl;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private MenuItem refreshItem;
    /**
     * Set when showProgress is called before the menu exists; onCreateOptionsMenu then replays the
     * request.
     */
    private boolean progressPending;
    private int spareCounter = 0;
    private int spareState = 0;
    private int spareMode = 0;
    private int spareFlag = 0;

    /**
     * onCreate and onResume both call this, so the null check keeps the second call from
     * registering the same receiver twice.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev588515.app642859.intent.action.FEED_STARTING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, intentFilter);
        }
    }

    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Broadcasts for other feeds are ignored.
            if (url != null && url.equals(feedUrl)) {
                showProgress();
            }
        }
    }

    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev588515.app642859.intent.action.FEED_STARTING")) {
                showProgress();
            } else if (url != null && url.equals(feedUrl)) {
                // STARTING true means the service has begun; false means it is done, which ends
                // this load.
                if (starting) {
                    showProgress();
                } else {
                    hideProgress();
                    // Clearing responseReceiver here is what lets a later loadFeed start another
                    // load.
                    unregisterResponseReceiver();
                    String lastUpdate = DateUtils.getCurrentDateString();
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", lastUpdate);
                    // Stamping the completion time ends the blank value set when the load began. A
                    // load cut short by onPause leaves it blank, which makes the next loadFeed
                    // update.
                    cr.update(RssContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
                }
            }
        }
    }

    protected abstract int getDisplayMode();

    protected abstract void configureIntent(Intent intent);

    @Override
    public final void onItemClick(Cursor cursor, int position) {
        Intent intent = null;
        if (position >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            switch (getDisplayMode()) {
                case OpenMode.INTERNAL_DETAIL:
                    intent = new Intent(this, getItemActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedTitleHelper.getActivityTitle(this, activityIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss78529);
                    break;

                // Same extras as INTERNAL_DETAIL except that OPEN_LINK_IN_APP is true.
                case OpenMode.LINK_IN_APP:
                    intent = new Intent(this, getItemActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedTitleHelper.getActivityTitle(this, activityIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss78529);
                    break;

                case OpenMode.EXTERNAL_LINK:
                    try {
                        BrowserUtils.openUrl(RSSActivityBase.this, link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(RSSActivityBase.this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
            // EXTERNAL_LINK and unknown modes leave intent null. Otherwise the subclass can change
            // the intent in configureIntent before it is launched.
            if (intent != null) {
                configureIntent(intent);
                try {
                    ActivityLauncher.launch(this, intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    /**
     * refresh true forces a reload even when the cache is fresh. Either way nothing happens while
     * a load is in progress or the feed URL is null or empty.
     */
    public final void loadFeed(boolean refresh) {
        boolean update = false;
        if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) {
            return;
        }
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        // The channel id is read from the returned URI by ContentUris.parseId a few lines below.
        Uri channelUri = cr.insert(RssContract.ChannelsTable.CONTENT_URI, values);
        String lastUpdate = DateUtils.getCurrentDateString();
        Cursor cursor = cr.query(channelUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            channelId = ContentUris.parseId(channelUri);
            if (!refresh) {
                String s = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                // A blank or missing last_update means no load has finished for this channel, so
                // it updates.
                if (s == null || s.equals("")) {
                    update = true;
                } else {
                    Date last = DateUtils.parse(s);
                    if (last != null) {
                        // The cached feed is reloaded once it is older than five minutes
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(last);
                        cal.add(Calendar.MINUTE, 5);
                        // Stays -1 if the current time cannot be parsed, which forces an update.
                        int comp = -1;
                        Date expiryTime = cal.getTime();
                        // Now is parsed back from its own formatted string, so both times have the
                        // precision of the stored format. Saved at minute 0, the expiry is minute
                        // 5: at minute 6 compareTo is negative and it updates, at minute 4 it does
                        // not.
                        Date curTime = DateUtils.parse(lastUpdate);
                        if (expiryTime != null && curTime != null) {
                            comp = expiryTime.compareTo(curTime);
                        }
                        update = (comp < 0);
                    } else {
                        update = true;
                    }
                }
            } else {
                update = true;
            }
            cursor.close();
        }

        if (update) {
            // Only automatic loads call onFeedStarting; a refresh from the menu does not.
            if (!refresh) {
                onFeedStarting();
            }
            // The receiver is registered before the service starts, so the completion broadcast
            // for this load cannot be missed.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev588515.app642859.intent.action.FEED_PROCESSED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new RSSResponseReceiver();
            registerReceiver(responseReceiver, intentFilter);
            ContentValues cv = new ContentValues();
            // A blank last_update marks the load as in progress until the response receiver stamps
            // it.
            cv.put("last_update", "");
            cr.update(RssContract.ChannelsTable.CONTENT_URI, cv, "_id=?", new String[]{"" + channelId});
            Intent intent = new Intent(this, RssService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("MEDIA_SUPPORT", true);
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
            startService(intent);
        } else {
            unregisterResponseReceiver();
        }
    }

    protected abstract String getFeedUrl();

    protected abstract FeedAdapter createAdapter();

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    protected abstract String getAnalyticsType();

    protected abstract void onFeedStopped();

    protected abstract void onFeedStarting();

    protected abstract Class<?> getItemActivityClass();

    protected abstract Intent getUpIntent();

    /**
     * Safe to call more than once; setting the field to null also lets loadFeed start again.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Puts the progress layout in place of the refresh item's icon, or records the request if the
     * menu is not built yet.
     */
    protected final void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * onFeedStopped runs even when there is no menu item to reset.
     */
    protected final void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        onFeedStopped();
        progressPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = createAdapter();
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
            onToolbarColorsFromTheme();
        }

        feedUrl = getFeedUrl();
        // Each array entry is a class name relative to the package; the index of the first match
        // is kept.
        if (activityIndex == -1) {
            // Find the activity index
            String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            int len = classNames.length;
            for (int i = 0; i < len; i++) {
                String testName = packageName + classNames[i];
                if (currentClassName.equals(testName)) {
                    activityIndex = i;
                    break;
                }
            }
        }
        registerStartReceiver();
        loadFeed(false);
        // Loader 1 is started only after loadFeed, so onCreateLoader reads the channelId that
        // loadFeed set.
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }
        AdLayoutHelper.setupAds(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // channelId is fixed when the loader is created; it is not read again on later loads.
        String[] selectionArgs = new String[]{Long.toString(channelId)};
        String[] projection = new String[]{
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"};
        return new CursorLoader(this,
                RssContract.ItemsTable.CONTENT_URI,
                projection,
                "channel_id = ?",
                selectionArgs,
                null
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh);
        if (progressPending) {
            showProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only loader 1, started in onCreate, updates the adapter.
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.refresh:
                // A manual refresh still does nothing while a load is in progress.
                loadFeed(true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both receivers are removed and the service is stopped, so an unfinished load leaves
        // last_update blank and is redone on resume.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideProgress();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        // On first start onCreate has already registered and loaded, so registration does nothing
        // here and loadFeed returns early if that load is still running.
        loadFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onToolbarColorsReady(int backgroundColor, int titleColor) {
        if (adapter != null) {
            adapter.setToolbarColor(backgroundColor);
        }
    }

    /**
     * Values matched against getDisplayMode in onItemClick.
     */
    public static final class OpenMode {
        public static final int INTERNAL_DETAIL = 1;
        public static final int LINK_IN_APP = 2;
        public static final int EXTERNAL_LINK = 3;

        protected OpenMode() {
        }
    }
}
