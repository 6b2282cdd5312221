/*
 * Keeps per-app report logs in the hidden .AOE folder on external storage, plus an index file that
 * lists each log's path, one per line. writeLog starts an app's log and registers it in the index,
 * and appendLog extends an existing log. Size checks, clearLogs and readAllLogs work only from
 * indexed paths, so an unindexed log is never counted, read or deleted.
 */
package com.cmcc.aoe.business;

import android.os.Environment;

import com.cmcc.aoe.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class ReportLogFile {

	public static final String indexFilePath = Environment
			.getExternalStorageDirectory() + "/.AOE/.report_log_index.txt";

	public static boolean createIndexFile() {
		return createFile(ReportLogFile.indexFilePath);
	}

	/**
	 * Returns null when the index is not a regular file or a read fails, and an empty list for an
	 * empty index. Callers treat null as no logs.
	 */
	private static ArrayList<String> readIndex() {
		ArrayList<String> list = null;
		try {

			File file = new File(indexFilePath);

			if (!file.isFile()) {
				return null;
			}

			FileInputStream fileInputStream = new FileInputStream(indexFilePath);
			InputStreamReader inputStreamReader = new InputStreamReader(
					fileInputStream);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			String line = "";
			list = new ArrayList<String>();
			try {
				while ((line = bufferedReader.readLine()) != null) {
					list.add(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Creates the .AOE folder first if needed. Returns true when the file already exists or was
	 * just created, and false only when creation throws.
	 */
	public static boolean createFile(String path) {
		File aoe = new File(Environment.getExternalStorageDirectory()+"/.AOE");
		if(!aoe.exists()){
			aoe.mkdir();
		}
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Replaces the whole index with content instead of appending to it.
	 */
	private static boolean writeIndex(String content) {
		File file = new File(indexFilePath);

		try {
			FileWriter fileWriter = new FileWriter(file);
			fileWriter.write(content);
			fileWriter.flush();
			fileWriter.close();
			return true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * 得到index中所有日志文件的总大小
	 */
	public static long getTotalSize() {
		long total = 0;
		ArrayList<String> filePaths = readIndex();
		if (filePaths != null) {
			for (String path : filePaths) {
				Log.v("LogFileUtil", path);
				File logFile = new File(path);
				total += logFile.length();
			}
		}
		return total;
	}

	/**
	 * Writes "," and then content with no line break, so the entry joins the single line that
	 * readFirstLine later returns. The index is not touched, and appKey is only logged.
	 */
	public static boolean appendLog(String appId, String appKey, String content) {
		
		Log.v("LogFileUtil",appId + "|" + appKey + "|" + content);
		
		String path = getLogFilePath(appId);
		try {
			FileWriter fileWriter = new FileWriter(path, true);
			fileWriter.write(",");
			fileWriter.write(content);
			fileWriter.flush();
			fileWriter.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Nulls become empty strings. The log is overwritten with "appId,appKey,content"; for example
	 * ("1","t","09|x") followed by appendLog of "02|y" leaves "1,t,09|x,02|y".
	 */
	public static boolean writeLog(String appId, String appKey, String content) {
		if (content == null) content = "";
		if (appId == null) appId = "";
		if (appKey == null) appKey = "";
		
		String path = getLogFilePath(appId);

		// index文件不存在则创建
		if (!fileExists(ReportLogFile.indexFilePath)) {
			createFile(ReportLogFile.indexFilePath);
		}

		// 将日志文件路径写入index,除去重复项
		ArrayList<String> filePaths = readIndex();
		// The index is rewritten in full, with this path added at the end if it is not already
		// listed.
		if (filePaths != null) {
			if (!filePaths.contains(path)) {
				filePaths.add(path);
			}
			String indexContent = "";
			for (String filePath : filePaths) {
				indexContent += filePath;
				indexContent += "\n";
			}
			writeIndex(indexContent);
		}
		// 将数据写入对应appId的日志文件中

		try {
			FileWriter fileWriter = new FileWriter(path);
			fileWriter.write(appId);
			fileWriter.write(",");
			fileWriter.write(appKey);
			fileWriter.write(",");
			fileWriter.write(content);
			fileWriter.flush();
			fileWriter.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The log is ".<appId>.log" inside .AOE, and an appId that resolves outside the folder throws
	 * IllegalArgumentException. For example, appId "/../x" gives ".AOE/./../x.log", which resolves
	 * beside .AOE and is rejected.
	 */
	public static String getLogFilePath(String appId) {
		String filePath = Environment.getExternalStorageDirectory() + "/.AOE/."
				+ appId + ".log";
		File logDir = new File(Environment.getExternalStorageDirectory() + "/.AOE");
		try {
			String basePath = logDir.getCanonicalPath();
			String targetPath = new File(filePath).getCanonicalPath();
			if (!targetPath.startsWith(basePath + File.separator)) {
				throw new IllegalArgumentException("log file path outside log folder: " + appId);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return filePath;
	}

	public static boolean fileExists(String path) {
		File file = new File(path);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	public static boolean isNearLimit() {
		if (getTotalSize() >= 2048) {
			return true;
		}
		return false;
	}

	/**
	 * At 4096 bytes, twice the upload limit, every indexed log and the index itself are deleted.
	 */
	public static boolean clearIfOverLimit() {
		if (getTotalSize() >= 4096) {
			clearLogs();
			return true;
		}
		return false;
	}

	public static void clearLogs() {
		ArrayList<String> indexPaths = readIndex();
		if (indexPaths != null) {
			for (String path : indexPaths) {
				File logFile = new File(path);
				logFile.delete();
			}
		}
		File index = new File(indexFilePath);
		index.delete();
	}

	/**
	 * Joins the first line of each indexed log with "\n" between them and a "," at the end; for
	 * example, logs "A" and "B" give "A\nB,". Returns "" when the index is missing or empty.
	 */
	public static String readAllLogs() {
		ArrayList<String> logPaths = readIndex();
		String data = "";
		if (logPaths != null && logPaths.size() > 0) {
			for (int i = 0; i < logPaths.size(); i++) {
				String oneLog = readFirstLine(logPaths.get(i));
				data += oneLog;
				if (i == logPaths.size() - 1) {
					data += ",";
				} else {
					data += "\n";
				}
			}
		}
		return data;
	}
	
	private static String readFirstLine(String path) {
		
		try {
			FileInputStream fip = new FileInputStream(path);
			InputStreamReader isr = new InputStreamReader(fip);
			BufferedReader bfr = new BufferedReader(isr);
			String line = "";
			try {
				line = bfr.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			} finally {
				try {
					bfr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return line;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

}
