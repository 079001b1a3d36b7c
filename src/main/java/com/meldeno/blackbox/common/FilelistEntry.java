/*
 * Mutable record for one listed recording: its date, mode, key, file names and event flag.
 */
package com.meldeno.blackbox.common;

import java.util.Date;

public class FilelistEntry {
	public Date date;
	public int file_mode;
	public int key;
	public int ch1_file_size = 0;
	public String data_file;
	public String event_file;
	public String ch1_file; 
	public String ch2_file;
	public boolean event_flag;
}
