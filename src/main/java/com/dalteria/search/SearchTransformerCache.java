/*
 * Keeps compiled search stylesheets per servlet-context path and returns a new Transformer built
 * from the cached Templates. newTransformer fetches the resource's timestamp, reuses a cached
 * entry or compiles the resource with the Saxon factory, and stores what it compiled. flush and
 * flushAll clear one or all paths. All of these methods synchronize on the instance.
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

class SearchTransformerCache {

	public synchronized void flushAll() {
		templateMap.clear();
	}

	public synchronized void flush(String path) {
		templateMap.remove(path);
	}

	public synchronized Transformer newTransformer(String path, ServletContext servletcontext)
			throws TransformerConfigurationException {
		String[] flags = SearchServlet.getFlags();

		SearchTemplateEntry searchtemplateentry = null;
		try {
			URL url = servletcontext.getResource(path);
			URLConnection urlconnection = url.openConnection();
			// getLastModified gives 0 for an unknown timestamp, so such a resource is never judged
			// newer than its entry.
			long lastModified = urlconnection.getLastModified();
			// drop the cached templates when the stylesheet has changed since it was compiled
			searchtemplateentry = templateMap.get(path);
			// Staleness is only checked while flags are non-null; otherwise an existing entry
			// serves every call until flush or flushAll removes it.
			if (flags != null)
				if (searchtemplateentry != null && lastModified > searchtemplateentry.lastModified)
					searchtemplateentry = null;
			if (searchtemplateentry == null) {
				InputStream inputstream = servletcontext.getResourceAsStream(path);
				StreamSource streamsource = new StreamSource(inputstream);
				TransformerFactory transformerfactory = new TransformerFactoryImpl();
				Templates templates = transformerfactory.newTemplates(streamsource);
				// The timestamp stored is the one read before compiling, so a later edit compares
				// as newer.
				searchtemplateentry = new SearchTemplateEntry(this, lastModified, templates);
				templateMap.put(path, searchtemplateentry);
			}
		} catch (MalformedURLException malformedurlexception) {
			throw new TransformerConfigurationException(malformedurlexception);
		} catch (IOException ioexception) {
			throw new TransformerConfigurationException(ioexception);
		}
		// Compiled Templates are shared across calls, while each caller gets its own Transformer,
		// since a transformer holds state for a single run.
		return searchtemplateentry.templates.newTransformer();
	}

	public SearchTransformerCache(SearchServlet servlet) {
		this.servlet = servlet;

		templateMap = new HashMap<String,SearchTemplateEntry>();
	}

	/**
	 * Written only inside synchronized methods; a recompiled entry replaces the old one.
	 */
	private Map<String,SearchTemplateEntry> templateMap;
	final SearchServlet servlet;
}
