/*
 * Shares a file and a text through the Android chooser by wrapping the file in a content URI from
 * the app's FileProvider, attaching it to a send intent and starting a chooser from the given
 * activity.
 */
package ortega.sns;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class SocialConnector  {
	public SocialConnector() {
	}
	public void Share(Activity appActivity, String author, String title, String filePath) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType(author);
		shareIntent.putExtra(Intent.EXTRA_TEXT, title);
		
		Context context = appActivity.getApplicationContext();
		File file = new File(filePath);
		// Throws IllegalArgumentException if the file lies outside the paths this provider is
		// configured to serve.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".unitywebview.fileprovider", file);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setDataAndType(uri,"image/*");
		// Lets the receiving app read the content URI without holding file permissions.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// A null title leaves the chooser's default heading. The system reports the picked app to
		// SocialConnectorBroadcastReceiver; the PendingIntent is mutable so it can add that extra.
		PendingIntent chosen = PendingIntent.getBroadcast(context, 0,
				new Intent(context, SocialConnectorBroadcastReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		Intent openInChooser = Intent.createChooser(shareIntent, null, chosen.getIntentSender());
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { shareIntent });
		appActivity.startActivity(openInChooser);
	}
}
