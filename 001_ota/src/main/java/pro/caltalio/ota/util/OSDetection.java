/*
 * Reads os.name once, lower-cased, into a constant when the class loads; each is-method then tests
 * that constant for substrings and never re-reads the property.
 */
package pro.caltalio.ota.util;

/**
 * Tells the host OS from the os.name property.
 */
public class OSDetection {

	private static final String OS_NAME = returnOS().toLowerCase();

	public static boolean isMacOSX() {
		return OS_NAME.contains("mac");
	}

	public static boolean isUnix() {
		return OS_NAME.contains("nix") || OS_NAME.contains("nux") || OS_NAME.contains("aix");
	}

	public static boolean isWindows() {
		return OS_NAME.contains("win");
	}

	public static String returnOS() {
		return System.getProperty("os.name");
	}

}
