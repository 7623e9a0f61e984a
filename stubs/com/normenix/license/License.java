// Stand-in for the licence library's com.normenix.license.License: the loaded licence's properties
// and the stream a licence is read from. The stand-in library accepts no licence, so none is ever made.
package com.normenix.license;

import java.io.InputStream;
import java.util.Properties;

public class License {

	// the stream the next loadLicense() reads
	public static InputStream instream;

	private final Properties prop = new Properties();

	private License() {
	}

	public Properties getProp() {
		return prop;
	}
}
