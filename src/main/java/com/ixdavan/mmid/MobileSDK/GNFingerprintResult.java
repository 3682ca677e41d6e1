package com.ixdavan.mmid.MobileSDK;

public class GNFingerprintResult  extends GNResult
{
	private String fingerprintData;

	GNFingerprintResult(GNConfig inConfig)
	{
		super(inConfig);
		this.fingerprintData = null;
	}

	/**
	 * fingerprintData starts as null here; only setFingerprintData fills it.
	 */
	GNFingerprintResult(GNResult inResult)
	{ super(inResult); }

	//---------------------------------------------------------------------------
	// fingerprint
	//---------------------------------------------------------------------------

	/**
	 * Save the fingerprint data as UTF-8 text to a local file path.
	 * @param filename The full file path to save to.
	 */
	public void saveFingerprintAs(String filename)
	{
		// This writes whatever the field holds, including null if the data was never set.
		GNUtil.writeUTF8(filename, this.fingerprintData);
	}

	public String getFingerprintData() { return fingerprintData; }

	void setFingerprintData(String inValue) { this.fingerprintData = inValue; }
}
