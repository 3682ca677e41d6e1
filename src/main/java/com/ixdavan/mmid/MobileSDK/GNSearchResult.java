package com.ixdavan.mmid.MobileSDK;

/**
 * This class encapsulates the set of match results returned by a search.
 * 
 * <p>
 * For a successful search, the following information is returned: 
 * <ul>
 * 		<li>A return code indicating success 
 * 		<li>An array of {@linkplain GNSearchResponse GNSearchResponse} objects. 
 * </ul>
 *
 * <p>
 * Each {@linkplain GNSearchResponse GNSearchResponse} represents a single track, remix, or recording, 
 * and is identified by a {@link GNSearchResponse#getTrackId() track unique identifier (TUI)}.
 * 
 * @see GNResponse
 * @see GNSearchResponse
 *
 */
public class GNSearchResult extends GNFingerprintResult {

	/**
	 * Creates an empty search result for the given configuration.
	 * @param inConfig
	 */
	GNSearchResult(GNConfig inConfig) {
		super(inConfig);
		this.responses = null;
	}

	/**
	 * Creates a search result from an existing result.
	 * @param inResult
	 */
	GNSearchResult(GNResult inResult) {
		super(inResult);
	}

	/**
	 * Sets the array of GNSearchResponse objects.
	 * @param inValue
	 */
	void setResponses(GNSearchResponse []inValue) {
		// Stores the reference as given. Null makes getResponses return an empty array and
		// getBestResponse return null.
		this.responses = inValue;
	}

	/**
	 * Main method to access the array of match responses a client receives from search requests.
	 * <p>
	 * @return Array of all responses for the search request. If no responses are set, returns
	 * an empty array.
	 * @see GNSearchResponse
	 */
	public GNSearchResponse []getResponses() {
		// Null gives a new empty array on each call. Otherwise the stored array itself is
		// returned.
		return responses == null ? new GNSearchResponse[0] :  this.responses;
	}

	/**
	 * Best single GNSearchResponse object, which is the first of the search responses.
	 * @return The best match for this call. Returns null if no responses are set.
	 * @see GNSearchResponse
	 */
	public GNSearchResponse getBestResponse() {
		// A match reply without any album sets an empty array: it has no best response either.
		return this.responses == null || this.responses.length == 0 ? null : this.responses[0];
	}

	private GNSearchResponse []responses = null;
}
