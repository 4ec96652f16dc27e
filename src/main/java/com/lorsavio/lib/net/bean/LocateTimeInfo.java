/*
 * Holds a daily time window (start hour and minute to end hour and minute) stored in the
 * locatetimeinfo table. isInLocateTime counts the stored windows that contain a given time.
 * initAlarmTimeData widens this instance so that it covers another window. initFinalAlarmTimeData
 * pads the merged window by 30 minutes on each side, clamped to the same day. Padding adds up on
 * each call, so it belongs after all windows are merged.
 */
package com.lorsavio.lib.net.bean;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.NumberUtil;

import java.io.Serializable;
import java.util.Map;

@DatabaseTable(tableName = LocateTimeInfo.tabname)
public class LocateTimeInfo implements Cloneable, Serializable {
    private static final long serialVersionUID = -2010061559412783280L;
    public static final String tabname = "locatetimeinfo";
    
    @DatabaseField(columnName="starthour")
    private int starthour; 
    
    @DatabaseField(columnName="startminute")
    private int startminute; 
    
    @DatabaseField(columnName="endhour")
    private int endhour; 
    
    @DatabaseField(columnName="endminute")
    private int endminute; 
    
    
    /**
     * 是否需要定位
     * @param hour
     * @param minute
	 */
    public static boolean isInLocateTime(int hour,int minute){
    	// A row matches if the hour lies strictly between its start and end hours, or equals the
    	// start hour with the minute at or after startminute, or equals the end hour with the
    	// minute at or before endminute. For example, with a window of 8:30–17:00, 12:05 matches
    	// the first test and 8:10 matches none of them.
    	String sql = "select count(*) num from locatetimeinfo where (starthour < ? and endhour > ?) or (starthour = ? and startminute <= ?) or (endhour = ? and endminute >= ?)";
    	Map<String,String> dataMap = DbOperations.getUniqueMap(sql,
    			new String[]{String.valueOf(hour),String.valueOf(hour),String.valueOf(hour),String.valueOf(minute),String.valueOf(hour),String.valueOf(minute)});
    	// No result map is treated as no matching window.
    	if(dataMap == null){
    		return false;
    	}
    	// num is the alias given to count(*) in the SQL, and NumberUtil parses the text value.
    	int num = NumberUtil.parseInt(dataMap.get("num"));
    	
    	if(num > 0){
    		return true;
    	} else {
    		return false;
    	}
	}
    
    @Override
    public Object clone(){
		Object o = null;
		try{
			// The class implements Cloneable, so super.clone makes a shallow copy of the four int
			// fields. Only if it throws does this method return null.
			o = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}
    
    public int getStarthour() {
		return starthour;
	}

	public int getStartminute() {
		return startminute;
	}


	public int getEndhour() {
		return endhour;
	}


	public int getEndminute() {
		return endminute;
	}


	public void setStarthour(int starthour) {
		this.starthour = starthour;
	}

	public void setStartminute(int startminute) {
		this.startminute = startminute;
	}

	public void setEndhour(int endhour) {
		this.endhour = endhour;
	}

	public void setEndminute(int endminute) {
		this.endminute = endminute;
	}


	/**
	 * 初始化用于比较的时间
	 * @param anAlarmTimeInfo
	 */
	public void initAlarmTimeData(LocateTimeInfo anAlarmTimeInfo){
		// Keeps the earlier start. The minute is taken together with the hour only when the other
		// hour is earlier; on equal hours only the minutes are compared. For example, 9:00 merged
		// with 8:45 becomes 8:45.
		if (starthour > anAlarmTimeInfo.starthour) {
			starthour = anAlarmTimeInfo.starthour;
			startminute = anAlarmTimeInfo.startminute;
		} else if (starthour == anAlarmTimeInfo.starthour) {
			if (startminute > anAlarmTimeInfo.startminute) {
				startminute = anAlarmTimeInfo.startminute;
			}
		}
		// Keeps the later end in the same way. For example, 17:00 merged with 17:30 becomes 17:30.
		if (endhour < anAlarmTimeInfo.endhour) {
			endhour = anAlarmTimeInfo.endhour;
			endminute = anAlarmTimeInfo.endminute;
		} else if (endhour == anAlarmTimeInfo.endhour) {
			if (endminute < anAlarmTimeInfo.endminute) {
				endminute = anAlarmTimeInfo.endminute;
			}
		}
	}

	/**
	 * 初始化最终定位时间
	 */
	public void initFinalAlarmTimeData(){
		// Moves the start 30 minutes earlier, borrowing an hour when needed. For example, 8:10
		// becomes hour 7 and minute 10 - 30 + 60 = 40, that is 7:40.
		if(startminute >= 30){
			startminute -= 30;
		} else {
			starthour--;
			startminute -= 30;
			startminute += 60;
		}
		// A start that crosses midnight is clamped to 0:00. For example, 0:10 first becomes -1:40
		// and then 0:00.
		if(starthour < 0){
			starthour = 0;
			startminute = 0;
		}
		// Moves the end 30 minutes later, carrying into the hour when needed. For example, 17:45
		// becomes 18:15.
		if(endminute < 30){
			endminute += 30;
		} else {
			endhour++;
			endminute += 30;
			endminute -= 60;
		}
		// An end past the last hour is clamped to 23:59. For example, 23:50 first becomes 24:20
		// and then 23:59.
		if(endhour > 23){
			endhour = 23;
			endminute = 59;
		}
	}
    
}
