/*
 * Handles each request on the IntentService worker thread: download over HttpURLConnection, parse
 * the XML into row values, then insert the rows not already stored. The whole document is parsed
 * before anything is written. The two broadcasts bracket the work, so screens can show and hide
 * progress. Caught failures are only logged.
 */
package com.mivorio.dev588515.app642859;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches the RSS 2.0 or Atom feed at the "URL" extra and stores its new items for the
 * "CHANNEL_ID" extra's channel. It broadcasts FEED_STARTING before and FEED_PROCESSED after,
 * also when the fetch fails.
 */
public class RssService extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev588515.app642859.intent.action.";
    /**
     * Elements in this namespace count as media: a thumbnail fills thumb, any other fills
     * media_link.
     */
    private static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Sent before connecting, so listeners see the start even when the URL cannot be reached.
        sendBroadcast(new Intent(ACTION_PREFIX + "FEED_STARTING").putExtra("URL", url));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // store runs inside the try after parse returns, so a parse error writes nothing.
                store(intent.getLongExtra("CHANNEL_ID", -1), parse(in, intent.getBooleanExtra("MEDIA_SUPPORT", false)));
            } finally {
                // The connection is released on success and on failure.
                connection.disconnect();
            }
        } catch (IOException | XmlPullParserException e) {
            // An HTTP error status such as 404 makes getInputStream throw an IOException, so that
            // case also ends here with nothing stored.
            Log.w("RssService", "Feed not loaded: " + url, e);
        }
        // Reached after success and after both caught failures, so listeners waiting to stop
        // progress get it either way.
        sendBroadcast(new Intent(ACTION_PREFIX + "FEED_PROCESSED").putExtra("URL", url).putExtra("STARTING", false));
    }

    /**
     * Each RSS item or Atom entry becomes the values of one items row.
     */
    static List<ContentValues> parse(InputStream in, boolean mediaSupport) throws XmlPullParserException, IOException {
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName returns local names, so content:encoded arrives as
        // "encoded" and media elements are told apart by getNamespace.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        // One pass over the events; item holds the entry being built and is null outside entries.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            boolean entry = "item".equals(name) || "entry".equals(name);
            // The closing tag ends the entry, and its values are kept even when some fields are
            // missing.
            if (event == XmlPullParser.END_TAG && entry && item != null) {
                items.add(item);
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String href = parser.getAttributeValue(null, "href");
            String rel = parser.getAttributeValue(null, "rel");
            String mediaUrl = parser.getAttributeValue(null, "url");
            if (entry) {
                item = new ContentValues();
            } else if (item == null) {
                // Channel-level elements, such as the feed's own title and link, are skipped
                // before the first entry.
                continue;
            } else if (name.equals("link") && href != null) {
                // Atom: the alternate link is the item's page, an enclosure link its media.
                if (rel == null || rel.equals("alternate")) {
                    item.put("link", href);
                } else if (rel.equals("enclosure") && mediaSupport) {
                    item.put("media_link", href);
                }
            } else if (name.equals("enclosure") || MEDIA_NAMESPACE.equals(parser.getNamespace())) {
                if (mediaSupport && mediaUrl != null) {
                    // Example: a media thumbnail with url X stores thumb=X; an enclosure or other
                    // media element with url Y stores media_link=Y, and later ones replace earlier
                    // ones.
                    item.put(name.equals("thumbnail") ? "thumb" : "media_link", mediaUrl);
                }
            } else if (name.equals("pubDate") || name.equals("published")
                    || (name.equals("updated") && !item.containsKey("pubdate"))) {
                String text = parser.nextText();
                Date date = DateUtils.parse(text);
                // Parsed dates are stored in the stored form; text no pattern reads is kept as
                // sent and then sorts as plain text.
                item.put("pubdate", date == null ? text : DateUtils.format(date));
            } else if (name.equals("encoded")) {
                // nextText leaves the parser on the element's end tag, and the loop's next() steps
                // past it.
                item.put("content", parser.nextText());
            } else if (name.equals("title") || name.equals("link") || name.equals("description")
                    || name.equals("summary") || name.equals("content")) {
                // An RSS link has no href attribute, so it falls through to here and is read as
                // text.
                item.put(name, parser.nextText());
            }
        }
        return items;
    }

    /**
     * An item whose link (or, without a link, title) is already stored for the channel is skipped.
     * A missing link is stored empty, as the screens read it.
     */
    private void store(long channelId, List<ContentValues> items) {
        ContentResolver cr = getContentResolver();
        for (ContentValues item : items) {
            // Filled in before the duplicate check, so items without a link are compared by title.
            if (item.getAsString("link") == null) {
                item.put("link", "");
            }
            // Example: link "" and title "News" checks for channel_id with title="News".
            String key = item.getAsString("link").isEmpty() ? "title" : "link";
            String value = item.getAsString(key);
            if (value == null) {
                // With no link and no title there is nothing to compare, so the item is dropped.
                continue;
            }
            try (Cursor cursor = cr.query(RssContract.ItemsTable.CONTENT_URI, new String[]{"_id"},
                    "channel_id=? AND " + key + "=?", new String[]{Long.toString(channelId), value}, null)) {
                // A null cursor from the resolver counts as not found, so the item is inserted.
                if (cursor != null && cursor.moveToFirst()) {
                    continue;
                }
            }
            item.put("channel_id", channelId);
            cr.insert(RssContract.ItemsTable.CONTENT_URI, item);
        }
    }
}
