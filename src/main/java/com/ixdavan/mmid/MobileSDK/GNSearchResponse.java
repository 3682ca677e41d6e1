package com.ixdavan.mmid.MobileSDK;

import android.os.AsyncTask;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The individual item in a music search result set.
 * 
 * For details on the response data encapsulated in this object, see
 * {@linkplain GNSearchResult GNSearchResult}.
 * 
 *
 */
public class GNSearchResponse extends GNResponse {

	private String albumTitle;
	private String albumTitleYomi;
	private String artist;
	private String artistYomi;
	private String artistBetsumei;
	private String trackId;
	private String trackTitle;
	private String trackTitleYomi;
	private GNCoverArt coverArt;
	private String albumId;
	private String albumReleaseYear;
	private String trackNumber;
	private String albumTrackCount;
	private String genre;
	private String genreId;
	private String songPosition;
	private String []albumReview;
	private String []artistBiography;
	private byte []artistImage;
	private boolean artistImageReceived = false;
	private boolean artistBioReceived = false;
	private boolean albumReviewReceived = false;
	/**
	 * Once a timeout has fired, the matching flag stays true, so later calls to that getter return
	 * null without starting another download.
	 */
	private boolean artistBioTimerExecuted = false;
	private boolean artistImageTimerExecuted = false;
	private boolean albumReviewTimerExecuted = false;
	private Timer artistBioTimer;
	private Timer artistImageTimer;
	private Timer albumReviewTimer;
	/**
	 * Timeout in milliseconds for each lazy download: 60000 ms is 60 seconds before a waiting
	 * getter is released.
	 */
	private int TIMEOUT = 60000;
	private GetAlbumReviewAsync getAlbumReviewAsync;
	private GetArtistBioAsync getArtistBioAsync;
	private GetArtistImageAsync getArtistImageAsync;

	private GNLinkData []albumLinkData;
	private GNLinkData []trackLinkData;

	private String albumReviewUrl;
	private String artistBiographyUrl;
	private String artistImageUrl;

	
	/**
	 * Constructor for GNSearchResponse object.
	 * @param inStatus
	 * @param inAlbumTitle
	 * @param inAlbumTitleYomi
	 * @param inArtist
	 * @param inArtistYomi
	 * @param inArtistBetsumei
	 * @param inTrackTitle
	 * @param inTrackId
	 * @param inTrackTitleYomi
	 * @param inCoverArt
	 * @param inAlbumId
	 * @param inAlbumReleaseYear
	 * @param inGenre
	 * @param inGenreId
	 * @param inAlbumLinkData
	 * @param inTrackLinkData
	 * @param inAlbumTrackCount
	 * @param inTrackNumber
	 * @param inSongPosition
	 * @param inAlbumReviewUrl
	 * @param inArtistBiographyUrl
	 * @param inArtistImageUrl
	 */
	GNSearchResponse(String inStatus,
					 String inAlbumTitle,
					 String inAlbumTitleYomi,
					 String inArtist,
					 String inArtistYomi,
					 String inArtistBetsumei,
					 String inTrackTitle,
					 String inTrackId,
					 String inTrackTitleYomi,
					 GNCoverArt inCoverArt,
					 String inAlbumId,
					 String inAlbumReleaseYear,
					 String inGenre,
					 String inGenreId,
					 GNLinkData []inAlbumLinkData,
					 GNLinkData []inTrackLinkData,
					 String inAlbumTrackCount,
					 String inTrackNumber,
					 String inSongPosition,
					 String inAlbumReviewUrl,
					 String inArtistBiographyUrl,
					 String inArtistImageUrl) {
		super(inStatus);
		this.albumTitle = inAlbumTitle;
		this.albumTitleYomi = inAlbumTitleYomi;
		// Artist and track title are required. The other fields may be null, and their getters
		// pass null through.
		GNAssert.Assert(inArtist != null, "inArtist is null");
		this.artist = inArtist;
		this.artistYomi = inArtistYomi;
		this.artistBetsumei = inArtistBetsumei;
		GNAssert.Assert(inTrackTitle != null, "inTrackTitle is null");
		this.trackTitle = inTrackTitle;
		this.trackId = inTrackId;
		this.trackTitleYomi = inTrackTitleYomi;
		this.coverArt = inCoverArt;
		this.albumId = inAlbumId;
		this.albumReleaseYear = inAlbumReleaseYear;
		this.genre = inGenre;
		this.genreId = inGenreId;
		this.albumLinkData = inAlbumLinkData;
		this.trackLinkData = inTrackLinkData;
		this.albumTrackCount = inAlbumTrackCount;
		this.trackNumber = inTrackNumber;
		this.songPosition = inSongPosition;
		this.albumReviewUrl = inAlbumReviewUrl;
		this.artistBiographyUrl = inArtistBiographyUrl;
		this.artistImageUrl = inArtistImageUrl;
	}
	
