package com.dalteria.util;

/**
 * Facts about the server this runs on, shown on the licence page.
 */
public final class ServerInfoUtil {

	private static final long MB = 1024L * 1024L;

	private ServerInfoUtil() {
	}

	/** Name, version and architecture of the operating system. */
	public static String getOperatingSystem() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
				+ System.getProperty("os.arch") + ")";
	}

	/** Version and vendor of the Java runtime. */
	public static String getJavaVersion() {
		return System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")";
	}

	/** Memory of the Java VM: used, allocated and maximum, in MB. */
	public static String getMemory() {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		// Used is the allocated heap minus its free part; max is the most the VM will allocate.
		long used = total - runtime.freeMemory();
		// Integer division rounds down: 1.9 MB shows as "1 MB".
		return (used / MB) + " MB used, " + (total / MB) + " MB allocated, " + (runtime.maxMemory() / MB)
				+ " MB max";
	}
}
