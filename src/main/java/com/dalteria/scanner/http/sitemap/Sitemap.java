package com.dalteria.scanner.http.sitemap;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Sitemap {
    private URL sitemapAddr = null;
    private URL baseUrl = null;
    private String sitemapType;
    private Document sitemapDoc;
    private ArrayList<SitemapUrl> sitemapUrls;
    private boolean urlsFetched;
    private boolean sitemapEmpty;
    private boolean sitemapValid;
    private SBLogger logger;
    private static final String[] stringTable;
    static {
        String[] decoded = new String[17];
        int copyLength = 0;
        String initString = "";
        int encodedLength = "".length();
        char distanceOrDigit = '\r';
        int mask = 184;
        int and2XorResult = -1;
        boolean secondPart = false;
        while (true) {
            String chunk = initString.substring(++and2XorResult, and2XorResult + distanceOrDigit);
            char[] digitsizechars = chunk.toCharArray();
            int arrayIterator = 0;
            while (arrayIterator < digitsizechars.length) {
                char disDigit = digitsizechars[arrayIterator];
                char keyLetter;
                switch (arrayIterator % 7) {
                    case 0: {
                        keyLetter = '\u0086';
                        break;
                    }
                    case 1: {
                        keyLetter = '\037';
                        break;
                    }
                    case 2: {
                        keyLetter = '_';
                        break;
                    }
                    case 3: {
                        keyLetter = '\u009f';
                        break;
                    }
                    case 4: {
                        keyLetter = 'L';
                        break;
                    }
                    case 5: {
                        keyLetter = '\u00d2';
                        break;
                    }
                    default: {
                        keyLetter = 'd';
                        break;
                    }
                }
                digitsizechars[arrayIterator] = (char)(disDigit ^ (mask ^ keyLetter));
                ++arrayIterator;
            }
            decoded[copyLength++] = new String(digitsizechars).intern();
            and2XorResult += distanceOrDigit;
            if (and2XorResult < encodedLength) {
                distanceOrDigit = initString.charAt(and2XorResult);
            } else if (secondPart) {
                break;
            } else {
                // the table is stored in two encoded parts with different masks
                initString = "";
                encodedLength = "".length();
                distanceOrDigit = '\u0006';
                and2XorResult = -1;
                mask = 56;
                secondPart = true;
            }
        }
        stringTable = decoded;
    }
    
    private boolean fetchSitemap(final URL sitemapurl, final URL baseurl) {
        if (!isURLValid(baseurl.toString(), sitemapurl.toString())) {
            return false;
        }
        this.sitemapAddr = sitemapurl;
        this.baseUrl = baseurl;
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // remote sitemaps must not pull in external entities
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            final InputStream sitemapStream;
            if (this.sitemapAddr.getFile().endsWith(Sitemap.stringTable[11])) {
                sitemapStream = new GZIPInputStream(this.sitemapAddr.openConnection().getInputStream());
            }
            else {
                final URLConnection c = this.sitemapAddr.openConnection();
                c.setRequestProperty(Sitemap.stringTable[8], Sitemap.stringTable[13]);
                sitemapStream = c.getInputStream();
            }
            Document sitemapdoc = documentBuilderFactory.newDocumentBuilder().parse(sitemapStream);
            int count = sitemapdoc.getElementsByTagName(Sitemap.stringTable[16]).getLength();
            if (count > 0) {
                this.setSitemapType(Sitemap.stringTable[10]);
            }
            else {
                count = sitemapdoc.getElementsByTagName(Sitemap.stringTable[4]).getLength();
                if (count > 0) {
                    this.setSitemapType(Sitemap.stringTable[3]);
                }
                else {
                    this.logger.error(Sitemap.stringTable[9]);
                    return false;
                }
            }
            this.sitemapDoc = sitemapdoc;
            return true;
        }
        catch (IOException e) {
            this.logger.errorWithClassInfo("", e, false, Sitemap.class);
            return false;
        }
        catch (SAXException e2) {
            this.logger.errorWithClassInfo("", e2, false, Sitemap.class);
            return false;
        }
        catch (ParserConfigurationException e3) {
            this.logger.errorWithClassInfo("", e3, false, Sitemap.class);
            return false;
        }
    }
    
    public static boolean isURLValid(final String baseurl, final String sitemapurl) {
        final int urllen = sitemapurl.length();
        if (urllen < baseurl.length() || !baseurl.equals(sitemapurl.substring(0, baseurl.length()))) {
            return false;
        }
        return true;
    }
    
    public void addSitemapUrl(final SitemapUrl sitemapurl) {
        this.sitemapUrls.add(sitemapurl);
    }
    
    public boolean isSitemapValid() {
        return this.sitemapValid;
    }
    
    public Sitemap(final String sitemapPath, final String BaseUrl) {
        this.sitemapType = "";
        this.sitemapDoc = null;
        this.sitemapUrls = new ArrayList<SitemapUrl>();
        this.urlsFetched = false;
        this.sitemapEmpty = false;
        this.sitemapValid = false;
        this.logger = LogManager.getLogger(Sitemap.stringTable[15]);
        try {
            final URL sitemap_url = new URL(sitemapPath);
            final URL base_url = new URL(BaseUrl);
            if (!this.fetchSitemap(sitemap_url, base_url)) {
                this.sitemapValid = false;
                return;
            }
            this.sitemapValid = true;
        }
        catch (MalformedURLException e) {
            this.logger.errorWithClassInfo(Sitemap.stringTable[12], e, false, Sitemap.class);
        }
    }
    
    @Override
    public String toString() {
        String sitemaptostring = "";
        sitemaptostring = sitemaptostring + Sitemap.stringTable[5];
        if (this.sitemapAddr != null) {
            sitemaptostring = sitemaptostring + Sitemap.stringTable[0] + this.sitemapAddr + Sitemap.stringTable[14];
        }
        if (this.baseUrl != null) {
            sitemaptostring = sitemaptostring + Sitemap.stringTable[1] + this.baseUrl + Sitemap.stringTable[14];
        }
        if (this.sitemapType != null) {
            sitemaptostring = sitemaptostring + Sitemap.stringTable[2] + this.sitemapType + Sitemap.stringTable[14];
        }
        if (this.sitemapUrls != null) {
            sitemaptostring = sitemaptostring + Sitemap.stringTable[7] + this.sitemapUrls.size() + Sitemap.stringTable[6] + this.sitemapUrls;
        }
        sitemaptostring = sitemaptostring + "";
        return sitemaptostring;
    }
    
    public Document getSitemap_doc() {
        return this.sitemapDoc;
    }
    
    public URL getSitemap_addr() {
        return this.sitemapAddr;
    }
    
    public URL getBase_url() {
        return this.baseUrl;
    }
    
    public String getSitemap_type() {
        return this.sitemapType;
    }
    
    private void setSitemapType(final String sitemaptype) {
        this.sitemapType = sitemaptype;
    }
    
    public ArrayList<SitemapUrl> getSitemap_urls() {
        return this.sitemapUrls;
    }
    
    public boolean isUrlsfetched() {
        return this.urlsFetched;
    }
    
    public void setUrlsfetched(final boolean urlsfetched) {
        this.urlsFetched = urlsfetched;
    }
    
    public boolean isSitemapEmpty() {
        if (this.sitemapUrls.isEmpty()) {
            this.sitemapEmpty = true;
        }
        else {
            this.sitemapEmpty = false;
        }
        return this.sitemapEmpty;
    }
}
