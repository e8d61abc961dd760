/*
 * Holds one scheduled activity: its name, comment, notify time, open time and the weekdays it
 * opens, each with a getter and setter. MsgPusher fills these objects from JSON with Gson, which
 * matches keys to these field names.
 */
package com.zenletor.util;

class ActivityDesc
{
	String	activity_name;
	String	comment;
	KeyTime notify_time;
	KeyTime open_time;
	WeekDay open_week_day;
	
	public ActivityDesc() {
	}
	
	public String getActivity_name() {
		return activity_name;
	}
	public void setActivity_name(String activity_name) {
		this.activity_name = activity_name;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public WeekDay getOpen_week_day() {
		return open_week_day;
	}
	public void setOpen_week_day(WeekDay open_week_day) {
		this.open_week_day = open_week_day;
	}
	public KeyTime getNotify_time() {
		return notify_time;
	}
	public void setNotify_time(KeyTime notify_time) {
		this.notify_time = notify_time;
	}
	public KeyTime getOpen_time() {
		return open_time;
	}
	public void setOpen_time(KeyTime open_time) {
		this.open_time = open_time;
	}
	
	/**
	 * 检查当前这个活动是否能在制定日期通知
	 * @param weekday 0-6
	 */
	public boolean canPushNow(int weekday,int hour,int minute){
		// notify_time and open_week_day must be set. Weekday 0 reads the seven flag and 1 to 6
		// read one to six; any other weekday or a different time gives false. Example: weekday 3
		// at the notify time returns open_week_day.three == 1.
		if(notify_time.hour == hour && notify_time.minutes== minute){
			switch (weekday) {
			case 0:
				return open_week_day.seven == 1;
			case 1:
				return open_week_day.one == 1;
			case 2:
				return open_week_day.two == 1;
			case 3:
				return open_week_day.three == 1;
			case 4:
				return open_week_day.four == 1;
			case 5:
				return open_week_day.five == 1;
			case 6:
				return open_week_day.six == 1;
			}
		}
		return false;
	}
	
}
