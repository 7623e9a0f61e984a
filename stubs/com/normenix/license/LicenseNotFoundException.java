// Stand-in for the licence library's com.normenix.license.LicenseNotFoundException:
// thrown when no valid licence is there.
package com.normenix.license;

public class LicenseNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseNotFoundException(String message) {
		super(message);
	}
}
