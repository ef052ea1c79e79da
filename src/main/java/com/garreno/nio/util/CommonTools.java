package com.garreno.nio.util;

public class CommonTools {

	/**
	 * Gives "" for null and the string itself otherwise.
	 */
	public static String null2String(String str) {
		return str == null ? "" : str;
	}
}
