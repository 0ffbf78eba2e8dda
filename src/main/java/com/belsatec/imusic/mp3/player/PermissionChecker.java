/*
 * Checks and requests a runtime permission on behalf of the Activity it was built with, and
 * external-storage reading is the only one it exposes. checkReadStorage goes through
 * checkPermission. On Android M and later, that method either reports an existing grant or starts
 * a request, first showing an explanation dialog for request code 10. The user's answer is not
 * returned here; it arrives in the activity's onRequestPermissionsResult under the same code. The
 * static hasReadStoragePermission only checks and needs just a Context.
 */
package com.belsatec.imusic.mp3.player;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.belsatec.imusic.mp3.player.ui.CustomDialogBuilder;

public class PermissionChecker {

    private Activity activity;


    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }


    // Returns true if the permission is granted, otherwise starts the request and returns false.
    private boolean checkPermission(String permission, int requestCode) {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // Zero means no explanation dialog. Only request code 10 gets the SD-card text, so any
            // other code goes straight to the system prompt.
            int descriptionResId = 0;
            if (requestCode == 10) {
                descriptionResId = R.string.perms_explain_sd;
            }
            requestWithRationale(permission, descriptionResId, requestCode);
            hasPermission = false;
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }


    public boolean checkReadStorage() {
        // A false result means a request has been started, so storage work has to wait until the
        // activity receives the grant for code 10.
        return checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 10);
    }


    public static boolean hasReadStoragePermission(Context context) {
        return isPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }


    private static boolean isPermissionGranted(Context  context, String permission) {
        boolean granted = true;
        // Before Android M permissions are granted at install time, so granted stays true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return granted;
    }


    private void requestWithRationale(final String permission, int descriptionResId, final int requestCode) {
        // Both the OK button and cancelling the dialog lead to the system request, so the
        // explanation never prevents the prompt from appearing.
        if (descriptionResId != 0) {
            new CustomDialogBuilder(activity)
                    .setMessage(descriptionResId)
                    .setPositiveButton(R.string.dlg_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPermission(permission, requestCode);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            requestPermission(permission, requestCode);
                        }})
                    .show();
        } else {
            requestPermission(permission, requestCode);
        }
    }


    @TargetApi(23)
    private void requestPermission(final String permission, final int requestCode) {
        // requestPermissions exists only from API 23. @TargetApi only silences lint, and this
        // check is what keeps older devices away from the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }
}
