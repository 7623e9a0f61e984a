package com.dalteria.ocr;

import java.io.File;

/**
 * Where the Tesseract OCR program is: the tesseract program found on the PATH.
 * Images are read by OCR only when it is there.
 */
public class OCRConfiguration {

	private final String path;

	public OCRConfiguration() {
		// Looked up once: a tesseract installed later is not seen by this instance.
		this.path = findTesseract();
	}

	/** The path of the tesseract program, or "" when it is not found. */
	public String getPath() {
		return path;
	}

	public static boolean isTesseractAvailable() {
		// Searches the PATH again on every call.
		return !findTesseract().isEmpty();
	}

	private static String findTesseract() {
		String dirs = System.getenv("PATH");
		if (dirs == null) {
			return "";
		}
		boolean windows = File.separatorChar == '\\';
		for (String dir : dirs.split(File.pathSeparator)) {
			File file = new File(dir, windows ? "tesseract.exe" : "tesseract");
			// Directories and non-executable files are skipped; the first match in PATH order
			// wins.
			if (file.isFile() && file.canExecute()) {
				return file.getAbsolutePath();
			}
		}
		return "";
	}
}
