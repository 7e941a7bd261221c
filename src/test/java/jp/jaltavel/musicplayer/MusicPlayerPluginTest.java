/*
 * Drives MusicPlayerPlugin, the bound MusicPlayerService, its media session and its foreground
 * notification together on a three-track playlist of 10-second shadow media files. Every test
 * starts from bindAndLoad: a launched OrtegaUnityActivity, a bound plugin, world 7 and the
 * playlist loaded. The callback appends one word per event to calls, so assertions check the exact
 * order of events. Helpers read service state through reflection on the _service, _mediaSession
 * and _metaData fields. They invoke the session's callback stub as system controllers would.
 * Simulated time moves forward through idle, which also delivers posted work.
 */
package jp.jaltavel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ortega.custom.activity.OrtegaUnityActivity;

/** Each music player call run as the game runs it: through MusicPlayerPlugin and the bound MusicPlayerService. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerPluginTest {
    private Activity activity;
    private MusicPlayerPlugin plugin;
    private String playlist;
    /**
     * Event words in arrival order, such as "Bind Play Finish ".
     */
    private final StringBuilder calls = new StringBuilder();
    private final MusicPlayerCallback callback = new MusicPlayerCallback() {
        public void OnBind() { calls.append("Bind "); }
        public void OnUnbind() { calls.append("Unbind "); }
        public void OnPlay() { calls.append("Play "); }
        public void OnFinishPlaying() { calls.append("Finish "); }
        public void OnInterrupt() { calls.append("Interrupt "); }
    };

    /** Three 10 s tracks A, B, C; order 0 is A B C, order 1 (shuffle) is C A B. */
    static String playlist(File dir) throws Exception {
        StringBuilder infos = new StringBuilder();
        for (int i = 0; i < 3; ++i) {
            String guid = "abc".substring(i, i + 1);
            // The file is created empty; the shadow player takes its 10000 ms length, with no
            // preparation delay, from the MediaInfo registered for that path.
            File audio = new File(dir, guid + ".ogg");
            audio.createNewFile();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
            // %S upper-cases its argument, so guid a gives MusicId 1, LamentName "A" and
            // ArtistName "Artist A".
            infos.append(i > 0 ? "," : "").append(String.format("{\"MusicId\":%d,\"MusicGuid\":\"%s\","
                    + "\"LamentName\":\"%S\",\"ArtistName\":\"Artist %S\",\"AudioFilePath\":\"%s\","
                    + "\"ImageFilePath\":\"\"}", i + 1, guid, guid, guid, audio.getPath()));
        }
        return "{\"PlaylistGuid\":\"list-1\",\"MusicInfoDatas\":[" + infos
                + "],\"OrderDatas\":[{\"MusicGuids\":[\"a\",\"b\",\"c\"]},{\"MusicGuids\":[\"c\",\"a\",\"b\"]}]}";
    }

    @Before
    public void bindAndLoad() throws Exception {
        activity = Robolectric.buildActivity(OrtegaUnityActivity.class).setup().get();
        plugin = new MusicPlayerPlugin(activity, callback);
        // idle(0) delivers the service connection, so every test begins with "Bind " already in
        // calls.
        plugin.bind();
        idle(0);
        // Play logs are stored per world, as playLogIsStoredPerWorldWithItsEvents shows; world 7
        // is the one the tests read.
        plugin.setWorldId(7);
        playlist = playlist(activity.getCacheDir());
        plugin.setData(playlist);
    }

    private void idle(long millis) {
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MusicPlayerService service() {
        // The plugin's private reference to the connected service.
        return ReflectionHelpers.getField(plugin, "_service");
    }

    private Notification notification() {
        // Returns the player notification by its fixed ID, or null when none is posted, as after
        // stop or unbind.
        return shadowOf(activity.getSystemService(NotificationManager.class))
                .getNotification(MusicPlayerConst.NOTIFICATION_ID);
    }

    private String title() {
        return notification().extras.getString(Notification.EXTRA_TITLE);
    }

    /** The notification's five buttons, each as its label. */
    private String buttons() {
        // The order is shuffle, prev, play or pause, next, repeat, which press uses by index, as
        // in "ShuffleOff Prev Pause Next RepeatNone".
        StringBuilder labels = new StringBuilder();
        for (Notification.Action action : notification().actions) {
            labels.append(action.title).append(' ');
        }
        return labels.toString().trim();
    }

    private int sessionState() {
        // A new controller built from the session token reads the state the way an outside
        // controller would.
        return new MediaControllerCompat(activity, service().getSessionToken()).getPlaybackState().getState();
    }

    /** Presses notification button i as the system does, through its PendingIntent. */
    private void press(int i) throws Exception {
        // Fires the button's PendingIntent; the idle(0) after it delivers the resulting intent to
        // the service.
        notification().actions[i].actionIntent.send();
        idle(0);
    }

    /** Calls the media session the way the system's controllers do, through its callback binder. */
    private void session(String method, Object... args) throws Exception {
        // The framework session inside the compat wrapper holds mCbStub, the binder object whose
        // methods are invoked here.
        MediaSessionCompat compat = ReflectionHelpers.getField(service(), "_mediaSession");
        Object stub = ReflectionHelpers.getField(compat.getMediaSession(), "mCbStub");
        // The calling package, pid and uid come first, then args: session("onSeekTo", 6000L) calls
        // onSeekTo(package, pid, uid, 6000L).
        Object[] all = new Object[args.length + 3];
        all[0] = activity.getPackageName();
        all[1] = Process.myPid();
        all[2] = Process.myUid();
        System.arraycopy(args, 0, all, 3, args.length);
        for (Method m : stub.getClass().getMethods()) {
            // Each public method with that name and that many parameters is invoked; if none
            // matches, nothing happens.
            if (m.getName().equals(method) && m.getParameterCount() == all.length) {
                m.invoke(stub, all);
            }
        }
        idle(0);
    }

    private MusicPlayerPlayLogInfo[] playLog() {
        String json = plugin.getMusicPlayerPlayLogInfosJson();
        // A null log JSON reads as an empty array, so callers can check the length without a null
        // test.
        return json == null ? new MusicPlayerPlayLogInfo[0] : new Gson().fromJson(json, MusicPlayerPlayLogInfo[].class);
    }

    @Test
    public void bindReachesInitialisedServiceAndUnbindReleasesIt() {
        assertEquals("Bind ", calls.toString());
        plugin.setIndex(2);
        assertEquals(2, plugin.getIndex());

        // With the callback detached, play reports nothing; after bindCallback the next play
        // reports Play again.
        plugin.unbindCallback();
        plugin.play(true);
        idle(0);
        assertEquals("Bind ", calls.toString());
        plugin.bindCallback();
        plugin.play(true);
        idle(0);
        assertEquals("Bind Play ", calls.toString());

        idle(1000);
        // Unbinding after 1 s of play stops the player, stores one log entry and removes the
        // notification.
        plugin.unbind();
        idle(0);
        assertFalse(plugin.isPlaying());
        assertEquals(1, playLog().length);
        assertNull(notification());

        MusicPlayerPlugin early = new MusicPlayerPlugin(activity, callback);
        early.bind();
        // setWorldId runs here before the connection is delivered, yet a log still appears for
        // this plugin after stop.
        early.setWorldId(9);
        idle(0);
        early.setData(playlist);
        early.play(true);
        idle(1000);
        early.stop();
        assertNotNull(early.getMusicPlayerPlayLogInfosJson());
    }

    @Test
    public void playlistOrderAndPositionChooseTheTrack() {
        plugin.setShuffleMode(MusicPlayerConst.SHUFFLE_ON);
        // With shuffle on, GUID b selects order 1 (C A B), b sits at position 2 there, and index 1
        // gives (2 + 1) % 3 = 0, which is C.
        plugin.setOrderDataIndex("b");
        plugin.setStartIndex("b");
        plugin.setIndex(1);
        plugin.setRepeatMode(MusicPlayerConst.REPEAT_ALL);
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, plugin.getShuffleMode());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, plugin.getRepeatMode());
        assertEquals(1, plugin.getOrderDataIndex());
        assertEquals(2, plugin.getStartIndex());
        assertEquals(1, plugin.getIndex());
        plugin.play(true);
        idle(0);
        assertEquals("C", title());

        plugin.setShuffleMode(MusicPlayerConst.SHUFFLE_OFF);
        plugin.setOrderDataIndex("");
        // With shuffle off, the start index stays 0 even though b is at position 1 of order 0, so
        // index 1 still selects B.
        plugin.setStartIndex("b");
        assertEquals(0, plugin.getOrderDataIndex());
        assertEquals(0, plugin.getStartIndex());
        plugin.play(true);
        idle(0);
        assertEquals("B", title());
    }

    @Test
    public void playStartsTrackWithSessionAndForegroundMediaNotification() {
        plugin.play(true);
        idle(1500);
        assertEquals("Bind Play ", calls.toString());
        assertTrue(plugin.isPlaying());
        // Duration and current time are reported in seconds: 10000 ms reads as 10, and 1500 ms of
        // idle as 1.5.
        assertEquals(10f, plugin.getDuration(), 0f);
        assertEquals(1.5f, plugin.getCurrentTime(), 0f);

        MediaMetadataCompat metadata = ReflectionHelpers.getField(service(), "_metaData");
        assertEquals("A", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Artist A", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(10000, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        Notification notification = notification();
        assertEquals(notification, shadowOf(service()).getLastForegroundNotification());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service().getForegroundServiceType());
        assertEquals(MusicPlayerConst.CHANNEL_ID, notification.getChannelId());
        assertEquals("Artist A", notification.extras.getString(Notification.EXTRA_TEXT));
        // While playing, the middle button is labelled Pause and carries the icon_stop resource.
        assertEquals("ShuffleOff Prev Pause Next RepeatNone", buttons());
        assertEquals(MusicPlayerHelper.getResourceId(activity, "icon_stop"), notification.actions[2].getIcon().getResId());
    }

    @Test
    public void trackWithoutReadableAudioDoesNotPlay() {
        plugin.setData("{\"PlaylistGuid\":\"p\",\"MusicInfoDatas\":[{\"MusicId\":1,\"MusicGuid\":\"x\","
                + "\"LamentName\":\"X\",\"ArtistName\":\"Y\",\"AudioFilePath\":\"/no/such.ogg\",\"ImageFilePath\":\"\"}],"
                + "\"OrderDatas\":[{\"MusicGuids\":[\"x\"]}]}");
        // No MediaInfo is registered for this path, so nothing plays, no Play is reported and no
        // notification is posted.
        plugin.play(true);
        idle(500);
        assertFalse(plugin.isPlaying());
        assertEquals("Bind ", calls.toString());
        assertNull(notification());

        plugin.setData(playlist);
        // The shadow player now throws this IOException when given a.ogg as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(activity.getCacheDir(), "a.ogg").getPath()),
                new IOException("unreadable"));
        // ASSERT makes a shadow player fail the test when it is called in a state that does not
        // allow that call, so unPause after the failed play must not reach the player.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        plugin.play(true);
        plugin.unPause();
        assertFalse(plugin.isPlaying());
        // The failed track does not block moving on: next still plays B.
        plugin.next(true);
        idle(0);
        assertEquals("B", title());
    }

    @Test
    public void pauseResumeAndStopSwitchPlayerSessionAndNotification() {
        plugin.play(true);
        idle(0);
        plugin.pause();
        assertFalse(plugin.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        assertEquals("ShuffleOff Prev Play Next RepeatNone", buttons());
        assertEquals(MusicPlayerHelper.getResourceId(activity, "icon_play"), notification().actions[2].getIcon().getResId());

        plugin.unPause();
        assertTrue(plugin.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertEquals("ShuffleOff Prev Pause Next RepeatNone", buttons());

        plugin.stop();
        assertFalse(plugin.isPlaying());
        assertNull(notification());
        // After stop, play(false) restarts from the kept index 0, which is A.
        plugin.play(false);
        idle(0);
        assertTrue(plugin.isPlaying());
        assertEquals("A", title());
    }

    @Test
    public void nextAndPrevWrapAtBothEnds() {
        plugin.play(true);
        idle(0);
        // The plugin's prev and next wrap at both ends with repeat off, unlike the notification's
        // Next, which stops after the last track.
        plugin.prev();
        idle(0);
        assertEquals("C", title());
        assertEquals(2, plugin.getIndex());
        plugin.next(true);
        idle(0);
        assertEquals("A", title());
        plugin.next(true);
        idle(0);
        assertEquals("B", title());
    }

    @Test
    public void seekMovesPlayerFromPluginInSecondsAndFromSessionInMilliseconds() throws Exception {
        plugin.play(true);
        idle(0);
        // A plugin seek in seconds lands on whole seconds: 3.7 reads back as 3.
        plugin.seek(3.7f);
        idle(0);
        assertEquals(3f, plugin.getCurrentTime(), 0f);
        // The session seeks in milliseconds: 6000 reads back as 5.99 s.
        session("onSeekTo", 6000L);
        assertEquals(5.99f, plugin.getCurrentTime(), 0.0001f);
    }

    @Test
    public void notificationButtonsDriveTheService() throws Exception {
        plugin.play(true);
        idle(0);
        press(3);
        assertEquals("B", title());
        press(1);
        assertEquals("A", title());
        press(2);
        assertFalse(plugin.isPlaying());
        press(2);
        assertTrue(plugin.isPlaying());

        // Turning shuffle on keeps the current track: the new order, start and index still resolve
        // to A.
        press(0);
        assertEquals(MusicPlayerConst.SHUFFLE_ON, plugin.getShuffleMode());
        assertEquals("ShuffleOn", notification().actions[0].title);
        assertEquals("A", MusicPlayerHelper.createMusicPlayerData(playlist)
                .getMusicData(plugin.getOrderDataIndex(), plugin.getStartIndex(), plugin.getIndex()).LamentName);
        // Turning shuffle off sets the index to 0, which is A in order 0.
        press(0);
        assertEquals(MusicPlayerConst.SHUFFLE_OFF, plugin.getShuffleMode());
        assertEquals(0, plugin.getIndex());

        // Repeat cycles from none to one to all and back to none.
        press(4);
        assertEquals(MusicPlayerConst.REPEAT_ONE, plugin.getRepeatMode());
        assertEquals("RepeatOne", notification().actions[4].title);
        press(4);
        assertEquals(MusicPlayerConst.REPEAT_ALL, plugin.getRepeatMode());
        press(4);
        assertEquals(MusicPlayerConst.REPEAT_NONE, plugin.getRepeatMode());

        // The delete intent, sent when the notification is dismissed, stops playback and removes
        // the notification.
        notification().deleteIntent.send();
        idle(0);
        assertFalse(plugin.isPlaying());
        assertNull(notification());
    }

    @Test
    public void mediaSessionCallbacksDriveTheService() throws Exception {
        plugin.play(true);
        idle(0);
        // A pause from the session reports Interrupt to the game.
        session("onPause");
        assertFalse(plugin.isPlaying());
        assertEquals("Bind Play Interrupt ", calls.toString());
        session("onPlay");
        assertTrue(plugin.isPlaying());
        session("onNext");
        assertEquals("B", title());
        session("onPrevious");
        assertEquals("A", title());
        // A custom action names the current state and advances it: REPEAT_NONE becomes REPEAT_ONE,
        // and SHUFFLE_OFF becomes SHUFFLE_ON.
        session("onCustomAction", MusicPlayerConst.ACTION_REPEAT_NONE, null);
        assertEquals(MusicPlayerConst.REPEAT_ONE, plugin.getRepeatMode());
        session("onCustomAction", MusicPlayerConst.ACTION_SHUFFLE_OFF, null);
        assertEquals(MusicPlayerConst.SHUFFLE_ON, plugin.getShuffleMode());

        plugin.stop();
        // A session play restarts playback even after stop.
        session("onPlay");
        assertTrue(plugin.isPlaying());
    }

    @Test
    public void focusLossAndNoisyOutputPauseAndTransientLossResumes() {
        plugin.play(true);
        idle(0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss pauses and the next gain resumes; a permanent loss pauses, and a later
        // gain does not resume. Each of the four changes reports Interrupt.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(plugin.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(plugin.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(plugin.isPlaying());
        assertEquals("Bind Play Interrupt Interrupt Interrupt Interrupt ", calls.toString());

        plugin.unPause();
        // The becoming-noisy broadcast pauses both the player and the session state.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertFalse(plugin.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        // Five Interrupt words must end calls, one more than before unPause and the broadcast.
        assertTrue(calls.toString().endsWith("Interrupt Interrupt Interrupt Interrupt Interrupt "));
    }

    @Test
    public void playLogIsStoredPerWorldWithItsEvents() {
        plugin.play(true);
        idle(2000);
        plugin.pause();
        idle(500);
        plugin.unPause();
        plugin.seek(5);
        idle(1000);
        plugin.next(true);
        idle(0);

        MusicPlayerPlayLogInfo[] log = playLog();
        assertEquals(1, log.length);
        assertEquals("list-1", log[0].PlayListGuid);
        assertEquals(1, log[0].MusicMBId);
        // 2 s before the pause plus 1 s after the seek make 3 played seconds; the 500 ms paused is
        // not counted.
        assertEquals(3, log[0].TotalPlaySeconds);
        assertFalse(log[0].IsComplete);
        assertFalse(log[0].IsShuffle);
        assertTrue(log[0].IsMySelect);
        StringBuilder events = new StringBuilder();
        for (MusicPlayerPlayEventData event : log[0].EventDataList) {
            events.append(event.EventType).append(' ');
        }
        // Pause is recorded at 2 s, and Skip at 6 s, the seek target 5 plus the 1 s played after
        // it.
        assertEquals("Pause Resume SeekFrom SeekTo Skip ", events.toString());
        assertEquals(2, log[0].EventDataList.get(0).Position);
        assertEquals(6, log[0].EventDataList.get(4).Position);

        plugin.setWorldId(8);
        // World 8 has no log, and removing world 7's log leaves nothing to read.
        assertNull(plugin.getMusicPlayerPlayLogInfosJson());
        plugin.setWorldId(7);
        plugin.removeMusicPlayerPlayLogInfos();
        assertNull(plugin.getMusicPlayerPlayLogInfosJson());
    }

    @Test
    public void trackEndFollowsRepeatModeThenReportsFinish() {
        plugin.setRepeatMode(MusicPlayerConst.REPEAT_ONE);
        plugin.play(true);
        idle(10000);
        // With repeat one, the end of A reports Finish, then plays A again, and the entry is
        // marked complete.
        assertEquals("Bind Play Finish Play ", calls.toString());
        assertEquals("A", title());
        assertTrue(playLog()[0].IsComplete);

        plugin.setRepeatMode(MusicPlayerConst.REPEAT_NONE);
        // With repeat none, the end of a track that is not the last still moves on to the next
        // track.
        idle(10000);
        assertEquals("B", title());
        plugin.setRepeatMode(MusicPlayerConst.REPEAT_ALL);
        plugin.setIndex(2);
        plugin.play(true);
        idle(10000);
        // With repeat all, the end of the last track wraps to A at index 0.
        assertEquals("A", title());
        assertEquals(0, plugin.getIndex());

        plugin.setRepeatMode(MusicPlayerConst.REPEAT_NONE);
        plugin.setIndex(2);
        plugin.play(true);
        idle(10000);
        assertFalse(plugin.isPlaying());
        // With repeat none, the end of the last track stops playback, removes the notification and
        // reports Finish last.
        assertNull(notification());
        assertTrue(calls.toString().endsWith("Play Finish "));
    }

    @Test
    public void shuffleWithRepeatAllDrawsNewOrderWhenListWraps() {
        plugin.setShuffleMode(MusicPlayerConst.SHUFFLE_ON);
        plugin.setRepeatMode(MusicPlayerConst.REPEAT_ALL);
        plugin.setOrderDataIndex("b");
        plugin.setStartIndex("b");
        plugin.setIndex(2);
        plugin.play(true);
        idle(1000);
        // Order 1 is C A B; from start 2 at index 2, (2 + 2) % 3 = 1 gives A.
        assertEquals("A", title());
        plugin.next(true);
        idle(0);
        // Moving past the end of the list keeps order 1 but resets the start to 0, so C plays
        // next.
        assertEquals(1, plugin.getOrderDataIndex());
        assertEquals(0, plugin.getStartIndex());
        assertEquals("C", title());
        assertTrue(playLog()[0].IsShuffle);
    }

    @Test
    public void buttonsWithoutRepeatStopAfterLastTrackAndReplayFirst() throws Exception {
        plugin.play(true);
        idle(1000);
        // After 1 s of the first track, Prev replays A instead of wrapping to C, and the 1 s
        // already played is logged as one entry.
        press(1);
        assertEquals("A", title());
        assertEquals(0, plugin.getIndex());
        assertEquals(1, playLog().length);

        plugin.setIndex(2);
        plugin.play(true);
        idle(0);
        // With repeat none, Next on the last track stops playback.
        press(3);
        assertFalse(plugin.isPlaying());
        assertNull(notification());
    }

    @Test
    public void playsOfAHundredMillisecondsOrLessAreNotLogged() {
        plugin.play(true);
        // A play of exactly 100 ms leaves no log entry.
        idle(100);
        plugin.stop();
        assertNull(plugin.getMusicPlayerPlayLogInfosJson());
        plugin.play(false);
        idle(101);
        plugin.stop();
        assertEquals(1, playLog().length);
        // 101 ms is logged, and its whole seconds round down to 0; play(false) records IsMySelect
        // as false.
        assertEquals(0, playLog()[0].TotalPlaySeconds);
        assertFalse(playLog()[0].IsMySelect);
    }
}
