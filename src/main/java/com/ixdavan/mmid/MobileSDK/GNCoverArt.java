/*
 * Holds one cover art image: its size label, its raw bytes and its MIME type, all asserted
 * non-null on construction; toString shows the byte count instead of the bytes.
 */
package com.ixdavan.mmid.MobileSDK;

public class GNCoverArt
{
	private String size;
	private byte[] data;
	private String mimeType;

	GNCoverArt(String inSize, byte[] inData, String inMimeType)
	{
		GNAssert.Assert(inSize!=null, "size");
		size = inSize;
		GNAssert.Assert(inData!=null, "data");
		data = inData;
		GNAssert.Assert(inMimeType!=null, "mimeType");
		mimeType = inMimeType;
	}

	public String toString()
	{
		return "coverArt => size:" + size + " mimeType:" + mimeType + " data: " + data.length + " bytes";
	}

	public String getSize()
	{
		return size;
	}

	/**
	 * Returns the array given to the constructor, not a copy, so a caller's changes to it show
	 * through this object.
	 */
	public byte[] getData()
	{
		return data;
	}

	public String getMimeType()
	{
		return mimeType;
	}
}
