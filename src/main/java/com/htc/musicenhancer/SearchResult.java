/*
 * Holds one search response and a state code. The state starts as STATE_MATCH when the response is
 * non-null and as STATE_NO_MATCH otherwise, and updateState can overwrite it with any code, so
 * getState and isMatch can disagree.
 */
package com.htc.musicenhancer;

import com.ixdavan.mmid.MobileSDK.GNSearchResponse;
import com.htc.musicenhancer.util.Log;

public class SearchResult {
	
	public static final String TAG = "[SearchResult]" ;	

	public final static int STATE_MATCH = 0 ;
	public final static int STATE_NO_MATCH = 1 ;
	public final static int STATE_SEARCH_TEXT_ERROR = 2 ;
	public final static int STATE_WEBSERVICE_ERROR = 3 ;
	public final static int STATE_NETWORK_ERROR = 4 ;
	public final static int STATE_UNKNOWN_ERROR = 5 ;

	private GNSearchResponse mSearchResponse = null ;
	private int mStatus = STATE_MATCH ;
	
	public SearchResult(GNSearchResponse re) {
		mSearchResponse = re ;
		
		if(isMatch()) {
			mStatus = STATE_MATCH ;
		} else {
			mStatus = STATE_NO_MATCH ;
		}
	}

	public boolean isMatch() {
		return mSearchResponse != null ;
	}

	/**
	 * Returns the cover-art bytes only when there is a response and it carries cover art;
	 * otherwise null.
	 */
	public byte[] getAlbumArt() {		
		byte[] data = null ;
		if(isMatch()) {
			Log.i(TAG, "albumart getCoverArt = " + mSearchResponse.getCoverArt()) ;		
		}
		if(isMatch() && (mSearchResponse.getCoverArt() != null)){
			Log.i(TAG, "albumart data = " + mSearchResponse.getCoverArt().getData()) ;			 
			data = mSearchResponse.getCoverArt().getData() ;						 
		}
		return data ;
	}

	public void updateState(int val) {
		mStatus = val ;
	}

	public int getState() {
		return mStatus ;
	}
}
