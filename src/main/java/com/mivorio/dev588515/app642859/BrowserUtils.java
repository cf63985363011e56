/*
 * Hands a URL string to whichever app handles ACTION_VIEW for it, after parsing it as a Uri.
 */
package com.mivorio.dev588515.app642859;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class BrowserUtils {
    private BrowserUtils() {
    }

    /**
     * Opens url in a browser; throws ActivityNotFoundException when no app can open it.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
