/*
 * Tests the timed notification code: MsgPusher's day, hour and minute matching, the two services
 * posting notifications, the JSON activity list, ActivityDesc's check, and reading the GBK text
 * file. localTimeStandsAt freezes local time by swapping the default time zone, which is put back
 * after each test. The static MsgPusher.notifyList is emptied before each test so that entries
 * from one test cannot match in another. Services are started from the intent the game's call
 * recorded, and awaitNotification polls because a service's own thread posts the notification.
 */
package com.zenletor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.evrilia.googlebillingunity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Milliseconds in a day: 86,400,000.
     */
    private static final int DAY = 24 * 60 * 60 * 1000;
    /**
     * Saved when the test instance is built, so restoreZone can undo localTimeStandsAt.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity activity;

    @Before
    public void launch() {
        // The list is static, so entries left by an earlier test would still be matched.
        MsgPusher.notifyList.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Local time stands still at hour:minute:00 of today (UTC's date). */
    private static void localTimeStandsAt(int hour, int minute) {
        final int target = (hour * 60 + minute) * 60 * 1000;
        TimeZone.setDefault(new SimpleTimeZone(0, "frozen") {
            @Override
            public int getOffset(long date) {
                // The offset moves any moment to the start of its UTC day plus target; for 10:30,
                // target is 37,800,000, and at 5,000,000 ms into a UTC day the offset is
                // 32,800,000, giving exactly 10:30:00.
                return target - (int) Math.floorMod(date, (long) DAY);
            }
        });
    }

    private static int todayBit() {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the bit goes from 1 for Sunday up
        // to 64 for Saturday.
        return 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
    }

    /** Starts the service that the game's call asked for, as Android does. */
    private static <T extends Service> ServiceController<T> startedService(Class<T> type) {
        // The game's startService call only recorded this intent; the service is not yet running.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static Notification awaitNotification(String text) throws InterruptedException {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Polls up to 50 times, 100 ms apart (about 5 s), since the notification comes from the
        // service's thread.
        for (int i = 0; i < 50; i++) {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                // String.valueOf turns a missing text into "null", so a notification without text
                // is skipped rather than throwing.
                if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    return notification;
                }
            }
            Thread.sleep(100);
        }
        fail("no notification with " + text);
        return null;
    }

    @Test
    public void serviceRunsThePusherThatPostsTheScheduledMessage() throws Exception {
        localTimeStandsAt(10, 30);
        // Today's bit at the frozen 10:30 makes this message due now.
        MsgPusher.addPushMsg(todayBit(), 10, 30, "raid");
        JokerNotifyService.startService();
        ServiceController<JokerNotifyService> service = startedService(JokerNotifyService.class);

        Notification posted = awaitNotification("raid");
        // The notification opens MainActivity through the service's shared pending intent.
        assertEquals(JokerNotifyService.msgPendingIntent, posted.contentIntent);
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        Field field = JokerNotifyService.class.getDeclaredField("msgThread");
        field.setAccessible(true);
        // msgThread is private; it is read before destroy so the test can check that destroy ends
        // it.
        Thread pusher = (Thread) field.get(service.get());
        service.destroy();
        pusher.join(5000);
        // The pusher thread must stop within 5 s of destroy.
        assertFalse(pusher.isAlive());
    }

    @Test
    public void pushMsgMatchesTodaysBitHourAndMinuteOnceAMinute() {
        localTimeStandsAt(10, 30);
        // XOR with 127 sets every day's bit except today's.
        MsgPusher.addPushMsg(todayBit() ^ 127, 10, 30, "other days");
        MsgPusher.addPushMsg(todayBit(), 10, 31, "later");
        MsgPusher.addPushMsg(todayBit(), 10, 30, "now");
        MsgPusher pusher = new MsgPusher(0);
        // Only the entry with today's bit and exactly 10:30 matches.
        assertEquals("now", pusher.getPushMsg());
        // A second call in the same minute returns null.
        assertNull(pusher.getPushMsg());
    }

    @Test
    public void messageServicePostsTheServerMessageAtItsTime() throws Exception {
        localTimeStandsAt(21, 25);
        MessageService.startService();
        ServiceController<MessageService> service = startedService(MessageService.class);
        // At 21:25 MessageService posts this text.
        Notification posted = awaitNotification("잠시후 보스전 시작됩니다. 준비해주세요.");
        assertTrue(posted.contentIntent != null);
        service.destroy();

        // The service is destroyed, but getServerMessage still answers from the current time:
        // 19:55 has a message and 19:56 has none.
        localTimeStandsAt(19, 55);
        assertEquals("잠시후 전쟁터 시작됩니다. 준비해주세요.", service.get().getServerMessage());
        localTimeStandsAt(19, 56);
        assertEquals("", service.get().getServerMessage());
    }

    @Test
    public void addPushMsgJsonLogsEachActivity() {
        // The second activity has no open_week_day, and it is still logged.
        MsgPusher.addPushMsgJson("{\"activity_list\":["
                + "{\"activity_name\":\"war\",\"comment\":\"border war\",\"notify_time\":{\"hour\":20,\"minutes\":25},"
                + "\"open_week_day\":{\"one\":1,\"seven\":1}},"
                + "{\"activity_name\":\"boss\",\"comment\":\"boss fight\",\"notify_time\":{\"hour\":12,\"minutes\":0}}]}");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZWWX")) {
            logged.add(item.msg);
        }
        // Each activity logs its comment, then its time as hour 时 minute 分 with no zero padding,
        // so 12:00 gives "12时0分".
        assertEquals(List.of("border war", "20时25分", "boss fight", "12时0分"), logged);
    }

    @Test
    public void activityCanPushOnItsDaysAtItsTime() {
        ActivityDesc desc = new ActivityDesc();
        desc.setNotify_time(new KeyTime());
        desc.getNotify_time().hour = 20;
        desc.getNotify_time().minutes = 25;
        desc.setOpen_week_day(new WeekDay());
        desc.getOpen_week_day().seven = 1;
        // With only seven set, day 0 is open and day 1 is not, and the minute must match exactly.
        assertTrue(desc.canPushNow(0, 20, 25));
        assertFalse(desc.canPushNow(1, 20, 25));
        assertFalse(desc.canPushNow(0, 20, 26));
    }

    @Test
    public void readPushMsgPrintsTheGbkFileUnderTheDataDirectory() throws Exception {
        File file = new File(Environment.getDataDirectory(), "sgzs/sgzs_notify_case.txt");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stdout as UTF-8 so the printed text can be compared.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // Starts with no file, so the first read prints the not-found line.
            file.delete();
            MsgPusher.readPushMsg();
            file.getParentFile().mkdirs();
            // Written in GBK; the expected output shows readPushMsg decoding it back to the same
            // text.
            Files.write(file.toPath(), "魔化BOSS\n领地战\n".getBytes(Charset.forName("GBK")));
            MsgPusher.readPushMsg();
        } finally {
            // Restored in finally, so a failing read does not leave stdout captured.
            System.setOut(out);
        }
        assertEquals("找不到指定的文件\n魔化BOSS\n领地战\n", printed.toString("UTF-8"));
    }
}
