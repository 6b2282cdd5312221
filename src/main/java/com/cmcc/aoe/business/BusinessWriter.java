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

	BusinessWriter(Context paramContext, String paramString) {
		this.context = paramContext;
		this.payload = paramString;
	}

	public final void run() {
		synchronized (businessFilePath) {
			File localFile = new File(businessFilePath);
			if (!localFile.exists())
				try {
					localFile.createNewFile();
				} catch (IOException localIOException1) {
					localIOException1.printStackTrace();
				}
			if (!localFile.canWrite()) {
				return;
			}
			try {
				String ret = readFileContent(businessFilePath);
				if (ret != null) {
					// integer division: size in whole thousands of bytes
					float filesize = ret.getBytes().length / 1000;
					if (filesize > 2) {
						// start the file again with this payload
						localFile.delete();
						ret = "";
					}
				}
				
				PrintStream localPrintStream = new PrintStream(
						new FileOutputStream(businessFilePath));
				localPrintStream.println(ret + payload);
				localPrintStream.close();
			} catch (FileNotFoundException localFileNotFoundException) {
				localFileNotFoundException.printStackTrace();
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
