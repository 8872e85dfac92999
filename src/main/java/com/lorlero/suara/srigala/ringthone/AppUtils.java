/*
 * Looks up the application's label in two steps: first its resource id from the application info,
 * then the string for that id.
 */
package com.lorlero.suara.srigala.ringthone;

import android.content.Context;

public class AppUtils {

    /** The resource id of the application's label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
