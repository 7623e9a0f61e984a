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

    public String getParameter(String s)
    {
        String[] strings = SearchServlet.getFlags();

        String as[] = (String[])getParameterMap().get(s);
        String result = null; if (strings != null)
        if (as == null) return result; if (strings != null
        ?as.length > 0
        :true) result = as[0];
        return result;
    }

    public String[] getParameterValues(String s)
    {
        return (String[])getParameterMap().get(s);
    }

    public Enumeration<String> getParameterNames()
    {
        return Collections.enumeration(getParameterMap().keySet());
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
        String[] strings = SearchServlet.getFlags();

        if (strings != null)
        {
            if (cachedParameterMap == null)
            {
                Map<String, String[]> obj = new HashMap<String, String[]>();
                Map<String, String[]> map = super.getParameterMap();
                if (map != null)
                {
                    for (String s1 : map.keySet())
                    {
                        String parameterValues[] = map.get(s1);
                        String as1[] = new String[parameterValues.length];
                        for (int i = 0; i < parameterValues.length; i++)
                        {
                            as1[i] = sanitize(parameterValues[i]);
                        }
                        String s4 = lookupTable[8];
                        String s2 = s1.toLowerCase();
                        if (!s2.equals(s4))
                            obj.put(sanitize(s1), as1);
                    }
                }
                cachedParameterMap = obj;
            }
        }
        return cachedParameterMap;
    }

    private String sanitize(String s)
    {
        String[] strings = SearchServlet.getFlags();
        String result = null;
        String s1 = s;
        if (strings != null)
        {
            if (s == null) return result;
            s1 = Normalizer.normalize(s, java.text.Normalizer.Form.NFD);
        }

        String s2 = s1.replaceAll("", "");
        String s3 = lookupTable[7];
        Pattern pattern = Pattern.compile(s3, 2);
        Matcher matcher = pattern.matcher(s2);
        String s4 = matcher.replaceAll("");
        String s5 = lookupTable[5];
        pattern = Pattern.compile(s5, 42);
        matcher = pattern.matcher(s4);
        String s6 = matcher.replaceAll("");
        String s7 = lookupTable[1];
        pattern = Pattern.compile(s7, 42);
        matcher = pattern.matcher(s6);
        String s8 = matcher.replaceAll("");
        String s9 = lookupTable[9];
        pattern = Pattern.compile(s9, 2);
        matcher = pattern.matcher(s8);
        String s10 = matcher.replaceAll("");
        String s11 = lookupTable[0];
        pattern = Pattern.compile(s11, 42);
        matcher = pattern.matcher(s10);
        String s12 = matcher.replaceAll("");
        String s13 = lookupTable[2];
        pattern = Pattern.compile(s13, 42);
        matcher = pattern.matcher(s12);
        String s14 = matcher.replaceAll("");
        String s15 = lookupTable[3];
        pattern = Pattern.compile(s15, 42);
        matcher = pattern.matcher(s14);
        String s16 = matcher.replaceAll("");
        String s17 = lookupTable[4];
        pattern = Pattern.compile(s17, 2);
        matcher = pattern.matcher(s16);
        String s18 = matcher.replaceAll("");
        String s19 = lookupTable[6];
        pattern = Pattern.compile(s19, 2);
        matcher = pattern.matcher(s18);
        String s20 = matcher.replaceAll("");
        String s21 = lookupTable[10];
        pattern = Pattern.compile(s21, 42);
        matcher = pattern.matcher(s20);
        result = matcher.replaceAll("");
        return result;
    }

    public SanitizeRequestWrapper(SanitizeFilter sanitizefilter, HttpServletRequest httpservletrequest)
    {
        super(httpservletrequest);
        cachedParameterMap = null;
        filter = sanitizefilter;
    }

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
    private static final String lookupTable[];
    static
    {
        // each block holds length-prefixed chunks, every chunk decoded with its block's key
        String as[] = new String[11];
        int count = 0;
        String s = "";
        int length = s.length();
        int chunkLength = 13;
        int index = -1;
        while (true)
        {
            index++;
            as[count++] = decode(s.substring(index, index + chunkLength), 237);
            index += chunkLength;
            if (index >= length) break;
            chunkLength = s.charAt(index);
        }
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
