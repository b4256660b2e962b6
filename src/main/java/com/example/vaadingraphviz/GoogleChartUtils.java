package com.example.vaadingraphviz;

import com.google.appengine.api.urlfetch.FetchOptions;
import com.google.appengine.api.urlfetch.HTTPMethod;
import com.google.appengine.api.urlfetch.HTTPRequest;
import com.google.appengine.api.urlfetch.HTTPResponse;
import com.google.appengine.api.urlfetch.URLFetchService;
import com.google.appengine.api.urlfetch.URLFetchServiceFactory;
import com.google.appengine.repackaged.org.json.JSONArray;
import com.google.appengine.repackaged.org.json.JSONException;
import com.google.appengine.repackaged.org.json.JSONObject;
import com.google.appengine.repackaged.org.json.JSONTokener;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.Resource;
import com.vaadin.ui.addon.usemapimage.UsemapImage;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Static helpers that turn DOT text into Google Charts graphviz URLs and convert the returned
 * shape JSON into an HTML image map or an OFC chart definition.
 */
public class GoogleChartUtils {

	private static final long serialVersionUID = 8601159246166370784L;

	protected static final Logger LOGGER = Logger
			.getLogger(GoogleChartUtils.class.getName());

	private static final String scheme = System.getProperty("chart.scheme", "https");
	private static final String host = System.getProperty("chart.host", "chart.googleapis.com");
	private static final int port = Integer.getInteger("chart.port", -1);
	private static final String path = "/chart";
	
	
	
	/**
	 * This function returns an ExternalResource with a graphviz PNG from Google Charts.
	 * Google charts makes it easy to convert a DOT graph into a PNG using two GET params.
	 * One is cht=gv:["dot", "neato", "fdp", ...]
	 * the other is ?chl=[dot graph text]
	 * 
	 * @param graphDotText
	 * @param layoutType
	 * @return
	 */
	public static ExternalResource getPNGResource(String graphDotText, String layoutType)
	{
		// The resource carries only the URL, so the image bytes are requested from the chart host
		// by whoever loads that URL.
		String urlString = getURLDotQuery(graphDotText, layoutType, "png");
		
		// The query already ends with chof=png, and this second chof=png is appended after
		// encoding, so it is not escaped.
		urlString += "&chof=png"; // Force google to give us a PNG
		String mimeType = "image/png";
		ExternalResource er = new ExternalResource(urlString, mimeType);
		return er;
	}
	
	
	/**
	 * Given dot text + layout type generate the Google Charts URL request string   
	 * 
	 * @param graphDotText
	 * @param layoutType
	 * @param outputType
	 * @return
	 */
	private static String getURLDotQuery(String graphDotText, String layoutType, String outputType)
	{
		// A null or empty layout type falls back to the dot engine.
		String layout = "";
		if (layoutType == null) 
			layout = "dot";
		else if (layoutType.equals(""))
			layout = "dot";
		else
			layout = layoutType;

		String query = "";
	    query = "cht=gv:" + layout;
	    query += "&chl=" + graphDotText;
	    query += "&chof=" + outputType;
	    String fullURL = urlString(query);
	    return fullURL;
	}
	
