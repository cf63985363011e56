/*
 * Two checks on the Build manufacturer and brand strings, compared ignoring case, for screens that
 * need a different wallpaper path.
 */
package com.mivorio.dev588515.app642859;

import android.os.Build;

/**
 * Tells devices with their own wallpaper screen apart by their build fields.
 */
public final class DeviceDetector {
    private DeviceDetector() {
    }

    public static boolean isNook() {
        // A match on either field is enough.
        return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER) || "NOOK".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Amazon's tablets set the wallpaper through Intent.ACTION_SET_WALLPAPER.
     */
    public static boolean usesSetWallpaperAction() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
