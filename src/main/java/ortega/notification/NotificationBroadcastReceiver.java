/*
 * Turns Firebase Cloud Messaging receive broadcasts into local notifications through
 * NotificationUtil. When the body extra is empty, it shows the "default" extra under the app's
 * name. Otherwise it shows the title and body, downloading an image first when an image URL extra
 * is present. Any exception is logged, and the result code is set to OK either way.
 * OrtegaUnityActivity disables this component when it is created.
 */
package ortega.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver  {
    public static final String    TAG           = "NotificationReceiver";
    private static final String   DEFAULT       = "default";             // デフォルト通知
    private static final String   TITLE         = "gcm.notification.title";   // 通知タイトル
    private static final String   MESSAGE       = "gcm.notification.body";    // 通知メッセージ
    private static final String   IMAGE_URL     = "gcm.notification.image";   // 通知イメージURL

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            /* 受信したintentからパラメータを取り出す */
            if (intent.getAction().equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE")) {
                Bundle bundle = intent.getExtras();
                // A missing or empty body selects the one-argument overload, which uses the
                // application label as the title.
                if (TextUtils.isEmpty(bundle.getString(MESSAGE))) {
                    NotificationUtil.showNotification(context, bundle.getString(DEFAULT));
                } else {
                    String notificationTitle = bundle.getString(TITLE);
                    String notificationMessage = bundle.getString(MESSAGE);

                    // Without an image URL the notification is posted at once. With one, it is
                    // posted later, after the download finishes.
                    if (TextUtils.isEmpty(bundle.getString(IMAGE_URL))) {
                        NotificationUtil.showNotification(context, notificationTitle, notificationMessage);
                    } else {
                        NotificationUtil.showNotificationWithImageUrl(context, notificationTitle, notificationMessage, bundle.getString(IMAGE_URL));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // Placed after the try so the broadcast is always acknowledged as handled, even when
        // reading the extras fails.
        setResultCode(Activity.RESULT_OK);
    }
}
