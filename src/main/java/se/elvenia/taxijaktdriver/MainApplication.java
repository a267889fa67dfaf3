/*
 * Hosts one app-wide web view that loads a remote driver page and keeps it alive from the
 * application object. onCreate builds the view, registers a JavaScript bridge named "Android",
 * injects event hooks after each page load and starts a once-per-second watchdog on
 * webViewHandler. The page must call heartbeat() to reset the shared heartbeatDelay counter.
 * Otherwise any message sent to webViewHandler rebuilds the URL with device identifiers and
 * reloads it. Bridge calls are posted to the handler so their work runs on its thread, and links
 * are routed to the dialer, Google Maps, the web view itself or an external browser.
 */
package se.elvenia.taxijaktdriver;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;

import se.elvenia.taxijaktdriver.utils.NotificationUtils;
import se.elvenia.taxijaktdriver.utils.Utils;

public class MainApplication extends Application {

    /**
     * Shared with MainService and reached statically; it is only assigned in onCreate, so handler
     * code that dereferences it must run after that.
     */
    public static MainWebView webView;
    public static MainApplication instance;
    final static String TAG = "MainApplication";
    final static String APP_BASE_URL = "https://app.example/driver/web";
    /**
     * Watchdog ticks since the last heartbeat; it is raised by the watchdog and set to 0 by
     * heartbeat() and by a restart, all on the handler's thread.
     */
    static int heartbeatDelay = 0;
    /**
     * Tick threshold for a reload; the network error page also shows it as its countdown.
     */
    final int heartbeatDelayRestart = 45;

