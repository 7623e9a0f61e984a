// Stand-in for the licence library's com.normenix.license.LicenseManagerImpl. It always refuses:
// no licence is found or valid, whatever is uploaded, set or dated; it makes no key or signature.
package com.normenix.license;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class LicenseManagerImpl extends LicenseManager {

	LicenseManagerImpl() {
	}

	private static LicenseNotFoundException refused() {
		return new LicenseNotFoundException("no valid licence");
	}

	@Override
	public void loadLicense() throws LicenseNotFoundException {
		// the offered licence is released unread: none is accepted
		InputStream in = License.instream;
		License.instream = null;
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing was read from it
			}
		}
		throw refused();
	}

	@Override
	public int checkLicense(boolean readOnly) throws LicenseNotFoundException {
		throw refused();
	}

	@Override
	public Date getSubscriptionExpiry() throws LicenseNotFoundException {
		throw refused();
	}

	@Override
	public String getSignature() throws LicenseNotFoundException {
		throw refused();
	}

	@Override
	public String getFeature(String name) throws LicenseNotFoundException {
		throw refused();
	}

	public License getLic() throws LicenseNotFoundException {
		throw refused();
	}
}
