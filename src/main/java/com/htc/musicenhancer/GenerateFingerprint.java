/*
 * Starts an asynchronous fingerprint of one album track through GNOperations and reports the
 * outcome to a single registered listener as a FingerprintResult. start picks the file: the
 * requested audio id if it has a file present, otherwise the first existing file among the first
 * 20 cursor rows. Unknown-album, no-track and exception outcomes are reported synchronously inside
 * start. A real fingerprint arrives later through FingerprintResultReadyObject. mIsBusy is true
 * between submitting a file and its callback, and cancel relies on it.
 */
package com.htc.musicenhancer;

import android.database.Cursor;
import android.provider.MediaStore;

import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.ixdavan.mmid.MobileSDK.GNFingerprintResult;
import com.ixdavan.mmid.MobileSDK.GNFingerprintResultReady;
import com.ixdavan.mmid.MobileSDK.GNOperations;
import com.ixdavan.mmid.MobileSDK.GNResult;
import com.htc.musicenhancer.util.Log;

import java.io.File;

public class GenerateFingerprint {
	private final String TAG = "[GenerateFingerprint]";
	
	private GNConfig mConfig = null;
	private boolean mIsBusy = false;
	private OnCompletedListener mOnCompletedListener;
	private FingerprintResultReadyObject mFingerprintResultReadyObject = null;
	
	/**
	 * Caps how many cursor rows the fallback scan examines. Rows whose files are missing count
	 * toward the cap.
	 */
	private final int SEARCHTRACKCOUNT = 20;
	
	interface OnCompletedListener {
		public void onCompleted(int albumId, FingerprintResult fingerprintResult); 
	}
	
	GenerateFingerprint(GNConfig config) {
		mConfig = config;
	}
	
	/**
	 * The listener must be registered before calling this, because every outcome is sent through
	 * mOnCompletedListener and is dropped when it is null.
	 */
	public void start(DownloadAlbumInfo downloadAlbumInfo, int audioId) {
		if(downloadAlbumInfo != null) {
			downloadAlbumInfo.updateStatus(DownloadAlbumInfo.STATUS_FINGERPRINTING);
			try {
				mFingerprintResultReadyObject = new FingerprintResultReadyObject(downloadAlbumInfo);
				Cursor cursor = downloadAlbumInfo.getTrackCursor();
				Log.i(TAG, "trackCursor count = " + cursor.getCount());
				Log.i(TAG, "fingerprint album id = " + downloadAlbumInfo.getAlbumId());

				// The album name comes from the first row only. A name of <unknown> ends the
				// attempt with STATE_UNKNOWN_ALBUM before any file is read.
				cursor.moveToFirst();
				String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

				if("<unknown>".equals(albumName)) {
					EnhancerService.writeLog("Update album error for unknown album");
					unknownAlbum(downloadAlbumInfo.getAlbumId());
					return;
				} else if(audioId != -1 && generateFingerprintByAudioId(audioId, cursor)) {
					return;
				} else {
					cursor.moveToFirst();
				}
				
				int i = 0;
				// For example, with 25 rows whose first 20 files are missing, the loop stops at i
				// = 20 without trying row 21, and the album is reported as STATE_NO_TRACK.
				while(!cursor.isAfterLast() && i < SEARCHTRACKCOUNT) {
					String filepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
					Log.i(TAG, "fingerprint filepath = " + filepath);
					EnhancerService.writeLog("Start to Generate fingerprint. Filepath = " + filepath);
					i++;
					File file = new File(filepath);
					if(file.exists()) {
						mIsBusy = true;
						EnhancerService.writeLog("Generating fingerprint from file.");
						// The fingerprint runs asynchronously. Returning here leaves the outcome
						// to GNResultReady.
						GNOperations.fingerprintMIDFileFromFile(mFingerprintResultReadyObject, mConfig, filepath);
						return;
					} else {
						EnhancerService.writeLog("This file didn't exist. move to next");
						cursor.moveToNext();
					}
				}
				
				cursor.moveToFirst();
				if(mOnCompletedListener != null) {
					// No valid track for this album.
					// Nothing to fingerprint. Return fail.
					EnhancerService.writeLog("Update error. Can't find any track for this album.");
					FingerprintResult fingerprintResult = new FingerprintResult();
					fingerprintResult.setState(FingerprintResult.STATE_NO_TRACK);
					mOnCompletedListener.onCompleted(downloadAlbumInfo.getAlbumId(), fingerprintResult);
				}
			} catch(IllegalArgumentException e) {
				Log.d(TAG, "Caught IllegalArgumentException in start. ex = " + e.getMessage());
				unknownError(downloadAlbumInfo.getAlbumId());
			} catch(Exception e) {
				Log.d(TAG, "Caught unknown ex in start. ex = " + e.getMessage());
				unknownError(downloadAlbumInfo.getAlbumId());
			}
		} else {
			Log.e(TAG, "downloadAlbumInfo is null");
		}
	}
	
