package com.dalteria.scanner.akka.business.feed;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.feed.FeedToIndex;
import com.dalteria.scanner.akka.to.feed.Spider;
import com.dalteria.scanner.http.GroupAbleAuthenticator;
import com.dalteria.scanner.http.GroupAuthenticator;
import com.dalteria.util.Helper;
import com.sun.org.apache.regexp.internal.RE;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection.ConnectionTimeoutException;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * Retriever that gets feeds through the Rome syndication API.
 */
public class FeedParserRetriever {

    private Collection collection;
    private Hashtable documents;
    private boolean forceAuth = false;

    public static final String URI_HEX_ENCODING = "";

    private SimpleHttpConnectionManager connectionManager;
    private HostConfiguration hostConfig;
    private HttpState httpState;
    private int jvm = 0;
    private SBLogger logger = null;
    private SBLogger errorLogger = null;

    private String username;
    private String password;
    private String proxyUsername;
    private String proxyPassword;
    private String proxyUrl;

    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[28];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkLength = '\u0002';
        int key = 95;
        boolean lastBlock = false;
        int position = -1;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 80;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    case 4:
                        mask = 126;
                        break;
                    case 5:
                        mask = 67;
                        break;
                    default:
                        mask = 17;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            encoded = "";
            length = encoded.length();
            chunkLength = '\f';
            key = 38;
            position = -1;
        }
        STRINGS = decoded;
    }

    public FeedParserRetriever(Collection collection, Hashtable documents) {
        this.collection = collection;
        this.documents = documents;
        initialize();
    }

    private void initialize() {
        jvm = Helper.getJVM();
        logger = LogManager.getLogger(STRINGS[12]);
        errorLogger = LogManager.getLogger(STRINGS[14]);

        if(collection.getAllowRootFilters().size() == 0) {
            collection.getAllowRootFilters().add(STRINGS[17]);
        }
        httpState = null;           

        String proxyType = collection.getSettings().getProperty(STRINGS[11]);

        if (proxyType == null) {
            proxyType = STRINGS[23];
        }

        if (proxyType.equals(STRINGS[13])) {
            forceAuth = true;
        }
        proxyUrl = collection.getScannerSettings().getProperty(STRINGS[24]);
        if (!proxyUrl.equals("")) {
            try {
            URL url = new URL(proxyUrl);
              int port = url.getPort();

              if (port == -1) {
                port = 80;
              }
            hostConfig = new HostConfiguration();
              hostConfig.setProxy(url.getHost(), port);
            } catch (MalformedURLException murle) {
              errorLogger.errorWithClassInfo("", murle, false, FeedParserRetriever.class);
            }
        }

        connectionManager = new SimpleHttpConnectionManager();

        Authenticator.setDefault(new GroupAuthenticator());

        username = collection.getScannerSettings().getProperty(STRINGS[19]);
        password = collection.getScannerSettings().getProperty(STRINGS[21]);
        proxyUsername = collection.getScannerSettings().getProperty(STRINGS[15]);
        proxyPassword = collection.getScannerSettings().getProperty(STRINGS[5]);
    }

    public Spider getFeedToSpider(FeedToIndex feedToIndex) {
        String feedURL = feedToIndex.getURL();
        try {
            feedURL = URIUtil.decode(feedURL);
            if (forceAuth) {
                logger.info(collection.getName() + STRINGS[10] + feedURL);
            }
            HttpClient client = new HttpClient(connectionManager);

            client.setTimeout(CollectionManager.data_timeout);
            client.setConnectionTimeout(CollectionManager.connection_timeout);

            if (!username.equals("")) {
                if (!password.equals("")) {
                    client.getState()
                            .setCredentials(null, new UsernamePasswordCredentials(username, password));   
                        GroupAuthenticator
                                .register(new GroupAbleAuthenticator(username, new String(
                                                password).toCharArray(), new URL(feedURL)));                        
                }
            }

            if (httpState != null) {
                feedToIndex.setHttpState(httpState);
            }
            
            if (!proxyUrl.equals("")) {
                if (!proxyUsername.equals("") || !proxyPassword.equals("")) {
                    URL url = new URL(proxyUrl);                            
                    UsernamePasswordCredentials cred = new UsernamePasswordCredentials(
                            proxyUsername, proxyPassword);
                    client.getState().setProxyCredentials(null,
                            url.getHost(), cred);
                    GroupAuthenticator
                            .register(new GroupAbleAuthenticator(proxyUsername, new String(
                                            proxyPassword).toCharArray(), new URL(proxyUrl)));
                }
            }
            
            RE regularExpressionNew = new RE(STRINGS[6]);             
             if (!regularExpressionNew.match(feedURL)) {
             URI uri = new URI(feedURL);
             feedURL = uri.getEscapedURI();                
             }

            HttpMethod method = null;
            int statusCode = -1;
            int numberOfAttempts = 0;
            int maxRetries = 3;

            String userAgent = collection.getScannerSettings().getProperty(STRINGS[22]);
            String acceptHeader = collection.getScannerSettings().getProperty(STRINGS[3]);

            final String ExceptionString = "";
            String lastErrorMessage = ExceptionString;
            while ((statusCode == -1) && (numberOfAttempts < maxRetries)) {
                try {
                    method = new GetMethod(feedURL);
                    method.addRequestHeader(STRINGS[2], userAgent);
                    method.addRequestHeader(STRINGS[9], acceptHeader);
                    method.setFollowRedirects(true);
                    method.setDoAuthentication(true);
                    if (hostConfig == null) {                                    
                        statusCode = client.executeMethod(method);                            
                    } else {                                
                        URL url = new URL(feedURL);
                        hostConfig.setHost(url.getHost(), url.getPort());
                        statusCode = client.executeMethod(hostConfig, method);                            
                    }
                    // If redirect is found - get the new url
                    if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
                            || statusCode == HttpStatus.SC_MOVED_TEMPORARILY
                            || statusCode == HttpStatus.SC_SEE_OTHER
                            || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                        Header locationheader = method
                                .getResponseHeader(STRINGS[8]);
                        if (locationheader != null) {
                            feedURL = locationheader.getValue();
                            // Check for indexable url before following redirects
                            if (IndexerHelper.isURLIndexable(feedURL,
                                    collection)) {
                                statusCode = -1;
                                numberOfAttempts++;
                            } else {
                                logger.info(collection.getName() + STRINGS[26] +
                                                feedURL.toString());
                                numberOfAttempts = 4;
                            }
                        } else {
                            logger.error(collection.getName() + STRINGS[1]
                                    + feedURL + STRINGS[7]);
                        }
                    }
                } catch (HttpException e) {
                    logger.error(
                            collection.getName()
                                    + STRINGS[1] + feedURL
                                    + STRINGS[0] + lastErrorMessage,
                            e);
                    lastErrorMessage = e.getMessage();
                    numberOfAttempts++;
                    method.releaseConnection();
                    errorLogger.errorWithClassInfo("", e, false,
                            FeedParserRetriever.class);
                } catch (ConnectionTimeoutException e) {
                    logger.error(
                            collection.getName()
                                    + STRINGS[1] + feedURL
                                    + STRINGS[25] + lastErrorMessage,
                            e);
                    numberOfAttempts++;
                    method.releaseConnection();
                    errorLogger.errorWithClassInfo("", e, false,
                            FeedParserRetriever.class);
                } catch (IOException e) {
                    logger.error(
                            collection.getName()
                                    + STRINGS[1] + feedURL
                                    + STRINGS[0] + lastErrorMessage,
                            e);
                    numberOfAttempts++;
                    method.releaseConnection();
                    errorLogger.errorWithClassInfo("", e, false,
                            FeedParserRetriever.class);
                }
            }

            // Check if response status code is OK
            if (statusCode == HttpStatus.SC_OK) {
                try {
                    SyndFeedInput input = new SyndFeedInput();
                    SyndFeed feed = input.build(new XmlReader(method
                            .getResponseBodyAsStream()));
                    Helper.stripTags(feed.getTitle());
                    @SuppressWarnings("rawtypes")
                    List entries = feed.getEntries();
                    for (int i = 0; i < entries.size(); i++) {
                        SyndEntry entry = (SyndEntry) entries.get(i);
                        boolean includeDocument = true;
                        if (documents != null) {
                            String uid = collection.getDocumentUid(entry
                                    .getLink());
                            if (!uid.equals("")) {
                                try {
                                    String indexDate = collection
                                            .getDocumentIndexDate(uid);
                                    TimeZone gmt = TimeZone
                                            .getTimeZone(STRINGS[16]);
                                    Calendar cal = GregorianCalendar
                                            .getInstance(gmt);
                                    SimpleDateFormat sdf = new SimpleDateFormat(STRINGS[18],
                                            Locale.US);
                                    sdf.setCalendar(cal);
                                    sdf.setTimeZone(gmt);
                                    Date d1 = sdf.parse(indexDate);

                                    Date d2 = entry.getPublishedDate();
                                    String rssDate = sdf.format(d2);
                                    if (d2.compareTo(d1) <= 0) {
                                        includeDocument = false;
                                        logger.info(collection.getName()
                                                + STRINGS[4]
                                                + entry.getLink()
                                                + STRINGS[27]
                                                + rssDate + ExceptionString);
                                    }
                                } catch (Exception e) {
                                    errorLogger.errorWithClassInfo(
                                            ExceptionString, e, false,
                                            FeedParserRetriever.class);
                                }
                            }
                        }
                        if (includeDocument) {
                            feedToIndex.addFeedItem(entry);
                        }
                    }

                } catch (FeedException e) {
                    errorLogger.errorWithClassInfo(ExceptionString, e,
                            false, FeedParserRetriever.class);
                }
            } else {
                logger.error(collection.getName() + STRINGS[1]
                        + feedURL + STRINGS[20] + statusCode);
                method.releaseConnection();
                
                GroupAuthenticator.remove(new URL(feedURL));
                
                return new Spider(feedToIndex);
            }
        } catch (IOException iOExceptionNew) {
            errorLogger.errorWithClassInfo("", iOExceptionNew, false,
                    FeedParserRetriever.class);
        } catch (IllegalArgumentException illegalArgumentExpNew) {
            errorLogger.errorWithClassInfo("", illegalArgumentExpNew, false,
                    FeedParserRetriever.class);
        } catch (Exception uRIExceptionNew) {
            errorLogger.errorWithClassInfo("", uRIExceptionNew, false,
                    FeedParserRetriever.class);
        }

        return new Spider(feedToIndex);
    }
}
