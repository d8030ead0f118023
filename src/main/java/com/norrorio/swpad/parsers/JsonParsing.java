/*
 * Downloads a JSON array over HTTP and keeps one TwoStringModel per element in a static list that
 * every caller shares. parsing drives it: getJSONData opens the response stream, convertToString
 * reads it into one string, and the loop maps each object's "syllables" to text1 and "word" to
 * text2. Both the constructor and each parsing call empty the shared list.
 */
package com.norrorio.swpad.parsers;

import com.norrorio.swpad.models.TwoStringModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class JsonParsing extends DefaultHandler
{
	public static ArrayList<TwoStringModel> rhymes_arr = new ArrayList<TwoStringModel>();
	
	public JsonParsing()
	{
		rhymes_arr.clear();	
	}
	
    public static ArrayList<TwoStringModel> getData()
    {
		return rhymes_arr;
	}
    	
	public static void parsing(String path)
	{
		//String Data
		String jsonString = null;
				
		//Get JSONString
		try 
		{
			// The list is cleared only after the body has been read, so an exception while
			// fetching or reading returns early and keeps the previous results.
			jsonString = convertToString(getJSONData(path));
			rhymes_arr.clear();			
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		try 
		{
			//Creating JSONArray from JsonString
			JSONArray jsonArray = new JSONArray(jsonString);
			
			// An element lacking either key throws into the empty catch below; elements added
			// before it stay and the rest are dropped.
			for(int i = 0; i < jsonArray.length(); i++)
			{
				TwoStringModel rhymeModel = new TwoStringModel();
				JSONObject jsonObject;
				
				//JSONObject
				jsonObject = jsonArray.getJSONObject(i);
				rhymeModel.setText1(jsonObject.getString("syllables"));
				rhymeModel.setText2(jsonObject.getString("word"));
				rhymes_arr.add(rhymeModel);
			}
		} 
		
		catch(Exception e)
		{	
		}
	}
	
	public static InputStream getJSONData(String url)
	{
		DefaultHttpClient httpClient;
		HttpResponse response;
		HttpEntity entity;
		InputStream data = null;
		
		try
		{
			httpClient = new DefaultHttpClient();
			response = httpClient.execute(new HttpGet(new URI(url)));
			entity = response.getEntity();
			data = entity.getContent();
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Converts InputStream object into a String
	 */
	
	private static String convertToString(InputStream stream)
	{
		StringBuilder sb = new StringBuilder();
		String line;
		BufferedReader reader;
		
		try 
		{
			reader = new BufferedReader(new InputStreamReader(stream));
			
			while ((line = reader.readLine()) != null)
			{
				// readLine strips line endings, so lines are joined with no separator, which JSON
				// tolerates.
				sb.append(line);
			}
		}
		
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		
		return sb.toString();
	}
}
