package com.ixdavan.mmid.MobileSDK;

/**
 * Encapsulates the status of the library at a given moment in time.
 */
public class GNStatus {
	/**
	 * Gets the current state of the library.
	 * @return GNStatusEnum as follows:
	 * <ul> 
	 * 	<li>Idle.    The component is not recording.
	 * 	<li>Recording.    The component is currently recording.
	 * 	<li>Fingerprinting.    The component is currently fingerprinting.
	 * 	<li>Web Services.     The component is currently communicating with MusicID.
	 * </ul>
	 */
	public GNStatusEnum getStatus() {
		return this.status;
	}
	/**
	 * Gets the message associated with this status.
	 * @return Message.
	 */
	public String getMessage() {
		return this.message;
	}
	/**
	 * Gets the percent done.
	 * @return Percent done.
	 */
	public int getPercentDone() {
		return this.percentDone;
	}
	
	
	/**
	 * Constructor 
	 * @param inStatus
	 * @param inMessage
	 * @param inPercentDone
	 */
	GNStatus(GNStatusEnum inStatus, String inMessage, int inPercentDone){
		// Values are stored as given, with no range check on the percentage.
		this.status = inStatus;
		this.message = inMessage;
		this.percentDone = inPercentDone;		
	}
	
	/**
	 * These fields are set only in the constructor, so a GNStatus never changes after it is
	 * created.
	 */
	private GNStatusEnum status;
	private String message;
	private int percentDone;
}
