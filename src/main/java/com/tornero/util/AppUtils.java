/*
 * Stateless helpers called directly by other classes. Log calls forward to LogUtil, and sizes are
 * converted through the display metrics. The background file getters only build paths inside the
 * app's files folder and create nothing.
 */
package com.tornero.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;

/**
 * Static helpers shared by the screens: logging (off, as in LogUtil), toasts, sizes and the files
 * that hold the user's own backgrounds.
 */
public class AppUtils {

    public static void log(String tag, String message) {
        LogUtil.logWithTag(tag, message);
    }

    /**
     * Errors go through the same call as plain messages, so here they carry no separate level.
     */
    public static void logError(String tag, String message) {
        LogUtil.logWithTag(tag, message);
    }

    public static void logDebug(String message) {
        LogUtil.log(message);
    }

    public static void showToast(Context context, String message) {
        // Shows a short toast. Toast.makeText needs a thread with a Looper, normally the main
        // thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rounds to whole pixels, so 72dp at density 1.5 gives 108px.
     */
    public static int dpToPx(float dp, Resources resources) {
        // TypedValue multiplies dp by the display density before the rounding.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * The cropped picture for the incoming-call screen, used when "call_theme" is 20.
     */
    public static File getCallBgFile(Context context) {
        // Gives the same path on every call. CropActivity overwrites this file on each successful
        // crop for the call screen.
        return new File(context.getFilesDir(), "call_bg.jpg");
    }

    /**
     * The cropped picture for the PIN screen, used when "pwd_theme" is 20.
     */
    public static File getPwdBgFile(Context context) {
        return new File(context.getFilesDir(), "pwd_bg.jpg");
    }

    /**
     * The app has no paid version that removes ads, so they are always allowed.
     */
    public static boolean isAdsAllowed(Context context) {
        return true;
    }
}
