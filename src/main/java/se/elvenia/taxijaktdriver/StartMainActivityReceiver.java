package se.elvenia.taxijaktdriver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Runs when the alarm from showMainActivity fires. It wakes the screen with a full wake lock, which
 * it releases once MainActivity is started (ON_AFTER_RELEASE keeps the screen on a while), and
 * brings MainActivity to the front from outside any activity, hence FLAG_ACTIVITY_NEW_TASK.
 */
public class StartMainActivityReceiver extends BroadcastReceiver {

    private static final String LOCK_PREFERENCE = "lock_pattern_autolock";
    private PowerManager.WakeLock mWakelock;
    private static ContentResolver sResolver;

    public void onReceive(final Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "wakelock");
        mWakelock.acquire();
        sResolver = context.getContentResolver();
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(i);
        mWakelock.release();
    }

    public static void setLockPatternEnabled(boolean enabled) {
        setBoolean(LOCK_PREFERENCE, enabled);
    }

    private static void setBoolean(String systemSettingKey, boolean enabled) {
        Settings.System.putInt(sResolver, systemSettingKey, enabled ? 1 : 0);
    }
}
