/*
 * Feeds plain text bytes to CustomPSTParser and expects a TikaException, so input without a PST
 * structure is reported as a parse failure.
 */
package com.dalteria.parser.pst;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.junit.Test;

public class CustomPSTParserTest {

	@Test(expected = TikaException.class)
	public void fileThatIsNoPSTIsRefused() throws Exception {
		// The input is built in memory, so no file on disk is needed.
		byte[] data = "not an outlook file, just some text".getBytes(StandardCharsets.UTF_8);
		new CustomPSTParser().parse(new ByteArrayInputStream(data), new BodyContentHandler(), new Metadata(),
				new ParseContext());
	}
}
