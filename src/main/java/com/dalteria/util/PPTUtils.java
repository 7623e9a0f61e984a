package com.dalteria.util;

import org.apache.poi.util.LittleEndian;

/**
 * Reads values from the records of a PowerPoint binary stream.
 */
public final class PPTUtils {

	private PPTUtils() {
	}

	/** The unsigned byte at the offset (0-255). */
	public static int getU8(byte[] data, int offset) {
		// Unsigned, so a byte 0xFF reads as 255, not -1. The offset must lie inside data.
		return LittleEndian.getUByte(data, offset);
	}
}