    /**
     * Created without an explicit Looper, so it binds to the looper of the thread that initializes
     * this class, and every runnable posted here runs on that thread.
     */
    public static Handler webViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is ignored, so any message, not just 0, causes a full reload.
            Context context = MainApplication.webView.getContext();
            String icc = "";
            String imei = "";
            String androidId = "";
            String androidVersionName = "";
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
            // Each lookup has its own try so a missing permission or a null value leaves only that
            // field empty and the URL is still built; URLEncoder.encode throws on null.
            try {
                icc = URLEncoder.encode(telephonyManager.getSimSerialNumber(), "UTF-8");
            } catch (Exception e){}
            try {
                imei = URLEncoder.encode(telephonyManager.getDeviceId(), "UTF-8");
            } catch (Exception e){}
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e){}
            try {
                androidVersionName = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
            } catch (Exception e) { }
            // Example: with no SIM access and no IMEI access this becomes the base URL followed by
            // "?icc=&imei=&androidId=" plus the id and "&androidVersionName=" plus the name.
            String url = APP_BASE_URL + "?icc=" + icc + "&imei=" + imei + "&androidId=" + androidId + "&androidVersionName=" + androidVersionName;
            // about:blank replaces the current document, such as the error page, before the app
            // URL is requested.
            MainApplication.webView.loadUrl("about:blank");
            MainApplication.webView.loadUrl(url);
        }
    };

    /**
     * Starts MainActivity through StartMainActivityReceiver using an RTC_WAKEUP alarm one second
     * from now. The fixed request code 123 with FLAG_UPDATE_CURRENT yields the same PendingIntent
     * each time, so repeated alarm() calls replace the pending alarm rather than adding more.
     */
    private void showMainActivity() {
        Intent intent = new Intent(getApplicationContext(), StartMainActivityReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must declare whether it is mutable.
        if (Build.VERSION.SDK_INT >= 31) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 123, intent, flags);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.e(TAG, "onCreate");
        // Built on the application context, which MainWebView wraps in a MutableContextWrapper so
        // a different base context can be set later.
        webView = new MainWebView(getApplicationContext());

        // Watchdog: reloads the page when the web app stops sending heartbeats
        webViewHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "HEARTBEAT delay: " + heartbeatDelay);
                // The post-increment compares the old value. After a reset to 0, tick k compares
                // k-1, so the reload fires on tick 47, about 47 seconds without a heartbeat.
                if(heartbeatDelay++ > heartbeatDelayRestart)
                {
                    Log.i(TAG, "WATCHDOG restart");
                    Log.e(TAG, "Dismissing Acitivity Dialogs");
                    // Open activity dialogs are dismissed before the page is reloaded underneath
                    // them.
                    for(AlertDialog dialog : MainActivity.dialogs)
                        dialog.dismiss();
                    heartbeatDelay = 0;
                    // The reload goes through handleMessage so the identifiers are read again.
                    webViewHandler.sendEmptyMessage(0);
                }

                // Reschedules itself every second whether or not a restart happened.
                webViewHandler.postDelayed(this, 1000);
            }
        });

        // setMediaPlaybackRequiresUserGesture exists from API 17; false lets the page start media
        // without a tap.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            try {
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }catch (Exception e){}

        // The page calls these methods on a WebView background thread, not the handler's thread,
        // so most of them post their work to webViewHandler.
        webView.addJavascriptInterface(new Object(){

            @JavascriptInterface
            public void alarm() {
                try {
                    Log.i(TAG, "JAVASCRIPT alarm");
                    webViewHandler.post(new Runnable() {
                        public void run() {
                            showMainActivity();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @JavascriptInterface
            public void heartbeat() {
                webViewHandler.post(new Runnable(){
                    public void run() {
                        // The reset runs on the same thread as the watchdog's increment, so the
                        // two never interleave.
                        heartbeatDelay = 0;
                    }
                });
            }

            @JavascriptInterface
            public void NewMessage() {}

            @JavascriptInterface
            public void NewOrder() {
                // Runs on the bridge thread; showNotificationIfNeeded posts the notification
                // itself.
                showNotificationIfNeeded();
            }

            @JavascriptInterface
            public void ShareRefferCode(final String code) {
                try {
                    Log.i(TAG, "JAVASCRIPT ShareRefferCode");
                    webViewHandler.post(new Runnable() {
                        public void run() {
                            // Needs MainActivity.activity to be set; the code string comes from
                            // the page's event data.
                            Utils.share(MainActivity.activity, code);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @JavascriptInterface
            public void CoppyRefferCode(final String code) {
                try {
                    Log.i(TAG, "JAVASCRIPT CoppyRefferCode");
                    webViewHandler.post(new Runnable() {
                        public void run() {
                            Utils.copyToClipboard(MainApplication.this, code);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, "Android");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setGeolocationEnabled(true);
        // Geolocation permissions and web databases are stored under the app's data directory.
        webView.getSettings().setGeolocationDatabasePath(getApplicationInfo().dataDir + "/databases/");
        webView.getSettings().setDatabasePath(getApplicationInfo().dataDir + "/databases/");

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, " JAVASCRIPT loaded url: " + url);
                // Re-injected after every load. For alarm, NewMessage, NewOrder and heartbeat, a
                // listener forwards the DOM event to the bridge and a document function fires that
                // event. For example, page code calling document.onheartbeat() dispatches
                // 'heartbeat', which calls Android.heartbeat(). MainWebView handles these
                // javascript: URLs in its loadUrl.
                view.loadUrl("javascript:document.addEventListener('alarm', function() { Android.alarm(); });");
                view.loadUrl("javascript:document.onalarm = function() { var event = document.createEvent('Event'); event.initEvent('alarm', true, true); document.dispatchEvent(event); };");
                view.loadUrl("javascript:document.addEventListener('NewMessage', function() { Android.NewMessage(); });");
                view.loadUrl("javascript:document.NewMessage = function() { var event = document.createEvent('Event'); event.initEvent('NewMessage', true, true); document.dispatchEvent(event); };");
                view.loadUrl("javascript:document.addEventListener('NewOrder', function() { Android.NewOrder(); });");
                view.loadUrl("javascript:document.NewOrder = function() { var event = document.createEvent('Event'); event.initEvent('NewOrder', true, true); document.dispatchEvent(event); };");
                view.loadUrl("javascript:document.addEventListener('heartbeat', function() { Android.heartbeat(); });");
                view.loadUrl("javascript:document.onheartbeat = function() { var event = document.createEvent('Event'); event.initEvent('heartbeat', true, true); document.dispatchEvent(event); };");
                // These two hooks need jQuery ($) on the page, and the event data must carry a
                // code field.
                view.loadUrl("javascript:$( document ).on( \"CoppyRefferCode\", function(evt,data) {  Android.CoppyRefferCode(data.code); });");
                view.loadUrl("javascript:$( document ).on( \"ShareRefferCode\", function(evt,data) {  Android.ShareRefferCode(data.code); });");

                // Simulated tap on the page shortly after it has loaded
                webViewHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A down event and then an up event at (0,0) are dispatched 100 ms after
                        // load. Each MotionEvent comes from a pool and is recycled after dispatch.
                        MotionEvent motionEvent = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100,
                                MotionEvent.ACTION_DOWN, 0, 0, 0);
                        view.dispatchTouchEvent(motionEvent);
                        motionEvent.recycle();

                        motionEvent = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100,
                                MotionEvent.ACTION_UP, 0, 0, 0);
                        view.dispatchTouchEvent(motionEvent);
                        motionEvent.recycle();
                    }
                }, 100);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every branch ends in return true, so the WebView never follows a link on its
                // own. App URLs are loaded explicitly, and others are handed to intents or
                // dropped.
                if (url.startsWith("tel:"))
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                }
                else if(url.startsWith("http://maps.google.com/maps"))
                {
                    Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Targets the Maps activity by explicit class name and starts it from
                    // MainActivity.activity.
                    navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    MainActivity.activity.startActivity(navigation);
                }
                else if(!url.startsWith("https://www.google.com/maps"))
                {
                    if (isAppUrl(url))
                        view.loadUrl(url);
                    else
                    {
                        try {
                            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            view.getContext().startActivity(browse);
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to open url externally: " + url);
                        }
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "WEBVIEW onReceivedError " + description + " " + failingUrl);
                // The countdown starts at heartbeatDelayRestart seconds. This page sends no
                // heartbeat, so the watchdog performs the actual reload.
                String summary = "<center><br><h1>Network error</h1>" +
                        "<p/>Restarting in <span id=\"seconds\"></span> seconds.." +
                        "</center>" +
                        "<script>var seconds = " + heartbeatDelayRestart + "; (function run() { document.getElementById('seconds').innerHTML = seconds--; if (seconds >= 0) setTimeout(run, 1000); })();</script>";
                // The failed page is replaced by local HTML, which stays until the watchdog
                // reloads because it never calls heartbeat.
                view.loadUrl("about:blank");
                view.loadData(summary, "text/html", "utf-8");
            }

        });

        // Posted so that the first load runs on the handler's thread after onCreate has finished
        // configuring the view.
        webViewHandler.post(new Runnable(){
            public void run() {
                webViewHandler.sendEmptyMessage(0);
            }
        });
    }

    private static boolean isAppUrl(String url) {
        Uri base = Uri.parse(APP_BASE_URL);
        Uri target = Uri.parse(url);
        return base.getScheme().equalsIgnoreCase(target.getScheme())
                && target.getHost() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    /**
     * Does nothing while MainActivity is visible. Otherwise a high-priority notification is posted
     * after 3 seconds, but only when overlay drawing is not allowed or the device is MIUI on
     * Android 10 or later.
     */
    private void showNotificationIfNeeded() {
        if(MainActivity.isActivityVisible)
            return;
        if(!Settings.canDrawOverlays(getApplicationContext()) || (isMIUI() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            webViewHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationUtils.showHighPriorityNotification(getApplicationContext());
                }
            }, 3000);
        }
    }

    /**
     * Non-Xiaomi devices return false without reading any file. On Xiaomi, build.prop in the
     * system root directory is read, and any one of the three MIUI keys is enough. If the file
     * can't be read, the device is treated as MIUI and the method returns true.
     */
    public static boolean isMIUI() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.toLowerCase().equals("xiaomi")) {
            try (FileInputStream buildProp = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
                Properties prop = new Properties();
                prop.load(buildProp);
                return prop.getProperty("ro.miui.ui.version.code", null) != null
                        || prop.getProperty("ro.miui.ui.version.name", null) != null
                        || prop.getProperty("ro.miui.internal.storage", null) != null;
            } catch (IOException e) {
                e.printStackTrace();
                return true;
            }
        } else {
            return false;
        }
    }
}
