/*
 * Plays a playlist of local audio files from a bound Android media service, keeping a media
 * session and a media-style foreground notification in step with a MediaPlayer. A client binds
 * through MusicPlayerServiceBinder, calls init and setData (plus the order, start and index
 * setters), then play. The current track is always looked up in MusicPlayerData by the triple of
 * order data index, start index and position. Each player is prepared asynchronously and started
 * by the prepared listener, which publishes metadata and the playing state; the completion
 * listener then advances by repeat mode. Direct calls, notification-button broadcasts and media
 * session callbacks drive the same play, pause, next, prev, stop and mode methods, while a
 * per-track play log collects events and listened time and is stored per world id when the player
 * stops.
 */
package jp.jaltavel.musicplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayerService extends MediaBrowserServiceCompat
		implements
			AudioManager.OnAudioFocusChangeListener {

	/**
	 * Resets the position to the first entry and the cached state to stopped. The activity is kept
	 * as the context for reading and writing stored play logs, so it must be set before any track
	 * is stopped with an open log.
	 */
	public void init(Activity activity, MusicPlayerCallback callback) {
		_index = 0;
		_state = PlaybackStateCompat.STATE_STOPPED;
		_activity = activity;
		_callback = callback;
	}

	public void setWorldId(long worldId) {
		_worldId = worldId;
	}

	public void bindCallback(MusicPlayerCallback callback) {
		_callback = callback;
	}

	/**
	 * Replaces the playlist with one parsed from JSON by MusicPlayerHelper. The order, start and
	 * index fields are left as they are, so callers set them again for the new data.
	 */
	public void setData(String jsonData) {
		_data = MusicPlayerHelper.createMusicPlayerData(jsonData);
	}

	/**
	 * In shuffle mode a random order data index is drawn between the shuffle minimum and the
	 * data's order count; with no data set, the previous value stays. Outside shuffle mode the
	 * fixed normal order is used.
	 */
	public void setOrderDataIndex(String dataGuid) {
		if (_shuffleMode == MusicPlayerConst.SHUFFLE_ON) {
			if (_data != null) {
				_orderDataIndex = MusicPlayerHelper.getRandom(MusicPlayerConst.SHUFFLE_ORDER_DATA_MIN_INDEX, _data.orderCount());
			}
		}
		else {
			_orderDataIndex = MusicPlayerConst.NORMAL_ORDER_DATA_INDEX;
		}
	}

	/**
	 * In shuffle mode the start index comes from _data for the chosen order and track, so _data
	 * must already be set and setOrderDataIndex should run first. Outside shuffle mode playback
	 * starts at offset 0.
	 */
	public void setStartIndex(String musicGuid) {
		if (_shuffleMode == MusicPlayerConst.SHUFFLE_ON) {
			_startIndex = _data.getStartIndex(_orderDataIndex, musicGuid);
		}
		else {
			_startIndex = 0;
		}
	}

	public void setIndex(int index) {
		_index = index;
	}

	/**
	 * The GUID of the current track is read before the mode changes, so the same track can be
	 * found again under the new order. The call to _data comes before the null check below,
	 * so _data must already be set when this runs.
	 */
	public void setShuffleModeFromCommand(int mode) {
		String musicGuid = _data.getGuidByIndex(_orderDataIndex, _startIndex, _index);
		setShuffleMode(mode);
		if (_data != null) {
			setOrderDataIndex(musicGuid);
			setStartIndex(musicGuid);
			_index = _data.getIndexByGuid(_orderDataIndex, _startIndex, musicGuid);
		}
	}

	/**
	 * Re-publishes the unchanged playback state so the session's custom action and the
	 * notification's shuffle button show the new mode. setRepeatMode below does the same for the
	 * repeat button.
	 */
	public void setShuffleMode(int mode) {
		_shuffleMode = mode;
		changePlaybackState(_state);
	}

	public void setRepeatMode(int mode) {
		_repeatMode = mode;
		changePlaybackState(_state);
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// 再生コントロール
	//
	//////////////////////////////////////////////////////////////////////////
	public void play(boolean isMySelect) {
		// Stopping first saves the previous track's play log and releases its player, so at most
		// one player exists at a time.
		stopPlayer();
		_isComplete = false;

		// フォーカスを取得
		if (_data == null || !requestAudioFocus()) {
			return;
		}

		// Returns without a player when the lookup finds no track or its file is missing; the
		// receiver is then not registered either.
		MusicPlayerMusicInfoData playData = _data.getMusicData(_orderDataIndex, _startIndex, _index);
		if (playData == null || !MusicPlayerHelper.existsFile(playData.AudioFilePath)) {
			return;
		}

		try {
			_mediaPlayer = new MediaPlayer();
			_mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
			_mediaPlayer.setDataSource(playData.AudioFilePath);
			_mediaPlayer.setOnPreparedListener(_mediaPlayerPreparedListener);
			// prepareAsync returns at once; the player is only started in
			// _mediaPlayerPreparedListener, which also attaches the completion listener.
			_mediaPlayer.prepareAsync();

			// Listened time for the new track starts from zero, and the start mark is taken here,
			// when preparation begins.
			_totalPlayMilliSeconds = 0;
			recordPlayStartTime();
			createPlayLog(isMySelect);
		} catch (Exception e) {
			Log.e("Unity", "Unity MusicPlayer play" + e.toString());
			// A player that did not take its source is dropped, so later calls find no player.
			if (_mediaPlayer != null) {
				_mediaPlayer.release();
				_mediaPlayer = null;
			}
		}
		// Reached after a successful prepare and also after the catch block, so notification
		// buttons keep working after a failed load.
		registerReceiver();
	}

	/**
	 * Deactivating the session comes first; stopPlayer then posts a stopped notification through
	 * startForeground, and stopForeground(true) last takes that notification down and leaves
	 * foreground mode.
	 */
	public void stop() {
		_mediaSession.setActive(false);
		_mediaSession.setCallback(null);
		stopPlayer();
		abandonAudioFocus();
		unregisterReceiver();
		stopForeground(true);
	}

	/**
	 * Does nothing unless the player is actually playing. The elapsed interval is added to the
	 * listened time so paused time is not counted.
	 */
	public void pause() {
		if (isPlaying() && _mediaPlayer != null) {
			_mediaPlayer.pause();
			changePlaybackState(PlaybackStateCompat.STATE_PAUSED);
			addPlayLogEvent(MusicPlayerPlayEventType.Pause);
			addTotalPlayTime();
		}
	}

	/**
	 * Audio focus is requested before the player null check, so focus can be taken even when no
	 * player exists. A new start mark is recorded so the next pause measures from the resume.
	 */
	public void unPause() {
		if (!isPlaying() && requestAudioFocus() && _mediaPlayer != null) {
			_mediaPlayer.start();
			changePlaybackState(PlaybackStateCompat.STATE_PLAYING);
			addPlayLogEvent(MusicPlayerPlayEventType.Resume);
			recordPlayStartTime();
		}
	}

	/**
	 * Skip events are logged only for user commands. Example with 5 tracks: index 4 becomes 5,
	 * wraps to 0, and with shuffle on and repeat all a new random order and start index are chosen
	 * before play(false). _data must be set.
	 */
	public void next(boolean isCalledFromCommand) {
		if (isCalledFromCommand) {
			addPlayLogEvent(MusicPlayerPlayEventType.Skip);
		}

		_index++;
		if (_index >= _data.count()) {
			_index = 0;

			// 先頭に戻ってきたらシャッフルGUIDを再生成
			if (isNeedToGenerateShuffleGuids()) {
				setOrderDataIndex("");
				setStartIndex("");
			}
		}
		play(false);
	}

	/**
	 * Wraps backwards past the start. Example with 5 tracks: index 0 becomes -1 and is set to 4;
	 * an index beyond the end is also moved to the last track.
	 */
	public void prev() {
		_index--;
		int count = _data.count();
		if (_index < 0 || _index >= count) {
			_index = count - 1;
		}
		play(false);
	}

	public boolean isPlaying() {
		if (_mediaPlayer != null) {
			return _mediaPlayer.isPlaying();
		}
		return false;
	}

	/**
	 * Takes seconds and truncates the fraction before converting, so 12.7 seeks to 12000 ms. Only
	 * the session state is refreshed; the notification is not rebuilt.
	 */
	public void seek(float time) {
		if (_mediaPlayer != null) {
			addPlayLogEvent(MusicPlayerPlayEventType.SeekFrom);
			_mediaPlayer.seekTo(((int) time) * 1000);
			setPlaybackState(_state);
			addPlayLogEvent(MusicPlayerPlayEventType.SeekTo);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// オプション設定
	//
	//////////////////////////////////////////////////////////////////////////
	public int getOrderDataIndex() {
		return _orderDataIndex;
	}

	public int getStartIndex() {
		return _startIndex;
	}

	public int getIndex() {
		return _index;
	}

	public int getShuffleMode() {
		return _shuffleMode;
	}

	public int getRepeatMode() {
		return _repeatMode;
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// 再生情報（単位：秒）
	//
	//////////////////////////////////////////////////////////////////////////
	public float getCurrentTime() {
		// MediaPlayer reports milliseconds; dividing by 1000.0f gives fractional seconds, and 0 is
		// returned when no player exists.
		if (_mediaPlayer != null){
			return _mediaPlayer.getCurrentPosition() / 1000.0f;
		}
		return 0;
	}

	public float getDuration() {
		if (_mediaPlayer != null){
			return _mediaPlayer.getDuration() / 1000.0f;
		}
		return 0;
	}


	//////////////////////////////////////////////////////////////////////////
	//
	// API
	//
	//////////////////////////////////////////////////////////////////////////
	@Override
	public IBinder onBind(Intent intent)	{
		// Returns the local binder for every intent, so binding clients get direct access to this
		// service instance through getServerInstance.
		return new MusicPlayerServiceBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		_isRegistedReceiver = false;

		// メディアセッションの作成
		_context = getApplicationContext();
		// The session is created first because the notification style and setSessionToken both
		// need its token.
		_mediaSession = new MediaSessionCompat(_context, "MediaService");

		// スタイルの設定
		_mediaStyle = new NotificationCompat.MediaStyle()
						.setMediaSession(_mediaSession.getSessionToken())
						.setShowActionsInCompactView(1, 2, 3)
						.setShowCancelButton(true)
						.setCancelButtonIntent(
								MusicPlayerHelper.createPendingIntent(
										_context,
										MusicPlayerConst.ACTION_STOP
								)
						);

		// アクションの設定
		_playAction = MusicPlayerHelper.createAction(
				_context,
				"icon_play",
				"Play",
				MusicPlayerConst.ACTION_PLAY);
		_pauseAction = MusicPlayerHelper.createAction(
				_context,
				"icon_stop",
				"Pause",
				MusicPlayerConst.ACTION_PAUSE);
		_nextAction = MusicPlayerHelper.createAction(
				_context,
				"icon_forward",
				"Next",
				MusicPlayerConst.ACTION_NEXT);
		_prevAction = MusicPlayerHelper.createAction(
				_context,
				"icon_back",
				"Prev",
				MusicPlayerConst.ACTION_PREV);
		_shuffleOffAction = MusicPlayerHelper.createAction(
				_context,
				"icon_shuffle_off",
				"ShuffleOff",
				MusicPlayerConst.ACTION_SHUFFLE_OFF);
		_shuffleOnAction = MusicPlayerHelper.createAction(
				_context,
				"icon_shuffle",
				"ShuffleOn",
				MusicPlayerConst.ACTION_SHUFFLE_ON);
		_repeatNoneAction = MusicPlayerHelper.createAction(
				_context,
				"icon_repeat_off",
				"RepeatNone",
				MusicPlayerConst.ACTION_REPEAT_NONE);
		_repeatOneAction = MusicPlayerHelper.createAction(
				_context,
				"icon_repeat_single",
				"RepeatOne",
				MusicPlayerConst.ACTION_REPEAT_ONE);
		_repeatAllAction = MusicPlayerHelper.createAction(
				_context,
				"icon_repeat",
				"RepeatAll",
				MusicPlayerConst.ACTION_REPEAT_ALL);

        _customShuffleOffAction = MusicPlayerHelper.createCustomAction(
                _context,
                "icon_shuffle_off",
                "ShuffleOff",
                MusicPlayerConst.ACTION_SHUFFLE_OFF);
        _customShuffleOnAction = MusicPlayerHelper.createCustomAction(
                _context,
                "icon_shuffle",
                "ShuffleOn",
                MusicPlayerConst.ACTION_SHUFFLE_ON);
        _customRepeatNoneAction = MusicPlayerHelper.createCustomAction(
                _context,
                "icon_repeat_off",
                "RepeatNone",
                MusicPlayerConst.ACTION_REPEAT_NONE);
        _customRepeatOneAction = MusicPlayerHelper.createCustomAction(
                _context,
                "icon_repeat_single",
                "RepeatOne",
                MusicPlayerConst.ACTION_REPEAT_ONE);
        _customRepeatAllAction = MusicPlayerHelper.createCustomAction(
                _context,
                "icon_repeat",
                "RepeatAll",
                MusicPlayerConst.ACTION_REPEAT_ALL);

		// ブロードキャストアクションを作成
		_intentFilter = new IntentFilter();
		// Registers the ten command actions sent by notification buttons plus the system's
		// becoming-noisy broadcast, which falls to the receiver's default case.
		_intentFilter.addAction(MusicPlayerConst.ACTION_PLAY);
		_intentFilter.addAction(MusicPlayerConst.ACTION_STOP);
		_intentFilter.addAction(MusicPlayerConst.ACTION_PAUSE);
		_intentFilter.addAction(MusicPlayerConst.ACTION_NEXT);
		_intentFilter.addAction(MusicPlayerConst.ACTION_PREV);
		_intentFilter.addAction(MusicPlayerConst.ACTION_SHUFFLE_ON);
		_intentFilter.addAction(MusicPlayerConst.ACTION_SHUFFLE_OFF);
		_intentFilter.addAction(MusicPlayerConst.ACTION_REPEAT_NONE);
		_intentFilter.addAction(MusicPlayerConst.ACTION_REPEAT_ONE);
		_intentFilter.addAction(MusicPlayerConst.ACTION_REPEAT_ALL);
		_intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

		// 通知用のチャンネルを作成
		NotificationChannelCompat.Builder builder = new NotificationChannelCompat.Builder(
				MusicPlayerConst.CHANNEL_ID,
				NotificationManagerCompat.IMPORTANCE_LOW)
				.setName(MusicPlayerConst.CHANNEL_NAME)
				.setVibrationEnabled(false);
		// A low-importance channel with vibration off, so track changes post the notification
		// without sound or vibration.
		NotificationManagerCompat manager = NotificationManagerCompat.from(_context);
		manager.createNotificationChannel(builder.build());

		// メディアセッションを設定
		setSessionToken(_mediaSession.getSessionToken());
	}

	@Override
	public void onDestroy() {
		// The player is stopped before the session is released, because stopPlayer publishes a
		// stopped state through the session and saves the open play log.
		stopPlayer();
		_mediaSession.release();
		stopForeground(true);
		unregisterReceiver();
		abandonAudioFocus();
		super.onDestroy();
	}



	@Override
	public void onAudioFocusChange(int focusChange) {
		// Transient losses remember whether audio was playing so a later gain resumes it; a
		// permanent loss clears that flag so the next gain does not restart playback.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			_isResumeOnFocusGain = isPlaying();
			pause();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			_isResumeOnFocusGain = false;
			pause();
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
			if (_isResumeOnFocusGain) {
				unPause();
				_isResumeOnFocusGain = false;
			}
			break;
		}

		// The client is told on every focus change, including gains that resume nothing and change
		// types not handled above.
		if (_callback != null) {
			_callback.OnInterrupt();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// 通知
	//
	//////////////////////////////////////////////////////////////////////////
	private void changePlaybackState(int state) {
		// Updates the session state and rebuilds the notification together; use setPlaybackState
		// alone when the notification need not change.
		setPlaybackState(state);
		createNotification(state);
	}

	/**
	 * Caches the state so the mode setters and seeks can re-publish it unchanged.
	 */
	private void setPlaybackState(int state) {
		_state = state;
		int currentPosition = 0;
		// The reported position is 0 for stopped or when there is no player, otherwise the
		// player's current millisecond position.
		if (state != PlaybackStateCompat.STATE_STOPPED && _mediaPlayer != null) {
			currentPosition = _mediaPlayer.getCurrentPosition();
		}
		// The session callback is attached on every state update, which also restores it after
		// stop cleared it.
		_mediaSession.setCallback(_callbackMediaSession);
		long defaultAction = PlaybackStateCompat.ACTION_PAUSE |
							 PlaybackStateCompat.ACTION_PLAY |
							 PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
							 PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
							 PlaybackStateCompat.ACTION_SEEK_TO |
							 PlaybackStateCompat.ACTION_PLAY_PAUSE;
		
		PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                        .setActions(defaultAction);
        // Custom actions mirror the current modes: the shuffle action names the current shuffle
        // state and getCustomRepeatAction picks the one for the current repeat mode.
        stateBuilder.addCustomAction(_shuffleMode == MusicPlayerConst.SHUFFLE_ON ? _customShuffleOnAction : _customShuffleOffAction)
          		    .addCustomAction(getCustomRepeatAction());
        stateBuilder.setState(state, currentPosition, 1.0f);
		_mediaSession.setPlaybackState(stateBuilder.build());
	}

	private void createNotification(int state) {
		// Nothing is posted until metadata exists, which is only after the first track has been
		// prepared. Actions are added in the order shuffle, prev, play or pause, next, repeat, so
		// compact view indexes 1, 2 and 3 show prev, play or pause, and next. The notification is
		// ongoing only while playing, and swiping it away sends ACTION_STOP.
		if (_metaData == null) {
			return;
		}
		
		// ビルダーの作成
		androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(
												_context,
												MusicPlayerConst.CHANNEL_ID)
                                                .setStyle(_mediaStyle)
                                                .setColorized(true)
                                                .setColor(-593425)
                                                .setContentTitle(_metaData.getString(
														MediaMetadataCompat.METADATA_KEY_TITLE))
                                                .setContentText(_metaData.getString(
														MediaMetadataCompat.METADATA_KEY_ARTIST))
                                                .setSmallIcon(MusicPlayerHelper.getResourceId(
														_context,
														"icon_notification_small"))
                                                .setLargeIcon(_metaData.getBitmap(
														MediaMetadataCompat.METADATA_KEY_ART))
                                                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                                                .addAction(_shuffleMode == MusicPlayerConst.SHUFFLE_ON ?
														_shuffleOnAction :
														_shuffleOffAction)
                                                .addAction(_prevAction)
                                                .addAction(state == PlaybackStateCompat.STATE_PLAYING ?
														_pauseAction :
														_playAction)
                                                .addAction(_nextAction)
                                                .addAction(getRepeatAction())
                                                .setOngoing(
														state == PlaybackStateCompat.STATE_PLAYING
                                                )
                                                .setContentIntent(
                                                        MusicPlayerHelper.createActivityPendingIntent(
                                                                _context
                                                        )
                                                ).setDeleteIntent(
														MusicPlayerHelper.createPendingIntent(
																_context,
																MusicPlayerConst.ACTION_STOP
														)
												);

		// フォアグランドに設定（Service）
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// Before Android Q the two-argument startForeground is used; from Q on the media
			// playback service type is passed.
			startForeground(MusicPlayerConst.NOTIFICATION_ID, builder.build());
		}
		else {
			startForeground(
					MusicPlayerConst.NOTIFICATION_ID,
					builder.build(),
					ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
			);
		}
	}

	/**
	 * Any repeat mode other than none or one is treated as repeat all.
	 */
	private androidx.core.app.NotificationCompat.Action getRepeatAction() {
		if (_repeatMode == MusicPlayerConst.REPEAT_NONE) {
			return _repeatNoneAction;
		}
		else if (_repeatMode == MusicPlayerConst.REPEAT_ONE) {
			return _repeatOneAction;
		}
		return _repeatAllAction;
	}

	private PlaybackStateCompat.CustomAction getCustomRepeatAction() {
		if (_repeatMode == MusicPlayerConst.REPEAT_NONE) {
			return _customRepeatNoneAction;
		}
		else if (_repeatMode == MusicPlayerConst.REPEAT_ONE) {
			return _customRepeatOneAction;
		}
		return _customRepeatAllAction;
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// オーディオフォーカス
	//
	//////////////////////////////////////////////////////////////////////////
	private boolean requestAudioFocus() {
		// Uses the stream-based focus request with this service as listener; only an immediate
		// grant counts as success.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ret = audioManager.requestAudioFocus(
				// 実装したOnAudioFocusChangeListener
				this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		return ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	private void abandonAudioFocus() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(this); // 実装したOnAudioFocusChangeListener
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Player関連
	//
	//////////////////////////////////////////////////////////////////////////
	private void stopPlayer() {
		// With no player there is nothing to stop and no log to save.
		if (_mediaPlayer == null) {
			return;
		}
		// The log is saved before stopping because savePlayLog checks isPlaying to add the last
		// playing interval.
		savePlayLog();
		_mediaPlayer.stop();
		// Listeners are cleared before reset and release so a late prepare or completion event
		// does not act on a released player.
		_mediaPlayer.setOnPreparedListener(null);
		_mediaPlayer.setOnCompletionListener(null);
		_mediaPlayer.reset();
		_mediaPlayer.release();
		_mediaPlayer = null;
		// Publishes the stopped state and rebuilds the notification; this runs on every track
		// change because play stops the old player first.
		changePlaybackState(PlaybackStateCompat.STATE_STOPPED);
	}

	/**
	 * With repeat off, going back from the first track restarts it instead of wrapping to the
	 * last.
	 */
	private boolean isNeedToReplayFirstMusic() {
		return _repeatMode == MusicPlayerConst.REPEAT_NONE && _index == 0;
	}

	/**
	 * With repeat off, the last track ends playback instead of wrapping; with 5 tracks this holds
	 * at index 4.
	 */
	private boolean isNeedToStopLastMusic() {
		return _repeatMode == MusicPlayerConst.REPEAT_NONE && _index == _data.count() - 1;
	}

	/**
	 * A new random order is drawn on wrap-around only when shuffle is on and repeat all is set.
	 */
	private boolean isNeedToGenerateShuffleGuids() {
		if (_shuffleMode != MusicPlayerConst.SHUFFLE_ON) {
			return false;
		}
		return _repeatMode == MusicPlayerConst.REPEAT_ALL;
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Receiverの登録・解除
	//
	//////////////////////////////////////////////////////////////////////////
	private void registerReceiver() {
        // The receiver is not exported, so only broadcasts from this app, such as the
        // notification's pending intents, reach it.
        registerReceiver(_broadcastReceiver, _intentFilter, Context.RECEIVER_NOT_EXPORTED);

		_isRegistedReceiver = true;
	}

	private void unregisterReceiver() {
		// The flag avoids unregistering a receiver that was never registered, which the platform
		// rejects with an exception.
		if (_isRegistedReceiver) {
			unregisterReceiver(_broadcastReceiver);
			_isRegistedReceiver = false;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// 再生ログ
	//
	//////////////////////////////////////////////////////////////////////////
	private void createPlayLog(boolean isMySelect) {
		// Captures the track id, playlist GUID, shuffle flag and whether the user picked the
		// track, with an empty event list. It runs after the track lookup in play succeeded, so
		// playData is non-null here.
		_playLogInfo = new MusicPlayerPlayLogInfo();
		MusicPlayerMusicInfoData playData = _data.getMusicData(_orderDataIndex, _startIndex, _index);
		_playLogInfo.MusicMBId = playData.MusicId;
		_playLogInfo.PlayListGuid = _data.PlaylistGuid;
		_playLogInfo.IsShuffle = _shuffleMode == MusicPlayerConst.SHUFFLE_ON;
		_playLogInfo.IsMySelect = isMySelect;
		_playLogInfo.EventDataList = new ArrayList<MusicPlayerPlayEventData>();
	}

	private void savePlayLog() {
		// Discards logs with 100 ms or less of playing. Otherwise the float milliseconds are cast
		// to int before dividing, so 12345.6 ms becomes 12345 and then 12 seconds. The log is
		// appended to the list stored for the current world id and then cleared so it is not saved
		// twice.
		if (_playLogInfo == null) {
			return;
		}

		if (isPlaying()) {
			addTotalPlayTime();
		}
		// 100ms以下はそもそも再生していないので記録しない
		if (_totalPlayMilliSeconds <= 100) {
			_playLogInfo = null;
			return;
		}

		// 再生時間
		_playLogInfo.TotalPlaySeconds = (int)_totalPlayMilliSeconds / 1000;

		// 完聴
		_playLogInfo.IsComplete = _isComplete;

		// 保存
		ArrayList<MusicPlayerPlayLogInfo> playLogList =
				MusicPlayerPlayLogPreferenceUtil.getLogList(_activity, _worldId);
		// A world with no stored logs starts a new list.
		if (playLogList == null) {
			playLogList = new ArrayList<MusicPlayerPlayLogInfo>();
		}
		playLogList.add(_playLogInfo);
		MusicPlayerPlayLogPreferenceUtil.saveLogList(_activity, _worldId, playLogList);

		// 初期化
		_playLogInfo = null;
	}

	/**
	 * Relies on a player being present whenever a log is open; stopPlayer clears the log before
	 * dropping the player. Positions are stored in whole seconds, so 61900 ms becomes 61.
	 */
	private void addPlayLogEvent(MusicPlayerPlayEventType type) {
		if (_playLogInfo == null) {
			return;
		}

		MusicPlayerPlayEventData eventData = new MusicPlayerPlayEventData();
		eventData.EventType = type;
		eventData.Position = _mediaPlayer.getCurrentPosition() / 1000;

		_playLogInfo.EventDataList.add(eventData);
	}

	/**
	 * Each interval adds elapsed time since the last recordPlayStartTime call. It must pair with a
	 * start recorded on play or resume to avoid counting paused time.
	 */
	private void addTotalPlayTime() {
		long currentTime = SystemClock.elapsedRealtime();
		_totalPlayMilliSeconds += currentTime - _playStartTime;
	}

	private void recordPlayStartTime() {
		// elapsedRealtime is monotonic and unaffected by wall-clock changes, so differences give
		// real elapsed time.
		_playStartTime = SystemClock.elapsedRealtime();
	}

	// Not Implement MediaBrowserServiceCompat
	public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) { return null; }
	public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) { }

	//////////////////////////////////////////////////////////////////////////
	//
	// 処理へのBinder
	//
	//////////////////////////////////////////////////////////////////////////
	public class MusicPlayerServiceBinder extends Binder {
		/**
		 * Gives a bound client the running service itself, so all calls happen in the client's
		 * process on this instance.
		 */
		public MusicPlayerService getServerInstance() {
			return MusicPlayerService.this;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// メンバ変数
	//
	//////////////////////////////////////////////////////////////////////////
	private Context _context;
	/**
	 * Context used to read and write stored play logs.
	 */
	private Activity _activity;
	private MusicPlayerCallback _callback;

	/**
	 * Key under which finished play logs are stored.
	 */
	private long _worldId;
	private MusicPlayerData _data;
	private MusicPlayerPlayLogInfo _playLogInfo;

	/**
	 * Together these three select the current track in _data: an order list, an offset into it and
	 * the playback position.
	 */
	private int _orderDataIndex;
	private int _startIndex;
	private int _index;
	private int _shuffleMode;
	private int _repeatMode;

	private MediaSessionCompat _mediaSession;
	private MediaMetadataCompat _metaData;
	/**
	 * Last state passed to setPlaybackState, reused to refresh the session without changing state.
	 */
	private int _state;

	private NotificationCompat.MediaStyle _mediaStyle;

    private androidx.core.app.NotificationCompat.Action _playAction;
    private androidx.core.app.NotificationCompat.Action _pauseAction;
    private androidx.core.app.NotificationCompat.Action _nextAction;
    private androidx.core.app.NotificationCompat.Action _prevAction;
    
    private androidx.core.app.NotificationCompat.Action _shuffleOffAction;
    private androidx.core.app.NotificationCompat.Action _shuffleOnAction;

    private androidx.core.app.NotificationCompat.Action _repeatNoneAction;
    private androidx.core.app.NotificationCompat.Action _repeatOneAction;
    private androidx.core.app.NotificationCompat.Action _repeatAllAction;
    
    private PlaybackStateCompat.CustomAction _customShuffleOffAction;
    private PlaybackStateCompat.CustomAction _customShuffleOnAction;

    private PlaybackStateCompat.CustomAction _customRepeatNoneAction;
    private PlaybackStateCompat.CustomAction _customRepeatOneAction;
    private PlaybackStateCompat.CustomAction _customRepeatAllAction;

	/**
	 * Set by a transient focus loss while playing, consumed by the next focus gain.
	 */
	private boolean _isResumeOnFocusGain;
	
	private MediaPlayer _mediaPlayer;
	/**
	 * Set by the completion listener and copied into the log on save; play resets it for each new
	 * track.
	 */
	private boolean _isComplete;

	private IntentFilter _intentFilter;
	/**
	 * Tracks registration so unregisterReceiver is called only for a registered receiver.
	 */
	private boolean _isRegistedReceiver;

	private long _playStartTime;
	/**
	 * Milliseconds actually playing for the current track, summed over play or resume to pause or
	 * completion intervals.
	 */
	private float _totalPlayMilliSeconds;

	//////////////////////////////////////////////////////////////////////////
	//
	// ブロードキャストRecever
	//
	//////////////////////////////////////////////////////////////////////////
	private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each shuffle and repeat action names the state currently shown, so receiving it
			// switches to the next one.
			switch (intent.getAction()) {
			case MusicPlayerConst.ACTION_STOP:
				stop();
				break;

			// Shuffle toggles: the on button turns shuffle off and the off button turns it on.
			case MusicPlayerConst.ACTION_SHUFFLE_ON:
				setShuffleModeFromCommand(MusicPlayerConst.SHUFFLE_OFF);
				break;
			case MusicPlayerConst.ACTION_SHUFFLE_OFF:
				setShuffleModeFromCommand(MusicPlayerConst.SHUFFLE_ON);
				break;

			// Repeat cycles none to one to all and back to none.
			case MusicPlayerConst.ACTION_REPEAT_NONE:
				setRepeatMode(MusicPlayerConst.REPEAT_ONE);
				break;
			case MusicPlayerConst.ACTION_REPEAT_ONE:
				setRepeatMode(MusicPlayerConst.REPEAT_ALL);
				break;
			case MusicPlayerConst.ACTION_REPEAT_ALL:
				setRepeatMode(MusicPlayerConst.REPEAT_NONE);
				break;

			// Starts the current track when no player exists, otherwise resumes the paused one.
			case MusicPlayerConst.ACTION_PLAY:
				if (_mediaPlayer == null) {
					play(false);
				}
				else {
					unPause();
				}
				break;
			// Applies the same end-of-list and start-of-list rules as the media session callbacks.
			case MusicPlayerConst.ACTION_NEXT:
				if (isNeedToStopLastMusic()) {
					stop();
				}
				else {
					next(true);
				}
				break;
			case MusicPlayerConst.ACTION_PREV:
				if (isNeedToReplayFirstMusic()) {
					play(false);
				}
				else {
					prev();
				}
				break;

			case MusicPlayerConst.ACTION_PAUSE:
				pause();
				break;
			// Only the becoming-noisy broadcast reaches here among the registered actions, so
			// unplugging headphones pauses and notifies the client.
			default:
				pause();
				if (_callback != null) {
					_callback.OnInterrupt();
				}
				break;
			}
		}
	};

	private MediaSessionCompat.Callback _callbackMediaSession = new MediaSessionCompat.Callback() {
        // Same as the ACTION_PLAY broadcast, but the client is told only when an existing player
        // is resumed.
        public void onPlay() {
			if (_mediaPlayer == null) {
				play(false);
			}
			else {
				unPause();
				if (_callback != null) {
					_callback.OnInterrupt();
				}
			}
        }

        public void onPause() {
			pause();
			if (_callback != null) {
				_callback.OnInterrupt();
			}
        }

        public void onSkipToPrevious() {
			if (isNeedToReplayFirstMusic()) {
				play(false);
				return;
			}
			prev();
        }

        public void onSkipToNext() {
			if (isNeedToStopLastMusic()) {
				stop();
				return;
			}
			next(true);
        }

        // Session positions are milliseconds; 10 is subtracted before seeking, so 30000 seeks to
        // 29990. Unlike seek, the notification is rebuilt too.
        public void onSeekTo(long position) {
			if (_mediaPlayer != null) {
				addPlayLogEvent(MusicPlayerPlayEventType.SeekFrom);
				_mediaPlayer.seekTo((int)(position - 10));
				changePlaybackState(_state);
				addPlayLogEvent(MusicPlayerPlayEventType.SeekTo);
			}
        }

		// Mirrors the broadcast receiver's toggles for the session's custom actions; unknown
		// actions are ignored.
		public void onCustomAction(String action, Bundle extras) {
			switch (action) {
			case MusicPlayerConst.ACTION_REPEAT_NONE:
				setRepeatMode(MusicPlayerConst.REPEAT_ONE);
				break;
			case MusicPlayerConst.ACTION_REPEAT_ONE:
				setRepeatMode(MusicPlayerConst.REPEAT_ALL);
				break;
			case MusicPlayerConst.ACTION_REPEAT_ALL:
				setRepeatMode(MusicPlayerConst.REPEAT_NONE);
				break;
			case MusicPlayerConst.ACTION_SHUFFLE_ON:
				setShuffleModeFromCommand(MusicPlayerConst.SHUFFLE_OFF);
				break;
			case MusicPlayerConst.ACTION_SHUFFLE_OFF:
				setShuffleModeFromCommand(MusicPlayerConst.SHUFFLE_ON);
				break;
			}
		}
    };

	//////////////////////////////////////////////////////////////////////////
	//
	// Player用Listener
	//
	//////////////////////////////////////////////////////////////////////////
	private MediaPlayer.OnCompletionListener _mediaPlayerCompletionListener =
			new MediaPlayer.OnCompletionListener () {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// Time is added here because after completion isPlaying is false, so
					// savePlayLog, reached through stop or play, would not count the final
					// interval.
					_isComplete = true;
					addTotalPlayTime();

					boolean isCalledFromCommand = false;

					// At the last track with repeat off playback stops; repeat one replays the
					// same index; otherwise next moves on without logging a skip.
					if (isNeedToStopLastMusic()) {
						stop();
					}
					else if (_repeatMode != MusicPlayerConst.REPEAT_ONE) {
						next(isCalledFromCommand);
					}
					else {
						play(false);
					}

					if (_callback != null) {
						_callback.OnFinishPlaying();
					}
				}
			};

	private MediaPlayer.OnPreparedListener _mediaPlayerPreparedListener =
			new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					// Guards against a player already released by stopPlayer. Once started,
					// metadata is built from the current track and the real duration, the session
					// is activated, and the playing state posts the notification and enters the
					// foreground.
					if (_mediaPlayer != null) {
						_mediaPlayer.setOnCompletionListener(_mediaPlayerCompletionListener);
						_mediaPlayer.start();
						_metaData = MusicPlayerHelper.createMetadata(
										_data.getMusicData(_orderDataIndex, _startIndex, _index),
										_mediaPlayer.getDuration()
						);
						_mediaSession.setActive(true);
						_mediaSession.setMetadata(_metaData);
						changePlaybackState(PlaybackStateCompat.STATE_PLAYING);
						if (_callback != null) {
							_callback.OnPlay();
						}
					}
				}
			};
}