	/**
	 * Returns the album title of the search response.
	 */
	public String getAlbumTitle() {
		return this.albumTitle;
	}

	/**
	 * Returns the Japanese reading (yomi) of the album title.
	 */
	public String getAlbumTitleYomi() {
		return this.albumTitleYomi;
	}

	/**
	 * Returns the artist of the search response.
	 */
	public String getArtist() {
		return this.artist;
	}

	/**
	 * Returns the Japanese reading (yomi) of the artist.
	 */
	public String getArtistYomi() {
		return this.artistYomi;
	}

	/**
	 * Returns the Japanese 別名 of the artist.
	 */
	public String getArtistBetsumei() {
		return this.artistBetsumei;
	}

	/**
	 * Returns the unique TUI (track unique identifier) for the track, remix, or recording.
	 * @return The TUI.
	 */
	public String getTrackId() {
		return trackId;
	}

	/**
	 * Returns the track title of the search response.
	 */
	public String getTrackTitle() {
		return trackTitle;
	}

	/**
	 * Returns the Japanese reading (yomi) of the track title.
	 */
	public String getTrackTitleYomi() {
		return trackTitleYomi;
	}

	/**
	 * Gets the coverArt object.
	 */
	public GNCoverArt getCoverArt() {
		return this.coverArt;
	}

	/**
	 * Returns the ID that identifies the album of the search response.
	 */
	public String getAlbumId() {
		return this.albumId;
	}

	/**
	 * Returns the album release year of the search response.
	 */
	public String getAlbumReleaseYear() {
		return this.albumReleaseYear;
	}

	/**
	 * Returns the album track number of the search response. If the value is not set, returns -1.
	 */
	public int getTrackNumber() {
		// Null gives -1. Otherwise the text must be a decimal integer: "07" gives 7, while
		// non-numeric text makes Integer.valueOf throw NumberFormatException.
		return this.trackNumber == null ? -1 : Integer.valueOf(this.trackNumber);
	}

	/**
	 * Returns the number of tracks on the album identified in the search response.
	 * If the value is not set, returns -1.
	 */
	public int getAlbumTrackCount() {
		return this.albumTrackCount == null ? -1 : Integer.valueOf(this.albumTrackCount);
	}

	/**
	 * Returns the genre associated with the album identified in the search response.
	 */
	public String getGenre() {
		return this.genre;
	}

	/**
	 * Returns an ID that identifies the genre.
	 * 
	 */
	public String getGenreId() {
		return genreId;
	}

	/**
	 * Returns the song offset of the search response
	 */
	public String getSongPosition() {
		return this.songPosition;
	}

