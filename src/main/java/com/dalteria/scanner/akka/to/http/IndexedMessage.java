/*
 * Immutable message that pairs a page path with whether that page was indexed.
 */
package com.dalteria.scanner.akka.to.http;

public final class IndexedMessage {

	public final String path;
	public final boolean indexed;

	public IndexedMessage(String path,boolean indexed) {
		this.path = path;
		this.indexed = indexed;
	}

	public boolean isIndexed() {
		return indexed;
	}
}
