/*
 * Plays one scripted session under Robolectric and prints what comes out, rather than asserting
 * anything. It builds MainActivity and routes every log line to stdout while the game's billing
 * calls run in order: connect, query, buy, list purchases, consume, log out. It then stops log
 * printing, so the later checks of metadata, the clipboard and the two services show only their
 * own println output. The activity built first is shared by every later step. It is needed for the
 * clipboard and to find each service intent the game asked to start.
 */
package com.evrilia.googlebillingunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zenletor.util.JokerNotifyService;
import com.zenletor.util.MessageService;
import com.zenletor.util.UnityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * Not a test: the game's part, played once under Robolectric. Android launches MainActivity, the
 * game makes its calls, and every message it receives is printed (lines tagged Unity), with the
 * bridge's own log lines. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        // setup() takes the activity through create, start and resume, so its onCreate has run
        // before any game call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // From here ShadowLog echoes each log line, including the "Unity" lines the game receives,
        // to stdout.
        ShadowLog.stream = System.out;
        activity.init(false);
        activity.queryProduct("gem_small");
        // Runs the main looper so the billing connection, which BillingClient posts there, comes
        // up; a request made before it can only be answered now.
        shadowOf(Looper.getMainLooper()).idle();
        // With the connection up, each query is answered at once.
        activity.queryProduct("gem_small");
        activity.queryProduct("gem_large");
        // purchase is private, so it is reached by reflection; the BillingClient here is unpaid,
        // so the flow ends USER_CANCELED.
        Method purchase = MainActivity.class.getDeclaredMethod("purchase", String.class);
        purchase.setAccessible(true);
        purchase.invoke(activity, "gem_large");
        activity.queryPurchase();
        // This token was never issued by BillingClient, so its consumeAsync answers
        // ITEM_NOT_OWNED.
        activity.consume("token-of-an-old-order", "order-1");
        activity.logout();
        // Setting the stream back to null stops the echo, so later output is only these printlns.
        ShadowLog.stream = null;

        System.out.println("getMetaDataValue(channel) = " + UnityUtil.getMetaDataValue("channel"));
        UnityUtil.copyToClipboard("invite-7351");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("clipboard = " + clipboard.getPrimaryClip().getItemAt(0).getText());

        // Under Robolectric this only records the start intent; the next lines build the service
        // from that intent and run it.
        JokerNotifyService.startService();
        // create() runs onCreate, and startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1.
        ServiceController<JokerNotifyService> joker = Robolectric.buildService(JokerNotifyService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        Notification foreground = shadowOf(joker.get()).getLastForegroundNotification();
        System.out.println("JokerNotifyService foreground: " + foreground.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + foreground.extras.getCharSequence(Notification.EXTRA_TEXT));
        MessageService.startService();
        // Only created, not started with a command; getServerMessage depends on the local time of
        // day, so it may print an empty string.
        ServiceController<MessageService> messages = Robolectric.buildService(MessageService.class,
                shadowOf(activity).getNextStartedService()).create();
        System.out.println("MessageService server message now: '" + messages.get().getServerMessage() + "'");
        // Destroying both services ends the session, stopping whatever they run.
        joker.destroy();
        messages.destroy();
        // This was set in onCreate when the activity was built above.
        System.out.println("currentActivity = " + UnityPlayer.currentActivity.getClass().getName());
    }
}
