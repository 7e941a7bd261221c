package jp.jaltavel.musicplayer;

/**
 * Playback data parsed from JSON; only tracks in MusicInfoDatas can play, and their order comes
 * from OrderDatas.
 */
public class MusicPlayerData {
    // ミュージックデータ。
    // ここに格納されていないデータは再生対象にならない。
    // インデックスは再生順とは異なる。
    public MusicPlayerMusicInfoData[] MusicInfoDatas; // 楽曲情報データリスト
    // 通常再生データとシャッフル再生データが格納される。
    public MusicPlayerOrderData[] OrderDatas;
    // プレイリストGUID
    public String PlaylistGuid;

    /**
     * 指定した添字、開始位置、順序位置に対する楽曲情報データを取得する。
     * @param orderDataIndex 添字
     * @param startIndex 開始位置
     * @param index 順序位置
     * @return 楽曲情報データ
     */
    public MusicPlayerMusicInfoData getMusicData(int orderDataIndex, int startIndex, int index) {
        // An empty GUID means the index fell outside the order list, so no track is returned.
        String musicGuid = getGuidByIndex(orderDataIndex, startIndex, index);
        if (musicGuid.isEmpty()) {
            return null;
        }

        // MusicInfoDatas stays null when JSON parsing fails before it is assigned.
        if (MusicInfoDatas == null) {
            return null;
        }

        if (count() == 0) {
            return null;
        }

        // Linear search by GUID; with duplicate GUIDs the first match wins.
        for (MusicPlayerMusicInfoData musicInfoData : MusicInfoDatas) {
            if (musicInfoData.MusicGuid.equals(musicGuid)) {
                return musicInfoData;
            }
        }

        return null;
    }

    /**
     * 指定した添字と楽曲GUIDに対する開始位置を取得する。
     * @param orderDataIndex 添字
     * @param musicGuid 楽曲GUID
     * @return 開始位置
     */
    public int getStartIndex(int orderDataIndex, String musicGuid) {
        // orderDataIndex is not range checked, so an index of orderCount() or more throws.
        return OrderDatas[orderDataIndex].getStartIndex(musicGuid);
    }

    /**
     * 指定した添字、開始位置、順序位置に対する楽曲GUIDを取得する。
     * @param orderDataIndex 添字
     * @param startIndex 開始位置
     * @param index 順序位置
     * @return 楽曲GUID
     */
    public String getGuidByIndex(int orderDataIndex, int startIndex, int index) {
        return OrderDatas[orderDataIndex].getGuidByIndex(startIndex, index);
    }

    /**
     * 指定した添字、開始位置、楽曲GUIDに対する順序位置を取得する。
     * @param orderDataIndex 添字
     * @param startIndex 開始位置
     * @param musicGuid 楽曲GUID
     * @return 順序位置
     */
    public int getIndexByGuid(int orderDataIndex, int startIndex, String musicGuid) {
        return OrderDatas[orderDataIndex].getIndexByGuid(startIndex, musicGuid);
    }

    /**
     * 総楽曲数を取得する。
     * @return 総楽曲数
     */
    public int count() {
        // Throws if MusicInfoDatas is null; getMusicData checks null before calling this.
        return MusicInfoDatas.length;
    }

    /**
     * 順序データの登録数を取得する。
     * @return 順序データの登録数
     */
    public int orderCount() {
        return OrderDatas.length;
    }
}
