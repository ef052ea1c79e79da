package com.garreno.nio.util;

import java.io.File;

public class FileOperator {

	/**
	 * Creates the folder and any missing parents. An existing folder is left as it is.
	 */
	public static void createFolds(String path) {
		new File(path).mkdirs();
	}
}
