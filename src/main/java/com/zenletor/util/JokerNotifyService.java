/*
 * Runs a foreground service that keeps a MsgPusher thread posting scheduled notifications. It is
 * started through either startService overload. The first onStartCommand finds the app's launcher
 * activity, builds a pending intent to it, shows a foreground notification and starts the pusher.
 * The static instance, msgPendingIntent and notifyManager are state shared with MsgPusher, which
 * reads them when it posts, so they are set before the thread starts. onDestroy clears instance
 * and tells the thread to stop.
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
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class JokerNotifyService extends Service
{

    private MsgPusher msgThread = null;
    private Intent msgIntent = null;
    static public PendingIntent msgPendingIntent = null;
    private Notification notify = null;
    private static int pushIconId = 0;
    private int IntentIconId = 0;
    static public NotificationManager notifyManager = null;

    private static String jsonObj;
    static File dataPath;
    private static SgzsNotifyMsg jsonMsgs;
    /**
     * Set in onCreate and cleared in onDestroy; MsgPusher uses it as the Context for building
     * notifications.
     */
    public static JokerNotifyService instance = null;

    public static void startService(Context context)
    {
        // 启动后台服务
        Intent intent = new Intent(context, JokerNotifyService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    public static void reqAutoRunAuthority()
    {
         KeepLiveUtils.jumpStartInterface(UnityPlayer.currentActivity);
    }

    public static void startService()
    {
        // 启动后台服务
        Intent intent = new Intent(UnityPlayer.currentActivity, JokerNotifyService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityPlayer.currentActivity.startService(intent);
    }

    @Override
    public void onCreate()
    {
        instance = this;
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        Log.e("ZWWX", "JokerNotifyService::onDestroy");
        instance = null;
        if (msgThread != null)
        {
            // The thread checks this flag once per loop, so it exits after its current sleep of up
            // to two seconds.
            msgThread.isRunning = false;
            msgThread = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("sgzsnotify", "onStart notify");
        String packageName = this.getPackageName();
        // msgThread stays set while the service lives, so repeated start commands do not create
        // more pusher threads.
        if (msgThread == null && packageName != null)
        {
            try {
                PackageManager pm = getPackageManager();
                PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setPackage(packageInfo.packageName);
                List<ResolveInfo> resolves = pm.queryIntentActivities(mainIntent, 0);
                // The first launcher activity found in this package becomes the target opened by
                // tapping the notifications.
                ResolveInfo info = resolves.iterator().next();
                String className = null;
                if (info != null) {
                    className = info.activityInfo.name;
                }
                Class<?> mainClass = Class.forName(className);
                msgIntent = new Intent(this, mainClass);
                msgIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                msgPendingIntent = PendingIntent.getActivity(this, 0, msgIntent, 0);
                // getIdentifier returns 0 when no drawable has that name; the id reaches MsgPusher
                // through its constructor.
                pushIconId = getResources().getIdentifier("app_icon", "drawable", getPackageName());

                Notification.Builder builder = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder = new Notification.Builder(this);
                    builder.setContentTitle("早安彩虹");
                    builder.setContentText("早安彩虹游戏活动提示消息");
                    builder.setSmallIcon(pushIconId);
                    builder.setContentIntent(msgPendingIntent);
                }

                Notification notification = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.build();
                }
                int notiId = 123456;
                // Puts the service in the foreground state with this notification; 123456 is only
                // its id.
                startForeground(notiId, notification);
            } catch (Exception e) {
                // A failure is only printed; the notification manager and pusher are still set up
                // below, with whatever icon id and pending intent were set before the failure.
                e.printStackTrace();
            }

            notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            msgThread = new MsgPusher(pushIconId);
            msgThread.isRunning = true;
            msgThread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

}
