/*
 * Buffers timestamped Bluetooth traffic entries in memory and writes them in batches to rotating
 * text files on external storage. init restores the file counters from shared preferences and must
 * run before addLog, because it creates the buffer. Once 50 entries are buffered, addLog writes
 * them through saveFile and clears the buffer; allWrite forces the same flush. saveFile advances
 * and stores the counters after each written batch, so logging resumes at the same position after
 * a restart.
 */
package com.elsalia.bt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class SystemLog {
	static private Context sContext;
	static private ArrayList<LogFormat> saLog;
	/**
	 * Buffer size at which either addLog overload writes the batch out.
	 */
	private static final int LOG_SAVE_COUNT = 50;
	private static final int LOG_FILE_INDEX_COUNT = 100;	///< 每個 Log File 寫入次數的上限。
	private static final int LOG_FILE_COUNT = 100	;		///< Log File 的最大值允許。		
	private static int sFileCount = 0;						///< Log File 的集合檔名 0 ~ ( LOG_FILE_COUNT - 2 )。
	private static int sFileIndex = 0;						///< 目前 Log File 的寫入序號 0 ~ ( LOG_FILE_INDEX_COUNT - 2 )。
	
	public static final String PREFS_LOG = "LOGFILE";
	/**
	 * Log 的暫存資料結構。
	 *
	 */
	static class LogFormat {
		String strTime;
		String strDirection;
		String strAddress;
		String strPackage;
	}
	/**
	 * 初始化 Log 功能。
	 * @param ctx APP 的 Context
	 */
	static public void init(final Context ctx) {
		sContext = ctx;

		// Mode 0 is Context.MODE_PRIVATE; both counters default to 0 on first run, so logging
		// starts by overwriting log_0.txt.
		SharedPreferences settings = sContext.getSharedPreferences(PREFS_LOG, 0);
		//取得檔名編號
		sFileCount = settings.getInt( "LogFileCount", 0);
		//取得編號序號
		sFileIndex = settings.getInt( "LogFileIndex", 0);

		saLog = new ArrayList<LogFormat>();
	}
	/**
	 * 增加 Log
	 * @param bDirection true 為傳送; false 為接收
	 * @param strAddress 藍芽裝置的位址
	 * @param byPackage 資料封包。
	 */
	static public void addLog(final boolean bDirection, final String strAddress, final byte [] byPackage ) {
		long lCurrentTime = System.currentTimeMillis();
		Time time = new Time();
		time.set(lCurrentTime);
		String strTime = time.format("%m-%d %H:%M:%S");
		String strDiction = "";
		if ( bDirection )
			strDiction = "S";
		else
			strDiction = "R";
		String strValue = "";
		// Each byte becomes two uppercase hex digits with no separator, e.g. {0x01, 0xAB} gives
		// "01AB"; negative bytes print as their unsigned value.
		for ( int i=0; i<byPackage.length; i++ )
			strValue = strValue + String.format("%02X", byPackage[i]);
		LogFormat logitem = new LogFormat();
		logitem.strTime = strTime;
		logitem.strDirection = strDiction;
		logitem.strAddress = strAddress;
		logitem.strPackage = strValue;
		saLog.add(logitem);
		if ( saLog.size() >= LOG_SAVE_COUNT ) {
			saveFile();
			saLog.clear();
		}
	}
	/**
	 * 增加 Log
	 * @param bDirection true 為傳送, false 為接收。
	 * @param strAddress 藍芽裝置的位址
	 * @param strLine 訊息。
	 */
	static public void addLog(final boolean bDirection, final String strAddress, final String strLine ) {
		long lCurrentTime = System.currentTimeMillis();
		Time time = new Time();
		time.set(lCurrentTime);
		String strTime = time.format("%m-%d %H:%M:%S");
		String strDiction = "";
		if ( bDirection )
			strDiction = "S";
		else
			strDiction = "R";
		LogFormat logitem = new LogFormat();
		logitem.strTime = strTime;
		logitem.strDirection = strDiction;
		logitem.strAddress = strAddress;
		logitem.strPackage = strLine;
		// A null address is stored as an empty string so the written line does not contain the
		// text null.
		if ( logitem.strAddress == null )
			logitem.strAddress = "";
		saLog.add(logitem);
		if ( saLog.size() >= LOG_SAVE_COUNT ) {
			saveFile();
			saLog.clear();
		}
	}
	/**
	 * 無條件的強制寫入 log 儲存檔
	 */
	static public void allWrite() {
		saveFile();
		saLog.clear();		
	}
	
	/**
	 * 將 Log 集合列表儲存進檔案
	 */
	static private void saveFile() {
		String strfilename = String.format("log_%d.txt", sFileCount);
		String strFullname = Environment.getExternalStorageDirectory() + "/" + strfilename;
		FileWriter FWriter = null;
		boolean bAdd = false;
		// The first batch of a file (index 0) truncates it, so a file name reused after
		// wrap-around starts empty; later batches append.
		if ( sFileIndex == 0 )
			bAdd = false;
		else
			bAdd = true;
		
		try {
			FWriter = new FileWriter(strFullname, bAdd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 無法開啟檔案時略過寫入
		if ( FWriter == null )
			return;
		BufferedWriter bw = new BufferedWriter( FWriter );
		for ( int i=0; i<saLog.size(); i++ ) {
			LogFormat item = saLog.get(i);
			// Layout is time, S or R, address and payload separated by single spaces, e.g. "MM-dd
			// HH:mm:ss S address 01AB".
			String strLine = item.strTime + " " + item.strDirection + " " + item.strAddress + " " + item.strPackage;
			try {
				bw.write( strLine + "\r\n" );
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}

		try {
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Example: with sFileIndex at 98 this batch makes it 99, which reaches
		// LOG_FILE_INDEX_COUNT - 1, so the index resets to 0 and the next batch opens the next
		// file; each file therefore holds 99 batches.
		sFileIndex++;
		if ( sFileIndex >= ( LOG_FILE_INDEX_COUNT - 1 ) ) {
			sFileIndex = 0;
			sFileCount++;
		}

		if ( sFileCount >= ( LOG_FILE_COUNT - 1 ) ) {
			sFileCount = 0;
		}

		// Counters are saved after every batch so init can continue from the same file and
		// position.
		SharedPreferences settings = sContext.getSharedPreferences(PREFS_LOG, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt( "LogFileCount", sFileCount);
		editor.putInt( "LogFileIndex", sFileIndex );
		editor.commit();
	}
}
