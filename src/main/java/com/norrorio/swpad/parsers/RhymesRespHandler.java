/*
 * Collects rhymes from an XML response where each syllable count is its own element, such as
 * Syllable2, producing one TwoStringModel per such element. startElement creates a model and
 * empties the buffer, characters appends text while inside it, and endElement stores the buffer as
 * text2 and adds the model to the list that getData returns.
 */
package com.norrorio.swpad.parsers;

import com.norrorio.swpad.models.TwoStringModel;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RhymesRespHandler extends DefaultHandler
{
	ArrayList<TwoStringModel> rhymesList = new ArrayList<TwoStringModel>();
	TwoStringModel rhymeModel;
	String rhyme;
	
    private boolean in_syllable = false;

    public RhymesRespHandler()
	{
    	rhymesList.clear();
	}

    public ArrayList<TwoStringModel> getData()
    {
		return rhymesList;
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
    	if (localName.startsWith("Syllable") && ! localName.equals("Syllables"))
    	{    
    		rhymeModel = new TwoStringModel();
    		// For "Syllable2" the first "e" is at index 7, so substring(8) gives "2" as text1.
    		rhymeModel.setText1(localName.substring(localName.indexOf("e")+1));
    		in_syllable = true;
    		rhyme = "";
    	}
    }
    
     /** Gets be called on closing tags like:
      * </tag> */
 
    @Override
 
    public void endElement(String namespaceURI, String localName, String qName)
 
          throws SAXException 
 
    {
    	if (localName.startsWith("Syllable") && !localName.equals("Syllables"))
    	{
    		in_syllable = false;
    		rhymeModel.setText2(rhyme);
    		rhymesList.add(rhymeModel);
    	}
 
    }
 
    /** Gets be called on the following structure:
     * <tag>characters</tag> */

    @Override
 
    public void characters(char[] ch, int start, int length) 
 
    {
    	if(in_syllable)
    	{
    		// One element's text may arrive over several calls, so the pieces are appended rather
    		// than replaced.
    		rhyme = rhyme + new String(ch, start, length);
    	}
 
    }
 
}
