/*
 * Shows feed items one per page in a ViewPager, with ContentAdapter building an RSSContentFragment
 * from each cursor row's title, link, content and a publish date relative to now. The options menu
 * with refresh is chosen only when links open in the app and the item on the current page has a
 * link.
 */
package com.mivorio.dev588515.app642859;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    public final class ContentAdapter extends BasePagerAdapter {

        public ContentAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment getFragment(Cursor cursor) {
            // Stays empty when pubdate is missing or cannot be parsed; otherwise it is shown
            // relative to now.
            String pubDateStr = "";
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String content = getContentToDisplay(cursor);
            String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            if (pubDate != null && !pubDate.equals("")) {
                Date date = DateUtils.parse(pubDate);
                if (date != null) {
                    pubDateStr = DateUtils.formatRelative(date, new Date());
                }
            }
            return RSSContentFragment.newInstance(title, link, content, pubDateStr, openLinkInApp);
        }
    }

    @Override
    protected final BasePagerAdapter createPagerAdapter() {
        return (new ContentAdapter(this, getSupportFragmentManager()));
    }

    @Override
    protected final void initContent(Bundle savedInstanceState) {
    }

    @Override
    protected final ViewPager getPager() {
        return findViewById(R.id.pager);
    }

    @Override
    protected final int getOptionsMenuId() {
        // Stays empty when there is no cursor or pager yet, which picks the menu without refresh.
        String openedLink = "";
        Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null && viewPager != null) {
            // Moves the adapter's own cursor to the current page before its link is read.
            cursor.moveToPosition(viewPager.getCurrentItem());
            openedLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }

        return openLinkInApp && !openedLink.equals("") ?
                R.menu.rss_content_options_menu :
                R.menu.rss_content_options_menu_no_refresh;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }
}
