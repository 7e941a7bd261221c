/*
 * Kinds of playback events that a play log entry can record.
 */
package jp.jaltavel.musicplayer;

public enum MusicPlayerPlayEventType {
    None,
    SeekFrom,
    SeekTo,
    Pause,
    Resume,
    Skip,
}
