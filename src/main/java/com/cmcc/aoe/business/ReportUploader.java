/*
 * Saves report lines to per-app logs through ReportLogFile and joins report fields with "|".
 */
package com.cmcc.aoe.business;

public final class ReportUploader {
	/**
	 * Returns 0 once stored, or 2 when the indexed total plus this entry passes 2048 bytes or
	 * anything throws. An existing log is appended to even when over the limit, while a new log is
	 * left empty. For example, a total of 2000 and a 60-byte item give 2060, so 2 is returned.
	 */
	public static int saveReport(String appId, String accountNo, String content) {
		try {
			// 如果index文件不存在
			if (!ReportLogFile.fileExists(ReportLogFile.indexFilePath)) {
				ReportLogFile.createIndexFile();
			}
			long total = ReportLogFile.getTotalSize();
			String path = ReportLogFile.getLogFilePath(appId);
			String item = appId + "," + accountNo + "," + content;

			String tempContent = "," + content;

			if (ReportLogFile.fileExists(path)) {
				// 写数据到appId日志文件结尾
				int size = item.getBytes().length;

				if (total + size > 2 * 1024) {
					ReportLogFile.appendLog(appId, accountNo, content);
					return 2;
				}
				ReportLogFile.appendLog(appId, accountNo, content);
				return 0;

			} else {// 若appId日志文件不存在

				ReportLogFile.createFile(path);
				// write content to the appId log file
				int size = tempContent.getBytes().length;
				if (total + size > 2 * 1024) {
					return 2;
				}
				ReportLogFile.writeLog(appId, accountNo, content);
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 2;
	}

	/**
	 * Puts "|" between values but not after the last one; for example ("03", time, "x") gives
	 * "03|time|x".
	 */
	public static String joinFields(
			final String ... values) {
		String result = "";
		int index = 0;
		for (String value : values) {
			result += value;
			index++;
			if (index < values.length) {
				result += "|";
			}
		}
		return result;
	}

}
