/*
 * Writes timestamped log lines to two append-mode files in a "Logs" folder under a given path, all
 * through static state. initLog must run first: it sets the on/off flag, creates the folder and
 * opens both streams, and with logging off every other method returns at once. Ordinary lines go
 * to the standard stream and error lines go to the ".DB" stream. On each ordinary line,
 * printLogNoMonitor compares today's date with the stored one and, when they differ, closes both
 * streams and reopens them under the new date.
 */
package com.garreno.nio.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log
{	
	// GLOBAL VARIABLES
	private final static String LOG_PATH = "Logs";
	/**
	 * Prefixes each line with a timestamp down to milliseconds.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	/**
	 * Day key used in file names and compared on each ordinary log call to detect a new day.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private static PrintStream stdPrintStream = null;
	private static PrintStream errPrintStream = null;
	/**
	 * Day of the currently open files.
	 */
	private static String logDate = null;
	/**
	 * Folder path plus the start day, reused as the prefix of every later file name.
	 */
	private static String filename = null;
	
	public static String filePath = null;
	
	private static boolean logStatus;
	
	/**
	 * Get Standard PrintStream
	 * @return
	 */
	public static PrintStream getStdPrintStream() {
		return stdPrintStream;
	}
	
	/**
	 * Get Error PrintStream
	 * @return
	 */
	public static PrintStream getErrPrintStream() {
		return errPrintStream;
	}
	
	/**
	 * Initiate Log
	 * @param path
	 */
	public static void initLog(String path, boolean logstatus) {
		
		logStatus = logstatus;
		if(!logStatus) {
			return;
		}
		
		String spara = System.getProperty("file.separator");

		//CREATE LOG DIR
		String slogdir = path + spara + LOG_PATH;
		filePath = slogdir;
		try {
			File logdir = new File(slogdir);
			// The result of mkdirs is ignored; if the folder can't be made, the file open below
			// throws and the process exits.
			logdir.mkdirs();
		
			String logfile = format.format(new Date(System.currentTimeMillis()));
			logDate = logfile;
			filename = slogdir+spara+logfile;
			// With path /app and day D, the files are /app/Logs/D_D and /app/Logs/D_D.DB.
			openFile(filename+"_"+logfile);
		} catch(Exception e) {
			System.err.println("create log file error to system exit."+e.getMessage());
			System.exit(0);
		}
	}
	
	/**
	 * Print Error Log - No Monitor
	 * @param s
	 */
	public static void printErrLogNoMonitor(String s) {
		if(!logStatus) {
			return;
		}
		errPrintStream.println(formatter.format(new Date(System.currentTimeMillis()))+"===>>"+s);
		errPrintStream.flush();
	}
	
	/**
	 * Print Error Log
	 * @param ba
	 */
	public static void printErrLog(byte[] ba) {
		if(!logStatus) {
			return;
		}
		errPrintStream.print(formatter.format(new Date(System.currentTimeMillis()))+"===>>");
		// Bytes print as signed decimals separated by spaces, so 0xFF shows as -1.
		for(int i=0; i<ba.length; i++) {
			errPrintStream.print(ba[i]+" ");
		}
		errPrintStream.println();
		errPrintStream.flush();
	}
	
	/**
	 * Open File
	 * @param name
	 * @throws Exception
	 */
	private static void openFile(String name) throws Exception {
		try {
			// Only null streams are opened, so a call after close() replaces both streams, while
			// an already open stream is kept.
			if(stdPrintStream == null) {
				stdPrintStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(name, true)), true);
			}
			if(errPrintStream == null) {
				errPrintStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(name+".DB", true)), true);
			}
		} catch(IOException ioe) {
			throw new Exception("Log: Exception("+filename+" open exception: "+ioe.toString()+")");
		}
	}
	
	public static void printLogNoMonitor(String s) {
		if(!logStatus) {
			return;
		}
		Date currentTime = new Date(System.currentTimeMillis());
		String currentDate = format.format(currentTime);
		if(!logDate.equalsIgnoreCase(currentDate)) {
			// day changed: reopen the log files under the new date
			close();
			try {
				// After a rollover the start day stays as the prefix: a log begun on day D
				// continues in D_E on day E.
				openFile(filename+"_"+currentDate);
				logDate = currentDate;
			} catch(Exception e) {
				// The line is lost, and the next one tries to open the files again.
				System.err.println(e.getMessage());
				return;
			}
		}
		stdPrintStream.println(formatter.format(currentTime)+"::"+s);
		stdPrintStream.flush();
	}
	
	/**
	 * Print Log
	 * @param s
	 */
	public static void printLog(String s) {
		if(!logStatus) {
			return;
		}
		printLogNoMonitor(s);
	}
	
	/**
	 * Close Log
	 */
	public static void close() {
		if(!logStatus) {
			return;
		}
		if(stdPrintStream != null) {
			try {
				stdPrintStream.close();
			} catch(Exception e) {
			}
		}
		// Close errors are ignored and both fields are set to null, so the next openFile builds
		// fresh streams.
		stdPrintStream = null;
		if(errPrintStream != null) {
			try {
				errPrintStream.close();
			} catch(Exception e) {
			}
		}
		errPrintStream = null;
	}
}
