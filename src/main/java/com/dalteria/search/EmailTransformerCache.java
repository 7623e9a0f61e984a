/*
 * Caches compiled email stylesheets by servlet-context path and builds a new Transformer from them
 * for each call. On a miss, newTransformer reads the resource through the servlet context,
 * compiles it with the Saxon factory and stores the result with its timestamp. When
 * SearchServlet.getFlags() is non-null, a resource newer than its entry is recompiled. flush and
 * flushAll empty one or all slots, and all map access runs under the cache's lock.
 */
package com.dalteria.search;

import com.icl.saxon.TransformerFactoryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

class EmailTransformerCache {

    public synchronized void flushAll()
    {
        templateMap.clear();
    }

    public synchronized void flush(String path)
    {
        templateMap.remove(path);
    }

    public synchronized Transformer newTransformer(String path, ServletContext servletcontext) throws TransformerConfigurationException
    {
        String[] flags = SearchServlet.getFlags();

        EmailTemplateEntry emailtemplateentry = null;
        try
        {
            URL url = servletcontext.getResource(path);
            URLConnection urlconnection = url.openConnection();
            // A resource with no known timestamp reports 0, which never counts as newer, so it
            // compiles once and stays cached until flushed.
            long lastModified = urlconnection.getLastModified();
            // drop the cached templates when the stylesheet has changed since it was compiled
            emailtemplateentry = (EmailTemplateEntry)templateMap.get(path); if (flags != null)
            if (emailtemplateentry != null && lastModified > emailtemplateentry.lastModified)
                emailtemplateentry = null; if (emailtemplateentry == null)
            {
                InputStream inputstream = servletcontext.getResourceAsStream(path);
                StreamSource streamsource = new StreamSource(inputstream);
                TransformerFactory transformerfactory = new TransformerFactoryImpl();
                Templates templates = transformerfactory.newTemplates(streamsource);
                emailtemplateentry = new EmailTemplateEntry(this, lastModified, templates);
                // The new entry overwrites any stale one stored under the same path.
                templateMap.put(path, emailtemplateentry);
            }
        }
        catch(MalformedURLException malformedurlexception) { throw new TransformerConfigurationException(malformedurlexception); } catch(IOException ioexception) { throw new TransformerConfigurationException(ioexception); }
        // Each call returns its own Transformer, because transformers keep per-run state while the
        // compiled Templates are shared.
        return emailtemplateentry.templates.newTransformer();
    }

    public EmailTransformerCache(EmailServlet emailservlet)
    {
        servlet = emailservlet;
        templateMap = new HashMap();
    }

    /**
     * Path to entry; every access happens inside the synchronized methods above.
     */
    private Map templateMap;
	final EmailServlet servlet;
}