	/**
	 * Just creates URL string from query part
	 * 
	 * @param query
	 * @return
	 */
	private static String urlString(String query)
	{
		String result = null;
		try {
			URI uri;
			// The multi-argument URI constructor quotes characters that are illegal in a query,
			// such as spaces, braces and quotes, so raw DOT text can be passed in. Characters
			// legal in a query, such as & and =, are left as they are, and toASCIIString then
			// percent-encodes any non-ASCII characters as UTF-8.
			uri = new URI(scheme, null, host, port, path, query, null);
			// Returns null only if the URI cannot be built from these parts.
			result = uri.toASCIIString();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	    return result;
	}
	
	
	/**
	 * A seperate Google Charts query gets us a JSON list of all the shapes that made up the original PNG.
	 * Particularly useful if you are trying to convert the PNG into something like an SVG image map.
	 * 
	 * @param graphDotText
	 * @param layoutType
	 * @return
	 */
	public static String getGoogleChartJSON(String graphDotText, String layoutType)  {
		
		// With json as the output type the chart service returns the shape list for the layout
		// instead of an image.
		String urlString = getURLDotQuery(graphDotText, layoutType, "json");
		String jsonString = downloadURL(urlString);
		return jsonString;
	}
	
	/**
	 * 
	 * The parsing of the JSON produced by Google Charts is tedious in order to convert
	 * the shape coordinates so they can be used by an HTML image map. 
	 * This function does the JSON parse, builds a new UsemapImage and sets the given
	 * PNG resource on it together with the generated image map. 
	 * 
	 * @param graphDotText
	 * @param layoutType
	 * @param res
	 * @return
	 */
	public static UsemapImage DotGraphToImageMap(String graphDotText, String layoutType, Resource res) 
	{
		String jsonString;
		
		try
		{ 
			jsonString = getGoogleChartJSON(graphDotText, layoutType);
		} catch (Exception e){
			// Only an exception escaping getGoogleChartJSON selects this sample. A response that
			// arrives with unexpected content is parsed as it is.
			jsonString = "{\"chartshape\":[{\"name\":\"CHAIR\",\"type\":\"POLY\",\"coords\":[128,29,126,22,118,15,106,10,91,7,75,5,58,7,43,10,31,15,24,22,21,29,24,37,31,43,43,49,58,52,75,53,91,52,106,49,118,43,126,37]},{\"name\":\"KITCHEN\",\"type\":\"POLY\",\"coords\":[144,125,141,118,131,111,116,106,96,103,75,101,53,103,34,106,18,111,8,118,5,125,8,133,18,139,34,145,53,148,75,149,96,148,116,145,131,139,141,133]},{\"name\":\"unlabeled2\",\"type\":\"POLY\",\"coords\":[77,53,77,88,72,88,72,53]},{\"name\":\"unlabeled3\",\"type\":\"POLY\",\"coords\":[71,49,79,49,71,57,79,57]},{\"name\":\"unlabeled4\",\"type\":\"POLY\",\"coords\":[71,97,79,97,71,105,79,105]},{\"name\":\"BATHTUB\",\"type\":\"POLY\",\"coords\":[328,29,324,22,314,15,298,10,277,7,255,5,232,7,212,10,195,15,185,22,181,29,185,37,195,43,212,49,232,52,255,53,277,52,298,49,314,43,324,37]},{\"name\":\"BATHROOM\",\"type\":\"POLY\",\"coords\":[342,125,338,118,326,111,306,106,282,103,255,101,228,103,203,106,184,111,171,118,167,125,171,133,184,139,203,145,228,148,255,149,282,148,306,145,326,139,338,133]},{\"name\":\"unlabeled7\",\"type\":\"POLY\",\"coords\":[257,53,257,88,252,88,252,53]},{\"name\":\"unlabeled8\",\"type\":\"POLY\",\"coords\":[251,49,259,49,251,57,259,57]},{\"name\":\"unlabeled9\",\"type\":\"POLY\",\"coords\":[251,97,259,97,251,105,259,105]},{\"name\":\"LAMP\",\"type\":\"POLY\",\"coords\":[588,29,585,22,578,15,568,10,554,7,539,5,523,7,510,10,499,15,492,22,489,29,492,37,499,43,510,49,523,52,539,53,554,52,568,49,578,43,585,37]},{\"name\":\"BEDROOM\",\"type\":\"POLY\",\"coords\":[524,125,520,118,508,111,491,106,469,103,444,101,419,103,397,106,380,111,368,118,364,125,368,133,380,139,397,145,419,148,444,149,469,148,491,145,508,139,520,133]},{\"name\":\"unlabeled12\",\"type\":\"POLY\",\"coords\":[519,53,478,95,474,91,515,49]},{\"name\":\"unlabeled13\",\"type\":\"POLY\",\"coords\":[513,47,521,47,513,55,521,55]},{\"name\":\"unlabeled14\",\"type\":\"POLY\",\"coords\":[463,99,471,99,463,107,471,107]},{\"name\":\"LIVING_ROOM\",\"type\":\"POLY\",\"coords\":[769,125,764,118,749,111,727,106,698,103,667,101,635,103,607,106,584,111,570,118,565,125,570,133,584,139,607,145,635,148,667,149,698,148,727,145,749,139,764,133]},{\"name\":\"unlabeled16\",\"type\":\"POLY\",\"coords\":[567,47,627,93,624,97,564,51]},{\"name\":\"unlabeled17\",\"type\":\"POLY\",\"coords\":[561,45,569,45,561,53,569,53]},{\"name\":\"unlabeled18\",\"type\":\"POLY\",\"coords\":[632,99,640,99,632,107,640,107]},{\"name\":\"BED\",\"type\":\"POLY\",\"coords\":[465,29,463,22,457,15,448,10,437,7,424,5,411,7,400,10,391,15,385,22,383,29,385,37,391,43,400,49,411,52,424,53,437,52,448,49,457,43,463,37]},{\"name\":\"unlabeled20\",\"type\":\"POLY\",\"coords\":[432,53,439,87,433,89,427,54]},{\"name\":\"unlabeled21\",\"type\":\"POLY\",\"coords\":[425,49,433,49,425,57,433,57]},{\"name\":\"unlabeled22\",\"type\":\"POLY\",\"coords\":[435,97,443,97,435,105,443,105]},{\"name\":\"TABLE\",\"type\":\"POLY\",\"coords\":[721,29,719,22,711,15,699,10,684,7,667,5,650,7,635,10,623,15,615,22,612,29,615,37,623,43,635,49,650,52,667,53,684,52,699,49,711,43,719,37]},{\"name\":\"unlabeled24\",\"type\":\"POLY\",\"coords\":[669,53,669,88,664,88,664,53]},{\"name\":\"unlabeled25\",\"type\":\"POLY\",\"coords\":[663,49,671,49,663,57,671,57]},{\"name\":\"unlabeled26\",\"type\":\"POLY\",\"coords\":[663,97,671,97,663,105,671,105]},{\"name\":\"DESK\",\"type\":\"POLY\",\"coords\":[844,29,841,22,834,15,824,10,810,7,795,5,779,7,766,10,755,15,748,22,745,29,748,37,755,43,766,49,779,52,795,53,810,52,824,49,834,43,841,37]},{\"name\":\"unlabeled28\",\"type\":\"POLY\",\"coords\":[770,51,710,97,706,93,766,47]},{\"name\":\"unlabeled29\",\"type\":\"POLY\",\"coords\":[764,45,772,45,764,53,772,53]},{\"name\":\"unlabeled30\",\"type\":\"POLY\",\"coords\":[693,99,701,99,693,107,701,107]}]}";
		}

		// The span from the first '[' to the last ']' is the shape array inside the chartshape
		// object. If the text holds no '[' or ']', substring throws
		// StringIndexOutOfBoundsException.
		int first = jsonString.indexOf("[");
		int last = jsonString.lastIndexOf("]");
		String justJson = jsonString.substring(first, last + 1);

		JSONTokener jt = new JSONTokener(justJson);
		JSONArray ja = null;
		
		
		try {
			ja = new JSONArray(jt);
			
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		
		UsemapImage m = new UsemapImage();
		
		
		// Each shape becomes one area element inside this map, in the order the service listed
		// them.
		String mapString = "<map name='ID_HERE'>\n";
		for (int i = 0; i < ja.length(); i++ )
		{
			JSONObject j = null;
			try {
				j = ja.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String areaName = "";
			String shape = "";
			String coords = "";
			try {
				areaName = (String)  j.get("name");
				shape = (String)     j.get("type");
				coords = ((JSONArray) j.get("coords")).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// JSONArray.toString gives "[77,53,77,88]", and dropping the first and last characters
			// leaves "77,53,77,88", the comma list an HTML area coords attribute takes.
			coords = coords.substring(1, coords.length()-1); // strip [ ]'s

			String attrName = escapeHtmlAttribute(areaName);
			// The shape name is used for name, title and id, and each value is escaped once before
			// it goes inside single quotes.
			String newLine = "<area name='"+ attrName +"' shape='"+ escapeHtmlAttribute(shape) +"' coords='"+ escapeHtmlAttribute(coords)  +"' href='#'  title='"+  attrName +"'   id='"+ attrName +"'  style='normal'>\n";
			mapString += newLine;
		}
		mapString += "</map>";
		// The image is set to fill its container.
		m.setSizeFull();

		m.setUsemapImage(res, mapString);
		return m;
		
		
	}
	
	/**
	 * Encodes plain text for use inside a quoted HTML attribute value.
	 * 
	 * @param text
	 * @return
	 */
	private static String escapeHtmlAttribute(String text)
	{
		// A null value becomes an empty attribute rather than the text "null".
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			// Each character is handled once, so an existing "&amp;" in the input becomes
			// "&amp;amp;".
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Creates a string JSON object that OFC can use. 
	 * 
	 * @param graphDotText
	 * @param layoutType
	 * @return
	 */
	public static String DotGraphToOfcJson(String graphDotText, String layoutType)
	{
		String jsonString;
		
		try
		{ 
			jsonString = getGoogleChartJSON(graphDotText, layoutType);
		} catch (Exception e){
			// Only an exception escaping getGoogleChartJSON selects this sample.
			jsonString = "{\"chartshape\":[{\"name\":\"CHAIR\",\"type\":\"POLY\",\"coords\":[128,29,126,22,118,15,106,10,91,7,75,5,58,7,43,10,31,15,24,22,21,29,24,37,31,43,43,49,58,52,75,53,91,52,106,49,118,43,126,37]},{\"name\":\"KITCHEN\",\"type\":\"POLY\",\"coords\":[144,125,141,118,131,111,116,106,96,103,75,101,53,103,34,106,18,111,8,118,5,125,8,133,18,139,34,145,53,148,75,149,96,148,116,145,131,139,141,133]},{\"name\":\"unlabeled2\",\"type\":\"POLY\",\"coords\":[77,53,77,88,72,88,72,53]},{\"name\":\"unlabeled3\",\"type\":\"POLY\",\"coords\":[71,49,79,49,71,57,79,57]},{\"name\":\"unlabeled4\",\"type\":\"POLY\",\"coords\":[71,97,79,97,71,105,79,105]},{\"name\":\"BATHTUB\",\"type\":\"POLY\",\"coords\":[328,29,324,22,314,15,298,10,277,7,255,5,232,7,212,10,195,15,185,22,181,29,185,37,195,43,212,49,232,52,255,53,277,52,298,49,314,43,324,37]},{\"name\":\"BATHROOM\",\"type\":\"POLY\",\"coords\":[342,125,338,118,326,111,306,106,282,103,255,101,228,103,203,106,184,111,171,118,167,125,171,133,184,139,203,145,228,148,255,149,282,148,306,145,326,139,338,133]},{\"name\":\"unlabeled7\",\"type\":\"POLY\",\"coords\":[257,53,257,88,252,88,252,53]},{\"name\":\"unlabeled8\",\"type\":\"POLY\",\"coords\":[251,49,259,49,251,57,259,57]},{\"name\":\"unlabeled9\",\"type\":\"POLY\",\"coords\":[251,97,259,97,251,105,259,105]},{\"name\":\"LAMP\",\"type\":\"POLY\",\"coords\":[588,29,585,22,578,15,568,10,554,7,539,5,523,7,510,10,499,15,492,22,489,29,492,37,499,43,510,49,523,52,539,53,554,52,568,49,578,43,585,37]},{\"name\":\"BEDROOM\",\"type\":\"POLY\",\"coords\":[524,125,520,118,508,111,491,106,469,103,444,101,419,103,397,106,380,111,368,118,364,125,368,133,380,139,397,145,419,148,444,149,469,148,491,145,508,139,520,133]},{\"name\":\"unlabeled12\",\"type\":\"POLY\",\"coords\":[519,53,478,95,474,91,515,49]},{\"name\":\"unlabeled13\",\"type\":\"POLY\",\"coords\":[513,47,521,47,513,55,521,55]},{\"name\":\"unlabeled14\",\"type\":\"POLY\",\"coords\":[463,99,471,99,463,107,471,107]},{\"name\":\"LIVING_ROOM\",\"type\":\"POLY\",\"coords\":[769,125,764,118,749,111,727,106,698,103,667,101,635,103,607,106,584,111,570,118,565,125,570,133,584,139,607,145,635,148,667,149,698,148,727,145,749,139,764,133]},{\"name\":\"unlabeled16\",\"type\":\"POLY\",\"coords\":[567,47,627,93,624,97,564,51]},{\"name\":\"unlabeled17\",\"type\":\"POLY\",\"coords\":[561,45,569,45,561,53,569,53]},{\"name\":\"unlabeled18\",\"type\":\"POLY\",\"coords\":[632,99,640,99,632,107,640,107]},{\"name\":\"BED\",\"type\":\"POLY\",\"coords\":[465,29,463,22,457,15,448,10,437,7,424,5,411,7,400,10,391,15,385,22,383,29,385,37,391,43,400,49,411,52,424,53,437,52,448,49,457,43,463,37]},{\"name\":\"unlabeled20\",\"type\":\"POLY\",\"coords\":[432,53,439,87,433,89,427,54]},{\"name\":\"unlabeled21\",\"type\":\"POLY\",\"coords\":[425,49,433,49,425,57,433,57]},{\"name\":\"unlabeled22\",\"type\":\"POLY\",\"coords\":[435,97,443,97,435,105,443,105]},{\"name\":\"TABLE\",\"type\":\"POLY\",\"coords\":[721,29,719,22,711,15,699,10,684,7,667,5,650,7,635,10,623,15,615,22,612,29,615,37,623,43,635,49,650,52,667,53,684,52,699,49,711,43,719,37]},{\"name\":\"unlabeled24\",\"type\":\"POLY\",\"coords\":[669,53,669,88,664,88,664,53]},{\"name\":\"unlabeled25\",\"type\":\"POLY\",\"coords\":[663,49,671,49,663,57,671,57]},{\"name\":\"unlabeled26\",\"type\":\"POLY\",\"coords\":[663,97,671,97,663,105,671,105]},{\"name\":\"DESK\",\"type\":\"POLY\",\"coords\":[844,29,841,22,834,15,824,10,810,7,795,5,779,7,766,10,755,15,748,22,745,29,748,37,755,43,766,49,779,52,795,53,810,52,824,49,834,43,841,37]},{\"name\":\"unlabeled28\",\"type\":\"POLY\",\"coords\":[770,51,710,97,706,93,766,47]},{\"name\":\"unlabeled29\",\"type\":\"POLY\",\"coords\":[764,45,772,45,764,53,772,53]},{\"name\":\"unlabeled30\",\"type\":\"POLY\",\"coords\":[693,99,701,99,693,107,701,107]}]}";
		}
		
		// The span from the first '[' to the last ']' is the shape array. Without either bracket,
		// substring throws.
		int first = jsonString.indexOf("[");
		int last = jsonString.lastIndexOf("]");
		String justJson = jsonString.substring(first, last + 1);
				
		JSONTokener jt = new JSONTokener(justJson);
		JSONArray ja = null;
		
		try {
			ja = new JSONArray(jt);
		} catch (JSONException e) {
			e.printStackTrace();	
		}
		
		// The OFC document is built by string concatenation, with one "shape" element per chart
		// shape followed by title and axis settings.
		String ofcJson = "{ \"elements\" : [ ";
		
		int numObjects = ja.length();
		int maxX = 0;
		int maxY = 0;
		
		for (int i = 0; i < numObjects; i++ )
		{
			JSONObject jsonObj = null;
			try {
				jsonObj = ja.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String element = "";
			JSONArray coords = null;
			try {
				coords = (JSONArray)  jsonObj.get("coords");
				String areaName = (String) jsonObj.get("name");
				int len = coords.length();
		    
				// An odd count is only logged, and the pairing loop below still runs.
				if (len % 2 != 0)
					LOGGER.warning("The coordinates should always come in pairs.");
			    
				element = "{ \"colour\" : \"#000000\", \"type\" : \"shape\", \"tip\" : \""+ areaName +"\", \"top\" : \""+ areaName +"\", \"values\" : [ ";
			    // Flat coords become point objects two at a time, so [77,53,77,88] gives
			    // {x:77,y:53} and {x:77,y:88}.
			    for ( int j = 0; j < len; j += 2) {
			    	int x = coords.getInt(j);
			    	int y = coords.getInt(j+1);
			    	// The largest x and y seen across all shapes set the axis maxima, and both
			    	// minima are fixed at 0. For the sample data this gives maxX 844 and maxY 149.
			    	if (x > maxX)
			    		maxX = x;
			    	if (y > maxY)
			    		maxY = y;
			    	String xy = " { \"x\" : "+ coords.get(j) +", \"y\" : "+ coords.get(j+1) +" }";
			    	// A comma follows every pair but the last. With len 4, j=0 gets one and j=2
			    	// does not.
			    	if (j < (len-2))
			    		xy += ",";
			    	element += xy;
			    }
			    element += " ] } ";
			    // Elements are separated by ", ", with none after the last, so the array stays
			    // valid JSON.
			    if (i < numObjects - 1)
			    	element += ", ";
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			ofcJson += element;
		}
		ofcJson += "]," +  
				  "   \"title\" : { \"style\" : \"{font-size: 14px; colour: #000000; text-align: center;}\", \"text\" : \"\" }," + 
				  " \"x_axis\" : { \"max\" : "+ maxX  +", \"min\" : 0, \"colour\" : \"#000000\", \"stroke\" : \"0\", \"tick_length\" : \"0\" }," +  
				  " \"y_axis\" : { \"max\" : "+ maxY  +",  \"min\" : 0, \"offset\" : true, \"colour\" : \"#000000\", \"stroke\" : \"0\", \"tick_length\" : \"0\" } }"; 
		
		System.out.println(ofcJson);
		return ofcJson;
	}
	

	
	
	/**
	 * Just returns everything from the input URL as a string
	 * 
	 * @param theURL
	 * @return
	 */
	public static String downloadURL(String theURL) {
		// An empty string is returned when the URL is malformed.
		HTTPResponse resp = null;
		
		String s = "";
		
		try {
			URL u = new URL(theURL);
			URLFetchService ufs = URLFetchServiceFactory.getURLFetchService();
			// Redirects are followed and the certificate is checked. allowTruncate makes an
			// oversized response come back cut short instead of raising an error.
			FetchOptions options = FetchOptions.Builder.followRedirects();
			options.allowTruncate();
			options.validateCertificate();
			HTTPRequest request = new HTTPRequest(u, HTTPMethod.GET, options);
			// A failed fetch is only printed and leaves resp null.
			try {
				resp = ufs.fetch(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		    // The bytes are decoded with the platform default charset.
		    s = new String(resp.getContent());
        } catch (MalformedURLException e) {
		    e.printStackTrace();
		}
		
		return s;
	}
	
}
