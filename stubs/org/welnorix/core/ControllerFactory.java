// Stand-in for org.welnorix.core.ControllerFactory, the Carrot2 3.x API under another package:
// hands on to org.carrot2.core.ControllerFactory.
package org.welnorix.core;

import org.carrot2.core.IProcessingComponent;

public final class ControllerFactory {

	private static final String PACKAGE = "org.welnorix.";

	private ControllerFactory() {
	}

	@SuppressWarnings("unchecked")
	public static Controller createCachingPooling(Class<?>... cachedComponentClasses) {
		Class<?>[] classes = toCarrot2(cachedComponentClasses);
		return new Controller(org.carrot2.core.ControllerFactory.createCachingPooling(
				(Class<? extends IProcessingComponent>[]) classes));
	}

	// the Carrot2 class of the same name under org.carrot2 for each class of this package
	static Class<?>[] toCarrot2(Class<?>[] classes) {
		Class<?>[] mapped = new Class<?>[classes.length];
		for (int i = 0; i < classes.length; i++) {
			String name = classes[i].getName();
			if (!name.startsWith(PACKAGE)) {
				mapped[i] = classes[i];
				continue;
			}
			try {
				mapped[i] = Class.forName("org.carrot2." + name.substring(PACKAGE.length()));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("no Carrot2 class for " + name, e);
			}
		}
		return mapped;
	}
}
