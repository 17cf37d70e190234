package com.valnorel.filedyneavrdemo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * RequestPermission returns true when the operation must be blocked, i.e. when storage write
 * access is not granted.
 */
public class PERMISSION {

    /**
     * Never assigned, so every request uses request code 0.
     */
    static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
    /**
     * Static, so it holds the most recently constructed activity.
     */
    static Activity parent = null;

    public PERMISSION(Activity activity)
    {
        parent = activity;
    }

    boolean RequestPermission() {

        // On old android we don't have runtime permission - always get the permission
        if (Build.VERSION.SDK_INT < 23) {
            // Before API 23 permissions are granted at install, so nothing is ever blocked.
            return false;
        }

        // First run permission handling for version 23+
        // Here, parent is the current activity
        if (ContextCompat.checkSelfPermission(parent,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // This permission is not granted, prompt user to enable

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(parent,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The user has denied before - request the permission again.

                ActivityCompat.requestPermissions(parent,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(parent,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }

            // Block operation as long we don't have permission
            return true;
        }
        // Reached only once the permission is granted. The request above is asynchronous, so the
        // call that asks still returns true.
        return false;
    }
}
