/*
 * Lets an activity control MusicPlayerService through a local binding. bind() starts the
 * connection, and onServiceConnected initializes the service with the activity and callback,
 * passes on the world ID, then reports OnBind. While _service is null, before connection or after
 * a disconnect, each control call does nothing and each getter returns a default (false, 0 or the
 * NONE mode). The world ID is kept here so it still reaches a service that connects later. The log
 * methods skip the service and read or delete the stored JSON for the current world ID directly.
 */
package jp.jaltavel.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;

public class MusicPlayerPlugin {
    private Activity _activity;
    private long _worldId;
    /**
     * Null until onServiceConnected runs, and every forwarding method checks it first.
     */
    private MusicPlayerService _service;
    private MusicPlayerCallback _callback;

    private ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service returns this binder class, as a service running in the
            // same process does.
            final MusicPlayerService.MusicPlayerServiceBinder binder = (MusicPlayerService.MusicPlayerServiceBinder) service;
            _service = binder.getServerInstance();
            // Initialization and the world ID are applied before OnBind, so a callback can issue
            // commands to a service that is already set up.
            _service.init(_activity, _callback);
            _service.setWorldId(_worldId);

            if (_callback != null) {
                _callback.OnBind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection is lost, for example when the service process
            // dies, and not on unbindService. Calls do nothing until it reconnects.
            _service = null;

            if (_callback != null) {
                _callback.OnUnbind();
            }
        }
    };

    /**
     * 楽曲再生クラスを作成する。
     * 
     * @param activity アクティビティ
     * @param callback コールバック
     */
    public MusicPlayerPlugin(Activity activity, MusicPlayerCallback callback) {
        _activity = activity;
        _callback = callback;
    }

    /**
     * The ID is kept here too, and handed to the service when it connects.
     */
    public void setWorldId(long worldId) {
        // Stored first so that a connection arriving later still picks up the latest value.
        _worldId = worldId;
        if (_service != null) {
            _service.setWorldId(worldId);
        }
    }

    /**
     * コールバックをサービスにバインドする。
     */
    public void bindCallback() {
        if (_service != null) {
            // Gives the service the same callback that was passed to the constructor again.
            _service.bindCallback(_callback);
        }
    }

    public void unbindCallback() {
        if (_service != null) {
            // Hands the service null in place of the callback.
            _service.bindCallback(null);
        }
    }

    /**
     * JSON文字列からデータを作成・設定する。
     * 
     * @param jsonString JSON文字列
     */
    public void setData(String jsonString) {
        if (_service != null) {
            _service.setData(jsonString);
        }
    }

    /**
     * 順序データ番号を設定する。
     * 
     * @param strIndex 順序データ番号
     */
    public void setOrderDataIndex(String strIndex) {
        if (_service != null) {
            _service.setOrderDataIndex(strIndex);
        }
    }

    /**
     * 開始位置を設定する。
     * 
     * @param indexString 開始位置楽曲のGUID
     */
    public void setStartIndex(String indexString) {
        if (_service != null) {
            _service.setStartIndex(indexString);
        }
    }

    /**
     * 対象インデックスを設定する。
     * 
     * @param index 対象インデックス
     */
    public void setIndex(int index) {
        if (_service != null) {
            _service.setIndex(index);
        }
    }

    /**
     * シャッフルモードを設定する。
     * 
     * @param shuffleMode シャッフルモード
     */
    public void setShuffleMode(int shuffleMode) {
        if (_service != null) {
            _service.setShuffleMode(shuffleMode);
        }
    }

    /**
     * リピートモードを設定する。
     * 
     * @param repeatMode リピートモード
     */
    public void setRepeatMode(int repeatMode) {
        if (_service != null) {
            _service.setRepeatMode(repeatMode);
        }
    }

    /**
     * 楽曲を再生する。
     * 
     * @param isMySelect 自ら選択或いはスキップによる再生の場合はtrue、それ以外はfalse。
     */
    public void play(boolean isMySelect) {
        if (_service != null) {
            _service.play(isMySelect);
        }
    }

    /**
     * 楽曲を停止する。
     */
    public void stop() {
        if (_service != null) {
            _service.stop();
        }
    }

    /**
     * 楽曲を一時停止する。
     */
    public void pause() {
        if (_service != null) {
            _service.pause();
        }
    }

    /**
     * 楽曲を再開する。
     */
    public void unPause() {
        if (_service != null) {
            _service.unPause();
        }
    }

    /**
     * 次の楽曲を再生する。
     * 
     * @param isSkip スキップの場合はtrue、自動再生の場合はfalse。
     */
    public void next(boolean isSkip) {
        if (_service != null) {
            _service.next(isSkip);
        }
    }

    /**
     * 前の楽曲を再生する。
     */
    public void prev() {
        if (_service != null) {
            _service.prev();
        }
    }

    /**
     * 楽曲の再生位置を変更する。
     * 
     * @param position 楽曲の再生位置
     */
    public void seek(float position) {
        if (_service != null) {
            _service.seek(position);
        }
    }

    /**
     * 楽曲再生サービスにバインドする。
     */
    public void bind() {
        final Intent intent = new Intent(_activity.getApplicationContext(), MusicPlayerService.class);
        // Binding is asynchronous, and BIND_AUTO_CREATE creates the service if needed. Calls made
        // right after bind() do nothing until onServiceConnected sets _service.
        _activity.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 楽曲再生サービスのバインドを解除する。
     */
    public void unbind() {
        // unbindService throws IllegalArgumentException if this connection is not bound. It does
        // not trigger onServiceDisconnected, so _service keeps its reference and OnUnbind is not
        // sent from here.
        _activity.unbindService(_serviceConnection);
    }

    /**
     * 楽曲の再生中かを確認する。
     * 
     * @return 楽曲を再生中の場合はtrue、それ以外はfalse。
     */
    public boolean isPlaying() {
        // Reports false while no service is connected.
        return _service != null ? _service.isPlaying() : false;
    }

    /**
     * 順序データインデックスを取得する。
     * 
     * @return 順序データインデックス
     */
    public int getOrderDataIndex() {
        // Falls back to 0 when no service is connected.
        return _service != null ? _service.getOrderDataIndex() : 0;
    }

    /**
     * 開始位置を取得する。
     * 
     * @return 開始位置
     */
    public int getStartIndex() {
        return _service != null ? _service.getStartIndex() : 0;
    }

    /**
     * 対象インデックスを取得する。
     * 
     * @return 対象インデックス
     */
    public int getIndex() {
        return _service != null ? _service.getIndex() : 0;
    }

    /**
     * シャッフルモードを取得する。
     * 
     * @return シャッフルモード
     */
    public @PlaybackStateCompat.ShuffleMode int getShuffleMode() {
        // SHUFFLE_MODE_NONE is 0, the same value as MusicPlayerConst.SHUFFLE_OFF.
        return _service != null ? _service.getShuffleMode() : PlaybackStateCompat.SHUFFLE_MODE_NONE;
    }

    /**
     * リピートモードを取得する。
     * 
     * @return リピートモード
     */
    public @PlaybackStateCompat.RepeatMode int getRepeatMode() {
        // REPEAT_MODE_NONE is 0, the same value as MusicPlayerConst.REPEAT_NONE.
        return _service != null ? _service.getRepeatMode() : PlaybackStateCompat.REPEAT_MODE_NONE;
    }
    
    /**
     * プレイバック中の現在時間を取得する。
     * 
     * @return プレイバック中の現在時間
     */
    public float getCurrentTime() {
        // Returns 0 while unbound, as getDuration does below.
        return _service != null ? _service.getCurrentTime() : 0f;
    }
    
    /** 
     * プレイバック中の楽曲サイズを取得する。
     * 
     * @return プレイバック中の楽曲サイズ
     */
    public float getDuration() {
        return _service != null ? _service.getDuration() : 0f;
    }

    /**
     * 楽曲再生ログJSON文字列を取得する。
     * 
     * @return 楽曲再生ログJSON文字列
     */
    public String getMusicPlayerPlayLogInfosJson() {
        // Works without a bound service because it uses the world ID held here. It returns null
        // when no log is stored.
        return MusicPlayerPlayLogPreferenceUtil.getStoredJson(_activity, _worldId);
    }

    /**
     * 楽曲再生ログを削除する。
     */
    public void removeMusicPlayerPlayLogInfos() {
        // Deletes the whole stored log for the current world ID, not a single entry.
        MusicPlayerPlayLogPreferenceUtil.removeStoredJson(_activity, _worldId);
    }
}
