// Stand-in for Aperture's org.semanticdesktop.aperture.extractor.ExtractorFactory: makes Extractors.
package org.semanticdesktop.aperture.extractor;

public interface ExtractorFactory {

	Extractor get();
}
