/*
 * Accepts a file name when it ends with a suffix that the static block builds once at class load,
 * for use when listing a directory.
 */
package com.dalteria.admin;

import java.io.File;
import java.io.FilenameFilter;

class FileSuffixFilter implements FilenameFilter {

	private static final String suffix;

	@Override
	public boolean accept(File dir, String name) {
		// Whichever branch runs, the value returned equals whether the name ends with the suffix.
		boolean disabled = AWSManager.isDisabled();
		boolean endsWith = name.endsWith(suffix);
		if (!disabled) {
			if (endsWith) {
				return true;
			}
			endsWith = false;
		}
		return endsWith;
	}

	static {
		// Each char is XORed with 52 XOR a base value chosen by its position modulo seven, then
		// interned.
		char[] acc = ("").toCharArray();
		for (int k = 0, n = acc.length; k < n; k++) {
			int base;
			switch (k % 7) {
				case 0:
					base = 147;
					break;
				case 1:
					base = 29;
					break;
				case 2:
					base = 111;
					break;
				case 3:
					base = 211;
					break;
				case 4:
					base = 175;
					break;
				case 5:
					base = 186;
					break;
				default:
					base = 215;
			}
			acc[k] = (char) (acc[k] ^ (52 ^ base));
		}
		suffix = new String(acc).intern();
	}
}
