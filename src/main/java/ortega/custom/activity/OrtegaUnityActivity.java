/*
 * Unity player activity, built on the Firebase messaging activity, that disables
 * NotificationBroadcastReceiver as soon as it is created.
 */
package ortega.custom.activity;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.MessagingUnityPlayerActivity;

import ortega.notification.NotificationBroadcastReceiver;

public class OrtegaUnityActivity extends MessagingUnityPlayerActivity {
    private ComponentName _notificationBroadcastReceiverComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _notificationBroadcastReceiverComponentName = new ComponentName(this, NotificationBroadcastReceiver.class);
        // The disabled state is stored by the package manager and persists across restarts, and
        // DONT_KILL_APP keeps the running process alive after the change.
        getPackageManager().setComponentEnabledSetting(
                _notificationBroadcastReceiverComponentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
