/*
 * Started from the current Unity activity; onCreate does all setup and returns early, with no
 * thread, when the launcher class cannot be loaded. The worker thread calls getServerMessage about
 * once a second and posts any non-empty text under one fixed notification id, so each post
 * replaces the one before it.
 */
package com.zenletor.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Service that resolves the launcher activity, prepares a notification and runs a loop that posts
 * the server message with it, polled once a second.
 */
public class MessageService extends Service{

	private MessageThread messageThread  = null;
	private Intent messageIntent = null;
	private PendingIntent messagePendingIntent = null;
	
	private int messageNotificationID = 1000;
	private Notification messageNotification = null;
	private NotificationManager messageNotificationManager = null;
	private int pushIconId = 0;
	
	public static void startService(){
		Intent intent = new Intent(UnityPlayer.currentActivity, MessageService.class); 
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    UnityPlayer.currentActivity.startService(intent);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
	
		Class<?> mainClass = null;
		
		try {
			String packageName = this.getPackageName();
			PackageManager pm = getPackageManager();			   
			PackageInfo packageInfo= getPackageManager().getPackageInfo(packageName, 0);   
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);   
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);   
			mainIntent.setPackage(packageInfo.packageName);   
		
			List<ResolveInfo> resolves=pm.queryIntentActivities(mainIntent, 0);
			ResolveInfo info = resolves.iterator().next();
			String className = null;
			if(info!=null){
				className=info.activityInfo.name;				
			}	 
			// The launcher activity is loaded so the pending intent can target it; if this or the
			// package lookup fails, mainClass stays null and no thread is started.
			mainClass = Class.forName(className);
			
			pushIconId = getResources().getIdentifier("app_icon", "drawable", getPackageName());			
		} catch (ClassNotFoundException e) {
		 	e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
		 	e.printStackTrace();
		}	
		
		if(mainClass==null){
			Log.e("Joker", "未能获取到游戏主Activity，不启动推送服务");
			return;
		}
		// Built once and reused by the thread, which changes only the text extra before each post.
		messageNotification = new Notification();
		messageNotification.icon = pushIconId;
		messageNotification.tickerText ="ABCDE";
		// DEFAULT_SOUND makes each post play the default notification sound.
		messageNotification.defaults |= Notification.DEFAULT_SOUND;
		messageNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		messageIntent = new Intent(this, mainClass);
		messageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		messagePendingIntent = PendingIntent.getActivity(this, 0, messageIntent, 0);	 
		messageNotification.contentIntent = messagePendingIntent;
		
		messageThread = new MessageThread();
		messageThread.isRunning = true;
		messageThread.start();
		Log.e("JOKER", "开始后台任务");
		super.onCreate();
	}
	
	/**
	 * Formats the current time as HHmmss and returns one of two fixed texts only in the exact
	 * seconds 19:55:00 and 21:25:00; at any other time it returns an empty string, which the
	 * thread treats as nothing to post. A match depends on a one-second poll landing inside that
	 * second.
	 */
	public String getServerMessage(){
		String notifyTime;
		SimpleDateFormat formatter = new SimpleDateFormat ("HHmmss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		notifyTime = formatter.format(curDate);
	
		if(notifyTime.equals("195500")){
			return "잠시후 전쟁터 시작됩니다. 준비해주세요.";
		}else if(notifyTime.equals("212500")){
			return "잠시후 보스전 시작됩니다. 준비해주세요.";
		}			
		return "";
	}
	
	@Override
	public void onDestroy() {
		// Clearing the flag lets the thread leave its loop after its current one-second sleep.
		messageThread.isRunning = false;
	}	
	
	class MessageThread extends Thread{
		
		public boolean isRunning = true;
		
		@Override
		public void run() {
			// An InterruptedException is printed and the loop goes on, so only isRunning ends it.
			while(isRunning){
				try {
					String msg = getServerMessage();
					if(!msg.equals("")){
						messageNotification.extras.putCharSequence(Notification.EXTRA_TEXT, msg);
						messageNotificationManager.notify(messageNotificationID, messageNotification);
					}
					Log.e("JOKER", "Back Service Test 2");
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		 	}
				
		}
	} 
}
