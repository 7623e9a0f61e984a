/*
 * Helper routines for a crawler and indexer that decide whether a URL may be indexed, clean URLs
 * and map file extensions or content types onto format labels, then build and store the search
 * documents. Every literal these routines compare against or write as a field name comes from one
 * static string table, which the static initializer fills before anything else runs. Two paths
 * lead into a collection: indexRecursive hands a file to a recursive Tika parser, and
 * indexCanonicalData assembles one JSON document from parser output and a field map. createTempDoc
 * and deleteTempDoc form a pair that share a directory under the collection base path and refer to
 * files by bare name.
 */
package com.dalteria.scanner.akka.business.http;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.RecursiveMetadataParser;
import com.dalteria.util.Helper;
import com.sun.org.apache.regexp.internal.RE;

import crawlercommons.robots.BaseRobotRules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DocumentType;
import org.jsoup.nodes.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stateless helpers: all members are static and share only the string table and the two loggers.
 */
public class IndexerHelper {
    /**
     * Holds 215 strings indexed by position; every table lookup below depends on this exact
     * ordering, so inserting or removing an entry shifts all later indices.
     */
    private static final String[] lookupStrings;

    static {
        // The first decoded block fills the table from index 0, and the second block starts at
        // whatever index the first one returned, so the two calls must run in this order.
        String[] strings = new String[215];
        int count = decodeStrings("", 3, 250, strings, 0);
        decodeStrings("", 4, 104, strings, count);
        lookupStrings = strings;
    }

    /**
     * These loggers read table entries, which works only because Java runs static initializers in
     * textual order and the static block above has already filled the table.
     */
    private static SBLogger errorLog = LogManager.getLogger(lookupStrings[91]);
    private static SBLogger infoLog = LogManager.getLogger(lookupStrings[68]);

