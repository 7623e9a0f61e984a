// Stand-in for the licence library's com.normenix.license.LicenseManager: the checks the program asks of
// its licence. The only implementation, LicenseManagerImpl, always refuses.
package com.normenix.license;

import java.util.Date;

public abstract class LicenseManager {

	private static LicenseManager instance;

	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManagerImpl();
		}
		return instance;
	}

	public abstract void loadLicense() throws LicenseNotFoundException;

	public abstract int checkLicense(boolean readOnly) throws LicenseNotFoundException;

	public abstract Date getSubscriptionExpiry() throws LicenseNotFoundException;

	public abstract String getSignature() throws LicenseNotFoundException;

	public abstract String getFeature(String name) throws LicenseNotFoundException;
}
