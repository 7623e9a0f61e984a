// Stand-in for Aperture's org.semanticdesktop.aperture.mime.identifier.MimeTypeIdentifier: tells a
// document's MIME type from its first bytes and name.
package org.semanticdesktop.aperture.mime.identifier;

import org.ontoware.rdf2go.model.node.URI;

public interface MimeTypeIdentifier {

	int getMinArrayLength();

	// the MIME type, or null when none is recognised
	String identify(byte[] firstBytes, String fileName, URI uri);
}
