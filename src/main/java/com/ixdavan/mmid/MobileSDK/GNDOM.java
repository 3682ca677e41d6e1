/*
 * Parses an XML string into a DOM and reads values from it through helpers that look only at a
 * node's direct children and match names exactly. parseResponse uses these helpers to turn a
 * RESPONSES root into a status, an optional error message and the single RESPONSE node. Callers
 * then read data from that node with the same helpers.
 */
package com.ixdavan.mmid.MobileSDK;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class GNDOM
{

	//--------------------------------------------------------------
	// String --> DOM
	//--------------------------------------------------------------
	static Node parseDOM(String xml)
	{
		// Stays null when building the parser or parsing fails, because every exception below is
		// swallowed, so malformed XML gives null instead of an error.
		Node responsesNode = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities; parsers that don't know these features keep working
		try
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {}
		DocumentBuilder db;
		try
		{
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(xml)));
			responsesNode = doc.getDocumentElement();
		} catch ( SAXException
				| IOException
				| ParserConfigurationException ex) {}

		return responsesNode;
	}

	//--------------------------------------------------------------
	// GET CHILD NODE(S)
	//--------------------------------------------------------------
	static ArrayList<Node> childNodesNamed(Node parentNode, String tagname)
	{
		GNAssert.Assert(parentNode!=null, "parent node is null");
		GNAssert.Assert(tagname!=null && tagname.length()>0, "tagname is null");
		ArrayList<Node> nodes = new ArrayList<Node>();
		NodeList children = parentNode.getChildNodes();
		// Only direct children are scanned, so deeper nodes with the same name are not found; text
		// and whitespace nodes are named "#text".
		for (int i = 0; i < children.getLength(); ++i)
		{
			Node childNode = children.item(i);
			String nodeName = childNode.getNodeName();
			if (nodeName.equals(tagname)) nodes.add(childNode);
		}
		return nodes;
	}

	static Node singleChildNodeNamed(Node parentNode, String tagname)
	{
		GNAssert.Assert(parentNode!=null, "parent node is null");
		GNAssert.Assert(tagname!=null && tagname.length()>0, "tagname is null");

		Node node = null;
		NodeList children = parentNode.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i)
		{
			Node childNode = children.item(i);
			String nodeName = childNode.getNodeName();
			if (nodeName.equals(tagname))
			{
				// Exactly one matching child must exist: a second match fails this assertion, and
				// no match fails the one after the loop.
				GNAssert.Assert(node==null, "node with same tagname appears more than once");
				node = childNode;
			}
		}

		GNAssert.Assert(node!=null, "node with tagname not found");
		return node;
	}

	static String getNodeValue(Node node)
	{
		String valueString = null;
		NodeList children = node.getChildNodes();
		int numChildren = children.getLength();
		// An empty element has no children and yields null, not an empty string.
		if (numChildren==0)
		{
			// empty implied value
			valueString = null;
		}
		else if (numChildren==1)
		{
			// A single child gives that child's own value, which is null when the child is an
			// element rather than text.
			valueString = node.getFirstChild().getNodeValue();
		}
		else
		{
			// Accumulate the text values
			StringBuilder sb = new StringBuilder(256);
			// Several children occur when text is split, e.g. text "a" plus a CDATA section "b"
			// joins to "ab"; element children have null values and are skipped, so their inner
			// text is left out.
			for (int i = 0; i < children.getLength(); ++i)
			{
				Node childNode = children.item(i);
				String childValue = childNode.getNodeValue();
				if (childValue!=null)
				{
					sb.append(childValue);
				}
			}
			valueString = sb.toString();
		}
		return valueString;
	}

	static String singleChildNodeValue(Node parentNode, String tagname)
	{
		Node node = singleChildNodeNamed(parentNode, tagname);
		String value = getNodeValue(node);
		return value;
	}

	static String optionalSingleChildNodeValue(Node parentNode, String tagname)
	{
		ArrayList<Node> nodes = childNodesNamed(parentNode,tagname);
		String value = null;
		// optional does not raise errors
		if (nodes.size() == 1)
		{
			value = singleChildNodeValue(parentNode,tagname);
		}

		return value;
	}

	//**************************
	//ATTRIBUTES
	//**************************

	static String attributeValue(Node node, String attrname)
	{
		GNAssert.Assert(node!=null, "node is null");
		NamedNodeMap attributes = node.getAttributes();
		// Nodes that are not elements, such as text nodes, have no attribute map.
		GNAssert.Assert(attributes!=null, "node has no attributes");
		Node valueNode = attributes.getNamedItem(attrname);
		return valueNode.getNodeValue();
	}

	//**************************
	//PARSE RESPONSES
	//**************************

	static Object[] parseResponse(Node responsesNode)
	{
		GNAssert.Assert(responsesNode!=null, "responsesNode node is null");
		GNAssert.Assert(responsesNode .getNodeName().equals("RESPONSES"),"expected RESPONSES node");

		ArrayList<Node> responseNodes = GNDOM.childNodesNamed(responsesNode,"RESPONSE");

		// ---------------- parse status ----------------
		String status = null;
		String errorMsgStr = null;
		Node responseNode = null;

		// Anything other than exactly one RESPONSE child counts as ERROR, and responseNode then
		// stays null in the result.
		if (responseNodes.size()==0 || responseNodes.size()>1)
		{
			// error case... default to error for status
			status = "ERROR";
		}
		else
		{
			responseNode = GNDOM.singleChildNodeNamed(responsesNode, "RESPONSE");
			status = GNDOM.attributeValue(responseNode, "STATUS");
		}

		// validate status
		if (status.equals("OK")) { /* okay */ }
		else if (status.equals("ERROR"))
		{
			errorMsgStr = null;
			// MESSAGE is looked up among the children of RESPONSES, not RESPONSE, and is read only
			// when exactly one exists; otherwise the message stays null.
			ArrayList<Node> messageNodes = GNDOM.childNodesNamed(responsesNode, "MESSAGE");
			if (messageNodes.size()==1)
			{
				errorMsgStr = GNDOM.singleChildNodeValue(responsesNode, "MESSAGE");
			}
		}
		else if (status.equals("NO_MATCH")) { /* okay */ }
		else
		{
			// An unknown status becomes ERROR with a message naming it, e.g. STATUS BUSY gives
			// status ERROR and the message unsupported <RESPONSE> status "BUSY".
			errorMsgStr = "unsupported <RESPONSE> status \"" + status + "\"";
			status = "ERROR";
		}

		// Index 0 holds the status (OK, ERROR or NO_MATCH), index 1 the message or null, and index
		// 2 the RESPONSE node or null.
		return new Object[] { status, errorMsgStr, responseNode};
	}
}
