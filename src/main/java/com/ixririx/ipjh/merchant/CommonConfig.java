/*
 * Shares one dialog manager and a trailing-whitespace trimmer.
 */
package com.ixririx.ipjh.merchant;

public final class CommonConfig {
	public static AlertDialogManager dialogManager = new AlertDialogManager();

	public static String trimTrailing(String str) {

		int i = str.length();
		char[] chars = str.toCharArray();

		// Any char at or below space counts, so "ab \n" becomes "ab".
		while (i > 0 && chars[i - 1] <= ' ')
			i--;

		return str.substring(0, i);
	}
}