    /**
     * Decodes a block of length-prefixed, XOR-masked strings into the target table.
     * Returns the next free index in the table.
     */
    private static int decodeStrings(String data, int firstLength, int key, String[] target, int offset) {
        // Each character is XORed with the key combined with one of these seven values, picked by
        // the character's position modulo 7.
        final int[] mask = {40, 235, 37, 135, 195, 47, 24};
        int pos = 0;
        int length = firstLength;
        while (true) {
            // The first string's length comes from firstLength; each later string's length is the
            // single character stored just before it in the data.
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
            }
            // Interning makes equal decoded strings share one instance; the write index advances
            // once per decoded string.
            target[offset++] = new String(chars).intern();
            pos += length;
            // Stops once the read position reaches the end of the data and returns the next free
            // table index, which the second call uses as its offset.
            if (pos >= data.length()) {
                return offset;
            }
            // The length character is consumed here, so pos then points at the first character of
            // the next string.
            length = data.charAt(pos);
            pos++;
        }
    }
    
    /**
     * A URL is indexable only when it matches at least one allow pattern and no disallow pattern;
     * robots rules can veto, but never grant, indexing.
     */
    public static boolean isURLIndexable(String key, Collection collection, boolean alreadyIndexed, BaseRobotRules robotRules){
    	boolean isIndexable = false;
    try {
    	boolean inRootFilter = exists(key, collection.getAllowRootFilters());
        boolean exRootFilter = exists(key, collection.getDisallowRootFilters());
        
       // Example: a key that matches an allow pattern and also a disallow pattern gives true and
       // false, so isIndexable stays false.
       if((inRootFilter && (!exRootFilter)))
    	  isIndexable = true;
      // Robots rules are consulted only for URLs that are not yet indexed, and only when rules
      // were supplied; already indexed URLs skip this check.
      if((! alreadyIndexed) &&(robotRules!=null))
	  {
		
    	if(robotRules.isAllowed(key) == false)
    	  isIndexable=false;
		 
	  }
      
  }
       catch(Exception e)
       {
       	// Any exception is logged, and the method returns the value computed up to that point
       	// instead of throwing.
       	errorLog.errorWithClassInfo("", e, false, IndexerHelper.class);
       }
    	return isIndexable;
    }
    /**
     * Parses the page with jsoup and compares the text of each doctype node against one table
     * entry, ignoring case; a page without a doctype gives false.
     */
    public static boolean isHTML5(String page) {
        boolean ishtml5 = false;
        org.jsoup.nodes.Document doc = Jsoup.parse(page);
        List<Node> nodes = doc.childNodes();
        for (Node node : nodes) {
            // Check for HTML5
            if (node instanceof DocumentType) {
                DocumentType dt = (DocumentType) node;
                // Every top-level node is checked and the flag is never reset, so a single
                // matching doctype anywhere among the children is enough.
                if (dt.toString().equalsIgnoreCase(lookupStrings[40])) {
                    ishtml5 = true;
                }
            }
        }
        return ishtml5;
    }

    /**
     * Prefix test: returns true as soon as str starts with any element of v; an empty vector gives
     * false, and the elements are cast to String.
     */
    public static boolean isExcluded(String str, Vector v){
        boolean isExcluded = false;
        Enumeration e = v.elements();
        while(e.hasMoreElements()){
            // Matching stops at the first prefix that fits, so the order of the vector does not
            // affect the result.
            if(str.startsWith((String)e.nextElement()))
            {
                isExcluded = true;
                break;
            }
        }
        return isExcluded;
    }

    /**
     * This method is to check the List contains value and matches with the patterns or not
     */
    public static boolean exists(String input, ArrayList array)
    {
        // Returns true when any non-empty pattern in the list matches the input; an empty list
        // gives false, and every pattern is tried even after a match.
        boolean exists = false;
        for(int i=0; i< array.size(); i++)
        {
            try{
                // Each pattern is trimmed and has '+' replaced by a space, so the pattern "a+b" is
                // used as "a b", not as a repetition.
                String r = ((String)array.get(i)).trim().replace('+', ' ');
                // Blank entries are skipped, so a list made only of blanks never matches.
                if(r.length() < 1) continue;
                RE rr = new RE(r);
                // The input gets the same '+' to space replacement so that it lines up with the
                // rewritten patterns.
                input= input.replace('+',' ');
                if(rr.match(input))
                    exists = true;
            }
            catch(Exception e)
            {
            	// A pattern that fails to compile or match is logged and skipped; the remaining
            	// patterns are still tried.
            	errorLog.errorWithClassInfo("", e, false, IndexerHelper.class);
            	
            }
        }

        return exists;
    }
    
    /**
     * Removes one of two session markers from the URL and returns a new URL; when neither marker
     * appears, the same URL text is rebuilt.
     */
    public static URL removeSessionID(URL url){
        try{
            String surl = url.toString().trim();
            // The search runs on a lower-cased copy, but pos > 0 also rules out a marker at index
            // 0; the real position is then searched again in the original case.
            int pos = surl.toLowerCase().indexOf(lookupStrings[39]);
            if(pos > 0)
            {
                pos = surl.indexOf(lookupStrings[39]);
                int end = surl.indexOf("", pos);
                if(end > 0)
                {
                    surl = surl.substring(0,pos) + surl.substring(end,surl.length());
                }
                else
                {
                    // Falls back to a second delimiter from the table; when that is also absent,
                    // everything from the marker onward is cut off.
                    end = surl.indexOf(lookupStrings[61], pos);
                    if(end > 0)
                    {
                        surl = surl.substring(0,pos) + surl.substring(end,surl.length());
                    }
                    else
                        surl = surl.substring(0,pos);
                }
            }
            else if((surl.toLowerCase().indexOf(lookupStrings[90])) > 0)
            {
                // The second marker is handled exactly like the first and is checked only when the
                // first one is not present.
                pos = surl.indexOf(lookupStrings[90]);
                int end = surl.indexOf("", pos);
                if(end > 0)
                {
                    surl = surl.substring(0,pos) + surl.substring(end,surl.length());
                }
                else
                {
                    end = surl.indexOf(lookupStrings[61], pos);
                    if(end > 0)
                    {
                        surl = surl.substring(0,pos) + surl.substring(end,surl.length());
                    }
                    else
                        surl = surl.substring(0,pos);
                }
            }

            // When the edited text is no longer a valid URL, the exception is swallowed and the
            // original URL object is returned unchanged.
            url = new URL(surl);
        }
        catch(MalformedURLException me)
        {

        }
        return url;
    }
    
    /**
     * Upper-cases and trims the type string, finds a marker from the table, and returns what
     * follows it, trimmed; with no marker the result is an empty string.
     */
    public static String getCharset(String type){
        String charset="";
        type = type.toUpperCase().trim();
        // Only pos > 0 counts as found, so a type that begins with the marker gives an empty
        // charset.
        int pos = type.indexOf(lookupStrings[208]);
        if(pos > 0)
        {
            // Skips 8 characters from the start of the marker; for example, a marker found at
            // index 10 yields the text from index 18. The result stays upper case.
            charset = type.substring(pos+8);
        }
        return charset.trim();
    }
    
    /**
     * Compiles a case-insensitive pattern from the table on each call and returns true if any part
     * of s matches, because find is not anchored.
     */
    public static boolean isAlphaNumeric(String s){
        Pattern p = Pattern.compile(lookupStrings[142], Pattern.CASE_INSENSITIVE);
        return p.matcher(s).find();
    }
    
    /**
     * Parses a file with Tika so that each embedded document is handled by
     * RecursiveMetadataParser, which receives the collection, the table, the logo URL and the
     * timestamp.
     */
    public static void indexRecursive(File f, Collection coll, String logourl, Hashtable h, String datetime) throws IOException {
        RecursiveMetadataParser p = new RecursiveMetadataParser(new AutoDetectParser(), f, coll, h,logourl,datetime);
        ParseContext context = new ParseContext();
        // Registering the parser as the Parser in the context is how Tika routes embedded
        // documents back to this same parser during a recursive parse.
        context.set(Parser.class, p);
        // A plain DefaultHandler drops the SAX events, so whatever gets indexed comes from
        // RecursiveMetadataParser itself, not from this handler.
        DefaultHandler handler = new DefaultHandler();
        Metadata m = new Metadata();
        InputStream is = TikaInputStream.get(f);
        try{
            // SAX and Tika errors are logged and swallowed; an IOException reaches the caller, and
            // the stream is closed in either case.
            p.parse(is, handler, m, context);
        } catch (SAXException e) {
        	errorLog.errorWithClassInfo("", e, false, IndexerHelper.class);
        } catch (TikaException e) {
        	errorLog.errorWithClassInfo("", e, false, IndexerHelper.class);
        }finally{
            is.close();
        }
    }
    
    public static String getFormatFromFileExtenstion(String name){
        String fileformat= "";
        name = name.lastIndexOf("")>=0?name.substring((name.lastIndexOf("")+1)):name;
        // Lookups compare exact, lower-cased and trimmed text, so "PDF " and "pdf" behave the
        // same.
        name = name.toLowerCase().trim();

        // An if-else chain where many extensions share one format label; an extension not in the
        // chain returns an empty string.
        if(name.equals(lookupStrings[128]) || name.equals(lookupStrings[195]))
        {
            fileformat = lookupStrings[138];
        }
        else if(name.equals(lookupStrings[107]))
        {
            fileformat = lookupStrings[180];
        }
        else if(name.equals(lookupStrings[98]))
        {
            fileformat = lookupStrings[210];
        }
        else if(name.equals(lookupStrings[18]))
        {
            fileformat = lookupStrings[76];
        }
        else if(name.equals(lookupStrings[185]))
        {
            fileformat = lookupStrings[129];
        }
        else if(name.equals(lookupStrings[1]))
        {
            fileformat = lookupStrings[129];
        }
        else if(name.equals(lookupStrings[43]))
        {
            fileformat = lookupStrings[129];
        }
        else if(name.equals(lookupStrings[41]))
        {
            fileformat = lookupStrings[129];
        }
        else if(name.equals(lookupStrings[75]))
        {
            fileformat = lookupStrings[129];
        }
        else if(name.equals(lookupStrings[143]))
        {
            fileformat = lookupStrings[129];
        }
        else if(name.equals(lookupStrings[6]))
        {
            fileformat = lookupStrings[129];
        }
        else if(name.equals(lookupStrings[182]))
        {
            fileformat = lookupStrings[54];
        }
        else if(name.equals(lookupStrings[151]))
        {
            fileformat = lookupStrings[54];
        }
        else if(name.equals(lookupStrings[46]))
        {
            fileformat = lookupStrings[54];
        }
        else if(name.equals(lookupStrings[159]))
        {
            fileformat = lookupStrings[54];
        }
        else if(name.equals(lookupStrings[131]))
        {
            fileformat = lookupStrings[54];
        }
        else if(name.equals(lookupStrings[63]))
        {
            fileformat = lookupStrings[54];
        }
        else if(name.equals(lookupStrings[186]))
        {
            fileformat = lookupStrings[54];
        }
        else if(name.equals(lookupStrings[50]))
        {
            fileformat = lookupStrings[54];
        }
        else if(name.equals(lookupStrings[130]))
        {
            fileformat = lookupStrings[54];
        }
        else if(name.equals(lookupStrings[17]))
        {
            fileformat = lookupStrings[54];
        }
        else if(name.equals(lookupStrings[65]))
        {
            fileformat = lookupStrings[54];
        }
        else if(name.equals(lookupStrings[58]) || name.equals(lookupStrings[19]))
        {
            fileformat = lookupStrings[133];
        }
        else if(name.equals(lookupStrings[35]))
        {
            fileformat = lookupStrings[133];
        }
        else if(name.equals(lookupStrings[31]))
        {
            fileformat = lookupStrings[133];
        }
        else if(name.equals(lookupStrings[4]))
        {
            fileformat = lookupStrings[133];
        }
        else if(name.equals(lookupStrings[126]))
        {
            fileformat = lookupStrings[133];
        }
        else if(name.equals(lookupStrings[207]))
        {
            fileformat = lookupStrings[133];
        }
        else if(name.equals(lookupStrings[141]))
        {
            fileformat = lookupStrings[133];
        }
        else if(name.equals(lookupStrings[45]))
        {
            fileformat = lookupStrings[133];
        }
        else if(name.equals(lookupStrings[203]))
        {
            fileformat = lookupStrings[133];
        }
        else if(name.equals(lookupStrings[127]))
        {
            fileformat = lookupStrings[133];
        }
        else if(name.equals(lookupStrings[111]) || name.equals(lookupStrings[152]) || name.equals(lookupStrings[199]) || name.equals(lookupStrings[209]))
        {
            fileformat = lookupStrings[21];
        }
        else if(name.equals(lookupStrings[64]))
        {
            fileformat = lookupStrings[8];
        }
        else if(name.equals(lookupStrings[92]))
        {
            fileformat = lookupStrings[204];
        }
        else if(name.equals(lookupStrings[37]))
        {
            fileformat = lookupStrings[212];
        }
        else if(name.equals(lookupStrings[60]))
        {
            fileformat = lookupStrings[160];
        }
        else if(name.equals(lookupStrings[44]))
        {
            fileformat = lookupStrings[139];
        }
        else if(name.equals(lookupStrings[169]))
        {
            fileformat = lookupStrings[71];
        }
        else if(name.equals(lookupStrings[84]))
        {
            fileformat = lookupStrings[78];
        }
        else if(name.equals(lookupStrings[89]))
        {
            fileformat = lookupStrings[78];
        }
        else if(name.equals(lookupStrings[121]))
        {
            fileformat = lookupStrings[164];
        }
        else if(name.equals(lookupStrings[156]))
        {
            fileformat = lookupStrings[118];
        }
        else if(name.equals(lookupStrings[97]))
        {
            fileformat = lookupStrings[42];
        }
        else if(name.equals(lookupStrings[15]))
        {
            fileformat = lookupStrings[192];
        }
        else if(name.equals(lookupStrings[213]))
        {
            fileformat = lookupStrings[202];
        }
        else if(name.equals(lookupStrings[103]))
        {
            fileformat = lookupStrings[197];
        }
        else if(name.equals(lookupStrings[101]))
        {
            fileformat = lookupStrings[25];
        }
        else if(name.equals(lookupStrings[95]))
        {
            fileformat = lookupStrings[29];
        }
        else if(name.equals(lookupStrings[188]))
        {
            fileformat = lookupStrings[187];
        }
        else if(name.equals(lookupStrings[83]))
        {
            fileformat = lookupStrings[100];
        }
        else if(name.equals(lookupStrings[205]))
        {
            fileformat = lookupStrings[10];
        }
        else if(name.equals(lookupStrings[194]))
        {
            fileformat = lookupStrings[155];
        }
        else if(name.equals(lookupStrings[117]))
        {
            fileformat = lookupStrings[9];
        }
        else if(name.equals(lookupStrings[28]))
        {
            fileformat = lookupStrings[157];
        }
        else if(name.equals(lookupStrings[105]))
        {
            fileformat = lookupStrings[57];
        }
        else if(name.equals(lookupStrings[99]))
        {
            fileformat = lookupStrings[171];
        }
        else if(name.equals(lookupStrings[85]))
        {
            fileformat = lookupStrings[79];
        }
        else if(name.equals(lookupStrings[179]))
        {
            fileformat = lookupStrings[49];
        }
        else if(name.equals(lookupStrings[113]))
        {
            fileformat = lookupStrings[14];
        }
        else if(name.equals(lookupStrings[109]))
        {
            fileformat = lookupStrings[153];
        }
        else if(name.equals(lookupStrings[81]))
        {
            fileformat = lookupStrings[12];
        }
        else if(name.equals(lookupStrings[148]))
        {
            fileformat = lookupStrings[165];
        }
        else if(name.equals(lookupStrings[110]))
        {
            fileformat = lookupStrings[167];
        }
        else if(name.equals(lookupStrings[189]))
        {
            fileformat = lookupStrings[181];
        }
        else if(name.equals(lookupStrings[0]))
        {
            fileformat = lookupStrings[136];
        }
        else if(name.equals(lookupStrings[146]))
        {
            fileformat = lookupStrings[190];
        }

        // An empty result means the extension was not recognized; callers have to handle that
        // case.
        return fileformat;
    }
    
    /**
     * Maps a content type onto the same format labels that the extension lookup uses, by
     * case-sensitive prefix tests; unlike that lookup, the input is neither trimmed nor
     * lower-cased.
     */
    public static String getFormat(String type){
        String fileformat= "";

        // The first prefix that matches wins, so a broad prefix placed before a narrower one takes
        // over its cases; keep this order in mind when adding branches.
        if(type.startsWith(lookupStrings[123]))
        {
            fileformat = lookupStrings[138];
        }
        else if(type.startsWith(lookupStrings[170]))
        {
            fileformat = lookupStrings[138];
        }
        else if(type.startsWith(lookupStrings[53]))
        {
            fileformat = lookupStrings[210];
        }
        else if(type.startsWith(lookupStrings[163]))
        {
            fileformat = lookupStrings[129];
        }
        else if(type.startsWith(lookupStrings[161]))
        {
            fileformat = lookupStrings[129];
        }
        else if(type.startsWith(lookupStrings[173]))
        {
            fileformat = lookupStrings[129];
        }
        else if(type.startsWith(lookupStrings[145]))
        {
            fileformat = lookupStrings[129];
        }
        else if(type.startsWith(lookupStrings[158]))
        {
            fileformat = lookupStrings[129];
        }
        else if(type.startsWith(lookupStrings[163]))
        {
            fileformat = lookupStrings[129];
        }
        else if(type.startsWith(lookupStrings[30]))
        {
            fileformat = lookupStrings[129];
        }
        else if(type.startsWith(lookupStrings[168]))
        {
            fileformat = lookupStrings[54];
        }
        else if(type.startsWith(lookupStrings[73]))
        {
            fileformat = lookupStrings[54];
        }
        else if(type.startsWith(lookupStrings[80]))
        {
            fileformat = lookupStrings[54];
        }
        else if(type.startsWith(lookupStrings[191]))
        {
            fileformat = lookupStrings[54];
        }
        else if(type.startsWith(lookupStrings[162]))
        {
            fileformat = lookupStrings[54];
        }
        else if(type.startsWith(lookupStrings[36]))
        {
            fileformat = lookupStrings[54];
        }
        else if(type.startsWith(lookupStrings[102]))
        {
            fileformat = lookupStrings[54];
        }
        else if(type.startsWith(lookupStrings[211]))
        {
            fileformat = lookupStrings[54];
        }
        else if(type.startsWith(lookupStrings[168]))
        {
            fileformat = lookupStrings[54];
        }
        else if(type.startsWith(lookupStrings[162]))
        {
            fileformat = lookupStrings[54];
        }
        else if(type.startsWith(lookupStrings[168]))
        {
            fileformat = lookupStrings[54];
        }
        else if(type.startsWith(lookupStrings[176]))
        {
            fileformat = lookupStrings[133];
        }
        else if(type.startsWith(lookupStrings[140]))
        {
            fileformat = lookupStrings[133];
        }
        else if(type.startsWith(lookupStrings[82]))
        {
            fileformat = lookupStrings[133];
        }
        else if(type.startsWith(lookupStrings[96]))
        {
            fileformat = lookupStrings[133];
        }
        else if(type.startsWith(lookupStrings[67]))
        {
            fileformat = lookupStrings[133];
        }
        else if(type.startsWith(lookupStrings[5]))
        {
            fileformat = lookupStrings[133];
        }
        else if(type.startsWith(lookupStrings[115]))
        {
            fileformat = lookupStrings[133];
        }
        else if(type.startsWith(lookupStrings[134]))
        {
            fileformat = lookupStrings[133];
        }
        else if(type.startsWith(lookupStrings[176]))
        {
            fileformat = lookupStrings[133];
        }
        else if(type.startsWith(lookupStrings[176]))
        {
            fileformat = lookupStrings[133];
        }
        else if(type.startsWith(lookupStrings[163]))
        {
            fileformat = lookupStrings[8];
        }
        else if(type.startsWith(lookupStrings[34]))
        {
            fileformat = lookupStrings[190];
        }
        else if(type.startsWith(lookupStrings[124]))
        {
            fileformat = lookupStrings[21];
        }
        else if(type.startsWith(lookupStrings[206]))
        {
            fileformat = lookupStrings[21];
        }
        else if(type.startsWith(lookupStrings[174]))
        {
            fileformat = lookupStrings[21];
        }
        else if(type.startsWith(lookupStrings[214]))
        {
            fileformat = lookupStrings[21];
        }
        else if(type.startsWith(lookupStrings[69]))
        {
            fileformat = lookupStrings[180];
        }
        else if(type.startsWith(lookupStrings[112]))
        {
            fileformat = lookupStrings[180];
        }
        else if(type.startsWith(lookupStrings[132]))
        {
            fileformat = lookupStrings[204];
        }
        else if(type.startsWith(lookupStrings[132]))
        {
            fileformat = lookupStrings[212];
        }
        else if(type.startsWith(lookupStrings[70]))
        {
            fileformat = lookupStrings[139];
        }
        else if(type.startsWith(lookupStrings[51]))
        {
            fileformat = lookupStrings[160];
        }
        else if(type.startsWith(lookupStrings[48]))
        {
            fileformat = lookupStrings[160];
        }
        else if(type.startsWith(lookupStrings[23]))
        {
            fileformat = lookupStrings[71];
        }
        else if(type.startsWith(lookupStrings[38]))
        {
            fileformat = lookupStrings[164];
        }
        else if(type.startsWith(lookupStrings[93]))
        {
            fileformat = lookupStrings[118];
        }
        else if(type.startsWith(lookupStrings[52]))
        {
            fileformat = lookupStrings[42];
        }
        else if(type.startsWith(lookupStrings[125]))
        {
            fileformat = lookupStrings[192];
        }
        else if(type.startsWith(lookupStrings[149]))
        {
            fileformat = lookupStrings[202];
        }
        else if(type.startsWith(lookupStrings[86]))
        {
            fileformat = lookupStrings[197];
        }
        else if(type.startsWith(lookupStrings[26]))
        {
            fileformat = lookupStrings[25];
        }
        else if(type.startsWith(lookupStrings[16]))
        {
            fileformat = lookupStrings[29];
        }
        else if(type.startsWith(lookupStrings[166]))
        {
            fileformat = lookupStrings[78];
        }
        else if(type.startsWith(lookupStrings[172]))
        {
            fileformat = lookupStrings[78];
        }
        else if(type.startsWith(lookupStrings[177]))
        {
            fileformat = lookupStrings[187];
        }
        else if(type.startsWith(lookupStrings[116]))
        {
            fileformat = lookupStrings[100];
        }
        else if(type.startsWith(lookupStrings[196]))
        {
            fileformat = lookupStrings[155];
        }
        else if(type.startsWith(lookupStrings[137]))
        {
            fileformat = lookupStrings[9];
        }
        else if(type.startsWith(lookupStrings[7]))
        {
            fileformat = lookupStrings[157];
        }
        else if(type.startsWith(lookupStrings[193]))
        {
            fileformat = lookupStrings[57];
        }
        else if(type.startsWith(lookupStrings[104]))
        {
            fileformat = lookupStrings[171];
        }
        else if(type.startsWith(lookupStrings[7]))
        {
            fileformat = lookupStrings[14];
        }
        else if(type.startsWith(lookupStrings[193]))
        {
            fileformat = lookupStrings[49];
        }
        else if(type.startsWith(lookupStrings[104]))
        {
            fileformat = lookupStrings[79];
        }
        else if(type.startsWith(lookupStrings[27]))
        {
            fileformat = lookupStrings[10];
        }

        // Returns an empty string when no prefix matches.
        return fileformat;
    }

    /**
     * Create a temporary doc from the stream content
     */
    public static String createTempDoc(InputStream is){
        // Copies the stream into a new temporary file under the collection base path and returns
        // only the file name, which deleteTempDoc later resolves against the same directory.
        FileOutputStream fos = null;
        File tempFile = null;
        try{
            String base = CollectionManager.getRealBasePath();
            File dir = new File(base + File.separator + lookupStrings[108]);
            // File.createTempFile throws IOException when the directory is missing; that error is
            // logged and the method returns null.
            tempFile = File.createTempFile(lookupStrings[33], lookupStrings[72], dir);
            // The file was just created empty, so opening it in append mode writes the content
            // from the start.
            fos = new FileOutputStream(tempFile, true);
            IOUtils.copy(is, fos);
            // Only the bare name is returned, so the directory has to stay the same for
            // deleteTempDoc to find the file.
            return tempFile.getName();
        }
        catch(IOException e)
        {
        	errorLog.errorWithClassInfo("", e, false, IndexerHelper.class);
        	
        }
        finally
        {
            // The caller's input stream is closed here as well, whether the copy succeeded or
            // failed, so the caller must not read it afterwards.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }
        return null;
    }
    /**
     * Builds one JSON document for a URL from the urlDoc map, the parser output and the collection
     * settings, then replaces any stored document with the same UID.
     */
    public static void indexCanonicalData(String url, DocumentParser parser, Map urlDoc, long lastUpdatedTime, Collection collection) throws IOException, CollectionException 
    {
           XContentBuilder jsonDoc = null;
           long start = System.currentTimeMillis();
           String hashText = null;
           long end = 0;
           // Fields are written in order between startObject and the endObject call further down;
           // the builder must be ended before it is passed to addDocument.
           jsonDoc = XContentFactory.jsonBuilder().startObject();
           // The UID from urlDoc is both a document field and the key used for the delete-then-add
           // at the end.
           String uid = (String) urlDoc.get(lookupStrings[144]);
               jsonDoc.field(lookupStrings[144], uid);
               jsonDoc.field(lookupStrings[147], url);
               // Stores the character length of the URL text.
               jsonDoc.field(lookupStrings[87], url.toString().length());
               jsonDoc.field(lookupStrings[122], collection.getCollectionID()+"");
               jsonDoc.field(lookupStrings[11],  collection.getName()+"");
               jsonDoc.field(lookupStrings[178], urlDoc.get(lookupStrings[178]));

               Calendar calendar  = GregorianCalendar.getInstance(TimeZone.getTimeZone(lookupStrings[62]));
               SimpleDateFormat formatter = new SimpleDateFormat(lookupStrings[183], Locale.US);
               formatter.setCalendar(calendar);
               Date date = new Date(lastUpdatedTime);
               // A lastUpdatedTime of 0 means unknown and is replaced by the current time from the
               // calendar; both date fields below then receive the same zoned value.
               if(lastUpdatedTime==0)
                   date = calendar.getTime();
               DateTime dt = new DateTime(date);
               DateTime zdt = dt.withZone(DateTimeZone.forID(lookupStrings[198]));
                   jsonDoc.field(lookupStrings[24], zdt.toString());
                   jsonDoc.field(lookupStrings[135], zdt.toString());

                   // A third time field always records the current time, whatever lastUpdatedTime
                   // holds.
                   zdt = new DateTime().withZone(DateTimeZone.forID(lookupStrings[198]));
                   jsonDoc.field(lookupStrings[88], zdt.toString()+"");
                   jsonDoc.field(lookupStrings[32], urlDoc.get(lookupStrings[32])+"");
                   // Keywords are the parser's keywords joined by a table separator to the urlDoc
                   // keywords; a missing urlDoc entry still takes part in the string
                   // concatenation.
                   jsonDoc.field(lookupStrings[20], parser.parseKeywords() + lookupStrings[22] + urlDoc.get(lookupStrings[20]));
                   jsonDoc.field(lookupStrings[55], urlDoc.get(lookupStrings[55]));

               HashMap metaDatas = parser.parseMetaData();
               String title="";
               if(metaDatas!=null){
                   for(Iterator<Map.Entry<String, String>> it = metaDatas.entrySet().iterator(); it.hasNext();){
                       try{
                           Map.Entry<String, String> entry = it.next();
                           // Merge rule: when urlDoc has the same key with an equal value, the
                           // value is written once; with a different value both are joined as
                           // urlDoc value, space, metadata value.
                           if(urlDoc.containsKey(entry.getKey())){
                               if(urlDoc.get(entry.getKey()).equals(entry.getValue()))
                                   jsonDoc.field(entry.getKey()+"", entry.getValue()+"");
                               else
                                   jsonDoc.field(entry.getKey()+"", urlDoc.get(entry.getKey()) + " " +entry.getValue());
                           }
                           else{
                               jsonDoc.field(entry.getKey()+"", entry.getValue()+"");
                           }

                           // The title comes from the metadata entry whose trimmed key equals the
                           // title field name; the loop above has already written that field.
                           if(entry.getKey().trim().equals(lookupStrings[94]))
                           title = entry.getValue().trim();

                       }
                       catch(Exception e)
                       {
                          
                           // Any failure inside the loop is rethrown, so a single bad metadata
                           // entry stops the whole document from being indexed.
                           throw e;
                       }
                   }
               }

               // When metadata gave no title, the parser title is tried and then the urlDoc title;
               // the field is written only on this path because the loop already covered the other
               // one.
               if(title==null || title.trim().equals("")){
                   title = parser.parseTitle();
                   if(title.trim().equals(""))
                       title = (String) urlDoc.get(lookupStrings[94]);
                   jsonDoc.field(lookupStrings[94], title);
               }

               String shortTitle = new String();
               // The short title is the first 35 characters; a 50-character title keeps characters
               // 0 to 34, and a 20-character title is kept whole.
               if(title.length()>35)
               {
                   shortTitle = title.substring(0,35);
               }
               else{
                   shortTitle = title;
               }
               jsonDoc.field(lookupStrings[56], shortTitle);

               String body = (String) urlDoc.get(lookupStrings[119]);
               // The searchable text field starts with the title, then the body with every match
               // of a table pattern replaced by a space.
               jsonDoc.field(lookupStrings[119], title + " " + body.replaceAll(lookupStrings[59], " "));
               Properties pros = collection.getSettings();
               String pro = pros.getProperty(lookupStrings[114]);
               // A missing setting takes a default table value before comparing, so a collection
               // without the property does not cause a null dereference.
               if (pro == null) pro = lookupStrings[66];
               if(pro.equals(lookupStrings[47]))
               {
                    jsonDoc.field(lookupStrings[201], StringEscapeUtils.escapeXml(body));
               }
               pro = pros.getProperty(lookupStrings[13]);
               if (pro == null) pro = lookupStrings[66];
               if(pro.equals(lookupStrings[47]))
               {
                   // This hash field is written only when the setting is enabled; the hash passed
                   // to addDocument below is computed again no matter what.
                   hashText = DigestUtils.md5Hex(body);
                   jsonDoc.field(lookupStrings[120], hashText);
               }

               pro = pros.getProperty(lookupStrings[2]);
               if (pro == null) pro = lookupStrings[66];

               pro = pros.getProperty(lookupStrings[175]);
               if (pro == null) pro = lookupStrings[47];

               String description = parser.parseDescription();
               // A non-empty parser description is passed through Helper.validateText only when
               // the collection language code equals one table entry.
               if(!description.trim().equals("") && collection.getLanguageCode().equals(lookupStrings[3]))
                   description = Helper.validateText(description);

               // With no description, the body stands in; a 1000-character body becomes its first
               // 256 characters plus a table suffix, and a shorter body is used as it is.
               if(description.equals("")){
                   if(body.length()>256)
                   {
                       description = body.substring(0,256)+lookupStrings[106];
                   }
                   else
                       description = body;
               }
               jsonDoc.field(lookupStrings[200], description);
               jsonDoc.field(lookupStrings[150], collection.getLanguageCode());

               int priority;
               try
               {
                    // A missing setting is turned into an empty string, which fails to parse, so
                    // the catch gives priority 1; any other non-numeric value does the same.
                    priority = Integer.parseInt(collection.getSettings().getProperty(lookupStrings[184])!=null?collection.getSettings().getProperty(lookupStrings[184]):"");
               }
               catch(Exception e)
               {
                   priority = 1;
               }
               jsonDoc.field(lookupStrings[184], priority);
               jsonDoc.endObject();
               // The MD5 of the raw body is always passed to addDocument, whether or not the hash
               // field was written.
               hashText = DigestUtils.md5Hex(body);
               // The old document is deleted before the new one is added, so re-indexing a URL
               // replaces its entry instead of adding a second one.
               collection.deleteDocumentByUID(uid);
               boolean response = collection.addDocument(jsonDoc, uid, hashText);
               end = System.currentTimeMillis();
               // This method closes the parser it was given, so callers must not use the parser
               // after the call.
               parser.close();
               jsonDoc.close();
               jsonDoc = null;
               // The elapsed time, measured from method entry, is logged only when addDocument
               // reports success.
               if(response)
            	   infoLog.info(collection.getName() + lookupStrings[74] + url.toString() + lookupStrings[77] + (end - start) + lookupStrings[154]);

       }
    /**
     * Deletes a file that createTempDoc made, using the bare name it returned; returns false when
     * the file is absent or cannot be deleted.
     */
    public static boolean deleteTempDoc(String name){
        String base = CollectionManager.getRealBasePath();
        // The path is built from the same base path and table entry as createTempDoc; changing
        // either one breaks the pairing.
        return (new File(base + File.separator + lookupStrings[108] + File.separator + name)).delete();
    }
    
}
