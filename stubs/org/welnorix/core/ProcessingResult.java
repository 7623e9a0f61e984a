// Stand-in for org.welnorix.core.ProcessingResult, the Carrot2 3.x API under another package:
// hands on to org.carrot2.core.ProcessingResult.
package org.welnorix.core;

import java.io.OutputStream;

public final class ProcessingResult {

	private final org.carrot2.core.ProcessingResult result;

	ProcessingResult(org.carrot2.core.ProcessingResult result) {
		this.result = result;
	}

	public void serialize(OutputStream stream) throws Exception {
		result.serialize(stream);
	}
}
