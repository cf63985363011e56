/*
 * Shared constants that name the provider authority and the two table URIs. The authority must
 * match the provider's declaration, and RssProvider rebuilds table URIs from it.
 */
package com.mivorio.dev588515.app642859;

import android.net.Uri;

/**
 * URIs of RssProvider: the feed channels and their items.
 */
public final class RssContract {
    public static final String AUTHORITY = "com.mivorio.dev588515.app642859.rss";

    public static final class ChannelsTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class ItemsTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}
