package com.dalteria.scanner.akka.business.http;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.http.BotExclusion;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.http.sitemap.Sitemap;
import com.dalteria.scanner.http.sitemap.SitemapParser;
import com.dalteria.scanner.http.sitemap.SitemapUrl;

import crawlercommons.robots.SimpleRobotRulesParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class PageParserRetriever {

	private SBLogger logger = null;
	private SBLogger auxLogger = null;
	private Collection collection;
	
	private boolean sitemapSettingEnabled = false;
	private boolean ignoreExtraSettings = false;
	private boolean skipRobotsTxt = false;
	private boolean followSitemap = false;
	/**
	 * @return the followsitemap
	 */
	public boolean isFollowsitemap() {
		return followSitemap;
	}

	/**
	 * @param followsitemap the followsitemap to set
	 */
	public void setFollowsitemap(boolean followsitemap) {
		this.followSitemap = followsitemap;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	private boolean defaultEnabled = true;
	private HostConfiguration proxyConfig;
	private int maxDepth;
	

	private Properties requestHeaders;
	
	private Hashtable<String,ArrayList<Sitemap>> sitemapsByUrl = new Hashtable<String, ArrayList<Sitemap>>();

	private static final String[] STRINGS;

	// Decodes the string table used by this class
	static {
		String[] decoded = new String[28];
		int index = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\n';
		int position = -1;
		outer: while (true) {
			int key = 93;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				while (true) {
					if (charCount <= charIndex) {
						String value = new String(chars).intern();
						switch (pass) {
							case 0:
								decoded[index++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[index++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = ""
										.length();
								chunkLength = '\u000f';
								position = -1;
								break;
						}
						key = 185;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 37;
							break;
						case 1:
							mask = 187;
							break;
						case 2:
							mask = 4;
							break;
						case 3:
							mask = 92;
							break;
						case 4:
							mask = 245;
							break;
						case 5:
							mask = 108;
							break;
						default:
							mask = 23;
							break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}
	
	
	public PageParserRetriever(Collection coll) {
		this.collection = coll;
		initialize();

	}

	private void initialize() {
		logger = LogManager.getLogger(STRINGS[25]);
		auxLogger = LogManager.getLogger(STRINGS[5]);

		if (collection.getAllowRootFilters().size() == 0) {
			for (int i=0;i<collection.getRootURLs().size();i++) {
				String rootURL = collection.getRootURLs().get(i);
				// Add to Allow root Filter if not added
				collection.getAllowRootFilters().add(rootURL.trim()+STRINGS[7]);
			}
		}


		if (collection.getScannerSettings().getProperty(STRINGS[8]) == null) {
			maxDepth = 1;
		} else {
			maxDepth = Integer.parseInt(collection.getScannerSettings().getProperty(STRINGS[8]));
		}

		// Check for Ignore Extra Settings
		if (collection.getScannerSettings().getProperty(STRINGS[20]) != null){
			if (collection.getScannerSettings().getProperty(STRINGS[20]).equals(STRINGS[11]))
				ignoreExtraSettings = true;
		}
		// Check for RobotsTxt Settings
		if (collection.getScannerSettings().getProperty(STRINGS[1]) != null){
			if (collection.getScannerSettings().getProperty(STRINGS[1]).equals(STRINGS[11]))
				skipRobotsTxt = true;
		}

		// Check for sitemap 
		if (collection.getScannerSettings().getProperty(STRINGS[13]) != null) {
			if (collection.getScannerSettings().getProperty(STRINGS[13]).equals(STRINGS[11]))
				followSitemap = true;
		}else{
			followSitemap = false;
		}

		// Load SiteMap Settings
		String sitemapsetting = collection.getSettings().getProperty(STRINGS[3],STRINGS[9]);
		if (sitemapsetting.equals(STRINGS[11]))
			sitemapSettingEnabled = true;


		String useragent = collection.getScannerSettings().getProperty(STRINGS[19]);
		String accept = collection.getScannerSettings().getProperty(STRINGS[10]);

		requestHeaders = new Properties();
		requestHeaders.setProperty(STRINGS[6], useragent);
		requestHeaders.setProperty(STRINGS[24], accept);
	}

	// Load the bot exclusion rules

	public BotExclusion loadBotExclusion(String rootURL, HttpClient client)throws IOException {

		int iCount = 0;
		int httpRet = -1; 
		
		URL url_host = new URL(rootURL);

		String robotrootURL = "";
		String protocol = url_host.getProtocol();
		String host = url_host.getHost();
		int port = url_host.getPort();


		// Fetch the robots rules
		URL urlRobots = new URL(protocol, host, port, STRINGS[14]);

		StringBuilder contentsBuffer = new StringBuilder();
		BotExclusion bot = new BotExclusion();
		if(!this.skipRobotsTxt){

			robotrootURL = urlRobots.toString();
			
			HttpMethod getMethod = new GetMethod(robotrootURL);
			getMethod.setFollowRedirects(true);
			Header userAgent = new Header();
			userAgent.setName(STRINGS[6]);
			userAgent.setValue(collection.getScannerSettings().getProperty(STRINGS[19]));
			getMethod.addRequestHeader(userAgent);

			// Retry only while no response (or a redirect) was received
			while (httpRet == -1 && iCount < 3) {
				
				try {
					if (this.proxyConfig == null) 
						httpRet = client.executeMethod(getMethod);
					else
					{    URL temp_url = new URL(rootURL);
					int port1 = temp_url.getPort();
					proxyConfig.setHost(temp_url.getHost(),port1);
					httpRet=client.executeMethod(this.proxyConfig, getMethod);

					}		
				} catch (HttpException httpe) {
					logger.error(STRINGS[23]);
					logger.error(STRINGS[26] + httpe.getMessage());
				} catch (IOException ie) {
					logger.error(STRINGS[12]);
					logger.error(STRINGS[26] + ie.getMessage());
				}  
				if (httpRet == -1 || httpRet == HttpStatus.SC_MOVED_TEMPORARILY) {
					iCount = iCount + 1;
				}
			}

			if (iCount == 3)
				logger.error(STRINGS[22]);
			if (httpRet == HttpStatus.SC_OK) {
				String str = getMethod.getResponseBodyAsString();

				StringReader strr = new StringReader(str);
				
				getMethod.releaseConnection();
				BufferedReader br = new BufferedReader(strr);
				String strLine;


				// Read the response line by line

				while ((strLine = br.readLine()) != null)   {

					contentsBuffer.append(" " + strLine).append("\n");
					String lowerCaseStrLine = strLine.trim();

					if (lowerCaseStrLine.length() < 1) continue;

					if (lowerCaseStrLine.charAt(0) == '#') continue;

					int colonIndex = lowerCaseStrLine.indexOf(':');
					if (colonIndex == -1) continue;
					String action   = lowerCaseStrLine.substring(0, colonIndex);
					String argument = lowerCaseStrLine.substring(colonIndex+1).trim();
					boolean emptyRule = false;
					if (action.equalsIgnoreCase(STRINGS[27]) && argument.equals("")) {
						emptyRule = true;
					}

					if (action.equalsIgnoreCase(STRINGS[2])) {
						if (followSitemap) {
							bot.setSiteMap_available(true);
							bot.addSiteMapURL(new URL(argument), new URL(rootURL));
							// Add the url to Sitemap
						}
					}
				}

				SimpleRobotRulesParser botRulesParser = new SimpleRobotRulesParser();
				bot.setBaseRobotRules(botRulesParser.parseContent(rootURL, contentsBuffer.toString().getBytes(StandardCharsets.UTF_8), STRINGS[0], collection.getScannerSettings().getProperty(STRINGS[19])));
			} else {
				getMethod.releaseConnection();
			}
		}

		// Fetch the sitemap


		if (!followSitemap || bot.isSitemap_available())
			return bot;
		else {

			URL urlSitemap = new URL(url_host.getProtocol(), url_host.getHost(), url_host.getPort(), STRINGS[16]);
			robotrootURL = urlSitemap.toString();

			HttpMethod getMethod = new GetMethod(robotrootURL);
			getMethod.setFollowRedirects(true);
			Enumeration<?> headerNames = requestHeaders.propertyNames();
			while (headerNames.hasMoreElements()) {
				String headerKey = (String) headerNames.nextElement();
				String headerValue = requestHeaders.getProperty(headerKey);
				getMethod.addRequestHeader(headerKey, headerValue);
			}

			httpRet = -1;
			try {
				if (this.proxyConfig == null) {
					getMethod.addRequestHeader(STRINGS[6],collection.getScannerSettings().getProperty(STRINGS[19]));
					httpRet = client.executeMethod(getMethod);
				} else
				{   URL temp_url = new URL(rootURL);
				int port1 = temp_url.getPort();
				proxyConfig.setHost(temp_url.getHost(),port1);
				httpRet=client.executeMethod(this.proxyConfig, getMethod);

				}
			} catch (HttpException he) {
				logger.error(STRINGS[18]);
				logger.error(STRINGS[26] + he.getMessage());
			} catch (IOException ie) {
				logger.error(STRINGS[4]);
				logger.error(STRINGS[26] + ie.getMessage());
			}

			if(httpRet == HttpStatus.SC_OK){

				bot.setSiteMap_available(true);
				bot.addSiteMapURL(urlSitemap, new URL(rootURL));
			} 
		}
		return bot;
	}

	//Spider Urls to spider
	public Spider getURLsToSpider(BotExclusion botExclusion) {

		Spider spider;
		spider = new Spider(botExclusion.getUrlToIndex());

		spider.setAllBotExclusionElements(botExclusion.getBaseRobotRules());

		// Check for sitemap

		if (followSitemap ) {
			if (botExclusion.isSitemap_available()) {
				if (!botExclusion.getSitemapurls_from_robot().isEmpty()) {


					ArrayList<Sitemap> sitemaps_per_url = new ArrayList<Sitemap>();
					Sitemap sitemap;
					SitemapParser sitemap_parser;
					Iterator<Map.Entry<URL, URL>> urls = botExclusion.getSitemapurls_from_robot().entrySet().iterator();

					while (urls.hasNext()) {
						Map.Entry<URL, URL> pair = urls.next();
						sitemap = new Sitemap(pair.getKey().toString(), pair.getValue().toString());

						if (sitemap.isSitemapValid()) {
							sitemap_parser = new SitemapParser(sitemap);
							sitemap = sitemap_parser.getParsedSiteMap();
							spider.addSitemap_availability(botExclusion.getUrlToIndex().getURL(), true);
							sitemaps_per_url.add(sitemap);
						}
					}
					
					

					sitemapsByUrl.put(botExclusion.getUrlToIndex().getURL(),sitemaps_per_url);


				} 


			} 
			else {
				spider.addSitemap_availability(botExclusion.getUrlToIndex().getURL(), false);
			}

			logger.info(STRINGS[17]);
			spider.addSitemap_availability(STRINGS[21], false);
		
			if (spider.getSitemap_availability(botExclusion.getUrlToIndex().getURL()) != null) {
				if (spider.getSitemap_availability(botExclusion.getUrlToIndex().getURL())) {
					  Iterator<Sitemap> sitemaps = sitemapsByUrl.get(botExclusion.getUrlToIndex().getURL()).iterator();
					  while(sitemaps.hasNext())
					  {
						  Sitemap s = sitemaps.next();
						  for(SitemapUrl siteUrl : s.getSitemap_urls())
						  {
							
							    spider.addUrl(STRINGS[15]+siteUrl.getLocation());
							  
						  }
					  }
					
				}
			}
		}
		return spider;

	}
}
