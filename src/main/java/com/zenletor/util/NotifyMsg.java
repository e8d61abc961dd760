/*
 * Holds one scheduled message: a weekday bitmask, an hour, a minute and its text.
 */
package com.zenletor.util;

class NotifyMsg
{
	public int dayOfWeek; //周一~周日	7位bit位
	public int hour;  //24小时
	public int minutes;

	public String msg;

	public NotifyMsg(int _dayOfWeek, int _hour, int _minutes, String _msg)
	{
		dayOfWeek = _dayOfWeek;
		hour = _hour;
		minutes = _minutes;
		msg = _msg;
	}

	public boolean canPushNow(int weekday, int _hour, int _minute)
	{
		// Weekday w tests bit w-1, so weekday 3 checks 1<<2 = 4, and mask 127 gives 4 > 0.
		if ((((1<<(weekday-1)) & dayOfWeek) > 0) && hour == _hour && minutes == _minute)
		{
			return true;
		}
		return false;
	}
}
