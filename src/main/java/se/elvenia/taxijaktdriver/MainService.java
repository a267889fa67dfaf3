/*
 * Foreground service that keeps the process running and keeps telling the shared web view its
 * window is visible. onCreate promotes the service to the foreground with a minimal notification
 * and starts a once-per-second loop on MainApplication.webViewHandler, which onDestroy removes.
 * START_STICKY has the system recreate the service after it is killed.
 */
package se.elvenia.taxijaktdriver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

public class MainService extends Service {

    /**
     * Counts loop ticks while the web view is not VISIBLE and resets whenever it is; it is only
     * logged.
     */
    int backgroundCounter = 0;
    private Runnable keepVisible;
    public static Notification sNotification;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final String CHANNEL_ID = "se.elvenia.taxijaktdriver";

        // From Android 8 a notification needs a channel. IMPORTANCE_NONE with PRIORITY_MIN keeps
        // this one as unobtrusive as the system allows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Background Service",
                    NotificationManager.IMPORTANCE_NONE);

            channel.setLightColor(Color.BLUE);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(false);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            Notification notification =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setOngoing(true)
                            .setContentTitle("App is running in background")
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();

            startForeground(2, notification);

        } else {
            startForeground(1, new Notification());
        }

        // Keeps the web view treated as visible while the app runs in the background
        MainApplication.webViewHandler.post(keepVisible = new Runnable() {
            @Override
            public void run() {
                MainApplication.webViewHandler.postDelayed(this, 1000);
                backgroundCounter++;
                if(MainApplication.webView.getVisibility() == View.VISIBLE)
                    backgroundCounter = 0;
                // Reports VISIBLE every second even when the view isn't shown, so the web view
                // acts as if its window were on screen.
                MainApplication.webView.dispatchWindowVisibilityChanged(View.VISIBLE);
                Log.d("MainService", "MainService backgroundCounter: " + backgroundCounter);
            }
        });
    }

    @Override
    public void onDestroy() {
        MainApplication.webViewHandler.removeCallbacks(keepVisible);
        super.onDestroy();
    }
}
