package com.htc.musicenhancer;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;

import com.htc.musicenhancer.provider.DownloadStore;
import com.htc.musicenhancer.util.EnhancerUtils;
import com.htc.musicenhancer.util.Log;
import com.htc.musicenhancer.util.LogWriter;
import com.ixdavan.mmid.MobileSDK.GNConfig;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Runs the album-art downloads the music player asks for. A run takes the albums
 * QueryDownloadAlbumArt returns one at a time through GenerateFingerprint, RecognizeMusic and
 * UpdateAlbumArt, broadcasts each completed album and the end of the run, then stops the service.
 */
public class EnhancerService extends Service implements QueryDownloadAlbumArt.OnCompletedListener,
		GenerateFingerprint.OnCompletedListener, RecognizeMusic.OnCompletedListener {
	
	private static final String TAG = "[EnhancerService]";
	
	/**
	 * The metadata SDK's client id, in its "<client number>-<tag>" form.
	 */
	static final String CLIENT_ID = "4180367-2D6F0B9A41C3E857F2A90D1C6B3E7A45";
	
	private static final String ACTION_FIRST_DOWNLOAD = "com.htc.musicenhancer.action_first_download";
	private static final String KEY_SHOW_DATA_FEE_DIALOG = "show_data_fee_dialog";
	/**
	 * The preference file and key DialogActivity writes once the first download is confirmed.
	 */
	private static final String PREFERENCE_NAME = "HtcMusicEnhancer";
	private static final String KEY_FIRST_DOWNLOAD = "fisrt_download";
	
	/**
	 * The running service's log, null while no service runs.
	 */
	private static LogWriter sLogWriter = null;
	
	private GNConfig mConfig = null;
	private QueryDownloadAlbumArt mQueryDownloadAlbumArt = null;
	private GenerateFingerprint mGenerateFingerprint = null;
	private RecognizeMusic mRecognizeMusic = null;
	private UpdateAlbumArt mUpdateAlbumArt = null;
	private LogWriter mLogWriter = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * A run lasts from its query until ACTION_DOWNLOAD_FINISH or a cancel.
	 */
	private boolean mIsRunning = false;
	private final LinkedList<DownloadAlbumInfo> mAlbums = new LinkedList<DownloadAlbumInfo>();
	private DownloadAlbumInfo mCurrentAlbum = null;
	/**
	 * Whether the current album's last search was by text, so a retry repeats that search.
	 */
	private boolean mSearchingByText = false;
	
	private final Runnable mProcessNextAlbum = new Runnable() {
		@Override
		public void run() {
			processNextAlbum();
		}
	};
	
	private final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Received ACTION_CANCEL_DOWNLOAD");
			writeLog("Download cancelled");
			cancelRun();
			stopSelf();
		}
	};
	
	public static void writeLog(String log) {
		LogWriter logWriter = sLogWriter;
		if (logWriter != null) {
			logWriter.writeLog(log);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		mConfig = GNConfig.init(CLIENT_ID, getApplicationContext());
		
		mQueryDownloadAlbumArt = new QueryDownloadAlbumArt(this);
		mQueryDownloadAlbumArt.registerOnCompletedListener(this);
		mGenerateFingerprint = new GenerateFingerprint(mConfig);
		mGenerateFingerprint.registerOnCompletedListener(this);
		mRecognizeMusic = new RecognizeMusic(mConfig);
		mRecognizeMusic.registerOnCompletedListener(this);
		mUpdateAlbumArt = new UpdateAlbumArt(this);
		
		mLogWriter = new LogWriter();
		mLogWriter.open();
		sLogWriter = mLogWriter;
		
		registerReceiver(mCancelReceiver, new IntentFilter(DownloadStore.ACTION_CANCEL_DOWNLOAD));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent == null) ? null : intent.getAction();
		Log.i(TAG, "onStartCommand action = " + action);
		writeLog("Start command. Action = " + action);
		
		if (DownloadStore.ACTION_UPDATE_ALL_ALBUM.equals(action)) {
			startUpdateAll();
		} else if (DownloadStore.ACTION_AUTO_UPDATE_ALBUM.equals(action)) {
			if (intent.getBooleanExtra(KEY_SHOW_DATA_FEE_DIALOG, true)) {
				showDataFeeWarning();
			} else {
				startUpdateAll();
			}
		} else if (DownloadStore.ACTION_ACTIVITY_ONSTART.equals(action)) {
			if (EnhancerUtils.isAutoUpdateEnabled(this)) {
				SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
				if (preferences.getBoolean(KEY_FIRST_DOWNLOAD, true)) {
					// EnhancerReceiver asks for the user's consent first.
					sendBroadcast(new Intent(ACTION_FIRST_DOWNLOAD));
				} else {
					startUpdateAll();
				}
			}
		} else if (DownloadStore.ACTION_UPDATE_CURRENT_ALBUM.equals(action)) {
			startUpdateCurrent(intent.getIntExtra(DownloadStore.KEY_ALBUM_ID, -1),
					intent.getIntExtra(DownloadStore.KEY_AUDIO_ID, -1));
		} else if (DownloadStore.ACTION_SYNC_MDPROVIDER.equals(action)) {
			syncMediaProvider();
		}
		
		if (!mIsRunning) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		unregisterReceiver(mCancelReceiver);
		cancelRun();
		sLogWriter = null;
		mLogWriter.close();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private boolean canStartRun() {
		if (mIsRunning) {
			Log.i(TAG, "A download is running already");
			return false;
		}
		if (EnhancerUtils.isConnectionFail(this)) {
			writeLog("Connection fail. Download not started");
			return false;
		}
		return true;
	}
	
	private void startUpdateAll() {
		if (canStartRun()) {
			mIsRunning = true;
			mQueryDownloadAlbumArt.start();
		}
	}
	
	private void startUpdateCurrent(int albumId, int audioId) {
		if (canStartRun()) {
			mIsRunning = true;
			// The album reaches onCompleted(DownloadAlbumInfo) during the call, or not at all.
			if (audioId == -1) {
				mQueryDownloadAlbumArt.startQueryCurrentAlbum(albumId);
			} else {
				mQueryDownloadAlbumArt.queryAlbumId(albumId, audioId);
			}
			if (mAlbums.isEmpty()) {
				writeLog("Album not found. Album Id = " + albumId);
				finishRun();
			} else {
				mHandler.post(mProcessNextAlbum);
			}
		}
	}
	
	private void showDataFeeWarning() {
		Intent i = new Intent(DialogActivity.ACTION_SHOW_DATA_FEE_WARNING);
		i.putExtra(DialogActivity.DOWNLOAD_ACTION, DownloadStore.ACTION_AUTO_UPDATE_ALBUM);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "dialog activity not found.");
		}
	}
	
	private void runOnMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}
	
	/**
	 * The current album of the run, if the result is for it.
	 */
	private DownloadAlbumInfo currentAlbum(int albumId) {
		if (mIsRunning && mCurrentAlbum != null && mCurrentAlbum.getAlbumId() == albumId) {
			return mCurrentAlbum;
		}
		Log.w(TAG, "Result for an album not in process. Album id = " + albumId);
		return null;
	}
	
	/**
	 * From queryAlbumId: the album the player asked for, downloaded even if it has art.
	 */
	@Override
	public void onCompleted(final DownloadAlbumInfo downloadAlbumInfo) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				downloadAlbumInfo.setIsUpdateCurrent(true);
				mAlbums.add(downloadAlbumInfo);
			}
		});
	}
	
	/**
	 * From the scan of all albums, on QueryDownloadAlbumArt's worker thread.
	 */
	@Override
	public void onCompleted(final DownloadAlbumInfo[] downloadAlbumInfo, final int failCount) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (!mIsRunning) {
					for (DownloadAlbumInfo info : downloadAlbumInfo) {
						info.closeTrackCursor();
					}
					return;
				}
				Log.i(TAG, "Albums to download = " + downloadAlbumInfo.length + ", failed before = " + failCount);
				writeLog("Albums to download = " + downloadAlbumInfo.length + ", failed before = " + failCount);
				for (DownloadAlbumInfo info : downloadAlbumInfo) {
					mAlbums.add(info);
				}
				processNextAlbum();
			}
		});
	}
	
	private void processNextAlbum() {
		if (!mIsRunning) {
			return;
		}
		mCurrentAlbum = mAlbums.poll();
		if (mCurrentAlbum == null) {
			finishRun();
			return;
		}
		mSearchingByText = false;
		writeLog("Download album. Album Id = " + mCurrentAlbum.getAlbumId());
		mGenerateFingerprint.start(mCurrentAlbum, mCurrentAlbum.getSearchingAudioId());
	}
	
	@Override
	public void onCompleted(final int albumId, final FingerprintResult fingerprintResult) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				DownloadAlbumInfo info = currentAlbum(albumId);
				if (info == null) {
					return;
				}
				int state = fingerprintResult.getState();
				if (state == FingerprintResult.STATE_SUCCESS) {
					info.setFingerprintData(fingerprintResult.getFingerprintData());
					info.updateStatus(DownloadAlbumInfo.STATUS_SEARCH_BY_FINGERPRINT);
					mRecognizeMusic.start(info);
				} else if (state == FingerprintResult.STATE_UNKNOWN_ALBUM) {
					info.updateStatus(DownloadAlbumInfo.STATUS_FAIL);
					finishAlbum(info);
				} else {
					mSearchingByText = true;
					info.updateStatus(DownloadAlbumInfo.STATUS_SEARCH_BY_TEXT);
					mRecognizeMusic.start(info);
				}
			}
		});
	}
	
	@Override
	public void onCompleted(final int albumId, final SearchResult result) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				DownloadAlbumInfo info = currentAlbum(albumId);
				if (info == null) {
					return;
				}
				int state = result.getState();
				byte[] albumArt = result.getAlbumArt();
				if (state == SearchResult.STATE_MATCH && albumArt != null) {
					info.setAlbumArt(albumArt);
					info.updateStatus(DownloadAlbumInfo.STATUS_COMPLETED);
				} else if (state == SearchResult.STATE_NO_MATCH && !mSearchingByText) {
					// Nothing matched the fingerprint: try the track's tags.
					mSearchingByText = true;
					mRecognizeMusic.startByText(info);
					return;
				} else if ((state == SearchResult.STATE_NETWORK_ERROR
						|| state == SearchResult.STATE_WEBSERVICE_ERROR
						|| state == SearchResult.STATE_UNKNOWN_ERROR) && info.canRetry()) {
					writeLog("Search error " + state + ". Retry. Album Id = " + albumId);
					if (mSearchingByText) {
						mRecognizeMusic.startByText(info);
					} else {
						mRecognizeMusic.startByFingerprint(info, info.getFingerprintData());
					}
					return;
				} else {
					info.updateStatus(DownloadAlbumInfo.STATUS_FAIL);
				}
				finishAlbum(info);
			}
		});
	}
	
	/**
	 * Stores the album's art or counts its failure, then moves on to the next album.
	 */
	private void finishAlbum(DownloadAlbumInfo info) {
		mUpdateAlbumArt.start(info);
		info.closeTrackCursor();
		
		if (info.currentStatus() == DownloadAlbumInfo.STATUS_COMPLETED && info.getAlbumArtPath() != null) {
			writeLog("Album art downloaded. Album Id = " + info.getAlbumId());
			Intent intent = new Intent(DownloadStore.ACTION_COMPLETE_ONE_DOWNLOAD);
			intent.putExtra(DownloadStore.KEY_ALBUM_ID, info.getAlbumId());
			intent.putExtra(DownloadStore.KEY_ALBUMART_PATH, info.getAlbumArtPath());
			intent.putExtra(DownloadStore.IS_UPDATE_CURRENT, info.isUpdateCurrent());
			sendBroadcast(intent);
		} else {
			writeLog("Album art download failed. Album Id = " + info.getAlbumId());
		}
		mCurrentAlbum = null;
		// Posted, so a long run of albums that finish at once does not nest calls.
		mHandler.post(mProcessNextAlbum);
	}
	
	private void finishRun() {
		writeLog("Download finished");
		mIsRunning = false;
		sendBroadcast(new Intent(DownloadStore.ACTION_DOWNLOAD_FINISH));
		stopSelf();
	}
	
	/**
	 * Stops the parts at work and closes the cursors of the albums not processed.
	 */
	private void cancelRun() {
		mHandler.removeCallbacks(mProcessNextAlbum);
		mQueryDownloadAlbumArt.cancel();
		mGenerateFingerprint.cancel();
		mRecognizeMusic.cancel();
		if (mCurrentAlbum != null) {
			mCurrentAlbum.closeTrackCursor();
			mCurrentAlbum = null;
		}
		for (DownloadAlbumInfo info : mAlbums) {
			info.closeTrackCursor();
		}
		mAlbums.clear();
		mIsRunning = false;
	}
	
	/**
	 * After a media scan the media albums may have new ids: each stored row takes the id of the
	 * media album with its album key, and rows whose key is gone are deleted.
	 */
	private void syncMediaProvider() {
		ContentResolver resolver = getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, new String[] {
					BaseColumns._ID, DownloadStore.AlbumArt.ALBUM_ID, DownloadStore.AlbumArt.ALBUM_KEY
			}, null, null, null);
			if (cursor == null) {
				Log.w(TAG, "Download store not available for sync");
				return;
			}
			// dl_album_id is unique: moved rows are parked on their negative row id first, so
			// two albums may swap ids.
			HashMap<Long, Integer> moved = new HashMap<Long, Integer>();
			while (cursor.moveToNext()) {
				long rowId = cursor.getLong(0);
				int albumId = cursor.getInt(1);
				Uri rowUri = ContentUris.withAppendedId(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI, rowId);
				Cursor media = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
						new String[] { BaseColumns._ID }, AlbumColumns.ALBUM_KEY + " = ?",
						new String[] { cursor.getString(2) }, null);
				if (media == null) {
					continue;
				}
				try {
					if (!media.moveToFirst()) {
						resolver.delete(rowUri, null, null);
					} else if (media.getInt(0) != albumId) {
						moved.put(rowId, media.getInt(0));
						ContentValues values = new ContentValues();
						values.put(DownloadStore.AlbumArt.ALBUM_ID, -rowId);
						resolver.update(rowUri, values, null, null);
					}
				} finally {
					media.close();
				}
			}
			for (Map.Entry<Long, Integer> entry : moved.entrySet()) {
				ContentValues values = new ContentValues();
				values.put(DownloadStore.AlbumArt.ALBUM_ID, entry.getValue());
				resolver.update(ContentUris.withAppendedId(DownloadStore.AlbumArt.EXTERNAL_CONTENT_URI,
						entry.getKey()), values, null, null);
			}
		} catch (Exception ex) {
			Log.w(TAG, "Caught exception in syncMediaProvider. Ex = " + ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
