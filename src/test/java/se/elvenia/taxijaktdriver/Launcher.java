package se.elvenia.taxijaktdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README): does what Android's launcher does, then prints what
 * the app shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Web view loads: " + shadowOf(MainApplication.webView).getLastLoadedUrl());
        System.out.println("Web view in webViewcontainer: "
                + (MainApplication.webView.getParent() == activity.findViewById(R.id.webViewcontainer)));
        System.out.println("permissionContainer shows: "
                + (activity.findViewById(R.id.permissionContainer).getVisibility() == View.VISIBLE));
        // Android runs the service that the activity started
        MainService service = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("MainService notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
