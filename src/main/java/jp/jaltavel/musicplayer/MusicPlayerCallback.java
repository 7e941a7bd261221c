/*
 * Events reported to the host about service binding and playback.
 */
package jp.jaltavel.musicplayer;

public interface MusicPlayerCallback {
    void OnBind();

    void OnUnbind();

    void OnPlay();

    void OnFinishPlaying();

    void OnInterrupt();
}
