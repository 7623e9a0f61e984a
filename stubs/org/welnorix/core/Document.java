// Stand-in for org.welnorix.core.Document, the Carrot2 3.x API under another package:
// a document to cluster, held as an org.carrot2.core.Document.
package org.welnorix.core;

public final class Document {

	private final org.carrot2.core.Document document;

	public Document(String title, String summary, String contentUrl) {
		document = new org.carrot2.core.Document(title, summary, contentUrl);
	}

	public org.carrot2.core.Document toCarrot2() {
		return document;
	}
}
