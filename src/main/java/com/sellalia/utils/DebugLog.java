/*
 * Wraps android.util.Log so that every call logs only while QlMobileApp reports debug mode. Every
 * method writes under the fixed Android tag "TAG"; a tag argument, when given, is put in front of
 * the message as tag--->message.
 */
package com.sellalia.utils;

import android.util.Log;

import com.sellalia.common.app.QlMobileApp;

/**
 * 运行日志记录
 * 控制输入日志级别
 */
public class DebugLog {
	/**
	 *  LOG信息
	 *  不带TAG信息
	 */
	public static void logInfo(String logMsg){
		// getIsDebug is read on every call, so changing the flag takes effect at once.
		if(QlMobileApp.getInstance().getIsDebug()){
			Log.i("TAG",logMsg);
		}
	}
	
	/**
	 *  Debug信息
	 *  不带TAG信息
	 */
	public static void logDebug(String logMsg){
		if(QlMobileApp.getInstance().getIsDebug()){
			Log.d("TAG",logMsg);
		}
	}
	/**
	 *  Error信息
	 *  不带TAG信息
	 */
	public static void logError(String logMsg){
		if(QlMobileApp.getInstance().getIsDebug()){
			Log.e("TAG",logMsg);
		}
	}
	/**
	 *  Verbose信息
	 *  带TAG信息
	 */
	public static void logVerbose(String tag, String logMsg){
		if(QlMobileApp.getInstance().getIsDebug()){
			// For example, logVerbose("Net", "ok") writes "Net--->ok" under the tag "TAG".
			Log.v("TAG",tag + "--->" + logMsg);
		}
	}
	/**
	 *  Warn信息
	 *  带TAG信息
	 */
	public static void logWarn(String tag, String logMsg){
		if(QlMobileApp.getInstance().getIsDebug()){
			Log.w("TAG",tag + "--->" + logMsg);
		}
	}
	/**
	 *  Debug信息
	 *  带TAG信息
	 */
	public static void logDebug(String tag, String logMsg){
		if(QlMobileApp.getInstance().getIsDebug()){
			Log.d("TAG", tag + "--->" + logMsg);
		}
	}
	
	/**
	 *  Error信息
	 *  带TAG信息
	 */
	public static void logError(String tag, String logMsg){
		if(QlMobileApp.getInstance().getIsDebug()){
			Log.e("TAG", tag + "--->" + logMsg);
		}
	}
	
	/**
	 *  LOG信息
	 *  带TAG信息
	 */
	public static void logInfo(String tag, String logMsg){
		if(QlMobileApp.getInstance().getIsDebug()){
			Log.i("TAG", tag + "--->" + logMsg);
		}
	}

	/**
	 * Aliases: i and info map to logInfo, d to logDebug, verbose to logVerbose, and printError to
	 * logError.
	 */
	public static void i(String tag, String logMsg){
		logInfo(tag, logMsg);
	}

	public static void info(String tag, String logMsg){
		logInfo(tag, logMsg);
	}

	public static void info(String logMsg){
		logInfo(logMsg);
	}

	public static void logMessage(String logMsg){
		logInfo(logMsg);
	}

	public static void print(String logMsg){
		logInfo(logMsg);
	}

	public static void d(String tag, String logMsg){
		logDebug(tag, logMsg);
	}

	public static void verbose(String tag, String logMsg){
		logVerbose(tag, logMsg);
	}

	public static void printError(String logMsg){
		logError(logMsg);
	}
}
