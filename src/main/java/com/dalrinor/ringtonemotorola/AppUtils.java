/*
 * Finds a screen's label resource through the package manager, falling back to the application's
 * label, and turns such a resource id into its text.
 */
package com.dalrinor.ringtonemotorola;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The category a screen belongs to: the string resource of the screen's label.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * @return the label resource of the activity, else of the application
     */
    public static int getCategoryId(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            // A labelRes of 0 means the activity has no label of its own, so the application's
            // label is used instead.
            return info.labelRes != 0 ? info.labelRes : activity.getApplicationInfo().labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().labelRes;
        }
    }

    public static String getCategoryName(Context context, int categoryId) {
        return context.getString(categoryId);
    }
}
