/*
 * Finds the first occurrence of a fixed pattern in a text with a rolling polynomial hash, radix
 * 256, modulo a random 31-bit prime. Each hash hit is confirmed by comparing chars. The
 * constructor precomputes the pattern hash and radix^(m-1) mod p, and search reuses them to slide
 * a window across the text.
 */
package com.dalteria.scanner.akka.business.http.httpx.ext;

import java.math.BigInteger;
import java.util.Random;

public class RabinKarpAlgorithm {
	private String pattern;
	private long patternHash;
	private int patternLength;
	private long modulus;
	private long highOrderPower;
	private int radix;

	public RabinKarpAlgorithm(String pattern) {
		this.pattern = pattern;
		radix = 256;
		patternLength = pattern.length();
		// Each instance gets a new prime below 2^31. This keeps hash*256 and highOrderPower*char
		// well inside long range.
		modulus = randomPrime();
		highOrderPower = 1L;
		// For a pattern of length 3, this gives 256^2 mod p.
		for (int i = 1; i <= patternLength - 1; i++)
			highOrderPower = (highOrderPower * (long) radix) % modulus;

		patternHash = computeHash(pattern, patternLength);
	}

	private long computeHash(String s, int l) {
		long h = 0L;
		for (int j = 0; j < l; j++)
			h = ((long) radix * h + (long) s.charAt(j)) % modulus;

		return h;
	}

	private boolean matchesAt(String s, int i) {
		for (int j = 0; j < patternLength; j++)
			if (pattern.charAt(j) != s.charAt(i + j))
				return false;

		return true;
	}

	public int search(String s) {
		int textLength = s.length();
		// A text shorter than the pattern returns its own length. An empty pattern matches at 0.
		if (textLength >= patternLength) {
			long hash = computeHash(s, patternLength);
			if (patternHash == hash && matchesAt(s, 0))
				return 0;
			for (int i = patternLength; i < textLength; i++) {
				// roll the hash: drop the leading char, append the next one
				hash = (hash + modulus - (highOrderPower * (long) s.charAt(i - patternLength)) % modulus) % modulus;
				hash = (hash * (long) radix + (long) s.charAt(i)) % modulus;
				// The window ends at i. For example, with m=3 and i=5 it starts at offset 3.
				int offset = (i - patternLength) + 1;
				if (patternHash != hash)
					continue;
				if (matchesAt(s, offset))
					return offset;
			}
		}
		// When there is no match, the text length is returned, which is never a valid match
		// offset.
		return textLength;
	}

	private static long randomPrime() {
		return BigInteger.probablePrime(31, new Random()).longValue();
	}
}