	/**
	 * Returns a review of the album associated with the search response. The
	 * return value is an array where each element is a line of the review.
	 * If the review is not loaded yet, this call downloads it and blocks until
	 * the download finishes or the timeout expires.
	 */
	public String[] getAlbumReview() {
		String[] result = null;
		// A value that was already downloaded is returned without touching the network.
		if (this.albumReview != null)
			result = this.albumReview;
		else {
			// With a null or empty URL nothing is downloaded and the result is null.
			if (this.albumReviewUrl != null	&& this.albumReviewUrl.length() != 0) {
				if(!albumReviewTimerExecuted) {
					// The task runs this observer on its own thread, so a caller waiting on the
					// main thread is released too. Results arriving after the timeout are
					// ignored, so a late download cannot overwrite the timed-out state.
					getAlbumReviewAsync = new GetAlbumReviewAsync(new Observer() { 
						public void update(Observable observable, Object data) {
							if(!albumReviewTimerExecuted) {
								if(albumReviewTimer != null)
								{
									try 
									{
										// Stops the pending timeout so it cannot also fire after
										// the data has arrived.
										albumReviewTimer.cancel();
										albumReviewTimer.purge();
										albumReviewTimer = null;
									}
									catch (Exception e)
									{
									}
								}
								try {
									// A failed or empty download delivers null, which leaves the
									// review null.
									albumReview =  (String[]) data;
								} catch (Exception e) {
								}
								setAlbumReviewReceived(true);
							}
						}
					}); 
		
					// The timer starts before the task, whose observer may run at once on the
					// task's thread and must find it to cancel. Whichever finishes first sets the
					// received flag, cleared here from any earlier download, that releases the
					// loop below.
					setAlbumReviewReceived(false);
					startAlbumReviewTimer();
					getAlbumReviewAsync.execute(0);
					// Wait until the download finishes or the timer gives up
					while (!isAlbumReviewReceived()) ;
					// After a timeout this is whatever the field holds at that moment, usually
					// null.
					result = this.albumReview;
				}
			}
		}
		return result;
	}

	/**
	 * Any earlier timer is cancelled first, so at most one timeout per download is pending. The
	 * task runs once, on the Timer's own thread, and then ends the Timer and so its thread.
	 */
	private void startAlbumReviewTimer() { 
		if(albumReviewTimer != null)
		{
			try 
			{
				albumReviewTimer.cancel();
				albumReviewTimer.purge();
				albumReviewTimer = null;
			}
			catch (Exception e)
			{
			}
		}
		final Timer timer = albumReviewTimer = new Timer(); 
		timer.schedule(new TimerTask() { 
			public void run() { 
				if(getAlbumReviewAsync != null ) 
				{ 
					try 
					{ 
						getAlbumReviewAsync.cancel(true); 
						getAlbumReviewAsync = null; 
						// This is set only after the cancel succeeds. If cancel throws, the flag
						// stays false.
						albumReviewTimerExecuted = true; 
					}
					catch(Exception e) 
					{ 
					} 
				}
				// This is outside the null check so the waiting caller is always released, even if
				// the task reference was already cleared.
				setAlbumReviewReceived(true); 
				timer.cancel();
			} 
		}, TIMEOUT); 
	}

	/**
	 * Returns an array of strings, which represents a biography of the artist
	 * associated with the search response. Each element of the array is a
	 * single line of the biography. If the biography is not loaded yet, this
	 * call downloads it and blocks until the download finishes or the timeout
	 * expires.
	 */
	public String[] getArtistBiography() {
		String[] result = null;
		
		if (this.artistBiography != null) 
			result = this.artistBiography;
		else {
			if (this.artistBiographyUrl != null && this.artistBiographyUrl.length() != 0) {
				if(!artistBioTimerExecuted) {
					getArtistBioAsync = new GetArtistBioAsync(new Observer() { 
						public void update(Observable observable, Object data) {
							if(!artistBioTimerExecuted) {
								if(artistBioTimer != null)
								{
									try 
									{
										artistBioTimer.cancel();
										artistBioTimer.purge();
										artistBioTimer = null;
									}
									catch (Exception e)
									{
									}
								}
								try {
									artistBiography =  (String[]) data;
								} catch (Exception e2) {
								}
								setArtistBioReceived(true);
							}
						}
					}); 
		
					setArtistBioReceived(false);
					startArtistBioTimer();
					getArtistBioAsync.execute(0);
					// Wait until the download finishes or the timer gives up
					while (!isArtistBioReceived()) ;
					result = this.artistBiography;
				}
			}
		}
		return result;
	}

