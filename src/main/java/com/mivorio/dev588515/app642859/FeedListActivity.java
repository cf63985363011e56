/*
 * Fills in the hooks of the base feed screen for one feed. The URL is read from the default shared
 * preferences on each call, taps open the classic detail activity, and Up leads back to this same
 * screen. The start and stop hooks and configureIntent add nothing.
 */
package com.mivorio.dev588515.app642859;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;

/**
 * The launcher: the list of the feed whose URL the "feed_url" setting holds (default:
 * the default_feed_url string). A tap opens the item in RSSClassicContentActivity.
 */
public class FeedListActivity extends RSSActivityBase {

    @Override
    protected int getDisplayMode() {
        return OpenMode.INTERNAL_DETAIL;
    }

    @Override
    protected void configureIntent(Intent intent) {
    }

    @Override
    protected String getFeedUrl() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("feed_url", getString(R.string.default_feed_url));
    }

    @Override
    protected FeedAdapter createAdapter() {
        // this is passed as the click listener, so this activity must be a
        // FeedAdapter.ItemClickListener through its base class.
        return new FeedAdapter(this);
    }

    @Override
    protected String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected void onFeedStopped() {
    }

    @Override
    protected void onFeedStarting() {
    }

    @Override
    protected Class<?> getItemActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected Intent getUpIntent() {
        return new Intent(this, FeedListActivity.class);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.feed_list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feed_list_menu, menu);
        // The list menu is inflated first; super's return value decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
}
