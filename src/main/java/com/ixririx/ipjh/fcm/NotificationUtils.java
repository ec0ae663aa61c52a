/*
 * Builds and posts local notifications for pushed messages, and offers helpers to test whether the
 * app is in the foreground, clear all notifications and warn that the app was stopped.
 * showNotification picks a big-picture layout when the image URL looks like a web URL and yields a
 * decodable bitmap, and a big-text layout otherwise. Both layouts share one builder, one
 * PendingIntent and the same channel setup. Categories PANIC and PANIC_SIRENKIT get an insistent
 * alarm sound, a fixed vibration and a raised notification volume instead of the defaults. Each
 * message is posted under category plus the numeric tag, so a later message with the same pair
 * replaces the earlier one.
 */
package com.ixririx.ipjh.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.NotificationDialogActivity;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NotificationUtils {

    /**
     * Used for resources, system services and the package name for the life of this instance.
     */
    private Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    /**
     * Opens the URL, reads the response and decodes it, blocking the calling thread until done.
     * Returns null on any IOException, including a malformed URL. BitmapFactory also returns null
     * when the bytes are not an image, and showNotification falls back to the text layout in both
     * cases.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL url2 = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Does nothing when message is null or empty. tag must parse as an int because the posting
     * methods use it as the notification id. category must be non-null because it is compared
     * case-insensitively there. intent is the activity opened on tap. With an image URL this
     * downloads on the calling thread, so it must not run on the main thread.
     */
    public void showNotification(String title, String message, String subTitle, Intent intent, String imageUrl, String category, String msgId, boolean isFCM, String tag) {
        if (TextUtils.isEmpty(message)) return;
        // On Lollipop and later this is the launcher icon, which the text layout uses as its large
        // icon. The small icon ends up as the white push icon in every case, because a later
        // setSmallIcon call in the builder chain overrides this value.
        int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.drawable.icn_pjh_push_noti_white;
        // The request code comes from category and tag, so each notification gets its own
        // PendingIntent slot. On S and later, FLAG_UPDATE_CURRENT swaps in this intent's extras.
        // Earlier versions cancel the previous PendingIntent and create a new one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (category + tag).hashCode(), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel-less constructor is used here; both show methods set the channel id on the
        // builder before building.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");

        // Falls back to the text layout when there is no image URL, when the URL is not a web URL
        // longer than four characters, or when no bitmap comes back. For example, imageUrl "abc"
        // fails the length check and posts as text.
        if (!TextUtils.isEmpty(imageUrl)) {
            if (imageUrl != null && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                Bitmap bitmap = downloadBitmap(imageUrl);
                if (bitmap != null) {
                    showImageNotification(bitmap, mBuilder, icon, title, message, subTitle, resultPendingIntent, alarmSound, category, msgId, isFCM, tag);
                } else {
                    showTextNotification(mBuilder, icon, title, message, subTitle, resultPendingIntent, alarmSound, category, msgId, isFCM, tag);
                }
            } else {
                showTextNotification(mBuilder, icon, title, message, subTitle, resultPendingIntent, alarmSound, category, msgId, isFCM, tag);
            }
        } else {
            showTextNotification(mBuilder, icon, title, message, subTitle, resultPendingIntent, alarmSound, category, msgId, isFCM, tag);
        }
    }


    /**
     * Delegates with a null image URL, so this always takes the text path.
     */
    public void showNotificationNoImage(String title, String message, String subTitle, Intent intent, String category, String msgId, boolean isFCM, String tag) {
        showNotification(title, message, subTitle, intent, null, category, msgId, isFCM, tag);
    }

    /**
     * Builds a big-text notification that expands to the full message and applies either default
     * or panic alerting. On O and later it makes sure the channel exists, then posts under
     * category and the int value of tag. setWhen is called twice, and the later
     * System.currentTimeMillis() value is the one kept.
     */
    private void showTextNotification(NotificationCompat.Builder mBuilder, int icon,
                                      String title, String message, String subTitle,
                                      PendingIntent resultPendingIntent,
                                      Uri alarmSound, String category, String msgId, boolean isFCM, String tag) {

        NotificationCompat.BigTextStyle normalStyle = new NotificationCompat.BigTextStyle();
        normalStyle.bigText(message);

        Notification notification;
        notification = mBuilder.setSmallIcon(icon).setTicker(title).setWhen(0)
                .setAutoCancel(true).setContentTitle(title).setContentIntent(resultPendingIntent)
                .setStyle(normalStyle).setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icn_pjh_push_noti_white)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                .setContentText(message).setChannelId(CommonUtilities.appVersionCode)
                .setPriority(NotificationCompat.PRIORITY_HIGH).build();

        // The comparison ignores case, so "panic" also counts as a panic alert. Non-panic alerts
        // use the system default sound and vibration.
        if (!category.equalsIgnoreCase("PANIC") && !category.equalsIgnoreCase("PANIC_SIRENKIT")) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            // Panic alerts ring insistently at full notification volume
            long[] pattern = {500, 500, 500, 500, 500};
            // On O and later the system plays the channel's sound and vibration settings, so these
            // per-notification fields take effect only on earlier versions.
            notification.vibrate = pattern;
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Raises the device's notification stream volume to its maximum without showing any
            // volume UI (flag 0). This is a lasting side effect that this class never undoes.
            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);
            // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
            // notification shade is opened.
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the setChannelId value above. Re-creating a channel that
            // already exists updates only its name and description, so the user's changes to its
            // other settings are kept.
            NotificationChannel notificationChannel = new NotificationChannel(CommonUtilities.appVersionCode, "Resident App notification", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Resident App description");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                notificationChannel.setAllowBubbles(true);
            }
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

        }
        // A shown notification with the same category and id is replaced. A non-numeric tag throws
        // NumberFormatException here, after the channel has already been created.
        notificationManager.notify(category, Integer.parseInt(tag), notification);
    }


    /**
     * Follows the same flow as showTextNotification but uses a big-picture layout with bitmap as
     * the picture and title as the expanded title. No large icon is set in this layout.
     */
    private void showImageNotification(Bitmap bitmap, NotificationCompat.Builder mBuilder,
                                       int icon,
                                       String title, String message, String subHeader,
                                       PendingIntent resultPendingIntent,
                                       Uri alarmSound, String category, String msgId, boolean isFCM, String tag) {

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        // Html.fromHtml strips markup for the expanded summary, turning "<b>Hi</b>" into "Hi". The
        // collapsed content text set below keeps the raw message.
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
        bigPictureStyle.bigPicture(bitmap);

        Notification notification;
        notification = mBuilder.setSmallIcon(icon).setTicker(title).setWhen(0)
                .setAutoCancel(true).setContentTitle(title).setContentIntent(resultPendingIntent)
                .setStyle(bigPictureStyle).setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icn_pjh_push_noti_white)
                .setContentText(message).setChannelId(CommonUtilities.appVersionCode)
                .setPriority(NotificationCompat.PRIORITY_HIGH).build();
        // Uses the same panic versus default alerting rules as the text layout.
        if (!category.equalsIgnoreCase("PANIC") && !category.equalsIgnoreCase("PANIC_SIRENKIT")) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            // Panic alerts ring insistently at full notification volume
            long[] pattern = {500, 500, 500, 500, 500};
            notification.vibrate = pattern;
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        }


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CommonUtilities.appVersionCode, "Resident App notification", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Resident App description");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                notificationChannel.setAllowBubbles(true);
            }
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

        }
        // Same keying as the text layout, so an image and a text notification with equal category
        // and tag replace each other.
        notificationManager.notify(category, Integer.parseInt(tag), notification);
    }

    /**
     * Returns false when the app's package appears in a foreground process, or on older versions
     * when it owns the top activity of the most recent task. Returns true otherwise, including
     * when no process matches.
     */
    public static boolean isAppInBackground(Context context) {
        boolean isAppInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isAppInBackground = false;
                        }
                    }
                }
            }
        } else {
            // Only the single most recent task is asked for, so only its top activity is checked.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isAppInBackground = false;
            }
        }
        return isAppInBackground;
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, including insistent panic alerts.
        notificationManager.cancelAll();
    }

    /**
     * Posts a fixed "app killed" notice, but only while the session is logged in. Tapping it opens
     * NotificationDialogActivity with the title, body and type "AppKilled" as extras.
     */
    public static void showAppKilledNotification(Context context) {
        SessionManager sessionManager = new SessionManager(context);
        if (!sessionManager.isLoggedIn()) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getResources().getString(R.string.txt_app_killed_header);
        String message = context.getResources().getString(R.string.txt_app_killed_alert_message);
        NotificationCompat.BigTextStyle inboxStyle = new NotificationCompat.BigTextStyle();
        inboxStyle.bigText(message);
        Intent openIntent = new Intent(context, NotificationDialogActivity.class);
        openIntent.putExtra("caller", "AppKilled");
        openIntent.putExtra("title", title);
        openIntent.putExtra("body", message);
        openIntent.putExtra("type", "AppKilled");
        // Request code 0 is fixed here. On S and later, with no update flag, an existing matching
        // PendingIntent is reused as it is. Before S, the existing one is cancelled and recreated.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.drawable.icn_pjh_push_noti_white;
        // Uses the same channel as the other app notifications.
        Notification notification = new NotificationCompat.Builder(context)
                .setChannelId(CommonUtilities.appVersionCode)
                .setAutoCancel(true)
                .setStyle(inboxStyle)
                .setSmallIcon(R.drawable.icn_pjh_push_noti_white)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message).setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // If this runs before the show methods, the channel is created without lights or badge
        // settings, and later creation calls cannot add them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CommonUtilities.appVersionCode, "Resident App notification", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Resident App description");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The fixed id 8899 has no tag, so repeated calls replace this one notice and never
        // collide with tagged message notifications.
        notificationManager.notify(8899, notification);
    }

}
