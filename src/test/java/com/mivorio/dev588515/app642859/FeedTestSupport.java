/*
 * Gives Robolectric tests a real HTTP feed to fetch. Before each test a local HttpServer on a free
 * port answers /feed with whatever the feed and status fields hold when the request arrives, and
 * its address is stored under feed_url in the default shared preferences. A test then runs the
 * recorded service start with runStartedService and polls with waitFor, which also drains the main
 * looper, until titles or progressShown report the expected screen. The server is stopped after
 * every test.
 */
package com.mivorio.dev588515.app642859;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Serves a feed on 127.0.0.1, points the feed_url setting at it, and runs the RssService that the
 * app starts, as the system would.
 */
abstract class FeedTestSupport {
    HttpServer server;
    String url;
    /**
     * Volatile because the server's handler thread reads feed and status while the test thread
     * sets them; both are read per request, so a test may change them between fetches.
     */
    volatile String feed = "";
    volatile int status = 200;
    /** The server answers once this is open. */
    volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            try {
                // Holds the server thread until the gate opens; the interruption is rethrown as
                // IOException because that is the only checked exception the handler may throw.
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count rather than the character count, and the body is
            // written even when status is an error code.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
        // commit writes synchronously, so the URL is stored before the activity under test reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("feed_url", url).commit();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    static String rss(String... titles) {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            items.append("<item><title>").append(title).append("</title><link>http://127.0.0.1/").append(title)
                    .append("</link><description>About ").append(title).append("</description></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test</title>" + items + "</channel></rss>";
    }

    static void runStartedService() {
        // getNextStartedService removes the recorded intent, so each call runs the next start
        // request and the assertion fails if there is none.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("RssService started", intent != null);
        // create followed by startCommand with flags 0 and start id 1, as for a first start.
        Robolectric.buildService(RssService.class, intent).create().startCommand(0, 1);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds; each round drains the main looper so
        // results posted to it reach the views before the condition is checked again.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    static List<String> titles(RecyclerView recycler) {
        // Measuring and laying out at exactly 480 by 2000 px makes the RecyclerView bind its rows;
        // only laid-out children are read, so the list holds just the rows that fit.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static boolean progressShown(View view) {
        // isShown is true only if the bar and every ancestor are visible and attached to a window.
        if (view instanceof ProgressBar) {
            return view.isShown();
        }
        // Searches children depth-first and stops at the first visible bar.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (progressShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
