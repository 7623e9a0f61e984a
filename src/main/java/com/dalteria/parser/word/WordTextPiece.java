package com.dalteria.parser.word;

/**
 * One piece of the piece table of a Word document: where its text starts in
 * the document stream, how many characters it holds and whether they are
 * stored as 16-bit Unicode or compressed to 8-bit
 */
public class WordTextPiece {
	private int start;
	private int length;
	private boolean unicode;

	/**
	 * start is an offset in the document stream; a 16-bit piece of 10 characters spans 20 bytes, a
	 * compressed one 10.
	 */
	public WordTextPiece(int start, int length, boolean unicode) {
		this.start = start;
		this.length = length;
		this.unicode = unicode;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public boolean usesUnicode() {
		return unicode;
	}
}
