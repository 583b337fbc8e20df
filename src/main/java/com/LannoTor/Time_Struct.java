/*
 * Holds calendar fields and fills them from a count of seconds by subtracting whole years and
 * months with a leap-year rule; MobileViewFullScreen uses it to format its time label.
 */
package com.LannoTor;

class Time_Struct{
	public int Year;
	public int Month;
	public int Date;
	public int Hour;
	public int Minute;
	public int Second;
	/**
	 * Day counts for a common year; February's entry is replaced by the leap-year check in
	 * Stamp_To_Time.
	 */
	int[] Month_Date={31,28,31,30,31,30,31,31,30,31,30,31};
	public boolean Leap_Year(int Year){
		// A year is leap when it is divisible by 4, except a century year not divisible by 400.
		if((Year & 3)!=0 || (Year%100 == 0 && Year%400 != 0))
			return false;
		else return true;
	}
	
	// Converts seconds counted from 2000-01-01 00:00:00 into calendar fields
	public void Stamp_To_Time(int Stamp){
		int Sec,Total,Year,Month,Leap_Date;
		// Splits whole days from the time of day, e.g. 90061 gives 1 day and 3661 s, which is
		// 01:01:01.
		Total=Stamp/86400;
		Sec=(Stamp%86400);
		Hour=(Sec/3600);
		Sec=Sec%3600;
		Minute=(Sec/60);
		Sec=Sec%60;
		Second=(Sec);
		// Whole years are subtracted from the day count until the remainder fits inside the
		// current year.
		for(Year = 2000; Year<=2099; Year++){
			if(Leap_Year(Year))
				Leap_Date=366;
			else
				Leap_Date=365;
			if(Total<Leap_Date){	
				this.Year=Year;
				break;
			}
			Total=Total-Leap_Date;
		}
		if(Year>=2100){
			this.Year=2099;
			this.Month=12;
			this.Date=31;
			this.Hour=23;
			this.Minute=59;
			this.Second=59;
		}
		for(Month=0;Month<=11;Month++){
			if(Month==1){
				if(Leap_Year(Year))
					Leap_Date=29;
				else Leap_Date=28;
			} 
			else{
				Leap_Date=this.Month_Date[Month];
			}
			if(Total<Leap_Date){
				
				this.Month=Month+1;
				break;
			} 
			Total=Total-Leap_Date;
		}
		// The remaining day count is zero-based, so one is added to get the day of the month.
		this.Date=Total+1;
	}
	
}
