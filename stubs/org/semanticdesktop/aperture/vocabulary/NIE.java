// Stand-in for Aperture's org.semanticdesktop.aperture.vocabulary.NIE: the terms of the NEPOMUK
// Information Element ontology that are written here.
package org.semanticdesktop.aperture.vocabulary;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

public class NIE {

	public static final String NS = "http://www.semanticdesktop.org/ontologies/2007/01/19/nie#";

	public static final URI mimeType = new URIImpl(NS + "mimeType");
	public static final URI plainTextContent = new URIImpl(NS + "plainTextContent");
	public static final URI title = new URIImpl(NS + "title");
}
