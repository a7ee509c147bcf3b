/*
 * Two static helpers pick a string resource to show, falling back to the resource of the app's
 * label.
 */
package clar.celtic.luna;

import android.content.Context;

/** The name shown where a label would otherwise be empty: the app's own name. */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The string resource of the app's name (the manifest's label, else app_name). */
    public static int getFallbackNameRes(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest gives no label resource; app_name is used then.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The text of res, or the app's name when res is not set (0 or -1). */
    public static String getFallbackName(Context context, int res) {
        return context.getString(res > 0 ? res : getFallbackNameRes(context));
    }
}
