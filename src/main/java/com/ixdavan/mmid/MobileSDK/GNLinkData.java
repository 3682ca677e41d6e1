/*
 * Pairs a data source name with an id from that source, both asserted non-null and non-empty on
 * construction. parseLinkData builds these from the XID children of a DOM node.
 */
package com.ixdavan.mmid.MobileSDK;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class GNLinkData implements Serializable
{
	private String source;
	private String uid;

	GNLinkData(String inSource, String inId)
	{
		GNAssert.Assert(inSource!=null, "source is null");
		GNAssert.Assert(inSource.length()>0, "source is empty");
		source = inSource;

		GNAssert.Assert(inId!=null, "id is null");
		GNAssert.Assert(inId.length()>0, "id is empty");
		uid = inId;

	}

	public String getSource()
	{
		return source;
	}

	public String getId()
	{
		return uid;
	}

	//------------------------------------------------
	// parsing
	//------------------------------------------------

	static GNLinkData[] parseLinkData(Node parentNode)
	{
		ArrayList<Node> linkDataNodes = GNDOM.childNodesNamed(parentNode,"XID");

		GNLinkData[] array = null;
		// With no XID children the result is null rather than an empty array, so callers must
		// check for null.
		if (linkDataNodes.size()==0) array = null;
		else
		{
			array = new GNLinkData[linkDataNodes.size()];

			int i = 0;
			for (Node node : linkDataNodes)
			{
				// The DATASOURCE attribute of each XID becomes the source and its text becomes the
				// id, kept in document order.
				String source = GNDOM.attributeValue(node, "DATASOURCE");
				String uid = GNDOM.getNodeValue(node);
				GNLinkData linkData = new GNLinkData(source,uid);
				array[i++] = linkData;
			}
		}
		return array;
	}
}
