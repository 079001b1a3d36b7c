package com.meldeno.blackbox.common;

import android.util.Log;

import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Static logger. Messages go to logcat and, from INFO up, also to an optional file. Each message
 * is prefixed with the calling Class.method(line).
 */
public class Logfile 
{
	/**
	 * Messages below this priority are dropped from both logcat and the file.
	 */
	private static int mLevel = Log.VERBOSE;
	
	private static RandomAccessFile mLogfile = null;
	
	class PriorityString {
		// Log.VERBOSE=2, VERBOSE=2
		private static final String VERBOSE = "VERBOSE(" + Log.VERBOSE + ")";
		// Log.DEBUG=3, DEBUG=3
		private static final String DEBUG = "DEBUG(" + Log.DEBUG + ")";
		// Log.INFO=4, INFO=4
		private static final String INFO = "INFO(" + Log.INFO + ")";
		// Log.WARN=5, WARN=5
		private static final String WARN = "WARN(" + Log.WARN + ")";
		// Log.ERROR=6, ERROR=6
		private static final String ERROR = "ERROR(" + Log.ERROR + ")";
		// Log.ASSERT=7, ASSERT=7
		private static final String ASSERT = "ASSERT(" + Log.ASSERT + ")";
	}
	

	// Logfile.v() 호출시 나타나는 에러가 stack 에 포함안되도록 함.
	private static final ArrayList<String> arClass = new ArrayList<String>();
	/**
	 * Names match in any class, so a caller's own method named log or println is skipped too.
	 */
	private static final ArrayList<String> arMethod = new ArrayList<String>(); 
	
	
	/**
	 * A negative level keeps the current threshold. Level 0 lets every priority through and
	 * truncates the file, while other levels append. The file opens only once, and a new path is
	 * ignored until release.
	 */
	public static boolean prepare(String LOG_TAG, String path, int level)
	{
		try
		{
			if( arClass.isEmpty() )
				arClass.add(Logfile.class.getName());
			
			if( arMethod.isEmpty() ) {
				arMethod.add("println");
				arMethod.add("log");
				arMethod.add("log_v");
				arMethod.add("log_d");
				arMethod.add("log_i");
				arMethod.add("log_w");
				arMethod.add("log_e");
				arMethod.add("printStackTrace");
			}
			if( 0 <= level )
				mLevel = level;
			
			if( null != path  && null == mLogfile)
			{
				mLogfile = new RandomAccessFile(path, "rw");
				if( 0 == level )
					mLogfile.setLength(0L);
				else
					mLogfile.seek(mLogfile.length());
			}
			return true;
		}
		catch( Throwable tr )
		{
			// On failure the file is closed, so a later prepare can reopen it.
			Logfile.wtf(LOG_TAG, tr);
			Logfile.release(LOG_TAG);
			return false;
		}
	}
	
	
	/**
	 * Does nothing and returns true when no file is open.
	 */
	public static boolean release(String LOG_TAG)
	{
		try
		{
			if( null != mLogfile )
			{
				mLogfile.close();
				mLogfile = null;
			}
			return true;
		}
		catch( Throwable tr )
		{
			Logfile.wtf(LOG_TAG, tr);
			return false;
		}
	}

	
	/*
	 * Logs a message at VERBOSE priority.
	 */
	public static int v(String tag, String msg) {
		return _println(Log.VERBOSE, tag, msg, null);
	}

	/*
	 * Logs a message and a Throwable at VERBOSE priority.
	 */
	public static int v(String tag, String msg, Throwable tr) {
		return _println(Log.VERBOSE, tag, msg, tr);
	}

	

	/*
	 * Logs a message at DEBUG priority.
	 */
	public static int d(String tag, String msg) {
		return _println(Log.DEBUG, tag, msg, null);
	}

	/*
	 * Logs a message and a Throwable at DEBUG priority.
	 */
	public static int d(String tag, String msg, Throwable tr) {
		return _println(Log.DEBUG, tag, msg, tr);
	}


	/*
	 * Logs a message at INFO priority.
	 */
	public static int i(String tag, String msg) {
		return _println(Log.INFO, tag, msg, null);
	}

	/*
	 * Logs a message and a Throwable at INFO priority.
	 */
	public static int i(String tag, String msg, Throwable tr) {
		return _println(Log.INFO, tag, msg, tr);
	}


	/*
	 * Logs a message at WARN priority.
	 */
	public static int w(String tag, String msg) {
		return _println(Log.WARN, tag, msg, null);
	}

	/*
	 * Logs a message and a Throwable at WARN priority.
	 */
	public static int w(String tag, String msg, Throwable tr) {
		return _println(Log.WARN, tag, msg, tr);
	}


	/*
	 * Logs a message at ERROR priority.
	 */
	public static int e(String tag, String msg) {
		return _println(Log.ERROR, tag, msg, null);
	}

