/*
 * Converts a URL string to an ASCII-only form: encode parses it with URL, rebuilds a URI from the
 * parsed parts and returns that URI's ASCII string. A shared static int array is held through
 * setFlags and getFlags and is read once per encode call.
 */
package com.dalteria.scanner.akka;

import com.dalteria.index.SBLogger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class URLUtilities {
   private URLUtilities() {
   }

    static {
        if (getFlags() != null) {
            setFlags(new int[1]);
        }
    }

    public static String encode(String urlString) throws MalformedURLException, URISyntaxException {
        URL url = new URL(urlString);
        int[] currentFlags = getFlags();
        // The component constructor quotes characters illegal in each part, and toASCIIString then
        // percent-encodes any non-ASCII characters as UTF-8.
        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
                url.getQuery(), url.getRef());
        String asciiEncodedUrl = uri.toASCIIString();
        if (currentFlags != null) {
            SBLogger.setDisabled(!SBLogger.isEnabled());
        }
        return asciiEncodedUrl;
    }

    private static int[] flags;

    public static void setFlags(int[] flags) {
        URLUtilities.flags = flags;
    }

    public static int[] getFlags() {
        return flags;
    }
}
