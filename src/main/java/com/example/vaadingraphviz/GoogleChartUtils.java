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

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Logger;

/**
 * Static helpers that turn DOT text into Google Charts graphviz URLs and convert the returned
 * shape JSON into an HTML image map or an OFC chart definition.
 */
public class GoogleChartUtils {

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
		return new ExternalResource(urlString, "image/png");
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
	    try {
	    	// The DOT text is encoded as a parameter value, so an & or + inside it reaches the
	    	// service as written.
	    	query += "&chl=" + URLEncoder.encode(graphDotText, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	    }
	    query += "&chof=" + outputType;
	    return urlString(query);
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
			// The query comes already encoded, so it is appended after the URI is built; the
			// URI constructor would quote its % signs once more.
			uri = new URI(scheme, null, host, port, path, null, null);
			// Returns null only if the URI cannot be built from these parts.
			result = uri.toASCIIString() + "?" + query;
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
		return downloadURL(urlString);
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
		String jsonString = getGoogleChartJSON(graphDotText, layoutType);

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
		String jsonString = getGoogleChartJSON(graphDotText, layoutType);
		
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
			    
				element = "{ \"colour\" : \"#000000\", \"type\" : \"shape\", \"tip\" : "+ JSONObject.quote(areaName) +", \"top\" : "+ JSONObject.quote(areaName) +", \"values\" : [ ";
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
			// A failed fetch is passed on to the caller.
			try {
				resp = ufs.fetch(request);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		    // The bytes are decoded with the platform default charset.
		    s = new String(resp.getContent());
        } catch (MalformedURLException e) {
		    e.printStackTrace();
		}
		
		return s;
	}
	
}