	/*
	 * Logs a message and a Throwable at ERROR priority.
	 */
	public static int e(String tag, String msg, Throwable tr) {
		return _println(Log.ERROR, tag, msg, tr);
	}	
	
	
	/*
	 * Logs a Throwable at ASSERT priority.
	 * 
	 * @param tr An exception to log
	 */
	public static int wtf(String tag, Throwable tr) {
		return _println(Log.ASSERT, tag, null, tr);
	}
	
	
	/*
	 * Logs a message at ASSERT priority.
	 */
	public static int wtf(String tag, String msg) {
		return _println(Log.ASSERT, tag, msg, null);
	}

	/*
	 * Logs a message and a Throwable at ASSERT priority.
	 */
	public static int wtf(String tag, String msg, Throwable tr) {
		return _println(Log.ASSERT, tag, msg, tr);
	}
	
	
	/*
	 * Low-level logging call.
	 * 
	 * @param priority The priority/type of this log message
	 * 
	 * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static final int println(int priority, String tag, String msg) {
		return _println(priority, tag, msg, null);
	}
	
	
	static public String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}
	
	
	/**
	 * A priority not listed here gives null, which is written as "null".
	 */
	private static final String getPriorityString(int priority) throws Throwable
	{
		String priorityString = null;
		switch (priority)
		{
			// Log.VERBOSE=2, VERBOSE=2
			case Log.VERBOSE:
				priorityString = PriorityString.VERBOSE;
				break;
			
			// Log.DEBUG=3, DEBUG=3
			case Log.DEBUG:
				priorityString = PriorityString.DEBUG;
				break;
			
			// Log.INFO=4, INFO=4
			case Log.INFO:
				priorityString = PriorityString.INFO;
				break;
			
			// Log.WARN=5, WARN=5
			case Log.WARN:
				priorityString = PriorityString.WARN;
				break;
			
			// Log.ERROR=6, ERROR=6
			case Log.ERROR:
				priorityString = PriorityString.ERROR;
				break;
			
			// Log.ASSERT=7, ASSERT=7
			case Log.ASSERT:
				priorityString = PriorityString.ASSERT;
				break;
		}
		
		return priorityString;
	}
	
	
	/**
	 * Walks the frames innermost first and returns "Name.method(line) " for the first frame
	 * outside Logfile and the listed methods, for example "MainActivity.onCreate(42) ". Returns ""
	 * if an android.* frame comes first.
	 */
	private static final String _getStackTraceString(String LOG_TAG)
	{
		String _stack = "";
		
		try
		{
			Throwable tr = new Throwable().fillInStackTrace(); 
			
			if( null != tr )
			{
				StackTraceElement stacks[] = tr.getStackTrace();
				
				
				if( 0 < stacks.length )
				{
					for( StackTraceElement stack : stacks )
					{
						String className = stack.getClassName();
						
						// stop at android classes
						if( className.startsWith("android.") )
							break;

						// Keeps the part after the last dot, so an inner class prints as
						// Outer$Inner.
						className = className.substring( className.lastIndexOf(".")+1 );
						
						String methodName = stack.getMethodName();
						int lineNumber = stack.getLineNumber();
						
						// arClass holds fully qualified names, so the unshortened name is
						// compared.
						if( !(arClass.contains(stack.getClassName()) || arMethod.contains(methodName)) )
						{
							StringBuilder sb = new StringBuilder();
							sb.append(className);
							sb.append(".");
							sb.append(methodName);
							sb.append("(");
							sb.append(lineNumber);
							sb.append(") ");
							_stack = sb.toString();
							break;
						}
					}
				}
			}
		}
		catch( Throwable tr )
		{
			tr.printStackTrace();
		}
		
		return _stack;
	}
	
	
	/**
	 * Returns the logcat result, or -1 when filtered out or on any exception. Never throws.
	 */
	private static final int _println(int priority, String LOG_TAG, String _msg, Throwable tr)
	{
		int result = -1;
		
		try
		{
			if( mLevel <= priority )
			{
				String msg = _getStackTraceString(LOG_TAG);
				
				if( null != _msg )
					msg += _msg;
				
				if( null != tr )
					msg += "\n" + getStackTraceString(tr);
				
				String writingMsg;
				
				// The marker appears in both the file and logcat.
				if( Log.ASSERT == priority )
					msg = "@@@ " + msg;
					
				if( null != mLogfile && Log.INFO <= priority )
				{
					// 로그 파일에 write
					writingMsg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
				
					if( null != mLogfile)
						mLogfile.writeBytes(writingMsg+": "+getPriorityString(priority)+"/"+LOG_TAG+": "+msg+"\n");
				}
					
				// ASSERT is sent to logcat as ERROR
					
				result = Log.println(Log.ASSERT==priority ? Log.ERROR : priority, LOG_TAG, msg);
			}
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
		
		return result;
	}
}
