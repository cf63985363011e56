/*
 * Acts on download-complete broadcasts for a download recorded earlier by saveDownloadState. The
 * id and a "set as" flag are kept in a private SharedPreferences file, so saveDownloadState has to
 * run before the broadcast arrives. The receiver queries DownloadManager for the stored id, not
 * for the id in the broadcast. After a successful download with the flag set, it finds or creates
 * a MediaStore row for the file and offers it in a "set as" chooser. If no chooser can start, it
 * falls back to a device-specific wallpaper screen or sets the file as wallpaper directly. Without
 * the flag it only shows a success toast.
 */
package com.mivorio.dev588515.app642859;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoWallpaperReceiver extends BroadcastReceiver {

    /**
     * Returns null for a null context; every caller checks for null and then skips its work.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context != null ? context.getSharedPreferences("PhotoWallpaperReceiver.prefs", Context.MODE_PRIVATE) : null;
    }

    /**
     * Only one download is tracked, so a later call overwrites the earlier id and flag. commit
     * writes synchronously, so the values are stored before this method returns.
     */
    public static void saveDownloadState(Context context, long enqueueId, boolean enableSetAs) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putLong("PhotoWallpaperReceiver.Enqueue.ID", enqueueId);
                ed.putBoolean("PhotoWallpaperReceiver.enable.set.as", enableSetAs);
                ed.commit();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent != null) && (context != null)) {
            // These defaults stand when the preferences cannot be read: id 0 and no "set as".
            long enqueueId = 0;
            boolean enableSetAs = false;

            // Restore the state
            SharedPreferences prefs = getPrefs(context);
            if (prefs != null) {
                enqueueId = prefs.getLong("PhotoWallpaperReceiver.Enqueue.ID", 0);
            }
            prefs = getPrefs(context);
            if (prefs != null) {
                enableSetAs = prefs.getBoolean("PhotoWallpaperReceiver.enable.set.as", false);
            }
            String action = intent.getAction();
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query();
                // The stored id is used, so only the download last saved by saveDownloadState is
                // checked.
                query.setFilterById(enqueueId);
                Cursor c = downloadManager.query(query);
                if (c != null && c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Any status other than success, or no matching row, ends quietly; the cursor
                    // is still closed below.
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        if (enableSetAs) {
                            Uri uri = null;
                            int localUriColumn = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            String uriString = c.getString(localUriColumn);
                            Uri fileUri = Uri.parse(uriString);
                            // Asks the media scanner to index the new file so that it can appear
                            // in the image MediaStore.
                            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                            context.sendBroadcast(scanIntent);

                            // The local URI is a file URI, and its path is matched against the
                            // DATA column of the image MediaStore.
                            File f = new File(fileUri.getPath());
                            String path = f.getAbsolutePath();
                            ContentResolver cr = context.getContentResolver();
                            // Searches for an existing MediaStore image whose DATA equals this
                            // exact path; only its _ID is fetched.
                            Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                                    MediaStore.Images.Media.DATA + "=? ",
                                    new String[]{path}, null);
                            if (cur != null && cur.moveToFirst()) {
                                int idx = cur.getColumnIndex(MediaStore.Images.Media._ID);
                                int imageId = cur.getInt(idx);
                                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        Integer.toString(imageId));
                            } else if (!path.isEmpty()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, path);
                                uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                            if (cur != null) {
                                cur.close();
                            }
                            // ACTION_ATTACH_DATA with an image type lists the apps that accept an
                            // image to use elsewhere, such as for a wallpaper or contact photo.
                            Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            attachIntent.setDataAndType(uri, "image/*");
                            attachIntent.putExtra("mimeType", "image/*");
                            String title = context.getString(R.string.set_as_chooser_title);
                            Intent chooser = Intent.createChooser(attachIntent, title);
                            // The context comes from a broadcast receiver, not an activity, so the
                            // chooser has to start in a new task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                context.startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // Reached only when the chooser itself cannot start.
                                boolean hasWallpaperScreen = DeviceDetector.isNook() || DeviceDetector.usesSetWallpaperAction();
                                if (hasWallpaperScreen) {
                                    if (context != null) {
                                        Intent wallpaperIntent = new Intent();
                                        // isNook is checked first, so it wins when both checks are
                                        // true.
                                        if (DeviceDetector.isNook()) {
                                            wallpaperIntent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                                        } else if (DeviceDetector.usesSetWallpaperAction()) {
                                            wallpaperIntent.setAction(Intent.ACTION_SET_WALLPAPER);
                                        }
                                        try {
                                            context.startActivity(wallpaperIntent);
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(context, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    // On other devices the file is set as wallpaper directly.
                                    // Missing files and stream errors show the failure toast.
                                    String imagePath = null;
                                    try {
                                        imagePath = fileUri.getPath();
                                        // A null path makes FileInputStream throw
                                        // NullPointerException, which is caught below and shows
                                        // the failure toast.
                                        FileInputStream wallpaperStream = new FileInputStream(imagePath);
                                        WallpaperManager wm = WallpaperManager.getInstance(context);
                                        if (wm != null) {
                                            try {
                                                // setStream reads the image from the open stream; an
                                                // IOException here shows the toast, and the stream
                                                // is still closed on the next line.
                                                wm.setStream(wallpaperStream);
                                            } catch (IOException ioex) {
                                                Toast.makeText(context, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        wallpaperStream.close();
                                    } catch (FileNotFoundException e1) {
                                        Toast.makeText(context, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } catch (IOException e1) {
                                    } catch (NullPointerException ex) {
                                        Toast.makeText(context, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // The toast is made with empty text and then given the resource string
                            // through setText.
                            Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                            if (toast != null) {
                                toast.setText(R.string.download_successful);
                                toast.show();
                            }
                        }
                    }
                }
                // Closed whether or not a row was found.
                if (c != null) {
                    c.close();
                }
            }
        }
    }
}
