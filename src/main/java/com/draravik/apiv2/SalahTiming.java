package com.draravik.apiv2;

import java.io.Serializable;

/**
 * One day's iqamah and adhan times of a mosque, as text the mosque entered.
 */
public class SalahTiming implements Serializable
{
	public int month;
	public int day;

	public String fajr;
	public String dhuhr;
	public String asr;
	public String maghrib;
	public String isha;

	public String fajr_adhan;
	public String sunrise_adhan;
	public String dhuhr_adhan;
	public String asr_adhan;
	public String maghrib_adhan;
	public String isha_adhan;
}
