/*
 * Tests what PhotoWallpaperReceiver does when a download completes. completeDownload creates a
 * MediaStore image row and a real PNG at its file path, enqueues a download to that file in the
 * shadow DownloadManager with a chosen final status, records the app's state with
 * saveDownloadState, then broadcasts completion and drains the main looper. The tests check the
 * Set as chooser, the success toast, silence on failure, and setting the wallpaper directly when
 * no app takes ATTACH_DATA.
 */
package com.mivorio.dev588515.app642859;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoWallpaperReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by completeDownload so tests can compare the content URI the receiver hands out.
     */
    private Uri mediaUri;

    /**
     * Downloads a photo, already indexed by the media scanner, through the system DownloadManager,
     * saves its state, ends the download with status and broadcasts its completion to the app.
     */
    private Uri completeDownload(boolean enableSetAs, int status) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        mediaUri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File image;
        try (Cursor row = app.getContentResolver().query(mediaUri, null, null, null, null)) {
            row.moveToFirst();
            // The DATA column holds the file path the media provider assigned to the row; the PNG
            // is written there so the receiver finds a decodable image.
            image = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
        }
        image.getParentFile().mkdirs();
        // A 2 by 2 RGB PNG is the smallest real image and is enough to decode as a bitmap.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", image);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1/photo.png"))
                .setDestinationUri(Uri.fromFile(image));
        long id = app.getSystemService(DownloadManager.class).enqueue(request);
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(status);
        // Saved before the broadcast, since the receiver reads this state when it runs;
        // enableSetAs chooses between the chooser and the toast.
        PhotoWallpaperReceiver.saveDownloadState(app, id, enableSetAs);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The file URI, unlike mediaUri, is what the media scan broadcast carries.
        return Uri.fromFile(image);
    }

    @Test
    public void completedDownloadIsOfferedAsWallpaper() throws Exception {
        Uri file = completeDownload(true, DownloadManager.STATUS_SUCCESSFUL);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Set as", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps an ATTACH_DATA intent that points at the MediaStore content URI, not
        // the file.
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        assertEquals(mediaUri, attach.getData());
        // The receiver also asks the media scanner to index the downloaded file.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && file.equals(i.getData())));
    }

    @Test
    public void withoutSetAsTheDownloadIsReported() throws Exception {
        completeDownload(false, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Download successful", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedDownloadStaysSilent() throws Exception {
        completeDownload(true, DownloadManager.STATUS_FAILED);
        // A failed download gives neither a toast nor a started activity.
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutAnAppForAttachDataTheWallpaperIsSet() throws Exception {
        // No app handles ATTACH_DATA here and unresolved starts now fail, so the receiver must set
        // the system wallpaper itself.
        shadowOf(app).checkActivities(true);
        completeDownload(true, DownloadManager.STATUS_SUCCESSFUL);
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
