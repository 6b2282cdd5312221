package com.cmcc.aoe.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {

	/**
	 * 功 能: 把数据写入文件, append 为 true 时追加到文件结尾, 否则覆盖. 失败只记日志. <br>
	 */
	public static void writeFile(Context context, byte[] data, String fileName, boolean append) {
		try (FileOutputStream out = new FileOutputStream(fileName, append)) {
			out.write(data);
		} catch (IOException e) {
			Log.e("FileUtils", "writeFile " + fileName + " e:" + e);
		}
	}
}
