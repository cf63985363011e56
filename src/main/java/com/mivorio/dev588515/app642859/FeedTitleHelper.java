/*
 * Looks up a display label for a screen by index into a string array of class names relative to
 * the package, and falls back to the application's label.
 */
package com.mivorio.dev588515.app642859;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class FeedTitleHelper {
    private FeedTitleHelper() {
    }

    /**
     * The label of the activity at index in activity_000_classes; the app's label for an index of
     * -1 or an activity the manifest lacks.
     */
    public static String getActivityTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        if (index >= 0) {
            // Only a negative index skips the lookup; an index past the array's end throws
            // ArrayIndexOutOfBoundsException. For example, an entry "Foo" names the class package
            // name + ".Foo".
            String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
            try {
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + className), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
