/*
 * Runs asynchronous album searches through GNOperations and turns each outcome into a SearchResult
 * for the registered OnCompletedListener. start picks a fingerprint or text search, and
 * RecognizeMusicOperation receives the first answer. In update-current mode it may chain a text
 * re-search (ReRecognizeMusicByText) and then a cover-art fetch (FetchResult). mRecognizingQueue
 * holds, per album id, the callback now waiting, and each chained step replaces that entry under
 * the same id. Each chain ends in finished, which removes the entry and calls the listener, so
 * registerOnCompletedListener must be called before start.
 */
package com.htc.musicenhancer;

import android.database.Cursor;
import android.provider.MediaStore;

import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.ixdavan.mmid.MobileSDK.GNOperations;
import com.ixdavan.mmid.MobileSDK.GNSearchResponse;
import com.ixdavan.mmid.MobileSDK.GNSearchResult;
import com.ixdavan.mmid.MobileSDK.GNSearchResultReady;
import com.htc.musicenhancer.util.Levenshtein;
import com.htc.musicenhancer.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class RecognizeMusic {
	private final String TAG = "[RecognizeMusic]" ;

	/**
	 * isBusy reports busy only when the queue holds more than this many entries, so it first
	 * returns true at 11 in-flight albums.
	 */
	private final int MAX_RECOGNIZING_COUNT = 10 ;
	
	/**
	 * Passed to every GNOperations call; when null, start reports STATE_UNKNOWN_ERROR at once and
	 * issues no search.
	 */
	private GNConfig mConfig = null ;

	private OnCompletedListener mOnCompletedListener = null ;
	/**
	 * Album id to the callback still waiting for that album; because chained steps put under the
	 * same id, an album has at most one entry, which cancel reaches and finished removes.
	 */
	private HashMap<Integer, GNSearchResultReady> mRecognizingQueue = null ;
	
	/**
	 * Threshold handed to every Levenshtein.areStringsTheSame call in correlateStrings, so one
	 * change affects all of its passes.
	 */
	private int levenshteinDistance = 30 ;
	
	/**
	 * Stored in RecognizeMusicOperation.mSearchingMode; getBestMatch branches on it to decide
	 * whether to accept, cross-check or fetch cover art for a best response.
	 */
	private final char SEARCH_BY_FINGERPRINT = 0 ;	
	private final char SEARCH_BY_TEXT = 1 ;
	private final char SEARCH_BY_FINGERPRINT_UPDATE_CURRENT = 2 ;
	
	RecognizeMusic(GNConfig config) {
		mRecognizingQueue = new HashMap<Integer, GNSearchResultReady>() ;
		mConfig = config ;
	}
	
	/**
	 * With a null config the completion callback fires synchronously from inside this call, before
	 * it returns.
	 */
	public void start(DownloadAlbumInfo info) {
		if (mConfig == null) {
			Log.e(TAG, "mConfig is null") ;
			finished(info.getAlbumId(), null, SearchResult.STATE_UNKNOWN_ERROR) ;
			return ;
		}
		
        Log.i(TAG, "recognize album id = " + info.getAlbumId()) ;
		 
		int ret = info.currentStatus();			 
		// Only these two statuses start a search. Any other status does nothing and no completion
		// callback fires.
		if(ret == DownloadAlbumInfo.STATUS_SEARCH_BY_FINGERPRINT) {
			startByFingerprint(info, info.getFingerprintData()) ;
		}else if(ret == DownloadAlbumInfo.STATUS_SEARCH_BY_TEXT) {				               
			startByText(info) ;
		}		
	}
	
	/**
	 * Sets the status to recognizing before searching, and reads the album name from the cursor's
	 * current row without moving the cursor, so the cursor must already sit on a row; a missing
	 * column throws from getColumnIndexOrThrow, which is not caught here.
	 */
	public void startByFingerprint(DownloadAlbumInfo info, String fingerprint) {
        Log.i(TAG, "startByfingerprint") ;
        EnhancerService.writeLog("Recognize by Fingerprint. Album Id = " + info.getAlbumId()) ;
				
		info.updateStatus(DownloadAlbumInfo.STATUS_RECOGNIZING);			
		RecognizeMusicOperation recognizeOp = new RecognizeMusicOperation(info.getAlbumId()) ;
		
		String albumName = null ;
		Cursor cursor = info.getTrackCursor();
		if (cursor != null) {						 
			 // Kept as the local hint that update-current mode compares with the album title the
			 // fingerprint search returns.
			 albumName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
		}
		
		recognizeOp.setAlbumName(albumName) ;
		// Update-current mode makes getBestMatch cross-check the album title instead of accepting
		// the fingerprint answer as is.
		if(!info.isUpdateCurrent()) {
			recognizeOp.setSearchingMode(SEARCH_BY_FINGERPRINT) ;			 
			Log.i(TAG, "SEARCH_BY_FINGERPRINT") ;			 
		}
		else {
			recognizeOp.setSearchingMode(SEARCH_BY_FINGERPRINT_UPDATE_CURRENT) ;
			Log.i(TAG, "SEARCH_BY_FINGERPRINT_UPDATE_CURRENT") ;			 
		}
		// Queued before the search is issued, so cancel can reach the callback and finished has an
		// entry to remove.
		mRecognizingQueue.put(info.getAlbumId(), recognizeOp) ;
		GNOperations.searchByFingerprint(recognizeOp, mConfig, fingerprint);
	}
	
	public void startByText(DownloadAlbumInfo info) {
        Log.i(TAG, "startByText") ;
        EnhancerService.writeLog("Recognize by Text. Album Id = " + info.getAlbumId()) ;
        
		info.updateStatus(DownloadAlbumInfo.STATUS_RECOGNIZING);			
		RecognizeMusicOperation recognizeOp = new RecognizeMusicOperation(info.getAlbumId()) ;			
		// Queued before the cursor is read, so the error path's finished call removes this entry
		// again.
		mRecognizingQueue.put(info.getAlbumId(), recognizeOp) ;
				
		Cursor cursor = info.getTrackCursor();
		if (cursor != null) {
			String artist = null ;
			String album = null ;
			String title = null ;
					
			try {
				 artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
				 // A blank or "<unknown>" tag is sent as null rather than as a search term; for
				 // example artist "<unknown>" becomes null, while a null title is passed
				 // unchanged.
				 if (artist != null && (artist.length() == 0 || artist.equals("<unknown>"))) {
	                 artist = null;
	             }
				 album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
				 if (album != null && (album.length() == 0 || album.equals("<unknown>"))) {
	                 album = null;
	             }
				 title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));					
				 Log.i(TAG, "Artist = " + artist + " album = " + album + " track = " + title) ;
				 EnhancerService.writeLog("Artist = " + artist + " album = " + album + " track = " + title) ;
				 recognizeOp.setAlbumName(album) ;
				 recognizeOp.setSearchingMode(SEARCH_BY_TEXT) ;
				 // Returning here skips the error finish; if searchByText itself throws, the catch
				 // blocks below run and the album ends with STATE_SEARCH_TEXT_ERROR.
				 GNOperations.searchByText(recognizeOp, mConfig, artist, album, title);
				 return ;
			}
			 catch(IllegalArgumentException ex) {
				Log.d(TAG, "IllegalArgumentException in start ByText : Ex = " + ex.getMessage()) ;				
			}
			catch(Exception ex) {
				Log.d(TAG, "Exception in start ByText : Ex = " + ex.getMessage()) ;
				ex.printStackTrace() ;
			}
		}
		// Reached only when the cursor is null or reading it or starting the search threw.
		finished(info.getAlbumId(), null, SearchResult.STATE_SEARCH_TEXT_ERROR) ;
	}
	
	/**
	 * Cancels every non-null queued callback and empties the queue without calling the listener,
	 * so cancelled albums get no onCompleted from here.
	 */
	public void cancel() {
		if(mRecognizingQueue.size() > 0) {
			Collection<GNSearchResultReady>	data = mRecognizingQueue.values() ;			
			Iterator<GNSearchResultReady> ir = data.iterator() ;
			while(ir.hasNext()) {
				GNSearchResultReady op = ir.next() ;
				if(op != null)
					GNOperations.cancel(op);
			}			
			mRecognizingQueue.clear() ;
		}
	}
	
	interface OnCompletedListener {
        public void onCompleted(int id, SearchResult result);
    }
	
	public void registerOnCompletedListener(OnCompletedListener listener) {		
		mOnCompletedListener = listener ;
	}
	
	/**
	 * The SearchResult constructor derives MATCH or NO_MATCH from whether searchResponse is null,
	 * and updateState then overwrites that with the given state, so the caller's state always
	 * wins.
	 */
	private void finished(int albumId, GNSearchResponse searchResponse, int state) {
		mRecognizingQueue.remove(albumId) ;			 
		SearchResult result = new SearchResult(searchResponse) ;				
		result.updateState(state) ;
		mOnCompletedListener.onCompleted(albumId, result) ;		
	}
	
	public boolean isBusy() {		
		return mRecognizingQueue.size() > MAX_RECOGNIZING_COUNT ;
	}
	
	/**
	 * Last step of a chain: fetches by album id to get cover art and falls back to
	 * mPrevBestResponse on failure, no match, or a response without art, finishing with
	 * STATE_MATCH in every case.
	 */
	private class FetchResult implements GNSearchResultReady {
		int mAlbumId = -1 ;
		GNSearchResponse mPrevBestResponse = null ;
		FetchResult(int albumId) {
			mAlbumId = albumId ;
		}
		
		void setPrevBestResponse(GNSearchResponse value) {
			mPrevBestResponse = value ;
		}
		
		 @Override
		 public void GNResultReady(GNSearchResult result)
		 {
			 if (result.isFailure()) {				 				 
				Log.i(TAG, "ReRecognizeMusicByText fail. Use previous result") ;
				EnhancerService.writeLog("ReRecognizeMusicByText fail. Use previous result") ;				 
				finished(mAlbumId, mPrevBestResponse, SearchResult.STATE_MATCH) ;
			 } else if (result.isAnySearchNoMatchStatus() || result.getBestResponse() == null) {				
				Log.i(TAG, "No Match Status. Use previous result") ;
				EnhancerService.writeLog("No Match Status. Use previous result") ;				 
				finished(mAlbumId, mPrevBestResponse, SearchResult.STATE_MATCH) ;
			 } else {				 
				GNSearchResponse searchResp = result.getBestResponse();
				Log.i(TAG, "fetch result cover art = " + searchResp.getCoverArt()) ;
				// A fetched response with no cover art is dropped in favour of the earlier
				// response.
				if (searchResp.getCoverArt() == null) {
					finished(mAlbumId, mPrevBestResponse, SearchResult.STATE_MATCH) ;					
				} else {					
					finished(mAlbumId, searchResp, SearchResult.STATE_MATCH) ;
				}
			 }
		 }
	}
	
	/**
	 * Handles the text re-search issued after a fingerprint answer whose album title did not
	 * correlate with the local album name; mPrevBestResponse holds that fingerprint answer as the
	 * fallback.
	 */
	class ReRecognizeMusicByText implements GNSearchResultReady {
		int mAlbumId = -1 ;
		GNSearchResponse mPrevBestResponse = null ;
		String mAlbumNameHint = null ;
		
		ReRecognizeMusicByText(int albumId) {
			mAlbumId = albumId ;
		}
		
		void setPrevBestResponse(GNSearchResponse value) {
			mPrevBestResponse = value ;
		}
		
		void setAlbumNameHint(String value) {
			mAlbumNameHint = value ;
		}				 
        
        @Override
		 public void GNResultReady(GNSearchResult result) {						 
			Log.i(TAG, "ReRecognizeMusicByText result albumid = " + mAlbumId);
			EnhancerService.writeLog("ReRecognizeMusicByText result albumid = " + mAlbumId);
			
			if (result.isFailure()) {				 
				// get result status as false, only send previous result				 
				Log.i(TAG, "ReRecognizeMusicByText fail. Use previous result") ;
				EnhancerService.writeLog("ReRecognizeMusicByText fail. Use previous result") ;				 
				// Failure and no-match both keep the fingerprint answer and still report
				// STATE_MATCH.
				finished(mAlbumId, mPrevBestResponse, SearchResult.STATE_MATCH) ;
			} else if (result.isAnySearchNoMatchStatus() || result.getBestResponse() == null) {				
				Log.i(TAG, "No Match Status. Use previous result") ;
				EnhancerService.writeLog("No Match Status. Use previous result") ;				 
				finished(mAlbumId, mPrevBestResponse, SearchResult.STATE_MATCH) ;
			} else {								
				GNSearchResponse searchResp = result.getBestResponse();
				Log.i(TAG, "re search album = " + searchResp.getAlbumTitle()) ;
				Log.i(TAG, "original album  = " + mAlbumNameHint) ;
				// The re-search is used only if its album title correlates with the local name,
				// and then only to fetch cover art; FetchResult still gets the fingerprint answer
				// as fallback and replaces this callback in the queue.
				if (correlateStrings(searchResp.getAlbumTitle(), mAlbumNameHint)) {					 
					Log.i(TAG, "use re-search result ");					 
					FetchResult fetchResult = new FetchResult(mAlbumId) ;
					fetchResult.setPrevBestResponse(mPrevBestResponse)  ;						
					mRecognizingQueue.put(mAlbumId, fetchResult) ;
						
					// get cover art
					GNOperations.fetchByAlbumId(fetchResult, mConfig,
                            searchResp.getAlbumId());
				} else {
					// A re-search that names a different album is discarded and the fingerprint
					// answer is reported.
					finished(mAlbumId, mPrevBestResponse, SearchResult.STATE_MATCH) ;
				} 					 
			}
		 }
		
	}
	
	 /**
	  * First-stage callback for both fingerprint and text searches; mSearchingMode and mAlbumName
	  * must be set before the search is issued, since GNResultReady reads them.
	  */
	 class RecognizeMusicOperation implements GNSearchResultReady {		 
		    
		    int mAlbumId = -1 ;
		    char mSearchingMode = SEARCH_BY_FINGERPRINT ;
		    String mAlbumName = null ;
		    RecognizeMusicOperation(int id) {		    	
		        mAlbumId = id ;
		    }		    				 		    					 
			
			@Override	 	 
		 	 public void GNResultReady(GNSearchResult result) {
				Log.i(TAG, "Recognize result albumid = " + mAlbumId);
				EnhancerService.writeLog("Recognize result albumid = " + mAlbumId);
		 	  // Failures are mapped in order: network, then web service, then unknown; each
		 	  // reports a null response.
		 	  if (result.isFailure()) {
		 		    int error_code = result.getErrCode();
		 		    String error_message = result.getErrMessage();
		 		    Log.i(TAG, "Fail : Error Code =  " + error_code) ;
		 		    Log.i(TAG, "Fail : Error Message =  " + error_message) ;
		 		    EnhancerService.writeLog("Fail : Error Code = + error_code = "+ error_code +" Error Message = " + error_message) ;
		 		    if (result.isNetworkFailure()) {		 		    			 		    	
		 		    	finished(mAlbumId, null, SearchResult.STATE_NETWORK_ERROR) ;
		 		    } else if (result.isAnyWebservicesFailure()) {		 		    			 		    	
		 		    	finished(mAlbumId, null, SearchResult.STATE_WEBSERVICE_ERROR) ;
		 		    } else {		 		    	
		 		    	finished(mAlbumId, null, SearchResult.STATE_UNKNOWN_ERROR) ;
		 		    }
		 	  } else if (result.isAnySearchNoMatchStatus()) {
		 		    Log.i(TAG, "Can't find match") ;
		 		    EnhancerService.writeLog("Fail :Can't find match") ;
		 		    finished(mAlbumId, null, SearchResult.STATE_NO_MATCH) ;
			  } else {
				  // Only the best response is used; getBestMatch decides by mode whether to finish
				  // now or chain another request.
				  getBestMatch(result.getBestResponse()) ;
			  }
		 	 }
		    
		    void setSearchingMode(char mode) {
		    	mSearchingMode = mode ;
		    }
		    
		    void setAlbumName(String name) {
		    	mAlbumName = name ;
		    }
		    
		    void getBestMatch(GNSearchResponse searchResp) {		 		    
		    	Log.i(TAG, "get bestResponse");
		    	EnhancerService.writeLog("Get best response");		    	
		    	// A plain fingerprint search accepts the best response as is, even without cover
		    	// art.
		    	if(mSearchingMode == SEARCH_BY_FINGERPRINT) {		    		 
		    		finished(mAlbumId, searchResp, SearchResult.STATE_MATCH) ;		    		 
		    	} else if(mSearchingMode == SEARCH_BY_FINGERPRINT_UPDATE_CURRENT) {
		    		 		
		    		Log.i(TAG, "best Response = " + searchResp.getAlbumTitle() + " album name = " + mAlbumName);
		    		// In update-current mode the answer is accepted only when its album title
		    		// correlates with the local album name; otherwise a text search runs with the
		    		// answer's artist and track title plus the local album name.
		    		if (correlateStrings(searchResp.getAlbumTitle(), mAlbumName)) {		    			 
		    			finished(mAlbumId, searchResp, SearchResult.STATE_MATCH) ;
		    		} else {
		    			Log.i(TAG, "bestRespose didn't match albumname. re search by text") ;
		    			EnhancerService.writeLog("bestRespose didn't match albumname. re search by text") ;		    			
		    			
		    			String artist = searchResp.getArtist();
						String album = mAlbumName ;
						String title = searchResp.getTrackTitle();
						Log.i(TAG, "Re search by Artist = " + artist + " album = " + album + " track = " + title) ;
						EnhancerService.writeLog("Re search by Artist = " + artist + " album = " + album + " track = " + title) ;
						
						ReRecognizeMusicByText recognizeOp = new ReRecognizeMusicByText(mAlbumId) ;			
						recognizeOp.setAlbumNameHint(mAlbumName) ;						 
						// The fingerprint answer is kept so the re-search can fall back to it.
						recognizeOp.setPrevBestResponse(searchResp) ;
						mRecognizingQueue.put(mAlbumId, recognizeOp) ;
						GNOperations.searchByText(recognizeOp, mConfig, artist, album, title);
		    		}		    				    	 
		    	} else if(mSearchingMode == SEARCH_BY_TEXT) {
		    		// A text answer without cover art triggers a fetch by its album id, with the
		    		// answer itself as the fallback if the fetch gives nothing better.
		    		if (searchResp.getCoverArt() == null) {			    				    	 			    
		    			FetchResult fetchResult = new FetchResult(mAlbumId) ;
		    			fetchResult.setPrevBestResponse(searchResp)  ;						
		    			mRecognizingQueue.put(mAlbumId, fetchResult) ;					
		    			// get cover art						
		    			GNOperations.fetchByAlbumId(fetchResult, mConfig,
                                searchResp.getAlbumId());
		    		} else {		    	
		    			finished(mAlbumId, searchResp, SearchResult.STATE_MATCH) ;
		    		}
		    	}
		    }
		    
		    void reRecognizeMusicByText() {
		    	
		    }
	 }
	 
	 /**
	  * A null on either side (an album without a tag or title) never matches. Identical strings
	  * match at once; otherwise each pass strips a pattern from both and compares them with
	  * Levenshtein using levenshteinDistance, and the first agreeing pass returns true. For example,
	  * "Greatest Hits/Live" and "Greatest Hits" agree on the first pass. False only if every pass
	  * fails.
	  */
	 private boolean correlateStrings(String str1, String str2) {
		 // Starts true, so equal non-null strings skip every pass and return true.
		 boolean result = true ;
			 
		 if (str1 == null || str2 == null) {
			 result = false ;
		 } else if (!str1.equals(str2)) {
			 // Each pass works on the original inputs, not on the previous pass's output; this one
			 // removes square-bracketed parts, everything from the first slash on, and leading or
			 // trailing spaces and tabs.
			 String origAlbumStrippedOff = str1.replaceAll("(\\[.*?\\]|[/].*|^[ \t]+|[ \t]+$)", "") ;
			 String searchTagAlbumStrippedOff = str2.replaceAll("(\\[.*?\\]|[/].*|^[ \t]+|[ \t]+$)", "") ;
			 if (!Levenshtein.areStringsTheSame(origAlbumStrippedOff, searchTagAlbumStrippedOff, levenshteinDistance)) {
				 // From here on each pass also removes parenthesised parts, plus a credit word
				 // with a period and everything after it, such as "Feat." in "Song Feat. Someone".
				 origAlbumStrippedOff = str1.replaceAll("(\\(.*?\\)|[F|f][E|e][A|a][T|t][\\.].*|^[ \t]+|[ \t]+$)", "") ;
				 searchTagAlbumStrippedOff = str2.replaceAll("(\\(.*?\\)|[F|f][E|e][A|a][T|t][\\.].*|^[ \t]+|[ \t]+$)", "") ;
				 if (!Levenshtein.areStringsTheSame(origAlbumStrippedOff, searchTagAlbumStrippedOff, levenshteinDistance)) {
					 origAlbumStrippedOff = str1.replaceAll("(\\(.*?\\)|[F|f][E|e][A|a][T|t][U|u][R|r][E|e][S|s][\\.].*|^[ \t]+|[ \t]+$)", "") ;
					 searchTagAlbumStrippedOff = str2.replaceAll("(\\(.*?\\)|[F|f][E|e][A|a][T|t][U|u][R|r][E|e][S|s][\\.].*|^[ \t]+|[ \t]+$)", "") ;
					 if (!Levenshtein.areStringsTheSame(origAlbumStrippedOff, searchTagAlbumStrippedOff, levenshteinDistance)) {
						 origAlbumStrippedOff = str1.replaceAll("(\\(.*?\\)|[F|f][E|e][A|a][T|t][U|u][R|r][I|i][N|n][G|g][\\.].*|^[ \t]+|[ \t]+$)", "") ;
						 searchTagAlbumStrippedOff = str2.replaceAll("(\\(.*?\\)|[F|f][E|e][A|a][T|t][U|u][R|r][I|i][N|n][G|g][\\.].*|^[ \t]+|[ \t]+$)", "") ;
						 if (!Levenshtein.areStringsTheSame(origAlbumStrippedOff, searchTagAlbumStrippedOff, levenshteinDistance)) {					 
							 origAlbumStrippedOff = str1.replaceAll("(\\(.*?\\)|[F|f][E|e][A|a][T|t][U|u][R|r][I|i][N|n][G|g][\\.].*|^[ \t]+|[ \t]+$)", "") ;
							 searchTagAlbumStrippedOff = str2.replaceAll("(\\(.*?\\)|[F|f][E|e][A|a][T|t][U|u][R|r][I|i][N|n][G|g][\\.].*|^[ \t]+|[ \t]+$)", "") ;
							 if (!Levenshtein.areStringsTheSame(origAlbumStrippedOff, searchTagAlbumStrippedOff, levenshteinDistance)) {
								// Cuts at a space-ampersand-space, so "Album & Friends" is
								// compared as "Album".
								origAlbumStrippedOff = str1.replaceAll("(\\(.*?\\)|[ ][&][ ].*|^[ \t]+|[ \t]+$)", "") ;
								searchTagAlbumStrippedOff = str2.replaceAll("(\\(.*?\\)|[ ][&][ ].*|^[ \t]+|[ \t]+$)", "") ;
								if (!Levenshtein.areStringsTheSame(origAlbumStrippedOff, searchTagAlbumStrippedOff, levenshteinDistance)) {
									origAlbumStrippedOff = str1.replaceAll("(\\(.*?\\)|[V|v][S|s][\\.].*|^[ \t]+|[ \t]+$)", "") ;
									searchTagAlbumStrippedOff = str2.replaceAll("(\\(.*?\\)|[V|v][S|s][\\.].*|^[ \t]+|[ \t]+$)", "") ;
									if (!Levenshtein.areStringsTheSame(origAlbumStrippedOff, searchTagAlbumStrippedOff, levenshteinDistance)) {
										// This pass and the next cut from the word with no period
										// required, so "Presents" or "aka" anywhere cuts off the
										// rest of the string.
										origAlbumStrippedOff = str1.replaceAll("(\\(.*?\\)|[P|p][R|r][E|e][S|s][E|e][N|n][T|t][S|s].*|^[ \t]+|[ \t]+$)", "") ;
										searchTagAlbumStrippedOff = str2.replaceAll("(\\(.*?\\)|[P|p][R|r][E|e][S|s][E|e][N|n][T|t][S|s].*|^[ \t]+|[ \t]+$)", "") ;
										if (!Levenshtein.areStringsTheSame(origAlbumStrippedOff, searchTagAlbumStrippedOff, levenshteinDistance)) {
											origAlbumStrippedOff = str1.replaceAll("(\\(.*?\\)|[A|a][K|k][A|a].*|^[ \t]+|[ \t]+$)", "") ;
											searchTagAlbumStrippedOff = str2.replaceAll("(\\(.*?\\)|[A|a][K|k][A|a].*|^[ \t]+|[ \t]+$)", "") ;
											if (!Levenshtein.areStringsTheSame(origAlbumStrippedOff, searchTagAlbumStrippedOff, levenshteinDistance)) {										
												result = false ;
											} 
										} 
									}
								}
							 } 
						 }
					 }
				 } 
			 }
		} 
		 
		return result ;	 
	 }
}
