/*
 * Reads a playlist JSON file named by the playlist system property, launches the app's launcher
 * activity, and gives ShadowMediaPlayer each track's real length so the shadow players can prepare
 * the files. It then drives MusicPlayerPlugin through one game session: bind, then configure, then
 * play, then one next for each further track. After each track it prints the media notification
 * and the player state. Finally it stops, prints the stored play log JSON and unbinds. The main
 * looper is idled after bind so the queued service connection is delivered before the plugin is
 * configured.
 */
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jp.jaltavel.musicplayer.MusicPlayerCallback;
import jp.jaltavel.musicplayer.MusicPlayerConst;
import jp.jaltavel.musicplayer.MusicPlayerData;
import jp.jaltavel.musicplayer.MusicPlayerHelper;
import jp.jaltavel.musicplayer.MusicPlayerMusicInfoData;
import jp.jaltavel.musicplayer.MusicPlayerPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the game scripts' part of the music player under Robolectric, which stands in
 * for the device (ShadowMediaPlayer plays the files). Run it as the README says, with
 * -Dplaylist=FILE naming a playlist JSON file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExample {
    @Test
    public void playPlaylist() throws Exception {
        // A missing -Dplaylist property makes System.getProperty return null, and new File(null)
        // then throws NullPointerException before anything starts.
        final String json = new String(Files.readAllBytes(new File(System.getProperty("playlist")).toPath()),
                StandardCharsets.UTF_8);
        final Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next statement would then fail; the intent's component names the class to build.
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher activity that the manifest names, started as the system starts it.
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        final MusicPlayerData data = MusicPlayerHelper.createMusicPlayerData(json);
        for (MusicPlayerMusicInfoData track : data.MusicInfoDatas) {
            try (AudioInputStream audio = AudioSystem.getAudioInputStream(new File(track.AudioFilePath))) {
                // Milliseconds are frames times 1000 over frames per second: 441000 frames at
                // 44100 Hz give 10000 ms, and the cast truncates any fraction.
                final int milliSeconds = (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
                // A shadow player can only prepare a data source that has a registered MediaInfo;
                // the second argument is the preparation delay, so 0 makes preparation finish at
                // once.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.AudioFilePath),
                        new ShadowMediaPlayer.MediaInfo(milliSeconds, 0));
            }
        }

        // Each callback prints its name, so the output shows the order in which bind, play, finish
        // and interruption events arrive.
        final MusicPlayerPlugin plugin = new MusicPlayerPlugin(activity, new MusicPlayerCallback() {
            public void OnBind() { System.out.println("OnBind"); }
            public void OnUnbind() { System.out.println("OnUnbind"); }
            public void OnPlay() { System.out.println("OnPlay"); }
            public void OnFinishPlaying() { System.out.println("OnFinishPlaying"); }
            public void OnInterrupt() { System.out.println("OnInterrupt"); }
        });
        plugin.bind();
        ShadowLooper.idleMainLooper();
        // The world id keys the stored play log; play(true) starts the track at index 0, and the
        // true flag is what the log records as IsMySelect.
        plugin.setWorldId(1);
        plugin.setData(json);
        plugin.setIndex(0);
        plugin.play(true);

        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (int i = 0; i < data.count(); ++i) {
            if (i > 0) {
                plugin.next(true);
            }
            // Advances the shadow clock by 1.2 s, so the player runs and the service posts its
            // notification before the notification is read.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1200));
            final Notification notification = shadowOf(manager).getNotification(MusicPlayerConst.NOTIFICATION_ID);
            System.out.println("Track " + (i + 1) + ": " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT)
                    + ", isPlaying " + plugin.isPlaying() + ", duration " + plugin.getDuration() + " s");
        }
        plugin.stop();
        // Runs tasks posted by stop before the play log is read and the service is unbound.
        ShadowLooper.idleMainLooper();
        System.out.println("Play log: " + plugin.getMusicPlayerPlayLogInfosJson());
        plugin.unbind();
    }
}
