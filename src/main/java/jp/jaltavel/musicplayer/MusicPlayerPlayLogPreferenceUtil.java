/*
 * Keeps each world's play-log list in a private SharedPreferences file as Gson JSON, under a key
 * built from the world ID. getLogList and saveLogList convert between the list and that JSON.
 * getStoredJson and removeStoredJson work on the raw string. All four use the same file and key
 * format, so a saved list can be read back as objects or as raw JSON, or deleted.
 */
package jp.jaltavel.musicplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class MusicPlayerPlayLogPreferenceUtil {
    private static final String PREF_NAME = "MusicPlayerLogPrefs";
    /**
     * The long world ID fills %d, so world 3 maps to "World3_MusicPlayerPlayLogList".
     */
    private static final String LOG_KEY_FORMAT = "World%d_MusicPlayerPlayLogList";

    /**
     * 指定した世界IDの再生ログリストを取得する。
     * @param activity アクティビティ
     * @param worldId 世界ID
     * @return 再生ログリスト
     */
    public static ArrayList<MusicPlayerPlayLogInfo> getLogList(Activity activity, long worldId) {
        final SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        final String json = pref.getString(String.format(LOG_KEY_FORMAT, worldId), null);

        // When no key is stored, a new empty list is returned instead of null, so callers can
        // append to it and save it.
        if (json == null) {
            return new ArrayList<>();
        }
        final Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // MusicPlayerPlayLogInfo objects instead of generic maps.
        return gson.fromJson(json, new TypeToken<ArrayList<MusicPlayerPlayLogInfo>>(){}.getType());
    }

    /**
     * 指定した世界IDの再生ログリストを保存する。
     * @param activity アクティビティ
     * @param worldId 世界ID
     * @param logList 再生ログリスト
     */
    public static void saveLogList(Activity activity, long worldId, ArrayList<MusicPlayerPlayLogInfo> logList) {
        final SharedPreferences.Editor editor = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();

        final Gson gson = new Gson();
        final String json = gson.toJson(logList);

        editor.putString(String.format(LOG_KEY_FORMAT, worldId), json);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    public static String getStoredJson(Activity activity, long worldId) {
        final SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Returns null when nothing has been saved for this world.
        return pref.getString(String.format(LOG_KEY_FORMAT, worldId), null);
    }

    public static void removeStoredJson(Activity activity, long worldId) {
        final SharedPreferences.Editor editor = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();

        editor.remove(String.format(LOG_KEY_FORMAT, worldId));
        editor.apply();
    }
}
