/*
 * Keeps one shared web view on screen and re-checks the device's readiness on every return to the
 * front. onCreate detaches MainApplication.webView from any former parent, points its base context
 * at this activity and starts MainService. onResume rechecks permissions, the overlay right and
 * GPS. onDestroy hands the view back to the application context. The public static fields are
 * state that other code reads and writes: JobsTest reads dialogs and notificationId directly.
 */
package se.elvenia.taxijaktdriver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The app's only screen. It shows the shared MainApplication.webView, rebased onto this activity
 * while it lives, starts MainService, and asks for what the app needs each time it comes to the
 * front: runtime permissions, drawing over other apps, and GPS.
 */
public class MainActivity extends Activity {

    /**
     * Each GPS dialog shown in onResume is added here and never removed in this class; JobsTest
     * expects the watchdog to dismiss them once heartbeats stop.
     */
    public static ArrayList<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so
     * destroying an older instance never wipes a newer one.
     */
    public static MainActivity activity;
    /**
     * True from onResume until onPause.
     */
    public static boolean isActivityVisible;
    /**
     * JobsTest expects this to grow by one for each new-order notification.
     */
    public static int notificationId = 0;

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SYSTEM_ALERT_WINDOW
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.main);

        // While the activity lives, the view's context is this activity; onDestroy switches it
        // back.
        MainApplication.webView.setBaseContext(this);
        // A view can have only one parent, and addView throws if it is still attached to another
        // container, such as a former activity's.
        if (MainApplication.webView.getParent() != null)
            ((ViewGroup) MainApplication.webView.getParent()).removeView(MainApplication.webView);
        ((ViewGroup) findViewById(R.id.webViewcontainer)).addView(MainApplication.webView);

        findViewById(R.id.permissionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        });

        Intent service = new Intent(this, MainService.class);
        // From API 26 on, background service starts are restricted, so the service is started as a
        // foreground service there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(service);
        else
            startService(service);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
        // Runs on every resume, so a permission revoked while the app was away is asked for again.
        PermissionManager.checkPermissions(PERMISSIONS, this);
        // Rechecked on each resume, so the container hides once the user grants the overlay right
        // in settings and comes back.
        findViewById(R.id.permissionContainer).setVisibility(Settings.canDrawOverlays(this) ? View.GONE : View.VISIBLE);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Each resume with GPS off builds and shows another dialog.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.gps_not_active)
                    .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).create();
            dialogs.add(dialog);
            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible = false;
    }

    @Override
    protected void onDestroy() {
        // Gives the web view back to the application, so it outlives this activity
        ((ViewGroup) findViewById(R.id.webViewcontainer)).removeView(MainApplication.webView);
        // Later users of the view, such as the web view client, then run on the application, which
        // JobsTest checks after destroy.
        MainApplication.webView.setBaseContext(getApplicationContext());
        if (activity == this)
            activity = null;
        super.onDestroy();
    }
}
