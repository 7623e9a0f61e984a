// Stand-in for Aperture's org.semanticdesktop.aperture.mime.identifier.magic.MagicMimeTypeIdentifier:
// hands on to Tika's MIME type detection (magic bytes, then the file name).
package org.semanticdesktop.aperture.mime.identifier.magic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;
import org.ontoware.rdf2go.model.node.URI;
import org.semanticdesktop.aperture.mime.identifier.MimeTypeIdentifier;

public class MagicMimeTypeIdentifier implements MimeTypeIdentifier {

	private final MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();

	@Override
	public int getMinArrayLength() {
		return mimeTypes.getMinLength();
	}

	@Override
	public String identify(byte[] firstBytes, String fileName, URI uri) {
		Metadata metadata = new Metadata();
		if (fileName != null) {
			metadata.set(Metadata.RESOURCE_NAME_KEY, fileName);
		}
		try {
			MediaType type = mimeTypes.detect(new ByteArrayInputStream(firstBytes), metadata);
			return MediaType.OCTET_STREAM.equals(type) ? null : type.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
