/*
 * One track's identifiers, display strings and file paths, filled from JSON.
 */
package jp.jaltavel.musicplayer;

public class MusicPlayerMusicInfoData {
    public long MusicId;
    public String MusicGuid;
    public String LamentName;
    public String ArtistName;
    public String AudioFilePath;
    public String ImageFilePath;
}
