/*
 * Robolectric tests that drive MainActivity, MainService, the "Android" script bridge and the web
 * view client, then check their effects through shadows: started intents, dialogs, notifications,
 * alarms, the clipboard and loaded URLs. MainApplication.webView is static and shared, so tests
 * reach the bridge and client through it, and some tests replace it. Time is controlled by hand.
 * Delayed work runs only when idle or idleFor advance the main looper, which is how the 3 s, 45 s
 * and 48 s timings are checked.
 */
package se.elvenia.taxijaktdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of shared/JOBS.md, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * SYSTEM_ALERT_WINDOW is left out; tests set the overlay right through
     * ShadowSettings.setCanDrawOverlays instead.
     */
    private static final String[] RUNTIME_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With every runtime permission granted, launch shows no permission dialog. Tests that
        // assert no dialog after launch depend on this.
        shadowOf(app).grantPermissions(RUNTIME_PERMISSIONS);
        // GPS on, so onResume shows no GPS dialog unless a test turns it off.
        setGps(true);
        idle();
    }

    private void setGps(boolean enabled) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    private static void idle() {
        // Runs only the main-looper tasks that are already due. idleFor also moves the clock
        // forward, so delayed posts fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts MainActivity from the launcher intent, as Android's launcher does. */
    private ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, the same path a real launch
        // takes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    /** Calls the "Android" bridge as the page's script does: from a WebView background thread. */
    private static void callBridge(String name, Object... args) throws Throwable {
        Object bridge = shadowOf(MainApplication.webView).getJavascriptInterface("Android");
        Method method = null;
        // Matches by name only, so with overloads the last one listed wins.
        for (Method candidate : bridge.getClass().getMethods())
            if (candidate.getName().equals(name))
                method = candidate;
        method.setAccessible(true);
        final Method call = method;
        final Throwable[] failure = new Throwable[1];
        // A real thread, so the bridge must hand its work to the main thread itself. Join waits
        // for it, and any exception, including assertion errors, is rethrown on the test thread.
        Thread thread = new Thread(() -> {
            try {
                call.invoke(bridge, args);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        thread.join();
        if (failure[0] != null)
            throw failure[0];
        // Runs what the bridge posted to the main looper.
        idle();
    }

    private static WebViewClient client() {
        return shadowOf(MainApplication.webView).getWebViewClient();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // Job 1
    @Test
    public void launchLoadsTheWebAppWithIdentifiersInsideMainActivity() {
        MainActivity activity = launch().get();

        String url = shadowOf(MainApplication.webView).getLastLoadedUrl();
        // The URL carries the device identifiers as query parameters, with icc first and
        // androidVersionName last.
        assertTrue(url, url.startsWith(MainApplication.APP_BASE_URL + "?icc="));
        assertTrue(url, url.contains("&imei=") && url.contains("&androidId=") && url.endsWith("&androidVersionName=1.0"));
        assertEquals(activity.findViewById(R.id.webViewcontainer), MainApplication.webView.getParent());
        // getNextStartedService consumes the recorded start, so a second call would see the next
        // one.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    // Job 2
    @Test
    public void asksForRuntimePermissionsOnlyWhileOneIsDenied() {
        ActivityController<MainActivity> controller = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Denying one permission and then resuming makes onResume's check find it missing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_needed), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // PermissionManager requests with code 1, and the request includes the denied permission.
        assertEquals(1, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        assertTrue(List.of(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));

        // A dialog closed with back instead of OK shows again on the next resume
        controller.pause().resume();
        // cancel stands for the back button. The next resume must still show the dialog because
        // the permission is still denied.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        controller.pause().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // Job 3
    @Test
    public void permissionContainerShowsWhileTheAppMayNotDrawOverOtherApps() {
        // Set before launch, so the first onResume already sees the overlay right missing.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = launch();
        View container = controller.get().findViewById(R.id.permissionContainer);
        assertEquals(View.VISIBLE, container.getVisibility());

        controller.get().findViewById(R.id.permissionButton).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        // container is the same view found before the resume, so this checks that onResume updated
        // it in place.
        assertEquals(View.GONE, container.getVisibility());
    }

    // Job 4
    @Test
    public void gpsOffShowsADialogThatOpensLocationSettings() {
        ActivityController<MainActivity> controller = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Turning GPS off after launch, then pausing and resuming, shows the dialog only on the
        // second onResume.
        setGps(false);
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gps_not_active), shadowOf(dialog).getMessage().toString());
        assertTrue(MainActivity.dialogs.contains(dialog));
        assertEquals(app.getString(R.string.open_settings), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    // Job 5
    @Test
    public void serviceRunsStickyInTheForegroundAndKeepsTheWebViewVisible() {
        final List<Integer> visibilities = new ArrayList<>();
        // Replaces the shared view with one that records each window-visibility dispatch the
        // service makes.
        MainApplication.webView = new MainWebView(app) {
            @Override
            public void dispatchWindowVisibilityChanged(int visibility) {
                visibilities.add(visibility);
                super.dispatchWindowVisibilityChanged(visibility);
            }
        };
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // A null intent is what Android passes when it restarts a sticky service; flags 0 and
        // startId 1.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Within 2 s at least two dispatches must arrive, and all of them must be VISIBLE.
        idleFor(2000);
        assertTrue(visibilities.size() >= 2);
        assertTrue(visibilities.stream().allMatch(v -> v == View.VISIBLE));
    }

    // Job 6, with the watchdog's threshold and the reset by a heartbeat
    @Test
    public void watchdogReloadsAndDismissesDialogsOnlyAfterHeartbeatsStop() throws Throwable {
        // GPS off makes launch show a dialog that the watchdog must later dismiss.
        setGps(false);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        callBridge("heartbeat");
        // A marker URL: if the watchdog reloads, the last loaded URL changes back to APP_BASE_URL.
        MainApplication.webView.loadUrl("about:marker");

        // Timeline: heartbeat at 0 s and again at 40 s. At 85 s, 45 s after the last beat, nothing
        // has happened yet; by 88 s, 48 s after it, the page has reloaded. Without the reset at 40
        // s, 85 s would already be past the threshold.
        idleFor(40_000);
        callBridge("heartbeat");
        idleFor(45_000);
        assertEquals("about:marker", shadowOf(MainApplication.webView).getLastLoadedUrl());
        assertTrue(dialog.isShowing());

        idleFor(3_000);
        assertTrue(shadowOf(MainApplication.webView).getLastLoadedUrl().startsWith(MainApplication.APP_BASE_URL));
        assertFalse(dialog.isShowing());
    }

    // Job 7
    @Test
    public void alarmWakesTheScreenAndBringsMainActivityToTheFront() throws Throwable {
        // No activity is launched; the bridge schedules the alarm on its own.
        callBridge("alarm");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due about one second from now, with 100 ms allowed either way.
        assertEquals(System.currentTimeMillis() + 1000, alarm.getTriggerAtMs(), 100);

        alarms.fireAlarm(alarm);
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The wake lock wakes the screen and is let go
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // Job 8
    @Test
    public void newOrderNotifiesThreeSecondsLaterOnlyWhileMainActivityIsHidden() throws Throwable {
        // Overlays denied, so the notification does not hinge on the MIUI check tested below.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = launch();
        callBridge("NewOrder");
        idleFor(3_000);
        // While MainActivity is visible, no notification appears even after the full delay.
        assertTrue(notifications().getAllNotifications().isEmpty());

        // pause() clears isActivityVisible; stop() hides the activity fully.
        controller.pause().stop();
        int before = MainActivity.notificationId;
        callBridge("NewOrder");
        // At 2.9 s there is still nothing, and after another 0.2 s there is one, so the
        // notification fires at 3 s.
        idleFor(2_900);
        assertTrue(notifications().getAllNotifications().isEmpty());
        idleFor(200);
        assertEquals(before + 1, MainActivity.notificationId);
        Notification notification = notifications().getNotification(MainActivity.notificationId);
        assertEquals(app.getString(R.string.new_alarm), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.open_app), notification.actions[0].title.toString());
        // Tapping the notification, or showing it full screen, reopens MainActivity.
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), fullScreen.getComponent().getClassName());
        // Required from API 31 on
        assertTrue(shadowOf(notification.fullScreenIntent).isImmutable());

        // A second order gives a second id, one higher than the first.
        callBridge("NewOrder");
        idleFor(3_100);
        assertEquals(before + 2, MainActivity.notificationId);
    }

    // The overlay and MIUI conditions of showNotificationIfNeeded
    @Test
    public void newOrderWithOverlaysAllowedNotifiesOnlyOnMiui() throws Throwable {
        // Launched and then hidden, so only the overlay and manufacturer decide whether to notify.
        launch().pause().stop();
        ShadowSettings.setCanDrawOverlays(true);
        callBridge("NewOrder");
        idleFor(3_100);
        assertTrue(notifications().getAllNotifications().isEmpty());

        // A Xiaomi device whose build.prop can't be read counts as MIUI
        ShadowBuild.setManufacturer("Xiaomi");
        callBridge("NewOrder");
        idleFor(3_100);
        assertEquals(1, notifications().getAllNotifications().size());
    }

    // Job 9
    @Test
    public void shareRefferCodeOpensAChooserFromMainActivity() throws Throwable {
        MainActivity activity = launch().get();
        callBridge("ShareRefferCode", "CODE42");

        // Read from the activity's shadow because share starts the chooser from the current
        // MainActivity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("CODE42", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Job 10
    @Test
    public void coppyRefferCodePutsTheCodeOnTheClipboardAndToasts() throws Throwable {
        // No activity is launched, so copying works with the application context alone.
        callBridge("CoppyRefferCode", "CODE42");

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.Copied), ShadowToast.getTextOfLatestToast());
    }

    // Job 11: each branch of shouldOverrideUrlLoading
    @Test
    public void linksOpenTheDialerMapsTheWebViewOrABrowser() {
        ActivityController<MainActivity> controller = launch();
        WebViewClient client = client();
        MainWebView webView = MainApplication.webView;

        // A tel: link opens the dialer instead of loading.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+46701234567"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+46701234567", dial.getDataString());

        // A maps.google.com link goes to the Google Maps app by package.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://maps.google.com/maps?daddr=59.3,18.0"));
        assertEquals("com.google.android.apps.maps", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // A google.com/maps link is consumed, and nothing is started or loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.google.com/maps/place/x"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A link on the app's own host loads inside the web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.example/driver/orders"));
        assertEquals("https://app.example/driver/orders", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same host on port 8443 goes to a browser, so the match includes the port.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.example:8443/driver/orders"));
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://app.example:8443/driver/orders", browse.getDataString());

        // With no activity left, the web view runs on the application
        controller.pause().stop().destroy();
        // With the activity destroyed, the dial intent is started from the application.
        client.shouldOverrideUrlLoading(webView, "tel:+46701234567");
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
    }

    // Job 12
    @Test
    public void pageFinishedInstallsTheEventBridgesAndTaps() {
        final List<Integer> touches = new ArrayList<>();
        // A fresh view whose touch dispatches are recorded, to see the simulated tap.
        MainWebView view = new MainWebView(app) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                touches.add(event.getAction());
                return super.dispatchTouchEvent(event);
            }
        };
        // Finishing the app's page injects script through loadUrl; one of the handlers calls
        // Android.ShareRefferCode with the code.
        client().onPageFinished(view, MainApplication.APP_BASE_URL);

        String last = shadowOf(view).getLastLoadedUrl();
        assertTrue(last, last.startsWith("javascript:") && last.contains("Android.ShareRefferCode(data.code)"));
        // After 100 ms the client sends a tap: ACTION_DOWN followed by ACTION_UP.
        idleFor(100);
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);
    }

    // Job 13
    @Test
    public void networkErrorShowsTheRestartPage() {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, as for an unresolved host name.
        client().onReceivedError(MainApplication.webView, -2, "net::ERR_NAME_NOT_RESOLVED", MainApplication.APP_BASE_URL);

        String page = shadowOf(MainApplication.webView).getLastLoadData().data;
        // The error page is set with loadData and counts down from 45 seconds before restarting.
        assertTrue(page, page.contains("Network error") && page.contains("Restarting in") && page.contains("var seconds = 45"));
    }

    // Job 14
    @Test
    public void lockSettingIsWrittenOnceTheReceiverHasRun() throws Exception {
        // The broadcast must run first; the test name says the lock setting can be written only
        // after the receiver has run.
        app.sendBroadcast(new Intent(app, StartMainActivityReceiver.class));
        idle();

        StartMainActivityReceiver.setLockPatternEnabled(true);
        // true writes 1 to the system setting lock_pattern_autolock, and false writes 0.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "lock_pattern_autolock"));
        StartMainActivityReceiver.setLockPatternEnabled(false);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "lock_pattern_autolock"));
    }
}
