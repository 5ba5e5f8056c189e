/*
 * Pairs with CropActivity. start() launches it with the chosen target, and the caller's
 * onActivityResult passes the returned Intent to getActivityResult, which wraps the Uri and the
 * error in a CropResult. The extra names here are the ones that CropActivity reads and writes.
 */
package com.tornero.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens CropActivity for request code 203 and reads what it returns: RESULT_OK with the saved
 * file's Uri, or 204 with the error.
 */
public class CropUtils {
    public static final int CROP_REQUEST_CODE = 203;
    public static final int CROP_ERROR_RESULT_CODE = 204;
    static final String EXTRA_FOR_CALL = "for_call";
    static final String EXTRA_ERROR = "crop_error";

    /**
     * forCall picks the call background file, otherwise the PIN-screen one.
     */
    public static void start(Activity activity, boolean forCall) {
        Intent intent = new Intent(activity, CropActivity.class).putExtra(EXTRA_FOR_CALL, forCall);
        activity.startActivityForResult(intent, CROP_REQUEST_CODE);
    }

    public static CropResult getActivityResult(Intent data) {
        // A null Intent, as CropActivity returns on RESULT_CANCELED, gives a result whose fields
        // are both null.
        if (data == null) {
            return new CropResult(null, null);
        }
        // Each result Intent from CropActivity carries only one of the two, so on success only the
        // Uri is set and on error only the exception is set.
        return new CropResult(data.getData(), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    /**
     * Holds either the saved file's Uri or the crop error. When neither is set, the crop returned
     * no data.
     */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
