/*
 * Constants shared across the player: IDs for the notification and pending intents, broadcast
 * action strings for transport and mode controls, and integer codes for shuffle and repeat modes.
 */
package jp.jaltavel.musicplayer;

public class MusicPlayerConst {
    public static final int NOTIFICATION_ID = 11000;
    /**
     * MusicPlayerHelper uses this one request code for every PendingIntent it builds, so the
     * action string is what tells the intents apart.
     */
    public static final int REQUEST_CODE = 11001;
    public static final int NORMAL_ORDER_DATA_INDEX = 0;
    public static final int SHUFFLE_ORDER_DATA_MIN_INDEX = 1;

    public static final String CHANNEL_ID = "jaltavel.channel.id.musicplayer";
    public static final String CHANNEL_NAME = "Music Player";
    /**
     * These actions are wrapped into broadcast PendingIntents and custom actions by
     * MusicPlayerHelper.
     */
    public static final String ACTION_PREV = "jaltavel.intent.action.prev";
    public static final String ACTION_PLAY = "jaltavel.intent.action.play";
    public static final String ACTION_STOP = "jaltavel.intent.action.stop";
    public static final String ACTION_PAUSE = "jaltavel.intent.action.pause";
    public static final String ACTION_NEXT = "jaltavel.intent.action.next";
    public static final String ACTION_REPEAT_NONE = "jaltavel.intent.action.repeat.none";
    public static final String ACTION_REPEAT_ONE = "jaltavel.intent.action.repeat.one";
    public static final String ACTION_REPEAT_ALL = "jaltavel.intent.action.repeat.all";
    public static final String ACTION_SHUFFLE_OFF = "jaltavel.intent.action.shuffle.off";
    public static final String ACTION_SHUFFLE_ON = "jaltavel.intent.action.shuffle.on";

    /**
     * The values match PlaybackStateCompat's SHUFFLE_MODE and REPEAT_MODE constants: NONE is 0,
     * ONE or ALL shuffle is 1, ALL repeat is 2.
     */
    public static final int SHUFFLE_OFF = 0;
    public static final int SHUFFLE_ON = 1;
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ONE = 1;
    public static final int REPEAT_ALL = 2;
}
