/*
 * Loads every item of one channel through a cursor loader and hands them to the subclass's pager
 * adapter, jumping once to the requested page. Subclasses supply the adapter, pager, menu and
 * extra setup; onCreate wires them in a fixed order. The options menu is rebuilt whenever the page
 * or the data changes.
 */
package com.mivorio.dev588515.app642859;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Detail screen base: pages through the items of the "CHANNELID" extra's channel, in the feed
 * list's order, starting at the "POSITION" extra.
 */
public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    protected BasePagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    protected boolean openLinkInApp;
    /**
     * Used only once: it is set to -1 after the first load, so later reloads keep the user's page.
     */
    private int startPosition;

    protected abstract BasePagerAdapter createPagerAdapter();

    protected abstract void initContent(Bundle savedInstanceState);

    protected abstract ViewPager getPager();

    protected abstract int getOptionsMenuId();

    /**
     * The item's content, else its description, else its summary.
     */
    protected String getContentToDisplay(Cursor cursor) {
        // Columns are tried in order and a null or empty value falls through; for example, empty
        // content with a description returns the description.
        for (String column : new String[]{"content", "description", "summary"}) {
            String text = cursor.getString(cursor.getColumnIndexOrThrow(column));
            if (text != null && !text.isEmpty()) {
                return text;
            }
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The theme must be set before super.onCreate, because the base class sets the content
        // view there.
        setTheme(intent.getIntExtra("ThemeResourceId", R.style.ActivityTheme_Rss78529));
        super.onCreate(savedInstanceState);
        openLinkInApp = intent.getBooleanExtra("OPEN_LINK_IN_APP", false);
        startPosition = intent.getIntExtra("POSITION", 0);
        setTitle(intent.getStringExtra("FEED_LIST_ACTIVITY_TITLE"));
        pagerAdapter = createPagerAdapter();
        viewPager = getPager();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                supportInvalidateOptionsMenu();
            }
        });
        // initContent runs after the pager has its adapter but before loading starts.
        initContent(savedInstanceState);
        // Loader id 1. On a configuration change the existing loader and its cursor are reused
        // instead of querying again.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A missing extra gives -1, which matches no row because AUTOINCREMENT ids start at 1, so
        // the pager stays empty.
        String channelId = Long.toString(getIntent().getLongExtra("CHANNELID", -1));
        // A null sort order makes the provider use its default items order, the same one the list
        // shows, so POSITION points at the same row here.
        return new CursorLoader(this, RssContract.ItemsTable.CONTENT_URI, null, "channel_id = ?",
                new String[]{channelId}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        pagerAdapter.swapCursor(cursor);
        if (startPosition >= 0) {
            // The jump is not animated; ViewPager clamps a position past the last page to the last
            // page.
            viewPager.setCurrentItem(startPosition, false);
            startPosition = -1;
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The old cursor is dropped here because the loader is about to close it.
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getOptionsMenuId(), menu);
        return true;
    }

    /**
     * Refresh reloads the current page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            ((RSSContentFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
