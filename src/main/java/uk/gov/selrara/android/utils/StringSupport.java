/*
 * Small static text checks. isEmpty delegates to the library version, and containsNumeric scans
 * characters until it finds a digit.
 */
package uk.gov.selrara.android.utils;

/**
 * String checks used by the app's own screens and services; isEmpty is the library's.
 */
public final class StringSupport {

	private StringSupport() {
	}

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return com.alsato.android.lib.util.StringSupport.isEmpty(s);
	}

	/** True when the text holds at least one digit. */
	public static boolean containsNumeric(String s) {
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				// Character.isDigit accepts any Unicode decimal digit, not only ASCII 0 to 9.
				if (Character.isDigit(s.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
