/*
 * A thread started by JokerNotifyService that posts scheduled notifications. Schedules are kept in
 * the static notifyList as a weekday bitmask with an hour and a minute. run seeds four entries,
 * then polls getPushMsg every two seconds and posts any text it returns through the service's
 * static notifyManager and msgPendingIntent. The JSON and file helpers parse or read their input
 * and log it, but add no schedules.
 */
package com.zenletor.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

class MsgPusher extends Thread
{
    /**
     * Static, so every pusher thread shares it; additions lock on the list itself.
     */
    static public final List<NotifyMsg> notifyList = new LinkedList<NotifyMsg>();
    public boolean isRunning = true;
    private static int pushIconId = 0;
    /**
     * Every post uses this id, so a new message replaces the one shown before.
     */
    private int notiId = 1000;
    static public PendingIntent msgPendingIntent;


    private int lastPushedMinutes = -1;//避免一分钟内推送多次

    private static String jsonObj;
    static File dataPath;
    private static SgzsNotifyMsg jsonMsgs;

    static public void addPushMsg(int weekDay, int hour, int minutes, String msg)
    {
        synchronized (MsgPusher.notifyList)
        {
            MsgPusher.notifyList.add(new NotifyMsg(weekDay, hour, minutes, msg));
        }
    }

    static public void addPushMsgJson(String json)
    {
        // jsonObj keeps the raw text plus a trailing space; the parsed activities are only logged,
        // and notifyList is not changed.
        jsonObj=json+" ";
        jsonMsgs=new Gson().fromJson(json,SgzsNotifyMsg.class);
        for(ActivityDesc desc:jsonMsgs.getActivity_list()){
            Log.e("ZWWX",desc.comment);
            Log.e("ZWWX",desc.getNotify_time().hour+"时"+desc.getNotify_time().minutes+"分");
        }
    }

    static public void startService(Context context)
    {
        // 启动后台推送服务
        Intent intent = new Intent(context, JokerNotifyService.class);
        context.startService(intent);
    }

    static public void stopService(Context context)
    {
        // 停止后台推送服务
        Intent intent = new Intent(context, JokerNotifyService.class);
        context.stopService(intent);
    }

    static public void readPushMsg()
    {
        // Clears the parsed JSON, then prints each line of the file, read as GBK, to standard
        // output; nothing is parsed or stored.
        jsonMsgs = null;
        try
        {
            File dataDirectory = Environment.getDataDirectory();
            File file = new File(dataDirectory.toString()+"/sgzs","sgzs_notify_case.txt");
            //判断文件是否存在
            if (file.isFile() && file.exists())
            {
                //考虑到编码格式
                InputStreamReader read = new InputStreamReader(new FileInputStream(file),"GBK");
                BufferedReader bufferedReader = new BufferedReader(read);

                String lineTxt = null;
                while((lineTxt = bufferedReader.readLine()) != null)
                {
                    System.out.println(lineTxt);
                }
                read.close();
            }
            else
            {
                System.out.println("找不到指定的文件");
            }
        }
        catch (Exception e)
        {
            System.out.println("读取文件内容出错");
            e.printStackTrace();
        }
    }

    public MsgPusher(int PushIconId)
    {
        // The icon id is static, so the most recently built pusher sets it for all of them.
        pushIconId = PushIconId;
    }

    @Override
    public void run()
    {
        // 127 sets all seven day bits, so those entries fire daily; mask 1 sets only bit 0, which
        // matches Calendar day 1, Sunday. notifyList is static, so every run appends these entries
        // again, and the copies do not change which text is returned.
        addPushMsg(127, 12, 25, "魔化BOSS即将现身边境，击杀获取丰厚奖励");
        addPushMsg(127, 19, 25, "蛮族即将入侵中原，九州英杰速往讨伐");
        addPushMsg(1, 20, 25, "激情领地战即将引爆，问鼎九州，角逐最强帮会");
        addPushMsg(127, 12, 0, "军令已满，整装待发，速速开始新的征程");
        while (isRunning)
        {
            try
            {
                String msg = getPushMsg();
                if (msg != null)
                {
                    // Reads the service's static fields, so the service must set them before it
                    // starts this thread.
                    Notification.Builder builder = new Notification.Builder(JokerNotifyService.instance);
                    builder.setSmallIcon(pushIconId);
                    builder.setContentText(msg);
                    builder.setContentIntent(JokerNotifyService.msgPendingIntent);
                    JokerNotifyService.notifyManager.notify(notiId, builder.build());
                }
                Log.e("JOKER", "Back Service Test");
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                // An interrupt ends the thread, just as clearing isRunning does.
                break;
            }
        }
    }

    public String getPushMsg()
    {
        Calendar ca = Calendar.getInstance();
        ca.setTime(new Date(System.currentTimeMillis()));
        int dayOfWeek = ca.get(Calendar.DAY_OF_WEEK);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);

        // With a two-second poll each minute is seen about thirty times; only the first poll in a
        // minute checks the schedules, and that minute is recorded even when nothing matches.
        if (lastPushedMinutes == minute)
        {
            return null;
        }
        lastPushedMinutes = minute;

        // The first matching entry wins, so at most one message is posted per minute. Example:
        // Monday 19:25 gives DAY_OF_WEEK 2, which tests bit 1 of 127, so the second seeded text is
        // returned.
        for (NotifyMsg notifyMsg: notifyList)
        {
            if (notifyMsg.canPushNow(dayOfWeek, hour, minute))
            {
                return notifyMsg.msg;
            }

        }
        return null;
    }
}
