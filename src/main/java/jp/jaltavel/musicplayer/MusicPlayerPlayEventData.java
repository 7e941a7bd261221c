/*
 * One playback event: its kind and the position where it occurred.
 */
package jp.jaltavel.musicplayer;

public class MusicPlayerPlayEventData {
    public MusicPlayerPlayEventType EventType;
    public int Position; // 再生位置
}
