package com.dalteria.ads.adapter;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * {@link javax.servlet.ServletOutputStream} implementation that delegates
 * all calls to a given {@link java.io.OutputStream}.
 *
 */
public class DelegatingServletOutputStream extends ServletOutputStream {

	private final OutputStream target;

	/**
	 * Create a DelegatingServletOutputStream for the given target stream.
	 * @param targetStream the target stream
	 */
	public DelegatingServletOutputStream(OutputStream targetStream) {
		this.target = targetStream;
	}

	/**
	 * Return the underlying target stream.
	 */
	public final OutputStream getTargetStream() {
		return this.target;
	}

	/**
	 * Each byte is passed straight to the target with no buffering here.
	 */
	public void write(int b) throws IOException {
		this.target.write(b);
	}

	/**
	 * Flushes the base stream and then the target, so buffered bytes reach the wrapped stream.
	 */
	public void flush() throws IOException {
		super.flush();
		this.target.flush();
	}

	/**
	 * Closing this stream always closes the wrapped target as well.
	 */
	public void close() throws IOException {
		super.close();
		this.target.close();
	}

	/**
	 * Always false, so callers using the non-blocking API will never see the stream as writable.
	 */
	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {

	}
}
