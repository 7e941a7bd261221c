/*
 * One play-log entry: its events, playlist, track ID, seconds played, and completion, shuffle and
 * self-selection flags.
 */
package jp.jaltavel.musicplayer;

import java.util.ArrayList;

public class MusicPlayerPlayLogInfo {
    public ArrayList<MusicPlayerPlayEventData> EventDataList;
    public String PlayListGuid;
    public long MusicMBId;
    public int TotalPlaySeconds;
    public boolean IsComplete;
    public boolean IsShuffle;
    public boolean IsMySelect;
}
