/*
 * Sends one HTTP GET or POST built from a base URL plus collected name/value parameters and
 * headers, and records status, reason phrase and body in fields. execute builds the request: a
 * query string for GET, a SOAP envelope from generatePostString for POST. It then sends the
 * request through executeSSLRequest or executeRequest, chosen by the URL scheme. Both paths set
 * the status fields before checking for 200 and then read the body with the static
 * convertStreamToString. Timeout, parameters and headers must be set before execute, because they
 * are read only while the request and its client are built.
 */
package com.solledex.MSA.util;

import com.solledex.MSA.exception.WebException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Wraps one HTTP call and keeps its outcome: after execute, getResponse, getResponseCode and
 * getErrorMessage report the last request. Each execute shuts down the previous httpClient and
 * builds a fresh one.
 */
public class WebServiceClient {

	/**
	 * Selects the branch in execute: GET puts the parameters in the query string, POST puts them
	 * in the SOAP body.
	 */
	public enum RequestMethod
	{
		GET,
		POST
	}

	private String url;

	/**
	 * Kept in insertion order; duplicate names are all sent, for GET and POST alike.
	 */
	private ArrayList <NameValuePair> params;
	/**
	 * Added to every request in insertion order; adding a name twice sends two headers rather than
	 * replacing the first.
	 */
	private ArrayList<NameValuePair>	headers;
	
	/**
	 * Null before the first request and after close; it owns the connection manager that close
	 * shuts down.
	 */
	private HttpClient 				httpClient = null;

	/**
	 * Milliseconds, used for both the connect and the socket-read timeout, and read only when a
	 * client is built for a request.
	 */
	private int              TimeOut=30000;

	/**
	 * Keeps its previous value when a request fails or the reply has no entity.
	 */
	private String     response;
	private String     message;
	/**
	 * Stays 0 until a status line has been read.
	 */
	private int        responseCode;
	
	/**
	 * Name of the root element inside the SOAP body, written as both its opening and its closing
	 * tag.
	 */
	private String     soapMethod;
	private static final String  NAMESPACE   = "http://solledex.com/";    
	/**
	 * Ends with "<" so generatePostString can append the method name directly as the opening tag.
	 */
	private static final String  SOAP_START  = "<?xml version=\"1.0\"?>\n"
             + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" 
             +   " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
             + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" 
             + "<soap:Body>\n<"; 
	/**
	 * Starts with ">" to finish the closing tag that generatePostString begins with "</" plus the
	 * method name.
	 */
	private static final String  SOAP_END    = ">\n</soap:Body>\n</soap:Envelope>\n";


	/**
	 * The URL is not checked here; a malformed one fails only in execute, where new URL throws
	 * MalformedURLException, an IOException.
	 */
	public WebServiceClient(String url,String soapMethod)
	{
		this.url = url;		
		this.soapMethod = soapMethod;
		
		params 	= new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();
	}
	
	public void addParameter(String name, String value)
	{
		params.add(new BasicNameValuePair(name, value));
	}

	public void addHeader(String name, String value)
	{
		headers.add(new BasicNameValuePair(name, value));
	}

	public void setTimeOut(int lTimeOutInMilliSeconds)
	{
		this.TimeOut = lTimeOutInMilliSeconds;
	}	

	public void execute(RequestMethod method) throws WebException, IOException
	{
		switch (method) {
		case GET:
		{
			//add parameters
			StringBuffer combinedParams = new StringBuffer();
			if(!params.isEmpty()){
				combinedParams.append('?');
				for(NameValuePair p : params)
				{
					String paramString = p.getName()+"="+URLEncoder.encode(p.getValue(),"UTF-8");
					// Only the first parameter finds just "?" in the buffer (length 1), so it gets
					// no "&"; e.g. a=1 and b="x y" give "?a=1&b=x+y". Only values are encoded, as
					// UTF-8; names go in as they are.
					if(combinedParams.length() > 1)
					{
						combinedParams.append("&");
						combinedParams.append(paramString);
					}
					else
					{
						combinedParams.append(paramString);
					}
				}
			}
			// The query is appended directly, so the base url must not already carry its own "?"
			// part.
			HttpGet request = new HttpGet(url+combinedParams.toString());
			
			//parse url to check the protocol
			URL getUrl = new URL(url+combinedParams.toString());
			
			
			//add headers
			for(NameValuePair h : headers)
			{
				request.addHeader(h.getName(), h.getValue());
			}
			
			// The lower-casing makes the match case-insensitive; any other scheme fails both
			// tests, nothing is sent, and the getters keep the previous call's results.
			if (getUrl.getProtocol().toLowerCase().equals("https")) {	
				executeSSLRequest(request);
			} else if (getUrl.getProtocol().toLowerCase().equals("http")) {	
				executeRequest(request);
			}
			break;
		}
		case POST:
		{
			HttpPost request = new HttpPost(url);
			
			//parse url to check the protocol
			URL postUrl = new URL(url);
	
			//add headers
			for(NameValuePair h : headers)
			{
				request.addHeader(h.getName(), h.getValue());
			}
	
			String requestString = generatePostString();
			if(requestString != null){
				// generatePostString always returns a string, so the body is the SOAP envelope,
				// sent as UTF-8 XML.
				StringEntity entity = new StringEntity(requestString, HTTP.UTF_8);
				// Replaces the content type the entity would otherwise carry, so the server sees
				// text/xml.
				entity.setContentType("text/xml; charset=utf-8");
				request.setEntity(entity);
			}else{
				//add parameters
				if(!params.isEmpty())
					request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			}
			
			if (postUrl.getProtocol().toLowerCase().equals("https")) {	
				executeSSLRequest(request);
			} else if (postUrl.getProtocol().toLowerCase().equals("http")) {	
				executeRequest(request);
			}
			break;
		}
		default:
			break;
		}
	}
    
