/*
 * Checks and requests the app's two runtime permissions on behalf of one Activity. checkPermission
 * has to run first: it refills permissionList with the permissions not yet granted, and
 * requestPermission then asks only for those. The Activity passes its onRequestPermissionsResult
 * arguments to permissionResult, which returns true only when the request code matches and every
 * result is a grant.
 */
package kr.co.welvetra.bos.bos_app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionSuport {

    /**
     * The request code that requestPermission sends and permissionResult checks for.
     */
    private static final int MULTIPLE_PERMISSIONS = 1023;

    // The phone number check reads the phone state; downloads write to external storage.
    private final String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Filled by checkPermission; it is empty when everything is already granted.
     */
    private final List<String> permissionList = new ArrayList<>();
    private final Context context;
    private final Activity activity;

    public PermissionSuport(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public boolean checkPermission() {
        permissionList.clear();
        for (String pm : permissions) {
            if (ContextCompat.checkSelfPermission(context, pm) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(pm);
            }
        }
        return permissionList.isEmpty();
    }

    public void requestPermission() {
        ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[0]), MULTIPLE_PERMISSIONS);
    }

    public boolean permissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Android can deliver an empty grantResults when the request is interrupted, and that case
        // counts as a refusal.
        if (requestCode != MULTIPLE_PERMISSIONS || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
