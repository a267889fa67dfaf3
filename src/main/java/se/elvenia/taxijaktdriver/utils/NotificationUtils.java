/*
 * Posts a high-priority alarm notification that opens MainActivity, but only on Android 10 (Q) and
 * later; on older versions the call does nothing. showHighPriorityNotification clears the app's
 * existing notifications and makes sure a high-importance channel with an alarm-usage sound
 * exists. It then builds the notification around one PendingIntent from openScreen and posts it
 * under an id taken from the shared static counter MainActivity.notificationId.
 */
package se.elvenia.taxijaktdriver.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import se.elvenia.taxijaktdriver.MainActivity;
import se.elvenia.taxijaktdriver.R;

public class NotificationUtils {

    public static void showHighPriorityNotification(Context context) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app has already posted, so the new alarm is the only
            // one left showing.
            notificationManager.cancelAll();

            // Sound
            AudioAttributes soundAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();

            String notification_channel_id = "se.elvenia.taxijaktdriver" + "_notification_id";
            String name = "se.elvenia.taxijaktdriver" + "_notification_name";

            // An app can't change a channel's importance or sound once the channel exists, so it
            // is created only on the first call; later calls reuse it with its original settings.
            if (notificationManager.getNotificationChannel(notification_channel_id) == null) {
                NotificationChannel channel = new NotificationChannel(notification_channel_id, name, NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, soundAttributes);
                notificationManager.createNotificationChannel(channel);
            }

            Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(image);
            bigPictureStyle.setBigContentTitle(context.getString(R.string.new_alarm));

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notification_channel_id);
            notificationBuilder.setNumber(1);

            // One PendingIntent serves as the tap target, the full-screen intent and the action
            // button, so all three open MainActivity.
            PendingIntent pendingIntent = openScreen(context);

            notificationBuilder
                    .setSmallIcon(R.mipmap.ic_launcher_adaptive_fore)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher_adaptive_fore))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.new_alarm))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentIntent(pendingIntent)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                    .setStyle(bigPictureStyle)
                    .setFullScreenIntent(pendingIntent, true)
                    .setAutoCancel(true)
                    .addAction(R.mipmap.ic_launcher, context.getString(R.string.open_app), pendingIntent)
                    .setOngoing(true);

            Notification notification = notificationBuilder.build();
            // The static counter is raised before posting, so each alarm gets a new id; for
            // example, a counter of 3 becomes 4 and this notification is posted as 4.
            MainActivity.notificationId++;
            notificationManager.notify(MainActivity.notificationId, notification);
        }
    }

    private static PendingIntent openScreen(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required when an activity is started from a context that is not itself an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // With request code 0 and FLAG_UPDATE_CURRENT, every call gets back the same PendingIntent
        // with its intent updated, and FLAG_IMMUTABLE stops the receiver from changing that
        // intent.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
