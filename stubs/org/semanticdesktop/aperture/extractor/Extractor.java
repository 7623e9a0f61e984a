// Stand-in for Aperture's org.semanticdesktop.aperture.extractor.Extractor: extracts the text and
// metadata of a document into an RDFContainer.
package org.semanticdesktop.aperture.extractor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.ontoware.rdf2go.model.node.URI;
import org.semanticdesktop.aperture.rdf.RDFContainer;

public interface Extractor {

	void extract(URI id, InputStream stream, Charset charset, String mimeType, RDFContainer result)
			throws IOException;
}
