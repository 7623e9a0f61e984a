// Stand-in for Aperture's org.semanticdesktop.aperture.rdf.RDFContainer: the statements about one
// resource, kept in an RDF2Go model.
package org.semanticdesktop.aperture.rdf;

import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.node.URI;

public interface RDFContainer {

	void add(URI property, String value);

	Model getModel();

	void dispose();
}
