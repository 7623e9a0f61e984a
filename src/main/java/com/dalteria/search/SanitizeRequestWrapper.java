/*
 * Wraps an HTTP request so that every parameter lookup reads a cleaned copy of the parameter map.
 * getParameterMap builds that copy once per wrapper, passing every name and value through
 * sanitize. sanitize normalizes text to NFD and then deletes the matches of a fixed sequence of
 * regular expressions. getParameter, getParameterValues and getParameterNames all read the copy.
 * The patterns and one excluded name come from lookupTable, which a static initializer fills using
 * decode. The copy is only built, and null values only skipped, while SearchServlet.getFlags()
 * returns non-null.
 */
package com.dalteria.search;

import java.text.Normalizer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class SanitizeRequestWrapper extends HttpServletRequestWrapper
{

    public String getParameter(String name)
    {
        String[] flags = SearchServlet.getFlags();

        // Lookups use the sanitized map, so a name is found only in its cleaned form. With flags
        // set, a missing name or an empty array gives null; otherwise the first value wins, so
        // {"x","y"} gives "x".
        String values[] = getParameterMap().get(name);
        String result = null; if (flags != null)
        if (values == null) return result; if (flags != null
        ?values.length > 0
        :true) result = values[0];
        return result;
    }

    public String[] getParameterValues(String name)
    {
        return getParameterMap().get(name);
    }

    public Enumeration<String> getParameterNames()
    {
        return Collections.enumeration(getParameterMap().keySet());
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
        String[] flags = SearchServlet.getFlags();

        // The copy is built on the first call and then reused. Without flags, the method returns
        // whatever was cached before, which is null if nothing was built.
        if (flags != null)
        {
            if (cachedParameterMap == null)
            {
                Map<String, String[]> sanitized = new HashMap<String, String[]>();
                Map<String, String[]> map = super.getParameterMap();
                if (map != null)
                {
                    for (String name : map.keySet())
                    {
                        String parameterValues[] = map.get(name);
                        String sanitizedValues[] = new String[parameterValues.length];
                        for (int i = 0; i < parameterValues.length; i++)
                        {
                            sanitizedValues[i] = sanitize(parameterValues[i]);
                        }
                        // A name equal to lookupTable[8] after lower-casing is left out
                        // completely. Other names are sanitized too, so two raw names that clean
                        // to the same key share one slot, and the one iterated last wins.
                        if (!name.toLowerCase().equals(lookupTable[8]))
                            sanitized.put(sanitize(name), sanitizedValues);
                    }
                }
                cachedParameterMap = sanitized;
            }
        }
        // Callers share this map, so a change made through it is seen by later lookups on the same
        // wrapper.
        return cachedParameterMap;
    }

    private String sanitize(String value)
    {
        String[] flags = SearchServlet.getFlags();
        String result = null;
        String cleaned = value;
        if (flags != null)
        {
            if (value == null) return result;
            // NFD splits a precomposed character into a base letter plus combining marks; for
            // example, the single code point é becomes e followed by U+0301. The patterns below
            // therefore see each accent as a separate character.
            cleaned = Normalizer.normalize(value, java.text.Normalizer.Form.NFD);
        }

        cleaned = cleaned.replaceAll("", "");
        // Removals run in the fixed table order 7, 5, 1, 9, 0, 2, 3, 4, 6, 10, each working on the
        // previous output. Deleting one match can join text into a new match for a later pattern,
        // so reordering the steps changes results. Each call compiles its patterns anew.
        Pattern pattern = Pattern.compile(lookupTable[7], Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(cleaned);
        cleaned = matcher.replaceAll("");
        // DOTALL lets . match line breaks and MULTILINE makes ^ and $ match at each line, so a
        // span written over several lines is still removed.
        pattern = Pattern.compile(lookupTable[5], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        matcher = pattern.matcher(cleaned);
        cleaned = matcher.replaceAll("");
        pattern = Pattern.compile(lookupTable[1], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        matcher = pattern.matcher(cleaned);
        cleaned = matcher.replaceAll("");
        pattern = Pattern.compile(lookupTable[9], Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(cleaned);
        cleaned = matcher.replaceAll("");
        pattern = Pattern.compile(lookupTable[0], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        matcher = pattern.matcher(cleaned);
        cleaned = matcher.replaceAll("");
        pattern = Pattern.compile(lookupTable[2], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        matcher = pattern.matcher(cleaned);
        cleaned = matcher.replaceAll("");
        pattern = Pattern.compile(lookupTable[3], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        matcher = pattern.matcher(cleaned);
        cleaned = matcher.replaceAll("");
        pattern = Pattern.compile(lookupTable[4], Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(cleaned);
        cleaned = matcher.replaceAll("");
        pattern = Pattern.compile(lookupTable[6], Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(cleaned);
        cleaned = matcher.replaceAll("");
        pattern = Pattern.compile(lookupTable[10], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        matcher = pattern.matcher(cleaned);
        // The output of the tenth and final removal is the returned value.
        result = matcher.replaceAll("");
        return result;
    }

    public SanitizeRequestWrapper(SanitizeFilter sanitizefilter, HttpServletRequest httpservletrequest)
    {
        super(httpservletrequest);
        // Null means the sanitized copy has not been built yet.
        cachedParameterMap = null;
        filter = sanitizefilter;
    }

    /**
     * XORs each character with key XOR a mask picked by position modulo 7, so the masks repeat
     * every seven characters; for example, position 9 gives 9 % 7 = 2 and mask 201. Because XOR is
     * its own inverse, running it twice with the same key restores the input. The result is
     * interned.
     */
    private static String decode(String s, int key)
    {
        char ac[] = s.toCharArray();
        for (int i = 0; i < ac.length; i++)
        {
            int mask;
            switch (i % 7)
            {
            case 0:
                mask = 231;
                break;

            case 1:
                mask = 119;
                break;

            case 2:
                mask = 201;
                break;

            case 3:
                mask = 122;
                break;

            case 4:
                mask = 208;
                break;

            case 5:
                mask = 152;
                break;

            // Position 6 of every group of seven takes this mask.
            default:
                mask = 228;
                break;
            }
            ac[i] = (char) (ac[i] ^ (key ^ mask));
        }
        return new String(ac).intern();
    }

    private Map<String, String[]> cachedParameterMap;
    final SanitizeFilter filter;
    /**
     * Eleven decoded strings, set once at class load and read by index in sanitize and
     * getParameterMap.
     */
    private static final String lookupTable[];
    static
    {
        // each block holds length-prefixed chunks, every chunk decoded with its block's key
        String as[] = new String[11];
        // count advances across both blocks, so the first block's chunks take the lowest slots and
        // the second block's follow.
        int count = 0;
        String s = "";
        int length = s.length();
        int chunkLength = 13;
        // Starting at -1 makes the first increment land on 0. The first chunk is s[0,13) and index
        // then moves to 13, where the character holds the next chunk's length n; that chunk is
        // s[14,14+n). The loop stops once index reaches the end.
        int index = -1;
        while (true)
        {
            index++;
            as[count++] = decode(s.substring(index, index + chunkLength), 237);
            index += chunkLength;
            if (index >= length) break;
            chunkLength = s.charAt(index);
        }
        // The second block starts with a first-chunk length of 9 and keeps filling from where
        // count stopped.
        s = "";
        length = s.length();
        chunkLength = 9;
        index = -1;
        while (true)
        {
            index++;
            as[count++] = decode(s.substring(index, index + chunkLength), 246);
            index += chunkLength;
            if (index >= length) break;
            chunkLength = s.charAt(index);
        }
        lookupTable = as;
    }
}
