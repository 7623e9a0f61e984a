package com.dalteria.ads.adapter;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * {@link javax.servlet.ServletInputStream} implementation that delegates
 * all calls to a given {@link java.io.InputStream}.
 *
 */
public class DelegatingServletInputStream extends ServletInputStream {

	private final InputStream source;

	/**
	 * Create a DelegatingServletInputStream for the given source stream.
	 * @param sourceStream the source stream
	 */
	public DelegatingServletInputStream(InputStream sourceStream) {

		this.source = sourceStream;
	}

	/**
	 * Return the underlying source stream.
	 */
	public final InputStream getSourceStream() {
		return this.source;
	}

	/**
	 * Blocking read straight from the source; returns -1 at end of stream as the source does.
	 */
	public int read() throws IOException {
		return this.source.read();
	}

	/**
	 * The base close is called first, then the source, so closing this stream always closes the
	 * wrapped stream too.
	 */
	public void close() throws IOException {
		super.close();
		this.source.close();
	}

	/**
	 * Always false, so callers cannot detect end of input through this method and must rely on
	 * read returning -1.
	 */
	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	/**
	 * The listener is ignored; non-blocking reads are never signalled.
	 */
	@Override
	public void setReadListener(ReadListener readListener) {
	}
}
