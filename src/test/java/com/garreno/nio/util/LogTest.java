/*
 * Checks Log's switch to a new day when that day's files cannot be opened. Lines printed then are
 * dropped, and once the Logs folder exists again the next line opens today's file and is written
 * there.
 */
package com.garreno.nio.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aNewDayWhoseFilesCannotBeOpenedLosesLinesUntilTheyCan() throws Exception {
		Log.initLog(folder.getRoot().getPath(), true);
		// the log was opened on an earlier day
		Field logDate = Log.class.getDeclaredField("logDate");
		logDate.setAccessible(true);
		// Setting the private static logDate to an earlier day makes the next printLog treat today
		// as a new day and open new files.
		logDate.set(null, "2000-01-01");
		File logs = new File(folder.getRoot(), "Logs");
		for (File file : logs.listFiles()) {
			file.delete();
		}
		// With the Logs folder gone, the new day's files cannot be created.
		logs.delete();
		Log.printLog("lost");
		Log.printLog("lost");

		logs.mkdir();
		Log.printLog("kept");
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Today's file is named <day>_<day> inside Logs.
		String log = new String(Files.readAllBytes(new File(logs, day + "_" + day).toPath()));
		assertTrue(log, log.contains("kept") && !log.contains("lost"));
	}
}
