package com.dalteria.scanner.storm.file;

import com.dalteria.scanner.storm.ParserDetector;

import java.io.File;
import java.util.Hashtable;

/**
 * Picks the document parser of a file met by the fast file scanner; the
 * choice by document type is the one of the Storm scanners' ParserDetector
 */
public class FastFileParserDetector extends ParserDetector {

	/**
	 * Passes the file and its format properties straight to ParserDetector, which does all the
	 * detection.
	 */
	public FastFileParserDetector(File file, Hashtable formatProperties) {
		super(file, formatProperties);
	}
}
