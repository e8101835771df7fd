package com.zallatia.device.audiojack;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * SDK log: forwards to android.util.Log and, while a log file is open, appends "time tag: msg" lines
 * to it. Every method works whether or not a file is open.
 */
public final class UMLog {
	private static volatile boolean verbose = false;
	private static BufferedWriter writer = null;
	private static File openFile = null;

	private UMLog() {
	}

	/* Shows i() messages in the system log */
	public static void setEnableVerbose(boolean enable) {
		verbose = enable;
	}

	/** Info message; goes to the system log only when verbose is on, to an open file always. */
	public static void i(String tag, String msg) {
		if (verbose) {
			Log.i(tag, String.valueOf(msg));
		}
		write(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
		write(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
		write(tag, msg);
	}

	/** Starts appending to a new file dir/prefix<timestamp>.txt; a file already open is closed first. */
	public static synchronized void open(File dir, String prefix) {
		close();
		if (dir == null) {
			return;
		}
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File f = new File(dir, prefix + stamp + ".txt");
		try {
			dir.mkdirs();
			writer = new BufferedWriter(new FileWriter(f, true));
			openFile = f;
		} catch (IOException e) {
			Log.w("UMLog", "cannot open log file " + f + ": " + e);
		}
	}

	/* Stops writing to the log file */
	public static synchronized void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				Log.w("UMLog", "cannot close log file: " + e);
			}
		}
		writer = null;
		openFile = null;
	}

	/** Deletes the files in dir whose name starts with prefix, except the file being written. Returns the count deleted. */
	public static synchronized int deleteLogs(File dir, String prefix) {
		int n = 0;
		for (File f : list(dir, prefix)) {
			if (!f.equals(openFile) && f.delete()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Zips every file in dir whose name starts with prefix (but the zip itself) into dir/zipName.
	 * Returns the number of files zipped; with none, no zip is written.
	 */
	public static synchronized int exportLogs(File dir, String prefix, String zipName) {
		if (dir == null || zipName == null) {
			return 0;
		}
		File zip = new File(dir, zipName);
		int n = 0;
		for (File f : list(dir, prefix)) {
			if (!f.equals(zip)) {
				n++;
			}
		}
		if (n == 0) {
			return 0;
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			byte[] buf = new byte[8192];
			for (File f : list(dir, prefix)) {
				if (f.equals(zip)) {
					continue;
				}
				out.putNextEntry(new ZipEntry(f.getName()));
				try (InputStream in = new FileInputStream(f)) {
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
				out.closeEntry();
			}
		} catch (IOException e) {
			Log.w("UMLog", "cannot export logs to " + zip + ": " + e);
			zip.delete();
			return 0;
		}
		return n;
	}

	/* The plain files in dir whose name starts with prefix */
	private static File[] list(File dir, String prefix) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		int n = 0;
		for (File f : files) {
			if (f.isFile() && f.getName().startsWith(prefix == null ? "" : prefix)) {
				files[n++] = f;
			}
		}
		File[] r = new File[n];
		System.arraycopy(files, 0, r, 0, n);
		return r;
	}

	private static synchronized void write(String tag, String msg) {
		if (writer == null) {
			return;
		}
		try {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			writer.write(time + " " + tag + ": " + msg);
			writer.newLine();
			writer.flush();
		} catch (IOException e) {
			Log.w("UMLog", "cannot write log file: " + e);
		}
	}
}
