/*
 * Reads the Jersey class-name list from the web descriptor. It checks that each listed resource
 * class passes Jersey's own model validation, and that together the classes serve exactly four
 * root paths.
 */
package com.dalteria.api.restjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;

import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.server.impl.modelapi.annotation.IntrospectionModeller;
import com.sun.jersey.server.impl.modelapi.validation.BasicValidator;

public class JsonApiResourcesTest {

	@Test
	public void webXmlRegistersEveryResourceAndJerseyAcceptsThem() throws Exception {
		Document webXml = new SAXReader().read(new File("src/main/webapp/WEB-INF/web.xml"));
		// The XPath matches on local-name, so it finds the init parameter whether or not web.xml
		// declares a namespace.
		String classNames = webXml.selectSingleNode("//*[local-name()='param-name'][.='"
				+ ClassNamesResourceConfig.PROPERTY_CLASSNAMES + "']/../*[local-name()='param-value']").getText();

		Set<String> paths = new TreeSet<String>();
		// Passing the text to ClassNamesResourceConfig loads the classes from the same parameter
		// value the servlet reads.
		for (Class<?> resourceClass : new ClassNamesResourceConfig(Collections
				.<String, Object>singletonMap(ClassNamesResourceConfig.PROPERTY_CLASSNAMES, classNames)).getRootResourceClasses()) {
			AbstractResource resource = IntrospectionModeller.createResource(resourceClass);
			BasicValidator validator = new BasicValidator();
			validator.validate(resource);
			// The failure message carries the class and its issue list, so a failure names the
			// resource.
			assertTrue(resourceClass + ": " + validator.getIssueList(), validator.getIssueList().isEmpty());
			paths.add(resource.getPath().getValue());
		}
		// The TreeSet sorts the paths, so the result does not depend on the order of the classes
		// in web.xml.
		assertEquals("[ads, aggregation, collection, customcollection]", paths.toString());
	}
}
