/*
 * Loads XML from a file or a string into a DOM document, wrapping any parser failure in a
 * ResponseMasterException that names the source. It also reads the text of a named child element,
 * with a default.
 */
package com.lormevia.ResponseMaster;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CXMLHelper
{
	public static Document LoadFileIntoDOM(String sFilename) throws ResponseMasterException
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(sFilename));
		}
		catch (Exception ex)
		{
			throw new ResponseMasterException("Couldn't load XML file=" + sFilename, ex);
		}
	}
	
	public static Document LoadStringIntoDOM(String sXML) throws ResponseMasterException
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(sXML)));
		}
		catch (Exception ex)
		{
			throw new ResponseMasterException("Couldn't parse XML=" + sXML, ex);
		}
	}
	
	/**
	 * The text of the first direct child element of that name; the default object itself when there is none
	 */
	public static String getChildElementValue(Element oParent, String sName, String sDefault)
	{
		// Only direct children are checked, not deeper descendants; a present but empty element
		// returns an empty string, not the default.
		for (Node oChild = oParent.getFirstChild(); oChild != null; oChild = oChild.getNextSibling())
		{
			if (oChild.getNodeType() == Node.ELEMENT_NODE && oChild.getNodeName().equals(sName))
				return oChild.getTextContent();
		}
		
		return sDefault;
	}
	
	public static int getChildElementValue(Element oParent, String sName, int nDefault)
	{
		String sValue = getChildElementValue(oParent, sName, null);
		if (sValue == null)
			return nDefault;
		else
			return Integer.parseInt(sValue.trim());
	}
}