    /**
     * The registry maps http to port 80 and https to port 443 with the default SSL socket factory,
     * and TimeOut is applied to connect and read. If any step throws, a DefaultHttpClient with
     * default parameters and no custom timeout is returned instead, so the result is never null.
     */
    public HttpClient getNewHttpClient() {
        HttpClient myHttpClient = null;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            HttpConnectionParams.setConnectionTimeout(params, TimeOut);
            HttpConnectionParams.setSoTimeout(params, TimeOut);
            
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            myHttpClient = new DefaultHttpClient(ccm, params);
        	
        } catch (Exception e) {
        	myHttpClient = new DefaultHttpClient();
        }
        
        return myHttpClient;
    }
	
	/**
	 * Joins the lines with no separator, so line breaks are lost, and stores the text as the
	 * current response. The request paths shown here use the InputStream overload instead.
	 */
	public String convertStreamToString(HttpURLConnection connection) throws IOException {

		InputStream instream = connection.getInputStream();
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
		StringBuilder sb = new StringBuilder();

		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		
		instream.close();
		response = sb.toString();
		
		return response;
	}
		
	/**
	 * Used for https URLs. A WebException for a non-200 reply is not caught here, so this client
	 * stays open until close or the next execute.
	 */
	private void executeSSLRequest(HttpUriRequest request) throws IOException, WebException {
		close();
		httpClient = getNewHttpClient();
		HttpResponse httpResponse;
		
		try {
			httpResponse = httpClient.execute(request);
			
			if(httpResponse == null) throw new WebException("Server had no response!");
	
			responseCode = httpResponse.getStatusLine().getStatusCode();
			
			message = httpResponse.getStatusLine().getReasonPhrase();
			if(responseCode != HttpStatus.SC_OK){
				throw new WebException("ResponseCode="+responseCode+" "+message);
			}
			
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
		
				InputStream is = entity.getContent();
				response = convertStreamToString(is);
				is.close();
			}
		} catch (ClientProtocolException e) {
			// On a protocol or I/O failure the new client is shut down before the exception is
			// passed on.
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			throw e;
		}	
	}
	

	/**
	 * Used for http URLs; the client gets only the two timeouts, without the HTTP/1.1 and UTF-8
	 * settings of the https path.
	 */
	private void executeRequest(HttpUriRequest request)  throws WebException, IOException {

		HttpParams httpParameters = new BasicHttpParams();

		//Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, TimeOut);

		//Set the default socket timeout (SO_TIMEOUT)
		//in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, TimeOut);
		
		close();
		httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse httpResponse;
		try 
		{
			httpResponse = httpClient.execute(request);

			if(httpResponse == null) throw new WebException("Server had no response!");

			responseCode = httpResponse.getStatusLine().getStatusCode();
			
			message = httpResponse.getStatusLine().getReasonPhrase();
			if(responseCode != HttpStatus.SC_OK){
				throw new WebException("ResponseCode="+responseCode+" "+message);
			}

			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				
				// The helper closes the entity stream in its finally block.
				response = convertStreamToString(is);
				System.gc();
			}
		} 
		catch (ClientProtocolException e)  {
			httpClient.getConnectionManager().shutdown();  
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();  
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Appends "\n" after every line, so non-empty text always ends with a newline. Bytes are
	 * decoded with the platform default charset. A read error is printed and thrown, so a cut-off
	 * answer is never taken for a whole one. The stream is closed in every case.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader reader = new BufferedReader(isr);
		StringBuffer sb = new StringBuffer();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line+"\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				is.close();
				isr.close();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return sb.toString();
	}
	
	/**
	 * E.g. soapMethod "GetItem" and one parameter id=5 give SOAP_START, then "GetItem xmlns=" with
	 * NAMESPACE, then "<id>5</id>", then "</GetItem" and SOAP_END. Values pass through
	 * ToolKit.encodeXmlAttribute; names are written unchanged, so each must already be a valid
	 * element name.
	 */
	private String generatePostString(){
		
		StringBuffer requestStringBuf = new StringBuffer();
		requestStringBuf.append(SOAP_START);
		requestStringBuf.append(soapMethod + " xmlns=\""); 
		requestStringBuf.append(NAMESPACE + "\">\n"); 
		for(NameValuePair parm : this.params)
		{
			requestStringBuf.append("<" + parm.getName() ); 
			requestStringBuf.append(">" + ToolKit.encodeXmlAttribute(parm.getValue()) ); 
			requestStringBuf.append("</" + parm.getName() ); 
			requestStringBuf.append(">\n"); 
		}
		requestStringBuf.append("</");
		requestStringBuf.append(soapMethod);
		requestStringBuf.append(SOAP_END);
		
		return requestStringBuf.toString();
	}
	
	/**
	 * Does nothing when there is no client, so repeated calls are harmless; both request paths
	 * call it before building their own client.
	 */
	public void close(){
		if(httpClient!=null){
			httpClient.getConnectionManager().shutdown();
			httpClient=null;
		}
	}
	
	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return message;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
