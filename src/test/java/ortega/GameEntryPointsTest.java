/*
 * Launches the app as the launcher does and exercises the game's other native entry points: the
 * fade overlay, keyboard height, device country, push messages and their notifications, the
 * notification setting, and sharing. Push messages are sent as ordered broadcasts, so a final
 * receiver can read the result code the push receiver set. Image pushes are served from a local
 * HttpServer, and notifications posted off the main thread are polled for. FadeAction.releaseViews
 * runs after each test, so fade views kept between calls do not carry into the next test.
 */
package ortega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ortega.country.DeviceCountry;
import ortega.custom.activity.OrtegaUnityActivity;
import ortega.custom.fade.FadeAction;
import ortega.custom.keyboard.KeyboardUtil;
import ortega.notification.NotificationBroadcastReceiver;
import ortega.notification.NotificationUtil;
import ortega.sns.SocialConnector;

@RunWith(RobolectricTestRunner.class)
public class GameEntryPointsTest {
    private Activity activity;
    private NotificationManager notificationManager;

    @Before
    public void launch() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher activity must be OrtegaUnityActivity; the tests rely on its
        // launch behavior.
        assertEquals(OrtegaUnityActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(OrtegaUnityActivity.class, launch).setup().get();
        notificationManager = activity.getSystemService(NotificationManager.class);
    }

    @After
    public void releaseFade() {
        FadeAction.releaseViews();
    }

    private void idle(long millis) {
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launcherBecomesCurrentActivityAndSwitchesPushReceiverOff() {
        // Launching sets UnityPlayer.currentActivity to the launched activity and disables the
        // push receiver component; DONT_KILL_APP lets the process survive that change.
        assertSame(activity, UnityPlayer.currentActivity);
        ComponentName receiver = new ComponentName(activity, NotificationBroadcastReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                activity.getPackageManager().getComponentEnabledSetting(receiver));
        assertEquals(PackageManager.DONT_KILL_APP,
                shadowOf(activity.getPackageManager()).getComponentEnabledSettingFlags(receiver));
    }

    private FrameLayout fadeLayout() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The fade layout is the last child added to the content view.
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void fadeInCoversContentWithBlackTouchCatchingViewThenCallsBack() {
        AtomicInteger calls = new AtomicInteger();
        // The black view is clickable, so it takes touches while content is covered; the callback
        // runs only once the 100 ms animation has ended, checked here at 200 ms.
        FadeAction.fadeInAction(calls::incrementAndGet);
        View fade = fadeLayout().getChildAt(0);
        assertEquals(Color.BLACK, ((ColorDrawable) fade.getBackground()).getColor());
        assertTrue(fade.isClickable());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fade.getLayoutParams().height);
        assertEquals(100, fade.getAnimation().getDuration());
        assertEquals(0, calls.get());
        idle(200);
        assertEquals(1, calls.get());
    }

    @Test
    public void fadeOutWithoutCallbackReusesViewAndReleaseLetsNextFadeBuildAgain() {
        AtomicInteger calls = new AtomicInteger();
        FadeAction.fadeInAction(calls::incrementAndGet);
        idle(200);
        FrameLayout first = fadeLayout();
        // A null callback is accepted, and the same layout and single fade view are reused.
        FadeAction.fadeOutAction(null);
        idle(200);
        assertSame(first, fadeLayout());
        assertEquals(1, first.getChildCount());

        // Releasing detaches and empties the layout, so the next fade builds a new one; the
        // fade-out callback makes the count 2.
        FadeAction.releaseViews();
        assertNull(first.getParent());
        assertEquals(0, first.getChildCount());
        FadeAction.fadeOutAction(calls::incrementAndGet);
        assertNotSame(first, fadeLayout());
        idle(200);
        assertEquals(2, calls.get());
    }

    /** Makes the root taller than the visible frame, as a shown keyboard does. */
    private int layoutRootAbove(int frameHeight, int covered) {
        View root = activity.getWindow().getDecorView();
        // The decor view's height becomes frameHeight + covered, so the root extends covered
        // pixels past the visible frame.
        root.layout(0, 0, root.getWidth(), frameHeight + covered);
        return root.getHeight();
    }

    @Test
    public void keyboardIsVisibleOnlyWhenItCoversMoreThanFifteenPercent() {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int frameHeight = frame.height();
        // Covered height c out of root height frameHeight + c: visible when c > 0.15 (frameHeight + c).
        int limit = (int) Math.floor(0.15 * frameHeight / 0.85);

        layoutRootAbove(frameHeight, limit);
        assertEquals(limit, KeyboardUtil.getKeyboardHeight());
        assertFalse(KeyboardUtil.isKeyboardVisible());

        layoutRootAbove(frameHeight, limit + 1);
        assertEquals(limit + 1, KeyboardUtil.getKeyboardHeight());
        assertTrue(KeyboardUtil.isKeyboardVisible());
    }

