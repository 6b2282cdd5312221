/*
 * Writes one payload line per run to business.txt on external storage, on its own thread. Runs in
 * this process are serialized by locking the shared path constant. The file is created if missing
 * and read back whole, then restarted with only the new payload once its content reaches 3000
 * bytes.
 */
package com.cmcc.aoe.business;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

public final class BusinessWriter extends Thread {
	static final String businessFilePath = Environment
			.getExternalStorageDirectory().getPath() + "/" + "business.txt";

	private String payload;

	byte[] content = null;

	private Context context;

	static String logTag = "BusinessReceiver";

	BusinessWriter(Context context, String payload) {
		this.context = context;
		this.payload = payload;
	}

	public final void run() {
		// Locks the static path string, so writers append one after another instead of
		// interleaving.
		synchronized (businessFilePath) {
			File file = new File(businessFilePath);
			if (!file.exists())
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (!file.canWrite()) {
				return;
			}
			try {
				String existing = readFileContent(businessFilePath);
				// For example, 2999 bytes give 2 and are kept, while 3000 give 3 and reset the
				// file.
				if (existing != null) {
					// integer division: size in whole thousands of bytes
					float filesize = existing.getBytes().length / 1000;
					if (filesize > 2) {
						// start the file again with this payload
						file.delete();
						existing = "";
					}
				}
				
				PrintStream out = new PrintStream(
						new FileOutputStream(businessFilePath));
				// readFileContent ends each kept line with "\n" and println ends the payload, so
				// the file holds one payload per line.
				out.println(existing + payload);
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static String readFileContent(String path) throws IOException{
		BufferedReader br = new BufferedReader(new FileReader(new File(path)));
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = br.readLine()) != null) {
			sb.append(line + "\n");
		}
		br.close();
		return sb.toString();
	}
}
