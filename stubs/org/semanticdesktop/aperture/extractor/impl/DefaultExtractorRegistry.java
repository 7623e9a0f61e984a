// Stand-in for Aperture's org.semanticdesktop.aperture.extractor.impl.DefaultExtractorRegistry: offers,
// for each MIME type that Tika's AutoDetectParser can parse, an extractor that hands on to it and puts
// the text (nie:plainTextContent) and title (nie:title) into the container.
package org.semanticdesktop.aperture.extractor.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.ontoware.rdf2go.model.node.URI;
import org.semanticdesktop.aperture.extractor.Extractor;
import org.semanticdesktop.aperture.extractor.ExtractorFactory;
import org.semanticdesktop.aperture.extractor.ExtractorRegistry;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.vocabulary.NIE;
import org.xml.sax.SAXException;

public class DefaultExtractorRegistry implements ExtractorRegistry {

	private final AutoDetectParser parser = new AutoDetectParser();

	@Override
	public Set<ExtractorFactory> get(String mimeType) {
		MediaType type = mimeType == null ? null : MediaType.parse(mimeType);
		if (type == null || !parser.getSupportedTypes(new ParseContext()).contains(type.getBaseType())) {
			return Collections.emptySet();
		}
		ExtractorFactory factory = new ExtractorFactory() {
			@Override
			public Extractor get() {
				return new TikaExtractor(parser);
			}
		};
		return Collections.singleton(factory);
	}

	private static final class TikaExtractor implements Extractor {

		private final AutoDetectParser parser;

		TikaExtractor(AutoDetectParser parser) {
			this.parser = parser;
		}

		@Override
		public void extract(URI id, InputStream stream, Charset charset, String mimeType, RDFContainer result)
				throws IOException {
			Metadata metadata = new Metadata();
			metadata.set(Metadata.CONTENT_TYPE, mimeType);
			if (charset != null) {
				metadata.set(Metadata.CONTENT_ENCODING, charset.name());
			}
			BodyContentHandler text = new BodyContentHandler(-1);
			try {
				parser.parse(stream, text, metadata, new ParseContext());
			} catch (SAXException | TikaException e) {
				// Aperture's extractors throw ExtractorException, but this one turns Tika's parse
				// failures into IOException and keeps the document id in the message.
				throw new IOException(id + ": " + e.getMessage(), e);
			}
			result.add(NIE.plainTextContent, text.toString());
			String title = metadata.get(TikaCoreProperties.TITLE);
			if (title != null) {
				result.add(NIE.title, title);
			}
		}
	}
}
