/*
 * Fetches search suggestions for a keyword from one of several web suggestion services, picked by
 * a scope string, and returns them lowercased with duplicates removed. The method makes one
 * blocking HTTP GET and reads the JSON reply according to the layout that scope returns. It then
 * makes sure the typed keyword appears near the front of the list.
 */
package com.jalnetra.wearlibrary.phone.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONTokener;

public class SuggestionsRestClient {	
	/**
	 * The scope values are compared with equals in call, and any other value, including null,
	 * falls through to the default Google endpoint.
	 */
	public static String SCOPE_BING = "bing";
	public static String SCOPE_BING_YOUTUBE = "bing_youtube";
	public static String SCOPE_YAHOO = "yahoo";
	public static String SCOPE_GOOGLE = "google";
	public static String SCOPE_GOOGLE_YOUTUBE = "youtube";
	
	public static ArrayList<String> call(String keyword, String language, String scope) throws IOException {
		ArrayList<String> result = new ArrayList<String>();
		// A null or empty keyword returns an empty list without any network call.
		if (keyword == null || keyword.length() == 0)
			return result;
		
		HttpClient httpclient = new DefaultHttpClient();
		// Prepare a request object
		String url;
		if (SCOPE_YAHOO.equals(scope)) {
			url = "http://ff.search.yahoo.com/gossip?output=fxjson&command=" + URLEncoder.encode(keyword, "UTF-8"); 
		} else if (SCOPE_BING.equals(scope) || SCOPE_BING_YOUTUBE.equals(scope)) {
			url = "http://api.bing.com/osjson.aspx?query=" + URLEncoder.encode(keyword, "UTF-8");
		} else if (SCOPE_GOOGLE_YOUTUBE.equals(scope)) {
			url = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&hl=" + language + "&q=" + URLEncoder.encode(keyword, "UTF-8");	
		} else {
			// Default Google
			url = "http://suggestqueries.google.com/complete/search?client=firefox&hl=" + language + "&q=" + URLEncoder.encode(keyword, "UTF-8");	
		}
		HttpGet httpget = new HttpGet( url );
		httpget.setHeader("charset", "utf-8");

		// Execute the request
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String response;
		try {
			response = httpclient.execute(httpget, responseHandler);
		} finally {
			// The connection manager is shut down whether execute returns or throws;
			// BasicResponseHandler throws for a non-2xx status, so the IOException reaches the
			// caller.
			httpclient.getConnectionManager().shutdown();
		}
		
		HashSet<String> keywordsSet = new HashSet<String>();
		try {
			if (SCOPE_GOOGLE_YOUTUBE.equals(scope)) {
				JSONTokener tokener = new JSONTokener(response);
				// The first value the tokener reads is discarded, and the second is taken as the
				// array; element 1 of it holds arrays whose first entry is the suggestion text.
				tokener.nextValue();
				JSONArray jArray = (JSONArray) tokener.nextValue();
				
				JSONArray itemArray = jArray.getJSONArray(1);
				for (int i=0; i < itemArray.length(); ++i) {
					try
					{
						JSONArray itemJson = itemArray.getJSONArray(i);
						String keywordName = itemJson.getString(0).toLowerCase();
						if ( ! keywordsSet.contains( keywordName ) )
						{
							keywordsSet.add( keywordName.toLowerCase() );
							result.add( keywordName );
						}
					}
					catch (Throwable e) {
						// Ignore this keyword
					}
				}
			} else {
				JSONArray jArray = new JSONArray(response);
				
				JSONArray itemArray = jArray.getJSONArray(1);
				for (int i=0; i < itemArray.length(); ++i) {
					try
					{
						String keywordName = itemArray.getString( i ).toLowerCase();
						// For the bing_youtube scope, suggestions containing a dot are dropped.
						if (!SCOPE_BING_YOUTUBE.equals(scope) || !keywordName.contains("."))
						{
							if ( ! keywordsSet.contains( keywordName ) )
							{
								keywordsSet.add( keywordName.toLowerCase() );
								result.add( keywordName );
							}
						}
					}
					catch (Throwable e)
					{
						// Ignore this keyword
					}
				}
			}
		} catch (Throwable e) {
			// A failure on the overall reply shape becomes an IOException, while a bad single item
			// is only skipped.
			throw new IOException(e);
		}
		
		// Insert keyword in list of suggestions if not present
		if ( ! keywordsSet.contains( keyword.toLowerCase() ) )
			result.add(Math.min(1, result.size()), keyword.toLowerCase());
		
		// The keyword is placed second, or first if the list is empty: for "Cat" and ["cat
		// food","cats"], the result is ["cat food","cat","cats"].
		return result;
	}
}
