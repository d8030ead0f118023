package com.norrorio.swpad.parsers;

import com.norrorio.swpad.models.TwoStringModel;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds one TwoStringModel per "definition" element. Text1 comes from "text",
 * text2 from "partOfSpeech", and attribution text and URL are also stored.
 */
public class DictionaryRespHandler extends DefaultHandler
{
	ArrayList<TwoStringModel> dictionaryList = new ArrayList<TwoStringModel>();
	TwoStringModel currentDefinition;

	private boolean in_attributionText=false;
	private boolean in_attributionUrl=false;
	private boolean in_example=false;
	private boolean in_labels=false;
	private boolean in_pos=false;
	private boolean in_text=false;
	
	public DictionaryRespHandler()
	{
		dictionaryList.clear();
	}
	
	public ArrayList<TwoStringModel> getData()
    {
		return dictionaryList;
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
		if (localName.equals("definition")) 
		{
			currentDefinition = new TwoStringModel();
		}
		
		else if (localName.equals("text")) 
		{
			// A "text" element inside exampleUses or labels leaves in_text unset, so example or
			// label text never replaces the definition text.
			if(!in_example && !in_labels)
			{
				in_text = true;
			}
		}
		
		else if (localName.equals("partOfSpeech")) 
		{
			in_pos = true;
		}
		
		else if (localName.equals("exampleUses")) 
		{
			in_example = true;
		}
		
		else if (localName.equals("labels")) 
		{
			in_labels = true;
		}
		
		else if (localName.equals("attributionText")) 
		{
			in_attributionText = true;
		}
		
		else if (localName.equals("attributionUrl")) 
		{
			in_attributionUrl = true;
		}
	}
	
	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException 
	{
		
		if (localName.equals("definition")) 
		{
			// The model is added at the closing tag, after all of its child elements have filled
			// it.
			dictionaryList.add(currentDefinition);
		}
		
		else if (localName.equals("text")) 
		{
			in_text = false;
		}
		
		else if (localName.equals("partOfSpeech")) 
		{
			in_pos = false;
		}
		
		else if (localName.equals("exampleUses")) 
		{
			in_example = false;
		}
		
		else if (localName.equals("labels")) 
		{
			in_labels = false;
		}
		
		else if (localName.equals("attributionText")) 
		{
			in_attributionText = false;
		}
		
		else if (localName.equals("attributionUrl")) 
		{
			in_attributionUrl = false;
		}
	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char[] ch, int start, int length) 
	{
		// Only the first raised flag in this order receives the characters. The parser may split
		// one element's text across several calls (at "&amp;"), so the definition text is joined;
		// the other fields are set by each call.
		if(in_text)
		{
			currentDefinition.setText1(currentDefinition.getText1() == null ? new String(ch, start, length) : currentDefinition.getText1() + new String(ch, start, length));
		}
		
		else if(in_pos)
		{
			currentDefinition.setText2(new String(ch, start, length));
		}
		
		else if(in_attributionText)
		{
			currentDefinition.setAttributionText(new String(ch, start, length));
		}
		
		else if(in_attributionUrl)
		{
			currentDefinition.setAttributionUrl(new String(ch, start, length));
		}
    }
}