	private void startArtistBioTimer() { 
		if(artistBioTimer != null)
		{
			try 
			{
				artistBioTimer.cancel();
				artistBioTimer.purge();
				artistBioTimer = null;
			}
			catch (Exception e)
			{
			}
		}
		final Timer timer = artistBioTimer = new Timer(); 
		timer.schedule(new TimerTask() { 
			public void run() { 
				if(getArtistBioAsync != null ) 
				{ 
					try 
					{
						// Clears any biography that was already stored, so a timed-out call
						// returns null.
						artistBiography = null;
						getArtistBioAsync.cancel(true); 
						getArtistBioAsync = null; 
						artistBioTimerExecuted = true; 
					}
					catch(Exception e) 
					{ 
					} 
				}
				setArtistBioReceived(true); 
				timer.cancel();
			} 
		}, TIMEOUT); 
	}

	/**
	 * Returns a byte array for image data representing the image of the artist
	 * associated with the search response. If the image is not loaded yet,
	 * this call downloads it and blocks until the download finishes or the
	 * timeout expires.
	 */
	public byte[] getArtistImage() {
		byte[] result = null;
		if (this.artistImage != null) 
			result = this.artistImage;
		else {
			if (this.artistImageUrl != null	&& this.artistImageUrl.length() != 0) {
				if(!artistImageTimerExecuted) {
					getArtistImageAsync = new GetArtistImageAsync(new Observer() { 
						public void update(Observable observable, Object data) { 
							if(!artistImageTimerExecuted) { 
								if(artistImageTimer != null) 
								{ 
									try 
									{
										artistImageTimer.cancel();
										artistImageTimer.purge();
									}
									catch (Exception e)
									{
									}
								}
								try{
									artistImage = (byte[]) data;
								}
								catch(Exception e) 
								{ 
								} 
								setArtistImageReceived(true); 
							} 
						}
					});
	
					setArtistImageReceived(false);
					startArtistImageTimer();
					getArtistImageAsync.execute(0);
					// Wait until the download finishes or the timer gives up
					while (!isArtistImageReceived()) ;
					result = this.artistImage;
				}
			}
		}
		return result;
	}

	private void startArtistImageTimer() { 
		if(artistImageTimer != null)
		{
			try 
			{
				artistImageTimer.cancel();
				artistImageTimer.purge();
				artistImageTimer = null;
			}
			catch (Exception e)
			{
			}
		}
		final Timer timer = artistImageTimer = new Timer(); 
		timer.schedule(new TimerTask() { 
			public void run() { 
				if(getArtistImageAsync != null ) 
				{ 
					try 
					{
						// Clears any image that was already stored, so a timed-out call returns
						// null.
						artistImage = null;
						getArtistImageAsync.cancel(true); 
						getArtistImageAsync = null; 
						artistImageTimer = null;
						artistImageTimerExecuted = true; 
					}
					catch(Exception e) 
					{ 
						e.printStackTrace(); 
					} 
				}
				setArtistImageReceived(true); 
				timer.cancel();
			} 
		}, TIMEOUT); 
	}

	/**
	 * Returns the link data for the album.
	 * @return Array the list of links. If no links are available, an empty list is returned.
	 */
	public GNLinkData []getAlbumLinkData() {
		// Null gives a new empty array on each call. Otherwise the stored array itself is
		// returned.
		return this.albumLinkData == null ? new GNLinkData[0] : this.albumLinkData;
	}

	/**
	 * Returns the link data for the track.
	 * @return Array of links. If no links are available, an empty list is returned.
	 */
	public GNLinkData []getTrackLinkData() {
		return this.trackLinkData == null ? new GNLinkData[0] : this.trackLinkData;
	}

	/**
	 * The received flags are written from the main thread or the Timer thread and read by the
	 * waiting loop. Synchronizing makes those writes visible to the loop.
	 */
	private synchronized boolean isArtistImageReceived() {
		return artistImageReceived;
	}

