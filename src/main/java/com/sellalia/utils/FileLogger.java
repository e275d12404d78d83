/*
 * Appends one timestamped line to a log file in the public Downloads folder, under log/<package
 * name>, with the flag choosing which of five files gets it. Every exception is printed and
 * swallowed, so callers never see a failure.
 */
package com.sellalia.utils;

import android.os.Environment;

import com.sellalia.common.app.QlMobileApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger {
	public static void writeLog(String msg, int flag){
		try {
			String name = QlMobileApp.getInstance().getContext().getPackageName();
			File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			String filename = null, dirname = null;

			dirname =  sdcard.getAbsolutePath() + "/log/" + name;
			File dir = new File(dirname);
			if (!dir.exists()) {
				dir.mkdir();
				dir.mkdir();
			}
			// A flag outside 1 to 5 leaves filename null, so new File(null) throws a
			// NullPointerException; the outer catch swallows it and nothing is written.
			if(flag == 1){
				filename  = dirname + "/rzlog.txt";
			}else if(flag == 2){
				filename  = dirname + "/hqlog.txt";
			}else if(flag == 3){
				filename  = dirname + "/zxlog.txt";
			}else if(flag == 4){
				filename  = dirname + "/qqlog.txt";
			}else if(flag == 5){
				filename  = dirname + "/gplog.txt";
			}
			String data = DateUtils.getNowDateTime() + msg + "\r\n";
			File dstFile = new File(filename);
			if (!dstFile.isFile()) {
				try {
					dstFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				FileWriter writer = new FileWriter(filename, true);
				writer.write(data);
				writer.flush();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
