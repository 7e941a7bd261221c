package ortega.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import ortega.custom.activity.OrtegaUnityActivity;

/**
 * Builds and posts the app's notification, which opens OrtegaUnityActivity when tapped. With an
 * image URL, the image is downloaded first and the notification is posted from the download
 * listener, with the bitmap as its large icon. That bitmap is passed through the static LargeIcon
 * field and cleared after each post. Every notification uses the same ID, so each new one replaces
 * the last. The class also reports whether the user allows notifications for the app.
 */
public class NotificationUtil {
    private static final String TAG                = "NotificationUtil";
    private static final String CHANNEL_ID         = "RemoteChannel";
    private static final String CHANNEL_NAME       = "プッシュ通知";
    private static final int REQUEST_CODE          = 1001;
    private static final String SMALL_ICON_NAME    = "small_icon";
    private static final int NOTIFICATION_ID       = 1;
    /**
     * Holds only the most recently started download. Earlier tasks keep running and still post
     * when they finish.
     */
    private static NotificationImageDownloadTask DownloadTask;
    /**
     * Handoff from the download listener to showNotification. It is reset after each post so a
     * later text-only notification does not reuse an old image.
     */
    private static Bitmap LargeIcon;

    public static void showNotificationWithImageUrl(Context context, final String title, final String text, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl) == false) {
            DownloadTask = new NotificationImageDownloadTask();
            DownloadTask.setListener(notificationListener(context, title, text));
            // Returns immediately. The notification is posted on the main thread once the download
            // ends, without a large icon if the download failed.
            DownloadTask.execute(imageUrl);
        } else {
            showNotification(context, title, text);
        }
    }

    public static void showNotification(Context context, final String title, final String text) {
        Intent notificationIntent = new Intent(context, OrtegaUnityActivity.class);
        // A fixed request code with identical intents makes every notification share one
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);
        builder.setContentIntent(contentIntent);
        builder.setContentText(text);
        builder.setContentTitle(title);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        // The small icon is looked up by resource name at runtime, so a drawable named small_icon
        // must exist in the app.
        builder.setSmallIcon(context.getResources()
                .getIdentifier(SMALL_ICON_NAME, "drawable", context.getPackageName()));
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        if (LargeIcon != null) {
            builder.setLargeIcon(LargeIcon);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
        // The channel is created on every call. Re-creating an existing ID does not change its
        // importance.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(channel);
        // The fixed ID makes each post replace any notification still shown from an earlier call.
        manager.notify(NOTIFICATION_ID, builder.build());
        LargeIcon = null;
    }

    public static void showNotification(Context context, final String text) {
        showNotification(context, getApplicationName(context), text);
    }

    public static boolean isAllowedNotification() {
        return NotificationManagerCompat.from(UnityPlayer.currentActivity.getApplicationContext()).areNotificationsEnabled();
    }

    /**
     * Returns the application's label, or an empty string when the package info lookup fails.
     */
    private static String getApplicationName(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return info != null ? info.loadLabel(pm).toString() : "";
    }

    /**
     * Captures the context and texts so that, once the download completes, the bitmap is stored in
     * LargeIcon and the notification is posted with it.
     */
    private static NotificationImageDownloadTask.Listener notificationListener(final Context context, final String title, final String text) {
        return new NotificationImageDownloadTask.Listener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                LargeIcon = bitmap;
                NotificationUtil.showNotification(context, title, text);
            }
        };
    }

}
