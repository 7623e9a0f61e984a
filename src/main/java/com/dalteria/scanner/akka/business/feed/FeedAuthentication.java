package com.dalteria.scanner.akka.business.feed;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.feed.FeedToIndex;
import com.dalteria.scanner.http.GroupAbleAuthenticator;
import com.dalteria.scanner.http.GroupAuthenticator;
import com.dalteria.scanner.http.URLUtility;
import com.dalteria.util.Helper;
import com.dalteria.util.URLUTF8Encoder;

import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Authentication module for feed and Url
 *
 */
public class FeedAuthentication {
	
	private SBLogger errorLogger = null; // variable to access error logger class.
	
	private SBLogger logger=null; // variable to access logger class.
	
	private SimpleHttpConnectionManager connectionManager; // connection manager
	
	private HostConfiguration hostConfiguration; // host configuration
	
	private com.dalteria.index.Collection collection; //variable to access collection class.

/**
 * Feed Authentication constructor
 * @param collection the collection whose scanner settings are used
 */
    public FeedAuthentication(com.dalteria.index.Collection collection){
    	this.collection=collection;	// assigned passed collection object to a class level variable
    	errorLogger = LogManager.getLogger(strings[0]);	// get instance of error logger
    	logger = LogManager.getLogger(strings[19]);	// get instance of logger
    	String proxy = collection.getScannerSettings().getProperty(strings[5]);
    	String proxyuser = collection.getScannerSettings().getProperty(strings[16]);
    	String proxyPwd = collection.getScannerSettings().getProperty(strings[14]);
    	try{
 		if(!proxy.equals("")){	// if proxy contains value
     		URL proxyUrl = new URL(proxy);	// convert proxy string to a URL
     		int port = proxyUrl.getPort();	// get port value
     		if(port == -1){
     			port = 80;
     		}
         	hostConfiguration = new HostConfiguration();	// create instance of host configuration
         	hostConfiguration.setProxy(proxyUrl.getHost(), port);	// set proxy details
     	}
     	
		 }catch (MalformedURLException e) {
			 logger.errorWithClassInfo("", e, false, FeedAuthentication.class);	
		 }
    	 connectionManager = new SimpleHttpConnectionManager();	// create instance of simple http connection manager to avoid creating separate objects for each request.
    	 GroupAuthenticator ga=new GroupAuthenticator();	// create instance of group authenticator
    	 Authenticator.setDefault(ga);	// Set the GroupAuthenticator to the default Authenticator class
    	
    }
    
