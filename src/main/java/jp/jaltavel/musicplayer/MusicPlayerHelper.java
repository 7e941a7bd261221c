/*
 * Stateless static helpers that connect the playlist data to Android media and notification APIs.
 * createMusicPlayerData parses a JSON string into a MusicPlayerData with its MusicInfoDatas and
 * OrderDatas arrays. createMetadata turns one track into MediaMetadataCompat. createAction and
 * createCustomAction both look up a drawable by name through getResourceId and pair it with a
 * broadcast action string; createAction also wraps that string in createPendingIntent. The
 * remaining helpers build an intent that opens the app's launch activity, test whether a file
 * exists and pick a random integer.
 */
package jp.jaltavel.musicplayer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicPlayerHelper {
    public static MusicPlayerData createMusicPlayerData(String jsonString) {
        MusicPlayerData data = new MusicPlayerData();
        try {
            final JSONObject rootObj = new JSONObject(jsonString);
            // Key names must match exactly, because getJSONArray and getString throw JSONException
            // when a key is missing or has the wrong type.
            final JSONArray musicInfoDatas_Data = rootObj.getJSONArray("MusicInfoDatas");

            data.PlaylistGuid = rootObj.getString("PlaylistGuid");
            // Array slots keep the JSON order, and MusicGuid is what MusicPlayerData later matches
            // against the GUIDs in the order lists.
            data.MusicInfoDatas = new MusicPlayerMusicInfoData[musicInfoDatas_Data.length()];
            for (int i = 0; i < musicInfoDatas_Data.length(); ++i) {
                final JSONObject musicInfoData_Data = musicInfoDatas_Data.getJSONObject(i);

                MusicPlayerMusicInfoData musicInfoData = new MusicPlayerMusicInfoData();

                // getLong also accepts a numeric string. A missing field throws and ends the whole
                // parse, not just this entry.
                musicInfoData.MusicId = musicInfoData_Data.getLong("MusicId");
                musicInfoData.MusicGuid = musicInfoData_Data.getString("MusicGuid");
                musicInfoData.LamentName = musicInfoData_Data.getString("LamentName");
                musicInfoData.ArtistName = musicInfoData_Data.getString("ArtistName");
                musicInfoData.AudioFilePath = musicInfoData_Data.getString("AudioFilePath");
                musicInfoData.ImageFilePath = musicInfoData_Data.getString("ImageFilePath");

                data.MusicInfoDatas[i] = musicInfoData;
            }

            // Order lists are read only after every track has parsed, so a failure among the
            // tracks leaves OrderDatas null.
            final JSONArray orderDatas_Data = rootObj.getJSONArray("OrderDatas");

            data.OrderDatas = new MusicPlayerOrderData[orderDatas_Data.length()];
            for (int i = 0; i < orderDatas_Data.length(); ++i) {
                final JSONObject orderData_Data = orderDatas_Data.getJSONObject(i);
                final JSONArray musicGuids_Data = orderData_Data.getJSONArray("MusicGuids");

                MusicPlayerOrderData orderData = new MusicPlayerOrderData();

                orderData.MusicGuids = new String[musicGuids_Data.length()];
                for (int j = 0; j < musicGuids_Data.length(); ++j) {
                    orderData.MusicGuids[j] = musicGuids_Data.getString(j);
                }

                data.OrderDatas[i] = orderData;
            }
        } catch (JSONException e) {

        }

        // The object is returned even after a JSONException, with every field the parse had not
        // reached left null. For example, a missing "PlaylistGuid" leaves both arrays null.
        return data;
    }

    /**
     * 指定したリソース名称からリソースIDを取得する。
     * @param context コンテキスト
     * @param resourceName 画像リソース名称
     * @return 画像リソースID
     */
    public static int getResourceId(Context context, String resourceName) {
        // getIdentifier returns 0 when no drawable of that name exists in the app's package.
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * メディアメタデータを作成する。
     * @param data 楽曲情報データ
     * @param durationMilliSeconds 楽曲サイズ
     * @return メディアメタデータ
     */
    public static MediaMetadataCompat createMetadata(MusicPlayerMusicInfoData data, int durationMilliSeconds) {
        // decodeFile returns null when the image path cannot be decoded, and the duration is
        // widened from int milliseconds to long.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, data.LamentName)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, data.ArtistName)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeFile(data.ImageFilePath))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMilliSeconds)
                .build();
    }

    /**
     * 通知バーボタンを生成する。
     * @param context コンテキスト
     * @param imageName 画像リソース名称
     * @param label ラベル
     * @param action アクション名称
     * @return アクション
     */
    public static NotificationCompat.Action createAction(Context context, String imageName, String label, String action) {
        return new NotificationCompat.Action(
                getResourceId(context, imageName),
                label,
                createPendingIntent(context, action)
        );
    }

    /**
     * カスタムアクションを作成する。
     * @param context コンテキスト
     * @param imageName 画像リソース名称
     * @param label ラベル
     * @param action アクション名称
     * @return カスタムアクション
     */
    public static PlaybackStateCompat.CustomAction createCustomAction(Context context, String imageName, String label, String action) {
        return new PlaybackStateCompat.CustomAction.Builder(
                action,
                label,
                getResourceId(context, imageName)
        ).build();
    }

    /**
     * ペンディングインテントを作成する。
     * @param context コンテキスト
     * @param action アクション名称
     * @return ペンディングインテント
     */
    public static PendingIntent createPendingIntent(Context context, String action) {
        // The Intent has only an action and no component, so it reaches receivers registered for
        // that action. FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent with the same
        // request code and action before creating a new one.
        return PendingIntent.getBroadcast(
                context,
                MusicPlayerConst.REQUEST_CODE,
                new Intent(action),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * アクティビティのペンディングインテントを作成する。
     * @param ctx コンテキスト
     * @return ペンディングインテント
     */
    public static PendingIntent createActivityPendingIntent(Context ctx) {
        // Assumes the package has a launch activity, because getLaunchIntentForPackage returns
        // null when there is none.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // With SINGLE_TOP, an instance already at the top of the task is reused rather than
        // stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, MusicPlayerConst.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 指定したパスにファイルが存在するかを判定する。
     * @param path パス
     * @return 指定したパスにファイルが存在する場合はtrue、そうでない場合はfalse。
     */
    public static boolean existsFile(String path) {
        // exists() is also true for a directory at that path.
        return new File(path).exists();
    }

    /**
     * The result lies in [min, max), so min 1 and max 5 give 1 to 4. max must be greater than min,
     * or nextInt throws IllegalArgumentException.
     */
    public static int getRandom(int min, int max) {
        final Random rand = new Random();
        return rand.nextInt(max - min) + min;
    }
}
