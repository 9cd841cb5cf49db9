/*
 * Wraps android.util.Log with a minimum-level gate, an optional tag filter and a colored prefix.
 * Each level method asks showLog whether to print, then forwards to the platform logger with the
 * message placed between the project name, an ANSI color start and a color reset. LOG_LEVEL starts
 * one above ASSERT, so nothing is printed until setLogLevel lowers it.
 */
package com.mivarex.securview;

public class Log {
	/**
	 * Description:Allowed print log
	 */
	private static int LOG_LEVEL = android.util.Log.ASSERT + 1;

	/**
	 * Description:Project Name
	 */
	private static String prjName = "icamview";

	/**
	 * Description:Filter switch : 0 no filter 1 include tags 2 exclude tags
	 */
	private static int filterSwitch = 0;

	/**
	 * Description:included Tags When filterSwitch ==1 , work
	 */
	private static String[] includeTags = new String[0];

	/**
	 * Description:excludeTags When filterSwitch == 2 , work
	 */
	private static String[] excludeTags = new String[0];

	/**
	 * @param logLevel
	 *            minimum android.util.Log level that is printed
	 */
	public static void setLogLevel(int logLevel) {
		LOG_LEVEL = logLevel;
	}

	/**
	 * @return the current minimum log level
	 */
	public static int getLogLevel() {
		return LOG_LEVEL;
	}

	/**
	 * Restores the initial level, one above ASSERT, so that every level fails the check in
	 * showLog.
	 */
	public static void disableLog() {
		LOG_LEVEL = android.util.Log.ASSERT + 1;
	}

	/**
	 * Description：Judge if the print is allowed
	 * 
	 * @param util_LogLevel
	 * @param tag
	 * @return true, print; false, not print default, print
	 */
	private static boolean showLog(int util_LogLevel, String tag) {
		// A call passes only if its level is at least LOG_LEVEL: with LOG_LEVEL set to DEBUG (3),
		// INFO (4) prints and VERBOSE (2) does not. A passing call then meets the tag filter: case
		// 1 keeps only tags in includeTags, so an empty list prints nothing; case 2 keeps every
		// tag not in excludeTags; 0 or any other value keeps all tags.
		boolean result = false;
		if (util_LogLevel >= LOG_LEVEL) {
			switch (filterSwitch) {
			case 1:
				for (int i = 0; i < includeTags.length; i++) {
					if (tag.equals(includeTags[i])) {
						result = true;
						break;
					}
				}
				break;
			case 2:
				boolean isInclude = false;
				for (int i = 0; i < excludeTags.length; i++) {
					if (tag.equals(excludeTags[i])) {
						isInclude = true;
						break;
					}
				}
				if (isInclude) {
					result = false;
				} else {
					result = true;
				}
				break;
			case 0:
			default:
				result = true;
				break;
			}
		} else {
			result = false;
		}
		return result;
	}

	// reset color
	private static final String ColorEnd = "\033[0;37;49m";
	/**
	 * Each start string is the project name followed by an ANSI bold color code; prjName is read
	 * when these constants are initialised, so it must stay declared above them.
	 */
	private static final String ErrorColorStart = prjName + " \033[1;31;49m";
	private static final String WarnColorStart = prjName + " \033[1;33;49m";
	private static final String InfoColorStart = prjName + " \033[1;32;49m";
	private static final String DebugColorStart = prjName + " \033[1;34;49m";
	private static final String VerboseColorStart = prjName + " \033[1;35;49m";

	
	
	// info
	public static void i(String tag, String string) {

		if ( showLog(android.util.Log.INFO, tag) ) {
			android.util.Log.i(tag, InfoColorStart + string + ColorEnd);
		}
	}

	// warn
	public static void w(String tag, String string) {

		if ( showLog(android.util.Log.WARN, tag) ) {
			android.util.Log.w(tag, WarnColorStart + string + ColorEnd);
		}
	}

	// error
	public static void e(String tag, String string) {

		if (showLog(android.util.Log.ERROR, tag)) {
			android.util.Log.e(tag, ErrorColorStart + string + ColorEnd);
		}
		
	}
	
	// debug
	public static void d(String tag, String string) {

		if (showLog(android.util.Log.DEBUG, tag)) {
			android.util.Log.d(tag, DebugColorStart + string + ColorEnd);
		}
	}
	
	// verbose
	public static void v(String tag, String string) {

		if (showLog(android.util.Log.VERBOSE, tag)) {
			android.util.Log.v(tag, VerboseColorStart + string + ColorEnd);
		}
	}
	
	
	
	/**
	 * The Throwable overloads apply the same level and tag check and pass the throwable through
	 * for its stack trace.
	 */
	public static void e(String tag, String string, Throwable tr) {

		if (showLog(android.util.Log.ERROR, tag)) {
			android.util.Log.e(tag, ErrorColorStart + string + ColorEnd, tr);
		}
	}

	//  warn
	public static void w(String tag, String string, Throwable tr) {

		if (showLog(android.util.Log.WARN, tag)) {
			android.util.Log.w(tag, WarnColorStart + string + ColorEnd, tr);
		}
	}

	//  info
	public static void i(String tag, String string, Throwable tr) {

		if (showLog(android.util.Log.INFO, tag)) {
			android.util.Log.i(tag, InfoColorStart + string + ColorEnd, tr);
		}
	}

	//  debug
	public static void d(String tag, String string, Throwable tr) {

		if (showLog(android.util.Log.DEBUG, tag)) {
			android.util.Log.d(tag, DebugColorStart + string + ColorEnd, tr);
		}
	}

	//  verbose
	public static void v(String tag, String string, Throwable tr) {

		if (showLog(android.util.Log.VERBOSE, tag)) {
			android.util.Log.v(tag, VerboseColorStart + string + ColorEnd, tr);
		}
	}

}
