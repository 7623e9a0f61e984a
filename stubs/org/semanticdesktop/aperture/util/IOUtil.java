// Stand-in for Aperture's org.semanticdesktop.aperture.util.IOUtil: reads a stream's first bytes.
package org.semanticdesktop.aperture.util;

import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

	public static byte[] readBytes(InputStream stream, int maxLength) throws IOException {
		return stream.readNBytes(maxLength);
	}
}
