/*
 * Tests that search results render through an XSLT stylesheet that SearchTransformerCache loads
 * from a ServletContext. It also checks that a failed stylesheet read is reported as a
 * TransformerConfigurationException carrying the original IOException. Finally it checks that
 * SearchServlet.stylesheet trims names and falls back to default.xsl for null or for names
 * containing "..". The ServletContext is faked with dynamic proxies: one maps resource paths onto
 * src/main/webapp, the other hands back a URL whose connection always fails.
 */
package com.dalteria.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.servlet.ServletContext;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.junit.Test;

public class SearchTemplateTest {

	/** the web application's folder as the container serves it */
	private static ServletContext webapp() {
		return (ServletContext) Proxy.newProxyInstance(SearchTemplateTest.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
					// The first argument is the resource path requested by the code under test,
					// resolved relative to the working directory.
					File file = new File("src/main/webapp" + args[0]);
					if (method.getName().equals("getResource")) {
						return file.toURI().toURL();
					}
					// Any other interface method answers null.
					return method.getName().equals("getResourceAsStream") ? new FileInputStream(file) : null;
				});
	}

	@Test
	public void hitsAreShownThroughTheDefaultTemplate() throws Exception {
		// The template must turn the result's title and url into a link and echo the query
		// attribute into a value attribute.
		Element root = DocumentHelper.createDocument().addElement("results");
		root.addAttribute("query", "garden").addAttribute("total", "1");
		Element result = root.addElement("result");
		result.addElement("title").setText("Garden tools");
		result.addElement("url").setText("http://localhost/tools.html");
		Document document = root.getDocument();

		StringWriter html = new StringWriter();
		// stylesheet(null) yields default.xsl, so this loads the template folder's default
		// stylesheet.
		new SearchTransformerCache(null)
				.newTransformer(SearchServlet.TEMPLATE_FOLDER + SearchServlet.stylesheet(null), webapp())
				.transform(new DocumentSource(document), new StreamResult(html));
		assertTrue(html.toString(), html.toString().contains("<a href=\"http://localhost/tools.html\">Garden tools</a>"));
		assertTrue(html.toString().contains("value=\"garden\""));
	}

	@Test
	public void aStylesheetThatCannotBeReadIsReportedWithItsCause() throws Exception {
		IOException refused = new IOException("connection refused");
		// Every attempt to open this URL throws the same IOException instance, which lets
		// assertSame prove the cause is passed on unwrapped.
		URL url = new URL(null, "test:/templates/default.xsl", new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				throw refused;
			}
		});
		ServletContext webapp = (ServletContext) Proxy.newProxyInstance(SearchTemplateTest.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> url);
		try {
			new SearchTransformerCache(null).newTransformer("/templates/default.xsl", webapp);
			fail();
		} catch (TransformerConfigurationException e) {
			assertSame(refused, e.getCause());
		}
	}

	@Test
	public void onlyStylesheetsInsideTheTemplateFolderAreTaken() {
		assertEquals("blue/results.xsl", SearchServlet.stylesheet(" blue/results.xsl "));
		assertEquals("default.xsl", SearchServlet.stylesheet("../WEB-INF/web.xml"));
		// A backslash form of ".." is rejected as well.
		assertEquals("default.xsl", SearchServlet.stylesheet("..\\secret.xsl"));
		assertEquals("default.xsl", SearchServlet.stylesheet(null));
	}
}