    @Test
    public void countryIsDefaultLocaleRegion() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ja", "JP"));
            assertEquals("JP", DeviceCountry.GetCountry());
        } finally {
            // The default locale is restored even on failure, so other tests keep theirs.
            Locale.setDefault(before);
        }
    }

    /** Sends a push message as the system does and returns the receiver's result code. */
    private int push(String... extras) {
        // The receive action for cloud push messages; setPackage limits delivery to this app, and
        // extras alternate key and value.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setPackage(activity.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // MIN_VALUE means no result arrived, and the initial code is RESULT_CANCELED, so RESULT_OK
        // proves the app's receiver set it.
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        // The final receiver runs after the app's receivers and reads the code they left.
        activity.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.set(getResultCode());
            }
        }, null, Activity.RESULT_CANCELED, null, null);
        idle(0);
        return result.get();
    }

    private Notification pushNotification() {
        // Exactly one notification, ID 1, on RemoteChannel, whose tap opens OrtegaUnityActivity.
        assertEquals(1, shadowOf(notificationManager).size());
        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertEquals("RemoteChannel", notification.getChannelId());
        assertEquals(OrtegaUnityActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        return notification;
    }

    @Test
    public void pushMessageIsPostedWithItsTitleAndBody() {
        assertEquals(Activity.RESULT_OK,
                push("gcm.notification.title", "Event", "gcm.notification.body", "Starts now"));
        Notification notification = pushNotification();
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.getLargeIcon());
    }

    @Test
    public void pushWithoutBodyShowsDefaultTextUnderAppLabel() {
        String label = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // With only the default key, the app label is the title and that key's value is the text.
        assertEquals(Activity.RESULT_OK, push("default", "Plain message"));
        Notification notification = pushNotification();
        assertEquals(label, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Plain message", notification.extras.getString(Notification.EXTRA_TEXT));

        notificationManager.cancelAll();
        // The push must still post while no game activity is current; the activity is restored
        // before asserting, so a failure does not leave it null.
        UnityPlayer.currentActivity = null;
        int result = push("default", "Game closed");
        UnityPlayer.currentActivity = activity;
        assertEquals(Activity.RESULT_OK, result);
        assertEquals(label, pushNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    /** Waits for the image download to finish and the notification to be posted. */
    private Notification awaitPushNotification() throws InterruptedException {
        // The image is downloaded off the main thread, so this polls up to 200 × 25 ms, 5 s,
        // idling the looper each time to run the posting work.
        for (int i = 0; i < 200 && shadowOf(notificationManager).size() == 0; ++i) {
            Thread.sleep(25);
            idle(0);
        }
        return pushNotification();
    }

    @Test
    public void pushImageIsDownloadedAsLargeIconAndAFailedDownloadStillPosts() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/app_icon.png"));
        // Port 0 lets the system pick a free port, which is read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(Activity.RESULT_OK, push("gcm.notification.title", "Sale",
                    "gcm.notification.body", "Today only", "gcm.notification.image", base + "/banner.png"));
            Notification withImage = awaitPushNotification();
            assertEquals("Sale", withImage.extras.getString(Notification.EXTRA_TITLE));
            assertNotNull(withImage.getLargeIcon());

            notificationManager.cancelAll();
            // No context serves /missing.png, so the server answers 404; the notification must
            // still post, only without a large icon.
            assertEquals(Activity.RESULT_OK, push("gcm.notification.title", "Sale",
                    "gcm.notification.body", "Missing image", "gcm.notification.image", base + "/missing.png"));
            Notification withoutImage = awaitPushNotification();
            assertEquals("Missing image", withoutImage.extras.getString(Notification.EXTRA_TEXT));
            assertNull(withoutImage.getLargeIcon());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void notificationsAllowedFollowsAppSetting() {
        // The check follows the NotificationManager's enabled setting both ways.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(NotificationUtil.isAllowedNotification());
        shadowOf(notificationManager).setNotificationsEnabled(true);
        assertTrue(NotificationUtil.isAllowedNotification());
    }

    @Test
    public void shareStartsChooserWithFileUriAndReportsPickedApp() throws Exception {
        File file = new File(activity.getFilesDir(), "screenshot.png");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The file lives under the files directory, which the app's fileprovider exposes as a
        // content URI with a read grant.
        new SocialConnector().Share(activity, "text/plain", "My score", file.getPath());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".unitywebview.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The chooser returns the picked app through this IntentSender; sending it with a chosen
        // component imitates the user picking one.
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The picked package is printed to standard output, so output is captured and restored in
        // finally.
        System.setOut(new PrintStream(printed, true));
        try {
            chosen.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                    new ComponentName("com.example.mail", "com.example.mail.Compose")), null, null);
            idle(0);
        } finally {
            System.setOut(out);
        }
        // The printed line must be the picked package name followed by the line separator.
        assertTrue(printed.toString(), printed.toString().startsWith("com.example.mail" + System.lineSeparator()));
    }
}
