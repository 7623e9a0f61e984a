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

	public synchronized void flush(String s) {
		templateMap.remove(s);
	}

	public synchronized Transformer newTransformer(String s, ServletContext servletcontext)
			throws TransformerConfigurationException {
		String[] strings = SearchServlet.getFlags();

		SearchTemplateEntry searchtemplateentry = null;
		try {
			URL url = servletcontext.getResource(s);
			URLConnection urlconnection = url.openConnection();
			long l = urlconnection.getLastModified();
			// drop the cached templates when the stylesheet has changed since it was compiled
			searchtemplateentry = templateMap.get(s);
			if (strings != null)
				if (searchtemplateentry != null && l > searchtemplateentry.lastModified)
					searchtemplateentry = null;
			if (searchtemplateentry == null) {
				InputStream inputstream = servletcontext.getResourceAsStream(s);
				StreamSource streamsource = new StreamSource(inputstream);
				TransformerFactory transformerfactory = new TransformerFactoryImpl();
				Templates templates = transformerfactory.newTemplates(streamsource);
				searchtemplateentry = new SearchTemplateEntry(this, l, templates);
				templateMap.put(s, searchtemplateentry);
			}
		} catch (MalformedURLException malformedurlexception) {
		} catch (IOException ioexception) {
		}
		return searchtemplateentry.templates.newTransformer();
	}

	public SearchTransformerCache(SearchServlet servlet) {
		this.servlet = servlet;

		templateMap = new HashMap<String,SearchTemplateEntry>();
	}

	private Map<String,SearchTemplateEntry> templateMap;
	final SearchServlet servlet;
}