	/**
	 * Scans forward from the cursor's current row for the matching _ID. Returns true only after a
	 * fingerprint has been submitted. It returns false when the id is absent or its file is
	 * missing.
	 */
	private boolean generateFingerprintByAudioId(int audioId, Cursor cursor) {
		boolean ret = true;
		while(!cursor.isAfterLast()) {
			int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			if(id == audioId) {
				String filepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				File file = new File(filepath);
				if(file.exists()) {
					Log.i(TAG, "generateFingerprintByTrackName fingerprint filepath = " + filepath);
					EnhancerService.writeLog("Start to Generate fingerprint. Filepath = " + filepath);
					mIsBusy = true;
					EnhancerService.writeLog("Generating fingerprint from file.");
					GNOperations.fingerprintMIDFileFromFile(mFingerprintResultReadyObject, mConfig, filepath);
					return ret;
				} else {
					EnhancerService.writeLog("This file didn't exist. return false in");
					ret = false;
					return ret;
				}
			} else {
				cursor.moveToNext();
			}
		}
		
		ret = false;
		return ret;
	}
	
	/**
	 * The busy check keeps GNOperations.cancel from receiving the object that GNResultReady sets
	 * to null after completion.
	 */
	public void cancel() {
		if(isBusy()) {
			GNOperations.cancel(mFingerprintResultReadyObject);
			mIsBusy = false;
		}
	}
	
	public void registerOnCompletedListener(OnCompletedListener l) {
		mOnCompletedListener = l;
	}
	
	public boolean isBusy() {
		return mIsBusy;
	}
	
	private void unknownAlbum(int albumId) {
		if(mOnCompletedListener != null) {
			FingerprintResult fingerprintResult = new FingerprintResult();
			fingerprintResult.setState(FingerprintResult.STATE_UNKNOWN_ALBUM);
			mOnCompletedListener.onCompleted(albumId, fingerprintResult);
		}
	}
	
	private void unknownError(int albumId) {
		if(mOnCompletedListener != null) {
			FingerprintResult fingerprintResult = new FingerprintResult();
			fingerprintResult.setState(FingerprintResult.STATE_UNKNOWN_ERROR);
			mOnCompletedListener.onCompleted(albumId, fingerprintResult);
		}
	}
	
	/**
	 * Captures the album at submission, so the callback reports that album's id even if start is
	 * called again later.
	 */
	class FingerprintResultReadyObject implements GNFingerprintResultReady { 
		
		DownloadAlbumInfo mDownloadAlbumInfo = null;
		
		FingerprintResultReadyObject(DownloadAlbumInfo downloadAlbumInfo) {
			mDownloadAlbumInfo = downloadAlbumInfo;
		}
		
        public void GNResultReady(GNFingerprintResult result) { 
        	
        	Log.i(TAG, "fingerprint  GNResultReady ");
        	
            // Cleared before notifying, so a listener that calls start or cancel sees the
            // generator idle.
            mIsBusy = false;
            
            int error = result.getErrCode();
            FingerprintResult fingerprintResult = new FingerprintResult();
            // Only NoError carries fingerprint data. Every other error code is reported as
            // STATE_UNKNOWN_ERROR.
            if(error == GNResult.NoError) {
            	Log.i(TAG, "fingerprint  noerror ");
        		EnhancerService.writeLog("Finger print success");
            	fingerprintResult.setState(FingerprintResult.STATE_SUCCESS);
            	fingerprintResult.setFingerprintData(result.getFingerprintData());
            } else {
            	Log.d(TAG, "fingerprint error. Error msg = " + result.getErrMessage());
        		EnhancerService.writeLog("FingerPrint Error. Error msg = " + result.getErrMessage());
            	
            	fingerprintResult.setState(FingerprintResult.STATE_UNKNOWN_ERROR);
            }
                
            if(mOnCompletedListener != null) {
            	mOnCompletedListener.onCompleted(mDownloadAlbumInfo.getAlbumId(), fingerprintResult);
            }
            
            // This runs after the listener returns. If the listener called start from inside the
            // callback, this line clears the object that call created.
            mFingerprintResultReadyObject = null;
        } 
    } 
	
}
