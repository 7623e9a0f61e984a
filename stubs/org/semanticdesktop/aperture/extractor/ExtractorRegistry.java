// Stand-in for Aperture's org.semanticdesktop.aperture.extractor.ExtractorRegistry: the extractor
// factories for a MIME type.
package org.semanticdesktop.aperture.extractor;

import java.util.Set;

public interface ExtractorRegistry {

	Set<ExtractorFactory> get(String mimeType);
}
