package com.norrorio.swpad.parsers;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Produces a flat string list: the marker "antonym" where a related group of that type starts,
 * then the text of each following word.
 */
public class ThesaurusRespHandler extends DefaultHandler
{
	ArrayList<String> thesaurusList = new ArrayList<String>();
	String wordText = "";
	private boolean in_text=false;
	
	
	public ThesaurusRespHandler()
	{
		thesaurusList.clear();
	}
	
	public ArrayList<String> getData()
    {
		return thesaurusList;
	}

	@Override
	public void startDocument() throws SAXException 
	{
		
	}
	 
	@Override
	public void endDocument() throws SAXException 
	{
		
	}
	
	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException 
	{
		
		if (localName.equals("related")) 
		{
			String relationshipType = atts.getValue("relationshipType");
			if(relationshipType.equals("antonym"))
			{
				// The relationship name itself is stored, so readers can find where the antonyms
				// begin in the list.
				thesaurusList.add(relationshipType);
			}
		}
		else if (localName.equals("word")) 
		{
			wordText = "";
			in_text = true;
		}
		
	}
	
	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException 
	{
		if (localName.equals("word")) 
		{
			thesaurusList.add(wordText);
			in_text = false;
		}
		
		else if (localName.equals("word")) 
		{
			in_text = false;
		}
	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char[] ch, int start, int length) 
	{
		if(in_text)
		{
           // The parser may split a word's text across several calls, so the pieces are joined.
           wordText += new String(ch, start, length);
		}
    }
}
