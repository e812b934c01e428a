/*
 * Keeps call and error counts for the current hour and the previous one in shared static fields,
 * along with details of the latest error. setServerNumber updates them and rolls the counters
 * whenever the hour string from DateUtil changes.
 */
package com.dalnefen.core.netport.beehive.log;

import com.dalnefen.core.netport.beehive.baseUtil.DateUtil;

/**
 * 系统统计
 * */
public class StatisticsTools {
	public static String thisHour = "";
	public static String frontHour = "";	
	public static int thisErrorNumber = 0;
	public static int frontErrorNumber = 0;
	public static int thisNumber = 0;
	public static int frontNumber = 0;
	public static String lastErrorServiceName = "";	
	public static String errorMessage = "";
	public static String errorCode = "";
	public static String errorServiceTime = "";
	/**
	 *  次数统计
	 * **/
	public static synchronized void setServerNumber(String serviceName,
			String code,String msg) {
		String thiscode = code;
		if (thiscode == null) {
			thiscode = "0";
		}
		String thishourtemp = DateUtil.getNow("HH");
		if (thishourtemp.equals(thisHour)) {
			thisNumber++;
			// Codes longer than three characters count as errors, such as "10001"; a null code
			// becomes "0" and does not count.
			if (thiscode.length() > 3) {
				thisErrorNumber++;
				lastErrorServiceName = serviceName;
				errorMessage = msg;
				errorServiceTime = DateUtil.getNow(null);
				errorCode = thiscode;
			}
		} else {
			// The call that starts a new hour rolls the counters over and is then counted in the
			// new hour.
			frontNumber = thisNumber;
			thisNumber = 0;
			frontErrorNumber = thisErrorNumber;
			thisErrorNumber = 0;
			frontHour = thisHour;
			thisHour = thishourtemp;
			// The recursive call re-enters the class lock, which Java allows, and now matches
			// thisHour, so this call is counted once.
			setServerNumber(serviceName, code, msg);
		}

	}
}
