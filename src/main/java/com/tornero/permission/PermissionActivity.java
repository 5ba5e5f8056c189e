/*
 * Base activity that asks for Android runtime permissions and reports the outcome through a
 * PermissionCallback. A caller passes a permission group such as PHONE_PERMISSIONS to
 * checkPermissions. That method stores the callback and request code 200, then requests only the
 * permissions not yet granted. If none are missing, onGranted fires at once; otherwise the system
 * result arrives in onRequestPermissionsResult, which answers only when the code matches. Below
 * Android M every permission counts as granted, so no request is made there.
 */
package com.tornero.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {
    /**
     * Stays 0 until checkPermissions sets it to 200; onRequestPermissionsResult ignores any result
     * whose code differs from this value.
     */
    private int requestCode = 0;
    private String[] permissions;
    /**
     * May be null, in which case outcomes are dropped; it is kept after a result arrives and
     * replaced by the next checkPermissions call.
     */
    private PermissionCallback callback;

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    public String[] ALL_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.MODIFY_PHONE_STATE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };
    public String[] PHONE_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };
    public String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Requests the permissions that are not granted yet, or notifies the callback
     * right away when all of them are already granted.
     */
    private void requestMissingPermissions(String[] permissions) {
        List<String> permissionsToRequest = new ArrayList<>();
        // For example, with ALL_PERMISSIONS where only CALL_PHONE is missing, the list ends up
        // holding just CALL_PHONE and only that one is requested.
        for (int i = 0; i < permissions.length; i++) {
            if (!isPermissionGranted(this, permissions[i]))
                permissionsToRequest.add(permissions[i]);
        }
        if (permissionsToRequest.isEmpty()) {
            if (callback != null)
                callback.onGranted();
        } else {
            // Sized to the list, so toArray fills this array instead of allocating another.
            String[] array = new String[permissionsToRequest.size()];
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(array), requestCode);
        }
    }

    public void checkPermissions(String[] permissions, PermissionCallback callback) {
        requestCode = 200;
        this.permissions = permissions;
        this.callback = callback;

        requestMissingPermissions(this.permissions);
    }

    public boolean isPermissionGranted(Context context, String permission) {
        // Before Android M permissions are granted at install time, so the check short-circuits to
        // true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean areAllPermissionsGranted(Context context, String[] permissions) {
        // Stays true for an empty array or below Android M; the loop checks every entry without
        // stopping at the first denial.
        boolean allGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
        }
        return allGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            // An empty result means the request was cancelled
            boolean allPermissionsGranted = grantResults.length > 0;
            // Every result must be PERMISSION_GRANTED: results {GRANTED, DENIED} end as false, so
            // one denial leads to onDenied.
            for (int i : grantResults) {
                allPermissionsGranted = allPermissionsGranted && (grantResults.length > 0
                        && i == PackageManager.PERMISSION_GRANTED);
            }
            if (callback != null) {
                if (allPermissionsGranted) {
                    callback.onGranted();
                } else {
                    callback.onDenied();
                }
            }
        } else {
            Log.e("Permission", "permissionResult callback was null");
        }
    }
}