	private synchronized void setArtistImageReceived(boolean artistImageReceived) {
		this.artistImageReceived = artistImageReceived;
	}

	private synchronized boolean isArtistBioReceived() {
		return artistBioReceived;
	}

	private synchronized void setArtistBioReceived(boolean artistBioReceived) {
		this.artistBioReceived = artistBioReceived;
	}

	private synchronized boolean isAlbumReviewReceived() {
		return albumReviewReceived;
	}

	private synchronized void setAlbumReviewReceived(boolean albumReviewReceived) {
		this.albumReviewReceived = albumReviewReceived;
	}

	/**
	 * Downloads the review on a background thread and hands the result to the observer there,
	 * not in onPostExecute: a getter waiting on the main thread would keep that from running.
	 */
	class GetAlbumReviewAsync extends AsyncTask<Integer, Integer, Long> {
		public GetAlbumReviewAsync(Observer o) {
			obs.addObserver(o);
		}

		/**
		 * Observable.setChanged is protected in java.util. Widening it to public lets the task
		 * call it, and without it notifyObservers sends nothing.
		 */
		class DelegatedObservable extends Observable {
			@Override
			public void clearChanged() {
				super.clearChanged();
			}

			@Override
			public void setChanged() {
				super.setChanged();
			}
		}

		DelegatedObservable obs = new DelegatedObservable();

		String albumAsyncReview[];

		@Override
		protected Long doInBackground(Integer... params) {
			try {
				SyncWebService syncGetHttp = new SyncWebService();

				String responseReviewTempString = syncGetHttp.getStringFromHttpGetURL(albumReviewUrl);
				if(responseReviewTempString != null && responseReviewTempString.length() > 0)
				{
					// The body is split into lines, so "a\nb" gives {"a", "b"}. A null or empty
					// body leaves the array null.
					albumAsyncReview = responseReviewTempString.split("\n");
				}
			} catch (Exception e) {
			}
			obs.setChanged();
			obs.notifyObservers(albumAsyncReview);
			// The return value is unused.
			return null;

		}
	}

	class GetArtistBioAsync extends AsyncTask<Integer, Integer, Long> {
		public GetArtistBioAsync(Observer o) {
			obs.addObserver(o);
		}

		class DelegatedObservable extends Observable {
			@Override
			public void clearChanged() {
				super.clearChanged();
			}

			@Override
			public void setChanged() {
				super.setChanged();
			}
		}

		DelegatedObservable obs = new DelegatedObservable();

		private String artistAsyncBiography[];

		@Override
		protected Long doInBackground(Integer... params) {
			try {
				SyncWebService syncGetHttp = new SyncWebService();
				String responseBioTempString = syncGetHttp.getStringFromHttpGetURL(artistBiographyUrl);
				if(responseBioTempString != null && responseBioTempString.length() > 0)
				{
					artistAsyncBiography = responseBioTempString.split("\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			obs.setChanged();
			obs.notifyObservers(artistAsyncBiography);
			return null;
		}
	}

	class GetArtistImageAsync extends AsyncTask<Integer, Integer, Long> {
		public GetArtistImageAsync(Observer o) {
			obs.addObserver(o);
		}

		class DelegatedObservable extends Observable {
			@Override
			public void clearChanged() {
				super.clearChanged();
			}

			@Override
			public void setChanged() {
				super.setChanged();
			}
		}

		DelegatedObservable obs = new DelegatedObservable();

		byte []responseArtistImageData;

		@Override
		protected Long doInBackground(Integer... params) {
			try {
				SyncWebService syncGetHttp = new SyncWebService();
				// The raw bytes are passed on unchanged. Any exception leaves them null.
				responseArtistImageData = syncGetHttp.getDataFromHttpGetURL(artistImageUrl);
			} catch (Exception e) {
			}
			obs.setChanged();
			obs.notifyObservers(responseArtistImageData);
			return null;

		}
	}
}
