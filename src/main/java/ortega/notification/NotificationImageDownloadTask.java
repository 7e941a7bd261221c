/*
 * Downloads one image on an AsyncTask background thread and hands the decoded Bitmap to a listener
 * on the main thread. The bitmap is null when the URL is malformed, the connection fails, the
 * status is not 200, or decoding fails. Errors are only logged. The listener should be set before
 * execute, because onPostExecute reads it when the download finishes.
 */
package ortega.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private Listener listener;

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used. Calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException.
        String urlStr = urls[0];
        return downloadImage(urlStr);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The listener is also called with a null bitmap, so callers must handle the failure case.
        if (listener != null) {
            listener.onSuccess(bitmap);
        }
    }

    private Bitmap downloadImage(String urlStr) {
        Bitmap bitmap = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Allows up to 20 s to connect and 10 s between reads before the attempt fails.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx response leaves the bitmap null.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                try (InputStream inputStream = urlConnection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch (IOException e) {
                    Log.e("NotificationImageDownloadTask", e.toString());
                }
            }
        } catch (Exception e) {
            Log.e("NotificationImageDownloadTask", e.toString());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    interface Listener {
        void onSuccess(Bitmap bitmap);
    }
}
