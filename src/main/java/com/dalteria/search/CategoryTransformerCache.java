/*
 * Keeps compiled XSLT stylesheets keyed by servlet-context path and hands out a new Transformer
 * from them on each request. newTransformer looks the path up, compiles the resource with the
 * Saxon factory when no entry exists or is judged stale, and stores the new entry. flush and
 * flushAll drop one or all entries so that the next call for those paths recompiles. Every method
 * that touches the map synchronizes on the cache, so lookups, compilation and removals never
 * interleave across threads.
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

class CategoryTransformerCache {

   /**
    * Maps a context path to its entry; a recompiled stylesheet replaces the entry instead of
    * updating it.
    */
   private Map templateMap;
   final  CategoryServlet servlet;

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

        CategoryTemplateEntry categorytemplateentry = null;
        try
        {
            URL url = servletcontext.getResource(path);
            URLConnection urlconnection = url.openConnection();
            // getLastModified returns 0 when the timestamp is unknown, and 0 is never newer than
            // the stored value. The staleness test below only runs while SearchServlet.getFlags()
            // is non-null; otherwise a cached entry is reused until it is flushed.
            long lastModified = urlconnection.getLastModified();
            // drop the cached templates when the stylesheet has changed since it was compiled
            categorytemplateentry = (CategoryTemplateEntry)templateMap.get(path); if (flags != null)
            if (categorytemplateentry != null && lastModified > categorytemplateentry.lastModified)
                categorytemplateentry = null; if (categorytemplateentry == null)
            {
                InputStream inputstream = servletcontext.getResourceAsStream(path);
                StreamSource streamsource = new StreamSource(inputstream);
                TransformerFactory transformerfactory = new TransformerFactoryImpl();
                Templates templates = transformerfactory.newTemplates(streamsource);
                // The entry keeps the timestamp read before compiling, so an edit made during
                // compilation shows as newer on the next call.
                categorytemplateentry = new CategoryTemplateEntry(this, lastModified, templates);
                templateMap.put(path, categorytemplateentry);
            }
        }
        catch(MalformedURLException malformedurlexception) { throw new TransformerConfigurationException(malformedurlexception); } catch(IOException ioexception) { throw new TransformerConfigurationException(ioexception); }
        // A Templates object can be shared, but a Transformer is meant for one thread at a time,
        // so each caller gets a fresh one.
        return categorytemplateentry.templates.newTransformer();
    }

    public CategoryTransformerCache(CategoryServlet categoryservlet)
    {
        servlet = categoryservlet;
        templateMap = new HashMap();
    }
}
