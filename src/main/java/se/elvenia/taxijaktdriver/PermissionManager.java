/*
 * Asks for runtime permissions through one explanatory dialog whose OK button makes the system
 * request with request code 1. checkPermissions first drops permissions that are not requested
 * this way. It shows the dialog when the system suggests a rationale for any remaining permission,
 * or when any of them is not yet granted.
 */
package se.elvenia.taxijaktdriver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionManager {

    /**
     * Keeps only one rationale dialog open at a time; the OK button or cancelling the dialog clears it.
     */
    static private boolean dialogIsOpen;

    private static void showPermissionDialogs(final String[] permissions, final Activity activity) {

        if(dialogIsOpen)
            return;
        dialogIsOpen = true;

        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.permission_needed))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialogIsOpen = false;
                                ActivityCompat.requestPermissions(activity, permissions, 1);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogIsOpen = false;
                    }
                }).create().show();
    }

    public static void checkPermissions(final String[] permissions, final Activity activity) {
        ArrayList<String> permissionsToCheck = new ArrayList<>();
        // SYSTEM_ALERT_WINDOW is always skipped, and ACCESS_BACKGROUND_LOCATION is skipped below
        // Android 10. For example, {ACCESS_FINE_LOCATION, SYSTEM_ALERT_WINDOW} checks only
        // ACCESS_FINE_LOCATION.
        for(String permission : permissions)
            if((permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) || permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW))
                continue;
            else
                permissionsToCheck.add(permission);
        boolean shouldWeAsk = false;
        for (String permission : permissionsToCheck) {
            // Stops at the first permission for which a rationale should be shown.
            shouldWeAsk = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (shouldWeAsk) {
                break;
            }
        }
        if (shouldWeAsk) {
            // The full unfiltered array is passed on, so the later request includes the
            // permissions skipped above.
            showPermissionDialogs(permissions, activity);
        } else {
            boolean isAnyDenied = false;
            for (String permission : permissionsToCheck)
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    isAnyDenied = true;
                    break;
                }
            // An empty filtered list, or one that is fully granted without any rationale, shows
            // nothing.
            if (isAnyDenied) {
                showPermissionDialogs(permissions, activity);
            }
        }
    }
}
