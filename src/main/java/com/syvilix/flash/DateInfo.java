/*
 * Reads the device clock through fresh SimpleDateFormat patterns and turns the results into a date
 * string, hour, minute, "HH:mm" time or weekday number. It also converts times to minutes since
 * midnight and tests whether a minute falls in a window that may cross midnight. The formatter and
 * curDateTime fields are overwritten on every getter call.
 */
package com.syvilix.flash;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateInfo {
	SimpleDateFormat formatter;
	Date curDateTime;

	/**
	 * Maps Calendar's DAY_OF_WEEK to 1 for Monday through 7 for Sunday. If parsing fails, the
	 * stack trace is printed and cal keeps the current time from getInstance, so the result is
	 * still today's weekday.
	 */
	private int GetWeek(String dateStr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		int week = 0;
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(sdf.parse(dateStr));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			week = 7;
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			week = 1;
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
			week = 2;
		}

		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {

			week = 3;
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
			week = 4;
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
			week = 5;
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			week = 6;
		}
		return week;
	}

	public String GetDate() {
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		curDateTime = new Date(System.currentTimeMillis());
		return formatter.format(curDateTime);
	}

	/**
	 * "HH" is the 24-hour field, so the result runs from 0 to 23.
	 */
	public int GetHour() {
		formatter = new SimpleDateFormat("HH");
		curDateTime = new Date(System.currentTimeMillis());
		return Integer.parseInt(formatter.format(curDateTime));
	}

	public int GetMin() {
		formatter = new SimpleDateFormat("mm");
		curDateTime = new Date(System.currentTimeMillis());
		return Integer.parseInt(formatter.format(curDateTime));
	}

	public String GetTime() {
		formatter = new SimpleDateFormat("HH:mm");
		curDateTime = new Date(System.currentTimeMillis());
		return formatter.format(curDateTime);
	}

	public int GetTotalMin(int hour, int min) {
		return hour * 60 + min;
	}

	/**
	 * Splits on the colon, so "07:05" gives 7 * 60 + 5 = 425. Input without a colon or with
	 * non-numeric parts throws.
	 */
	public int GetTotalMinFromString(String time) {
		String[] times = time.split(":");
		int hour = Integer.parseInt(times[0]);
		int min = Integer.parseInt(times[1]);

		return hour * 60 + min;
	}

	/**
	 * Formats today and parses it back, so the result is always from 1 to 7.
	 */
	public int GetWeek() {
		return GetWeek(GetDate());
	}

	/**
	 * All bounds are inclusive. When lef exceeds rig, the window runs overnight: true for mid from
	 * lef on or up to rig. For example, lef 1320 and rig 360 accept 1380 and 300, not 720.
	 */
	public boolean isBetween2Time(int mid, int lef, int rig) {
		boolean result = false;
		if (lef < rig) {
			if (mid >= lef && mid <= rig) {
				result = true;
			}
		} else if (lef == rig) {
			if (lef == mid) {
				result = true;
			}
		} else {
			if (mid >= lef || mid <= rig) {
				result = true;
			}
		}
		return result;
	}
}
