/*
 * A mutable per-album record that carries an album through fingerprinting and album-art lookup:
 * its id and key, its track cursor, status, fingerprint data, art bytes and path, plus a bounded
 * retry counter. GenerateFingerprint reads the cursor and album id, and sets the status to
 * STATUS_FINGERPRINTING when it starts.
 */
package com.htc.musicenhancer;

import android.database.Cursor;

public class DownloadAlbumInfo {
	
	/**
	 * Status values stored by updateStatus. Nothing in this class enforces an order between them.
	 */
	public final static int STATUS_IDLE = 0;
	public final static int STATUS_FINGERPRINTING = 1;
	public final static int STATUS_SEARCH_BY_FINGERPRINT = 2;
	public final static int STATUS_SEARCH_BY_TEXT = 3;
	public final static int STATUS_RECOGNIZING = 4;
	public final static int STATUS_COMPLETED = 5;
	public final static int STATUS_FAIL = 6;
	
	private final static int RETRY_COUNT = 2;
	
	/**
	 * Only canRetry changes this counter, and it only ever increments it.
	 */
	private int mRetryCount = 0;
	private int mAlbumId;
	private String mAlbumKey;
	private int mStatus = STATUS_IDLE;
	private Cursor mTrackCursor;
	private String mFingerprintData = null;
	private byte[] mAlbumArtData = null;
	private boolean mIsUpdateCurrent = false;
	private String mAlbumArtPath = null;
	/**
	 * -1 means no particular track. GenerateFingerprint.start treats an audioId of -1 as a request
	 * to scan the album's tracks instead.
	 */
	private int mSearchingAudioId = -1;
	
	public void setAlbumId(int albumId) {
		mAlbumId = albumId;
	}
	
	public int getAlbumId() {
		return mAlbumId;
	}
	
	public void setAlbumKey(String key) {
		mAlbumKey = key;
	}
	
	public String getAlbumKey() {
		return mAlbumKey;
	}
	
	public void setTrackCursor(Cursor cursor) {
		mTrackCursor = cursor;
	}
	
	public Cursor getTrackCursor() {
		return mTrackCursor;
	}
	
	/**
	 * Closes the cursor but keeps the reference, so getTrackCursor still returns the closed cursor
	 * afterwards.
	 */
	public void closeTrackCursor() {
		if(mTrackCursor != null) {
			mTrackCursor.close();
		}
	}
	
	/**
	 * Each true answer uses up one retry. With RETRY_COUNT 2, the first two calls return true and
	 * the third and later calls return false.
	 */
	public boolean canRetry() {
		if(mRetryCount < RETRY_COUNT) {
			mRetryCount++;
			return true;
		} else {
			return false;
		}
	}
	
	public void updateStatus(int status) {
		this.mStatus = status;
	}
	
	public int currentStatus() {
		return this.mStatus;
	}
	
	public void setFingerprintData(String data) {
		mFingerprintData = data;
	}
	
	public String getFingerprintData() {
		return mFingerprintData;
	}

	public byte[] getAlbumArt() {
		return mAlbumArtData;
	}

	public void setAlbumArt(byte[] albumArt) {
		this.mAlbumArtData = albumArt;
	}
	
	public void setAlbumArtPath(String path) {
		this.mAlbumArtPath = path;
	}
	
	public String getAlbumArtPath() {
		return mAlbumArtPath;
	}
	
	public void setIsUpdateCurrent(boolean isUpdateCurrent) {
		mIsUpdateCurrent = isUpdateCurrent;
	}
	
	public boolean isUpdateCurrent() {
		return mIsUpdateCurrent;
	}
	
	public void setSearchingAudioId(int audioId) {
		mSearchingAudioId = audioId;
	}
	
	public int getSearchingAudioId() {
		return mSearchingAudioId;
	}
}
