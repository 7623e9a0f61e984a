/*
 * Fetches the web page that a syndication feed entry links to, picks a parser from the response's
 * content format, and passes the result to the collection as a JSON document. index calls
 * indexFeed, which sets up credentials, the proxy and URL escaping, then runs a GET with at most
 * three attempts and follows Location headers. On a 200 response, handleResponse filters by
 * format, age and size, then calls indexDocument with the body read into a string or saved to a
 * temp file. indexDocument builds the fields and calls collection.addDocument. Settings are read
 * once at construction, and the connection manager, host configuration and loggers are shared by
 * every call.
 */
package com.dalteria.scanner.akka.business.feed;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LanguageManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.aperture.ApertureAutoParser;
import com.dalteria.parser.excel.ExcelDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.parser.pdf.PDFDocumentParser;
import com.dalteria.parser.ppt.PPTDocumentParser;
import com.dalteria.parser.rtf.RTFDocumentParser;
import com.dalteria.parser.text.TextDocumentProcessor;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.parser.word.WordDocumentParser;
import com.dalteria.scanner.akka.to.feed.FeedToIndex;
import com.dalteria.scanner.http.GroupAbleAuthenticator;
import com.dalteria.scanner.http.GroupAuthenticator;
import com.dalteria.util.Helper;
import com.sun.org.apache.regexp.internal.RE;
import com.sun.syndication.feed.synd.SyndEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FeedIndexer {
	
	private Collection collection;
	/**
	 * Set in initialize from a collection setting; when true, indexDocument writes extra info log
	 * lines.
	 */
	private boolean debug=false;
	private Hashtable formatProperties;
	public final static String URI_HEX_ENCODING = "";
	/**
	 * Each indexFeed call builds a new HttpClient over this one manager, so connections are pooled
	 * through a single instance.
	 */
	private SimpleHttpConnectionManager connectionManager;
	/**
	 * Stays null unless the proxy setting parses as a URL. When set, every request goes through
	 * it, and its target host is overwritten before each request.
	 */
	private HostConfiguration hostConfig;
	private int jvm=0;
	private SBLogger infoLogger=null;
    private SBLogger errorLogger=null;
	/**
	 * These seven settings are read once in initialize and later dereferenced without null checks,
	 * so the scanner settings must supply all of them.
	 */
	private String username;
	private String password;
	private String proxyUsername; 
	private String proxyPassword;
	private String proxyUrl;
	private String userAgent;
	private String acceptLanguage;
	/**
	 * Every string constant used below is looked up in this table by index; the table is filled
	 * once by the static initializer.
	 */
	private static final String[] STRINGS;

	static {
		// Both segments write into this one 115-slot array; each call returns the next free slot,
		// which the next call starts from.
		String[] decoded = new String[115];
		int count = 0;
		count = decodeSegment("", 4, 175, decoded, count);
		count = decodeSegment("", 3, 35, decoded, count);
		STRINGS = decoded;
	}

	// Each segment holds chunks; every chunk after the first is preceded by a char giving its length.
	private static int decodeSegment(String data, int firstLength, int key, String[] target, int count) {
		int[] mask = {143, 174, 180, 242, 31, 68, 195};
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = data.substring(pos, pos + length).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				// Each character is XORed with the key combined with one of the seven mask values,
				// cycled by position. Applying the same XOR twice restores the input.
				chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
			}
			target[count++] = new String(chars).intern();
			pos += length;
			// The loop ends only when the position reaches the end of the data. A length character
			// that points past the end makes substring throw StringIndexOutOfBoundsException.
			if (pos >= data.length()) {
				return count;
			}
			length = data.charAt(pos);
			pos++;
		}
	}

	/**
	 * All settings are resolved here through initialize, so changing the collection's settings
	 * later has no effect on this instance.
	 */
	public FeedIndexer(Collection collection, Hashtable formatProperties) {        
		this.collection = collection;
		this.formatProperties = formatProperties;
		initialize();
	}

	private void initialize(){
		jvm = Helper.getJVM();
		infoLogger = LogManager.getLogger(STRINGS[1]);
		errorLogger = LogManager.getLogger(STRINGS[64]);
		// An empty allow-root filter list gets one default entry, so the list is never empty after
		// construction.
		if (collection.getAllowRootFilters().size() ==0) {
			collection.getAllowRootFilters().add(STRINGS[17]);            
		}            
		String debugSetting = collection.getSettings().getProperty(STRINGS[59]);
		// An absent setting falls back to a default. Debug is switched on only when the value
		// equals STRINGS[52].
		if (debugSetting==null)debugSetting=STRINGS[43];
		//print debug to log file
		if (debugSetting.equals(STRINGS[52])) {
			debug=true;
		}
		proxyUrl = collection.getScannerSettings().getProperty(STRINGS[84]);
		// proxyUrl is compared directly, so a missing setting would throw NullPointerException
		// here.
		if(!proxyUrl.equals("")){// proxy set for the collection
			try {
				URL url=new URL(proxyUrl);
				int port = url.getPort();
				// URL.getPort returns -1 when the proxy URL has no explicit port, so such a proxy
				// is reached on port 80.
				if(port==-1)port=80;
				hostConfig = new HostConfiguration();
				hostConfig.setProxy(url.getHost(), port);
			} catch (MalformedURLException e) {
				// A malformed proxy URL leaves hostConfig null, so requests go direct. proxyUrl is
				// still non-empty, though, so indexFeed still sets proxy credentials.
				errorLogger.errorWithClassInfo("", e, false, FeedIndexer.class);
			}
		}		
		connectionManager = new SimpleHttpConnectionManager();
		// This replaces the JVM-wide default java.net Authenticator, which affects every
		// URLConnection in the process, including ones opened by the parsers.
		Authenticator.setDefault(new GroupAuthenticator());
		username = collection.getScannerSettings().getProperty(STRINGS[69]);
		password = collection.getScannerSettings().getProperty(STRINGS[49]);                       
		proxyUsername = collection.getScannerSettings().getProperty(STRINGS[74]); 
		proxyPassword = collection.getScannerSettings().getProperty(STRINGS[58]);
		userAgent = collection.getScannerSettings().getProperty(STRINGS[80]);
		acceptLanguage = collection.getScannerSettings().getProperty(STRINGS[60]);
	}

	/**
	 * Documents are handed to collection.addDocument as soon as they are built, so there is
	 * nothing pending here.
	 */
	public void commit(){
		// nothing to commit
	}

	/**
	 * Returns true whenever indexFeed returns normally, including when the entry was skipped or
	 * failed, because indexFeed logs its own errors.
	 */
	public Object index(FeedToIndex url) {	
		this.indexFeed(url);
		return true;
	}

	private void indexFeed(FeedToIndex feedToIndex) {
		try {
			SyndEntry feedEntry = feedToIndex.getActualFeedToIndex();
			String url = Helper.stripTags(feedEntry.getLink());
			// The timeouts come from static CollectionManager values that all collections share.
			HttpClient client = new HttpClient(connectionManager);            
			client.setTimeout(CollectionManager.data_timeout);
			client.setConnectionTimeout(CollectionManager.connection_timeout); 

			// Credentials are set only when both the username and the password are non-empty.
			if ((!username.equals("")) && (!password.equals(""))) {
				client.getState().setCredentials(null, new UsernamePasswordCredentials(username, password));
				GroupAuthenticator.register(new GroupAbleAuthenticator(username, new String(password).toCharArray(), new URL(url)));
			}
			// A state carried by the feed item replaces the client's state object, so credentials
			// stored in the earlier state no longer belong to the client.
			if(feedToIndex.getHttpState()!=null){
				client.setState(feedToIndex.getHttpState());
			}
			// Proxy credentials are added when a proxy is configured and at least one of the proxy
			// username and password is non-empty.
			if(!proxyUrl.equals("") && (!proxyUsername.equals("") || !proxyPassword.equals(""))){
				URL urlObj = new URL(proxyUrl);
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
				client.getState().setProxyCredentials(null, urlObj.getHost(), credentials);
				GroupAuthenticator.register(new GroupAbleAuthenticator(proxyUsername, new String(proxyPassword).toCharArray(),new URL(proxyUrl)));
			}

			RE rec;
			rec = new RE(STRINGS[98]);
			// URLs that match the STRINGS[98] pattern are used as they are. Others are escaped
			// through commons-httpclient's URI so the GET accepts them.
			if(!rec.match(url)){
				/*
				 * Escape the URI for the get method.
				 */
				URI uri = new URI(url);
				url=uri.getEscapedURI();
			}

			GetMethod get = null;
			int statusCode=-1;
			int retryCount=0;			
			String errorMsg="";
			// Redirects and I/O errors each use up one attempt. For example, three redirects in a
			// row raise retryCount to 3 with statusCode reset to -1, so the loop ends and the else
			// branch below logs status -1.
			while (statusCode == -1 && retryCount <3) {
				try {					
					get = new GetMethod(url);					
					get.addRequestHeader(STRINGS[40], userAgent);
					
					get.addRequestHeader(STRINGS[41],acceptLanguage);	
					
					get.setFollowRedirects(true);
					get.setDoAuthentication(true);
					if(hostConfig==null)
						statusCode = client.executeMethod(get);
					else{
						URL urlObject=new URL(url);
						// The shared hostConfig is pointed at the current URL's host before each
						// proxied request, so the same object is reused across URLs.
						hostConfig.setHost(urlObject.getHost(),urlObject.getPort());
						statusCode = client.executeMethod(hostConfig,get);
					}

					/*handle redirection*/
					if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
						|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY
						|| statusCode == HttpStatus.SC_SEE_OTHER
						|| statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
						// get the location header to find out where to redirect to
						Header locationHeader = get.getResponseHeader(STRINGS[54]);
						// With a Location header, the loop retries at the new address. The link is
						// also written back into the feed entry, because indexDocument reads the
						// final address from feedEntry.getLink().
						if (locationHeader != null) {
							url = locationHeader.getValue();
							statusCode=-1;
							retryCount++;
							feedEntry.setLink(url);
							continue;
						}
						// Without a Location header, the 3xx status stays set, the loop exits, and
						// the status is logged as a non-200 result.
						infoLogger.error(collection.getName() + STRINGS[63] + url + STRINGS[67]);
					}
				} catch (HttpException he) {                    
					// errorMsg is assigned only after this log line, so each log carries the
					// message from the previous attempt.
					infoLogger.error(collection.getName() + STRINGS[63] + url + STRINGS[96] + errorMsg, he);
					errorMsg = he.getMessage();
					retryCount++;
					// Releasing the connection before the next attempt returns it to the
					// single-connection manager.
					get.releaseConnection();
					continue;
				} catch (IOException ie) {
					infoLogger.error(collection.getName() + STRINGS[63] + url + STRINGS[96] + errorMsg, ie);
					retryCount++;
					get.releaseConnection();
					continue;
				}
			}
			// Only a 200 response goes on to handleResponse, with an empty key.
			if (statusCode == HttpStatus.SC_OK) {
				handleResponse(get, "", feedEntry);
			} else {
				infoLogger.error(collection.getName() + STRINGS[63] + url + STRINGS[106] + statusCode);
				get.releaseConnection();	
				// On failure, the authenticator entry for the final URL is removed.
				GroupAuthenticator.remove(new URL(url));
				return;
			}
		} catch (IOException ie) {            
			errorLogger.errorWithClassInfo("", ie, false,FeedIndexer.class);
		} catch (IllegalArgumentException iae) {            
			errorLogger.errorWithClassInfo("", iae, false,FeedIndexer.class);
		}
	}	

	private void handleResponse(HttpMethod get, String key, SyndEntry feedEntry) throws IOException {
		String contentType = "";
		String raw = "";
		String charCode=STRINGS[20];
		long modifiedTime=0;
		Header contentTypeHeader = get.getResponseHeader(STRINGS[10]);
		if (contentTypeHeader != null) {
			contentType = contentTypeHeader.getValue().trim();
		} else {
			infoLogger.info(collection.getName() + STRINGS[30] + feedEntry.getLink() + STRINGS[66]);
		}
		// Content types whose format is not in the collection's format properties skip all the
		// work below and are only logged.
		String format = IndexerHelper.getFormat(contentType);
		if (collection.getFormatProperties().containsKey(format)) {
			TimeZone zone=TimeZone.getTimeZone(STRINGS[93]);
			Calendar calendar=GregorianCalendar.getInstance(zone);
			Date modifiedDate=feedEntry.getPublishedDate();
			// A missing publish date is replaced by the current time, so modifiedTime is set to a
			// non-zero value below.
			if(modifiedDate==null){
				modifiedDate=new Date();
			}
			if(modifiedDate!=null){
				calendar.setTime(modifiedDate);
				int year = calendar.get(Calendar.YEAR);
				// Two-digit years are moved into the 2000s; for example, year 15 becomes 2015.
				if (year < 99)
					year = year + 2000;
				calendar.set(Calendar.YEAR, year);
				modifiedTime=calendar.getTime().getTime();						
				// A value of -1 disables the age check. Otherwise an entry published before now
				// minus pastDays is dropped silently. For example, with 7, an entry published ten
				// days ago returns here.
				int pastDays = Integer.parseInt(collection.getScannerSettings().getProperty(STRINGS[105]));
				if (pastDays != -1) {
					Calendar oldestAllowed=GregorianCalendar.getInstance(zone);
					oldestAllowed.add(Calendar.DATE, -pastDays);
					if (oldestAllowed.after(calendar)) {
						return;
					}
				}
			}
			Header header = get.getResponseHeader(STRINGS[23]);
			long contentLength=0;
			/* Check the file length and ignore size > file size properties*/
			if (header != null) {
				// Without this header, contentLength stays 0 and no size limit is applied.
				contentLength = Long.parseLong(header.getValue());
				String maxFileSize = collection.getScannerSettings().getProperty(STRINGS[27]);
				if (!maxFileSize.equals(STRINGS[104])) {						
					// The setting is in kilobytes; for example, 500 gives 512000 bytes, and longer
					// content is skipped.
					long maxBytes=1024*Integer.parseInt(maxFileSize);						
					if (contentLength > maxBytes) {
						return;
					}
				}
			}

			if(format.equals(STRINGS[6])){
				// With no STRINGS[35] header, the body is read as a string, and with the
				// STRINGS[102] value it is decompressed by Helper.deflateContent. Any other value
				// leaves raw empty.
				header = get.getResponseHeader(STRINGS[35]);
				if(header==null){
					raw = get.getResponseBodyAsString();
				}else if(header.getValue().equals(STRINGS[102])){
					raw = Helper.deflateContent(get.getResponseBodyAsStream(),charCode);
				}
				// When the Content-Type header carries no charset, the charset is parsed from the
				// markup with HTMLDocumentParser2, falling back to HTMLDocumentParser if that
				// throws. If none is found, the default is kept.
				charCode = IndexerHelper.getCharset(contentTypeHeader.getValue().trim());
				if(charCode.equals("")){								
					try{
						charCode = new HTMLDocumentParser2(raw,STRINGS[20]).parseCharset();
					}catch(Exception e){
						charCode = new HTMLDocumentParser(raw,STRINGS[20]).parseCharset();
					}
					if(charCode.equals(""))charCode=STRINGS[20];
					// The text is re-decoded by turning it back into bytes in the default charset
					// and decoding those bytes with the detected charset.
					if(!charCode.equals(STRINGS[20]))
						raw = new String(raw.getBytes(STRINGS[20]), charCode);
				}
				if(LanguageManager.getInstance().isCollectionLanguage(collection.getLanguageCode(), charCode)){
					long length=0;
					// The length is the header value when one was present, otherwise the character
					// count of the decoded text.
					if(contentLength!=0)
						length=contentLength;
					else
						length=raw.length();
					indexDocument(format,contentType, raw, "", key, feedEntry,modifiedTime,length,charCode);
				}else{
					infoLogger.info(collection.getName() + STRINGS[87] + feedEntry.getLink() + STRINGS[48] + charCode + STRINGS[31]);
				}
			}else{
				// Other formats are streamed to a temp file and passed to indexDocument as a file
				// URL, with raw left empty. indexDocument catches its own exceptions, so the
				// delete call after it runs.
				String tempDoc=createTempDoc(get.getResponseBodyAsStream());
				indexDocument(format,contentType, raw, new File(CollectionManager.getRealBasePath() + File.separator+ STRINGS[99] + File.separator + tempDoc).toURI().toURL().toString(), key, feedEntry,modifiedTime,contentLength,charCode);
				deleteTempDoc(tempDoc);
			}
		}else{
			infoLogger.info(collection.getName() + STRINGS[87] + feedEntry.getLink() + STRINGS[37]);
		}
	}

	private void indexDocument(String format,String contentType, String raw,String fileUrl, String key, SyndEntry feedEntry,long modifiedTime,long contentLength,String charCode) {
		URL url = null;
		DocumentParser parser = null;
		// The collection settings supply the content, MD5, hidden-field and crawl-depth switches
		// read further down.
		Properties parserProps = collection.getSettings();
		Document doc = DocumentHelper.createDocument();
		try {
			long start_time = System.currentTimeMillis();
			// This reads the entry link, which indexFeed may have replaced with a redirect target.
			String urlString = Helper.stripTags(feedEntry.getLink());
			url = new URL(urlString);
			// request headers handed to the parsers
			Properties properties=new Properties();
			properties.setProperty(STRINGS[40], userAgent);
			properties.setProperty(STRINGS[41],acceptLanguage);

			if(debug){
				infoLogger.info(collection.getName() + STRINGS[61] + url.toString() + STRINGS[25]);
			}
			// Formats handled as markup are parsed from the in-memory string, with
			// HTMLDocumentParser used if HTMLDocumentParser2 fails. PDF, RTF and text parsers read
			// the temp file. Word, Excel and PPT formats read it only when the content type has
			// the matching prefix. Every other listed format gets AutoParser or ApertureAutoParser
			// built on the entry's web URL.
			if(format.equals(STRINGS[6])){			
				try{
					parser = new HTMLDocumentParser2(raw,charCode,feedEntry.getLink());				
					parser.setProperty((Properties)collection.getFormatProperties().get(STRINGS[6]));
				}catch(Exception ee){
					parser = new HTMLDocumentParser(raw,charCode,feedEntry.getLink());				
					parser.setProperty((Properties)collection.getFormatProperties().get(STRINGS[6]));
				}
			}else if(format.equals(STRINGS[109])){
				parser = new PDFDocumentParser(new URL(fileUrl),charCode,properties);
			}else if (format.equals(STRINGS[0])) {
				if(contentType.startsWith(STRINGS[19])){
					parser = new WordDocumentParser(new URL(fileUrl),charCode,properties);
				}else{
					parser = new AutoParser(url);
				}
			}else if (format.equals(STRINGS[73])) {
				if(contentType.startsWith(STRINGS[11])){
					parser = new ExcelDocumentParser(new URL(fileUrl),charCode,properties);
				}else{
					parser = new AutoParser(url);
				}
			}else if (format.equals(STRINGS[113])) {
				if(contentType.startsWith(STRINGS[110])){
					parser = new PPTDocumentParser(new URL(fileUrl),charCode,properties);
				}else{
					parser = new AutoParser(url);
				}
			}else if(format.equals(STRINGS[81])){
				parser = new RTFDocumentParser(new URL(fileUrl),charCode,properties);				                            
			}else if(format.equals(STRINGS[29])){  
				parser = new TextDocumentProcessor(new URL(fileUrl),charCode,properties);
			}else if(format.equals(STRINGS[57])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[12])){
				parser = new ApertureAutoParser(url);
			}else if(format.equals(STRINGS[97])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[26])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[90])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[42])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[83])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[70])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[46])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[3])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[4])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[13])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[53])){
				parser = new ApertureAutoParser(url);
			}else if(format.equals(STRINGS[72])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[38])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[77])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[14])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[101])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[5])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[9])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[79])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[8])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[47])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[56])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[7])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[89])){
				parser = new AutoParser(url);
			}else if(format.equals(STRINGS[75])){
				parser = new AutoParser(url);
			}
			// A format that matches no branch leaves parser null, so nothing is indexed and
			// nothing is logged.
			if (parser != null) {				
				XContentBuilder jsonBuilder = XContentFactory.jsonBuilder().startObject();
				// The id is the lowercased, trimmed URL after session-ID removal, so URLs that
				// differ only in case map to the same document key.
				String id = url.toString().toLowerCase();
				if(id.indexOf(STRINGS[62]) > 0){
					url= IndexerHelper.removeSessionID(url);
				}            
				id = url.toString().toLowerCase().trim();

				jsonBuilder.field(STRINGS[16],id);
				jsonBuilder.field(STRINGS[108],url.toString());
				jsonBuilder.field(STRINGS[112],collection.getCollectionID() + "");
				jsonBuilder.field(STRINGS[107],collection.getName() + "");

				String fileName = Helper.getFilename(url);
				jsonBuilder.field(STRINGS[28], fileName);
				// last-Modified Date		        
				TimeZone zone=TimeZone.getTimeZone(STRINGS[93]);
				Calendar calendar=GregorianCalendar.getInstance(zone);
				SimpleDateFormat sdf = new SimpleDateFormat(STRINGS[44],Locale.US);
				sdf.setCalendar(calendar);
				sdf.setTimeZone(zone);

				Date modifiedDate=new Date(modifiedTime);

				if(modifiedTime==0){
					modifiedDate = calendar.getTime();
				} 

				String formattedModifiedDate = sdf.format(modifiedDate);
				// Both date fields receive the same Joda ISO-8601 string, built from modifiedTime
				// and shifted into the STRINGS[2] zone.
				DateTime dateTime = new DateTime(modifiedTime);
				dateTime = dateTime.withZone(DateTimeZone.forID(STRINGS[2]));
				jsonBuilder.field(STRINGS[95], dateTime.toString());
				jsonBuilder.field(STRINGS[55], dateTime.toString());
				if(debug)infoLogger.info(collection.getName() + STRINGS[63] + url.toString() + STRINGS[86] + modifiedDate);
				// indexed date		        		        
				calendar=GregorianCalendar.getInstance(zone);
				Date indexedDate = calendar.getTime();       
				String formattedIndexedDate = sdf.format(indexedDate);
				// The indexed date is the current time in that same zone.
				dateTime = new DateTime();
				dateTime = dateTime.withZone(DateTimeZone.forID(STRINGS[2]));
				jsonBuilder.field(STRINGS[22], "" + dateTime.toString());
				//content length
				jsonBuilder.field(STRINGS[71], ""+ contentLength);
				//Doc Title
				String docTitle = feedEntry.getTitle();
				if(docTitle.trim().equals(""))
					docTitle = parser.parseTitle();
				docTitle = StringEscapeUtils.unescapeXml(docTitle);
				docTitle = StringEscapeUtils.unescapeHtml(docTitle);
				docTitle = Helper.stripTags(docTitle);
				jsonBuilder.field(STRINGS[85], docTitle);
				String urlTitle ="";
				// For example, a 50-character title keeps its first 35 characters here.
				if (docTitle.length() > 35) {
					urlTitle = docTitle.substring(0, 35);
				} else {
					urlTitle = docTitle;
				}
				jsonBuilder.field(STRINGS[36], urlTitle);
				//Keywords   			
				jsonBuilder.field(STRINGS[76], parser.parseKeywords());
				jsonBuilder.field(STRINGS[82], format);
				//content
				String text = parser.parseContent();           	           	           		            		            
				// Helper.validateText runs only on non-blank text and only when the collection's
				// language code equals STRINGS[100].
				if(!text.trim().equals("") && collection.getLanguageCode().equals(STRINGS[100])){
					text = Helper.validateText(text);
				}
				// The combined field joins the title, the file name (unless it equals the title)
				// and the text, with every STRINGS[18] regex match replaced by a space.
				if(docTitle.equals(fileName)){
					jsonBuilder.field(STRINGS[68], docTitle + " " + text.replaceAll(STRINGS[18], " "));					            		
				}else{
					jsonBuilder.field(STRINGS[68], docTitle + " " + fileName + " " + text.replaceAll(STRINGS[18], " "));					            		
				}
				// The full text is stored as its own field only when this setting equals
				// STRINGS[52]; a missing setting takes the STRINGS[45] default.
				String contentSetting = parserProps.getProperty(STRINGS[92]);
				if(contentSetting==null)contentSetting=STRINGS[45];

				if(contentSetting.equals(STRINGS[52])){				
					jsonBuilder.field(STRINGS[50], text);
				}
				//content as md5
				String md5Setting = parserProps.getProperty(STRINGS[21]);
				if(md5Setting==null)md5Setting=STRINGS[45];
				if(md5Setting.equals(STRINGS[52])){
					String MD5StrinVal = DigestUtils.md5Hex(text);
					jsonBuilder.field(STRINGS[114], MD5StrinVal);
				}	
				//set hidden field
				String hiddenSetting = parserProps.getProperty(STRINGS[33]);
				if(hiddenSetting==null)hiddenSetting=STRINGS[45];
				String extraSetting = parserProps.getProperty(STRINGS[91]);
				if(extraSetting==null)extraSetting=STRINGS[52];

				// When the hidden setting equals STRINGS[52], the text is appended as an element
				// with an attribute to the local dom4j document.
				if(hiddenSetting.equals(STRINGS[52])){
					doc.addElement(STRINGS[111]).addAttribute(STRINGS[39], STRINGS[94]).addText(text);
				}
				String description = feedEntry.getDescription().getValue();
				if(!description.trim().equals("") && collection.getLanguageCode().equals(STRINGS[100])){
					description = Helper.validateText(description);
				}
				String descriptionText="";
				// An empty feed description is replaced by the content. For example, 1000
				// characters of text become the first 256 characters followed by STRINGS[51].
				if(description.equals("")){
					//create the description from the content
					if (text.length() > 256){
						descriptionText=text.substring(0,256) + STRINGS[51];
					}else{
						descriptionText=text;
					}
				}else{
					descriptionText=description;
				}

				jsonBuilder.field(STRINGS[15], descriptionText);
				jsonBuilder.field(STRINGS[34], collection.getLanguageCode());
				int crawlDepth=1;
				try {
					String depthString = collection.getSettings().getProperty(STRINGS[32]);
					if (depthString == null) {
						depthString = "";
					}
					// A missing setting becomes an empty string, which parseInt rejects, so both a
					// missing and a non-numeric value give depth 1.
					crawlDepth=Integer.parseInt(depthString);                        
				} catch (Exception e) {
					crawlDepth=1;
				}
				jsonBuilder.field(STRINGS[32], crawlDepth);
				jsonBuilder.endObject();
				// This hash is computed whatever the MD5 setting says and is passed to addDocument
				// separately from the JSON.
				String contentHash = DigestUtils.md5Hex(text);
				collection.addDocument(jsonBuilder, id, contentHash);	
				long end_time = System.currentTimeMillis();
				/*closing the document parser*/
				parser.close();
				doc.clearContent(); // so that gc can handle it
				doc = null;
				jsonBuilder.close();
				jsonBuilder=null;
				infoLogger.info(collection.getName() + STRINGS[65] + url.toString() + STRINGS[103] + (end_time-start_time) + STRINGS[78]);	
			}
		} catch (IOException ie) {
			errorLogger.error(collection.getName() + STRINGS[63] + feedEntry.getLink(), ie);
			infoLogger.error(collection.getName() +  STRINGS[63] + feedEntry.getLink(), ie);			           
			errorLogger.errorWithClassInfo("", ie, false,FeedIndexer.class);
		} catch (Exception e) {			
			errorLogger.errorWithClassInfo("", e, false,FeedIndexer.class);
			errorLogger.error(collection.getName() +  STRINGS[63] + feedEntry.getLink(), e);
			infoLogger.error(collection.getName() +  STRINGS[63] + feedEntry.getLink(), e);
		} finally {
			// The finally block closes the parser again, so it is also released when an exception
			// skipped the close above. Any error from that close is swallowed.
			try {if (parser != null)parser.close();} catch (Throwable ignore) {}
		}
	}


	/**
	 * Copies the stream in 1024-byte chunks into a new temp file under the base path's STRINGS[99]
	 * directory. Returns only the file name, which deleteTempDoc resolves against the same
	 * directory, or null when an IOException occurs.
	 */
	public String createTempDoc(InputStream is) {
		String strOutFilePath = null;
		try {
			File createdir = new File(CollectionManager.getRealBasePath() + File.separator
						+ STRINGS[99]);
			File tempFile = null;
			tempFile = File.createTempFile(STRINGS[24], STRINGS[88], createdir);
			FileOutputStream os = new FileOutputStream(tempFile);
			int read = 0;
			byte[] bytes = new byte[1024];
			// The copy stops when read returns 0 or -1.
			while ((read = is.read(bytes)) > 0) {
				os.write(bytes, 0, read);
			}
			is.close();
			os.close();
			strOutFilePath = tempFile.getName();
		} catch (IOException ioe) {
			errorLogger.errorWithClassInfo("", ioe, false,FeedIndexer.class);
		}
		return strOutFilePath;
	}

	/**
	 * Rebuilds the path the same way createTempDoc does and returns File.delete's result, which is
	 * false when the file is missing.
	 */
	public boolean deleteTempDoc(String fileName) {
		boolean blnFilePresent = false;
		String strFullFilePath = CollectionManager.getRealBasePath() + File.separator
			+ STRINGS[99] + File.separator + fileName;
		File f = new File(strFullFilePath);
		blnFilePresent = f.delete();
		return blnFilePresent;
	}
}
