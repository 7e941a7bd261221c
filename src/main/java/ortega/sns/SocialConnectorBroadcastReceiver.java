/*
 * Handles the broadcast Android sends after a user picks a chooser target, printing the chosen
 * app's package name and the intent's extras.
 */
package ortega.sns;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class SocialConnectorBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Android adds this extra when the chooser was created with an IntentSender.
    ComponentName target = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);

    System.out.println(target.getPackageName());
    System.out.println(intent.getExtras());
  }
}