    /**
     * Checks if a feed/url requires authentication and does an http get or post request accordingly.
     * @param index the feed to authenticate
     * @return the same index, with its http state set when authentication succeeded
     */
    public FeedToIndex authenticate(FeedToIndex index) {
        String feed = index.getAuthenticationURL();	// contains feed/url

     	boolean Autenticated = false; // Authenticated
     	int responseCode = 0; //responseCode

     	Properties scannerSettings = collection.getScannerSettings();
  		String user = scannerSettings.getProperty(strings[6]);
  		String password = scannerSettings.getProperty(strings[17]);
  		String tokenHeader = scannerSettings.getProperty(strings[13]);
  		String requestedWithHeader = scannerSettings.getProperty(strings[2]);
  		String usernameParameterName = scannerSettings.getProperty(strings[1]);
  		String usernameParameterValue = scannerSettings.getProperty(strings[11]);
  		String passwordParameterName = scannerSettings.getProperty(strings[21]);
  		String passwordParameterValue = scannerSettings.getProperty(strings[3]);
  		String token1ParameterName = scannerSettings.getProperty(strings[24]);
  		String token1ParameterValue = scannerSettings.getProperty(strings[18]);
  		String token2ParameterName = scannerSettings.getProperty(strings[8]);
  		String token2ParameterValue = scannerSettings.getProperty(strings[4]);

  		String proxy = scannerSettings.getProperty(strings[5]);
     	String proxyuser = scannerSettings.getProperty(strings[16]);
     	String proxyPwd = scannerSettings.getProperty(strings[14]);

     	Helper.setHTTPSProtocol(); // set protocol https 

     	HttpClient client = new HttpClient(connectionManager);	// create http client 

  		client.setTimeout(CollectionManager.data_timeout);	// set data timeout
  		client.setConnectionTimeout(CollectionManager.connection_timeout);	// set connection timeout
  		client.getState().setAuthenticationPreemptive(true);	// enable preemptive authentication
  		try {
     		if(!user.equals("")) { // if user is not empty for http authentication
          		if(!password.equals("")) { // if password is not empty for http authentication

         			try {	// set the user name and password to client parameter.
	         			client.getState().setCredentials(null, new UsernamePasswordCredentials(user, password));
	         			GroupAuthenticator.register(new GroupAbleAuthenticator(user, new String(password).toCharArray(), new URL(feed)));
         			} catch(MalformedURLException e) {
         				logger.errorWithClassInfo("", e, false, FeedAuthentication.class);	
         			}

          		}
         	}
     		
     		if(!proxy.equals("")){ // if proxy is not empty 
         		if(!proxyuser.equals("") || !proxyPwd.equals("")){ // if proxy user or proxy password is not empty 
         			URL proxyURL = null;
           			try {	// convert to URL
        				proxyURL = new URL(proxy);
	         			UsernamePasswordCredentials upc = new UsernamePasswordCredentials(proxyuser,proxyPwd);	// create user and password
	        			client.getState().setProxyCredentials(null, proxyURL.getHost(), upc); // set the username/password to client proxy parameter
	        			GroupAuthenticator.register(new GroupAbleAuthenticator(proxyuser, new String(proxyPwd).toCharArray(), new URL(proxy)));	// create proxy authentication
           			} catch(MalformedURLException e) {
           				logger.errorWithClassInfo("", e, false, FeedAuthentication.class);	
           			}
         		}
     		}
     		
     		String authenticationMethod = scannerSettings.getProperty(strings[20]); // get authentication method
     		if(authenticationMethod.equals(strings[23])) {	// send the parameters as a query string

     			StringBuffer parameters = new StringBuffer();	// add feed authentication parameter to Stringbuffer
     			
     			if(!usernameParameterName.equals("")) parameters.append(usernameParameterName).append("").append(usernameParameterValue);
     			if(!passwordParameterName.equals("")) parameters.append("").append(passwordParameterName).append("").append(passwordParameterValue);
     			if(!token1ParameterName.equals("")) parameters.append("").append(token1ParameterName).append("").append(token1ParameterValue);
     			if(!token2ParameterName.equals("")) parameters.append("").append(token2ParameterName).append("").append(token2ParameterValue);
     			
     			String queryString = URLUTF8Encoder.encode(parameters.toString());	// encode the query string
     			GetMethod getRequest = new GetMethod(feed);	// create get method for feed	

     			getRequest.setQueryString(queryString);	// set query 
     			getRequest.addRequestHeader(strings[10], tokenHeader);	// set header
     			getRequest.addRequestHeader(strings[12], requestedWithHeader);	// set header
     			getRequest.setFollowRedirects(true);	// set follow redirect
     			if(hostConfiguration != null){	// if proxy configuration is not empty

      				URL feedUrl = new URL(feed);
       				int port = feedUrl.getPort();
       				if(port == -1){
       					port = 80;
       				}
         			hostConfiguration.setHost(feedUrl.getHost(), port);
         			responseCode = client.executeMethod(hostConfiguration, getRequest);
	         		
     			}else{
	    			responseCode = client.executeMethod(getRequest);	// return the http response code
     			}
     			if(responseCode == HttpStatus.SC_OK) {	// response code is equal to 200
     				Autenticated = true;
     				index.setHttpState(client.getState());	// store the http state in the index
     			}else {	// response code is not equal to 200
 					errorLogger.error(collection.getName()+ strings[26] + feed+ strings[9] + responseCode); 	// write to error log
 					logger.error(collection.getName()+ strings[26] + feed+ strings[9] + responseCode);	// write to error and event log
 					logger.error(getRequest.getResponseBodyAsString()); 
				}
     			getRequest.releaseConnection(); 	// release the get connection
     			
     		}else {	// send the parameters in a post request
     			PostMethod postRequest = new PostMethod(feed);	// create post method for feed
 				logger.info(collection.getName()+ strings[22] + feed);
     			if(!usernameParameterName.equals("")) postRequest.addParameter(new NameValuePair(usernameParameterName,usernameParameterValue));
     			if(!passwordParameterName.equals("")) postRequest.addParameter(new NameValuePair(passwordParameterName,passwordParameterValue));
     			if(!token1ParameterName.equals("")) postRequest.addParameter(new NameValuePair(token1ParameterName,token1ParameterValue));
     			if(!token2ParameterName.equals("")) postRequest.addParameter(new NameValuePair(token2ParameterName,token2ParameterValue));

     			postRequest.addRequestHeader(strings[10], tokenHeader);	// set header
     			postRequest.addRequestHeader(strings[12], requestedWithHeader);	// set header
     			postRequest.setFollowRedirects(true);	// set follow redirects
     			postRequest.setDoAuthentication(true);	// set do authentication
     			postRequest.setStrictMode(false);	// set strict mode to false
     			
     			if(hostConfiguration != null){	// if proxy configuration is not empty
     				URL feedUrl = new URL(feed);
     				int port = feedUrl.getPort();
     				if(port == -1){
     					port = 80;
     				}
     				hostConfiguration.setHost(feedUrl.getHost(), port);
     				responseCode = client.executeMethod(hostConfiguration, postRequest);	// execute method hostConfig
     			}else{
	     			responseCode = client.executeMethod(postRequest);	// execute method
     			}
     			
     			Header [] headers = postRequest.getResponseHeaders();
     			
     			for(int h=0; h < headers.length; h++){	// print header
         			logger.info(collection.getName()+ strings[26]+headers[h].getName()+ strings[15]+headers[h].getValue());
     			}
                 logger.info(collection.getName()+strings[25]+responseCode);
                 
                 if(responseCode == HttpStatus.SC_MOVED_TEMPORARILY){
                 	String newLocation = "";
                 	Header headerLocation = postRequest.getResponseHeader(strings[27]);
                 	if(headerLocation != null && headerLocation.getValue() != null) { // if location header has a value
                 		newLocation = headerLocation.getValue();
                 	}
                 	if(!newLocation.equals("")) {
                 		String httpRedirectURL = URLUtility.resolveBase(feed,newLocation);
         				logger.info(collection.getName()+strings[7]+httpRedirectURL); 

                 		postRequest = new PostMethod(httpRedirectURL);	// create post method for redirect URL
             			if(!usernameParameterName.equals("")) postRequest.addParameter(new NameValuePair(usernameParameterName,usernameParameterValue));
             			if(!passwordParameterName.equals("")) postRequest.addParameter(new NameValuePair(passwordParameterName,passwordParameterValue));
             			if(!token1ParameterName.equals("")) postRequest.addParameter(new NameValuePair(token1ParameterName,token1ParameterValue));
             			if(!token2ParameterName.equals("")) postRequest.addParameter(new NameValuePair(token2ParameterName,token2ParameterValue));

             			postRequest.addRequestHeader(strings[10], tokenHeader);	// set header
             			postRequest.addRequestHeader(strings[12], requestedWithHeader);	// set header
             			postRequest.setFollowRedirects(true);
             			postRequest.setStrictMode(false);
             			
             			if(hostConfiguration != null){
             				URL feedUrl = new URL(feed);
             				int port = feedUrl.getPort();
             				if(port == -1){
             					port = 80;
             				}
             				hostConfiguration.setHost(feedUrl.getHost(), port);
                 			responseCode = client.executeMethod(hostConfiguration, postRequest);	// execute method
             			}else{
             				responseCode = client.executeMethod(postRequest);	// execute method
             			}
             			if(responseCode == HttpStatus.SC_OK) {
             				index.setUrlAutenticated(httpRedirectURL);
             				Autenticated = true;
             				index.setHttpState(client.getState()); // set http state
         				} else {
								errorLogger.error(collection.getName()+ strings[26] + feed+ strings[9] + responseCode);	// print error
			         			logger.error(collection.getName()+ strings[26] + feed+ strings[9] + responseCode);	// print in event log
			         			logger.error(postRequest.getResponseBodyAsString());
         				}
                 		
                 	}
                 } else {
						errorLogger.error(collection.getName()+ strings[26] + feed+ strings[9] + responseCode);
			         	logger.error(collection.getName()+ strings[26] + feed+ strings[9] + responseCode);
			         	logger.error(postRequest.getResponseBodyAsString());

              	}
                 postRequest.releaseConnection();
              }
  		} catch(HttpException e) {
  				logger.errorWithClassInfo("", e, false, FeedAuthentication.class);
	         	logger.error(collection.getName() + strings[26] + feed+ strings[15] + e.getMessage()); 		
		} catch(IOException e) {
				logger.errorWithClassInfo("", e, false, FeedAuthentication.class);
	         	logger.error(collection.getName()+ strings[26] + feed+ strings[15] + e.getMessage());	
        }
     	
     	if(Autenticated) index.authenticated(); // mark the index as authenticated
     	return index; // return index object with HTTP state.
    }

	private static final String[] strings;

	static {
		String[] decoded = new String[28];
		int count = 0;
		String packed = "";
		int length = packed.length();
		char chunkLength = '\u0005';
		int position = -1;
		int key = 169;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 218;
					break;

				case 1:
					mask = 187;
					break;

				case 2:
					mask = 206;
					break;

				case 3:
					mask = 119;
					break;

				case 4:
					mask = 185;
					break;

				case 5:
					mask = 184;
					break;

				default:
					mask = 53;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < length) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			// second packed block, decoded with its own key
			packed = "";
			length = packed.length();
			chunkLength = '\u0003';
			position = -1;
			key = 237;
			lastPart = true;
		}
		strings = decoded;
	}
}
