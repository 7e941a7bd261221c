package jp.jaltavel.musicplayer;

/**
 * One play order, held as a GUID list; the start index rotates where it begins.
 */
public class MusicPlayerOrderData {
    public String[] MusicGuids; // 楽曲GUIDリスト

    /**
     * 指定した楽曲GUIDに対する開始位置を取得する。
     * @param musicGuid 楽曲GUID
     * @return 開始位置
     */
    public int getStartIndex(String musicGuid) {
        // Returns 0 for an empty or unknown GUID, so playback starts from the head.
        if (!musicGuid.isEmpty()) {
            final int count = count();
            for (int i = 0; i < count; ++i) {
                if (MusicGuids[i].equals(musicGuid)) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * 指定した開始位置に対する実際の順序位置を取得する。
     * @param startIndex 開始位置
     * @param index 元の順序位置
     * @return 実際の順序位置
     */
    public int getConvertedIndex(int startIndex, int index) {
        final int count = count();
        if (count <= 0) {
            return 0;
        }
        // Wraps around the list. Example: count 5, start 3, index 4 gives 7 % 5 = 2.
        return (index + startIndex) % count;
    }

    /**
     * 指定した開始位置と楽曲GUIDに対する順序位置を取得する。
     * @param startIndex 開始位置
     * @param musicGuid 楽曲GUID
     * @return 順序位置
     */
    public int getIndexByGuid(int startIndex, String musicGuid) {
        final int count = count();
        if (count <= 0) {
            return 0;
        }
        int index = 0;
        // An unknown GUID falls back to position 0.
        for (int i = 0; i < count; ++i) {
            if (MusicGuids[i].equals(musicGuid)) {
                index = i;
                break;
            }
        }
        // count is added so that Java's % stays positive. Example: count 5, index 1, start 3 gives 3.
        return (index - startIndex + count) % count;
    }

    /**
     * 指定した開始位置と順序位置に対する楽曲GUIDを取得する。
     * @param startIndex 開始位置
     * @param index 元の順序位置
     * @return 楽曲GUID
     */
    public String getGuidByIndex(int startIndex, int index) {
        final int count = count();
        final int convertedIndex = getConvertedIndex(startIndex, index);
        // Only true for an empty list (converted 0, count 0), or for a negative result of %.
        if (convertedIndex >= count) {
            return "";
        }
        return MusicGuids[convertedIndex];
    }

    /**
     * 楽曲GUIDの登録数を取得する。
     * @return 楽曲GUIDの登録数
     */
    private int count() {
        return MusicGuids.length;
    }
}
