/*
 * Robolectric tests for what happens when a push message arrives and its notification is tapped.
 * push() hands a broadcast to the app's receiver the way the push SDK would and runs the main
 * looper, so the receiver posts a notification, which it then returns from slot 0. tap() fires
 * that notification's content intent and advances the looper past MainActivity's delay. Both tests
 * call signIn() first, which signs in through TestSupport on the sample data and keeps the
 * resulting screen in main. stop() reads main after each test.
 */
package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.pridelix.schoolbus.utils.MyCeibaAPIs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {
    /**
     * Set by signIn(), then read by tap(), shown() and stop().
     */
    private MainActivity main;

    @After
    public void stop() {
        // This screen stays alive in the JVM: it must not take the next test's GPS messages.
        MyCeibaAPIs.getInstance().unregisterIOListener(main);
        StandInServer.stop();
    }

    /** The push SDK's custom message, as the SDK broadcasts it to the app's receiver. */
    private static Notification push(String text, int type, String card) {
        Application app = RuntimeEnvironment.getApplication();
        // The extra is a JSON object built by string concatenation, and card goes into it
        // unescaped. The tests use apstype 1 for a bus alert and 0 for a card alert. The category
        // and package both name the app, so only its own receiver gets the message.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", text)
                .putExtra("cn.jpush.android.EXTRA", "{\"apstype\":" + type + ",\"cardid\":\"" + card + "\"}"));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0. After two pushes this returns the second one,
        // as the text check in the first test shows.
        return shadowOf(manager).getNotification(0);
    }

    /** Taps the notification and lets MainActivity's 2 s delay pass. */
    private void tap(Notification notification) throws Exception {
        // Drops activities started earlier, such as by sign-in, so getNextStartedActivity
        // afterwards sees only what the tap started.
        shadowOf(main).clearNextStartedActivities();
        notification.contentIntent.send();
        // idleFor moves the paused looper's clock forward 2000 ms and runs every task that falls
        // due, including work the tap posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /** Signs in to the main screen and waits for its children list. */
    private void signIn() throws Exception {
        TestSupport.startServer(TestSupport.sample());
        main = TestSupport.signInToMain().get();
        // The drawer list has an adapter only once the children have loaded, so the screen is
        // ready before any push is sent.
        TestSupport.waitUntil(() -> ((ListView) main.findViewById(R.id.main_draw_listview)).getAdapter() != null);
    }

    private boolean shown(String tag) {
        android.support.v4.app.Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is added but not visible counts as not shown, and so does a tag with no
        // fragment.
        return fragment != null && fragment.isVisible();
    }

    @Test
    public void pushAlertOpensTheChildsCardPage() throws Exception {
        // Idling first lets startup log the registration id before the log is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The greedy ".*: " strips everything up to the last colon and space, leaving only the id.
        // get() fails the test if no such log line exists.
        String id = ShadowLog.getLogsForTag("JIGUANG-Example").stream().map(l -> l.msg)
                .filter(m -> m.contains("Registration Id")).findFirst().get().replaceAll(".*: ", "");
        assertFalse(id.isEmpty());
        signIn();
        // The same id must appear as the token logged under the tag lake during sign-in.
        assertTrue(ShadowLog.getLogsForTag("lake").stream().anyMatch(l -> l.msg.equals("token = " + id)));

        // A bus alert for Aung Aung's card is still untapped when May Thu's card alert comes.
        push("Bus YGN-1A-1234 is near", 1, "10001");
        Notification notification = push("May Thu got on the bus", 0, "10002");
        assertEquals("May Thu got on the bus", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only the second push is tapped, so the card it names decides the page.
        tap(notification);

        Intent front = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // assertEquals on getFlags demands exactly this one flag and no other.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
        assertTrue(shown("cardviewpagerfragment"));
        assertFalse(shown("mapfragment"));
        // The tapped push named card 10002, and the pager is expected on index 1, the second page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void busAlertInTheForegroundOpensTheBusTab() throws Exception {
        signIn();
        // Switching to the card tab first means the bus alert has to move the screen off it.
        main.findViewById(R.id.btn_card).performClick();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(main, MainActivity.class);
        // The ActivityManager now reports MainActivity as the top of the running task, so the app
        // finds itself in the foreground.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        // The bus alert carries an empty card id.
        tap(push("Bus YGN-1A-1234 is near", 1, ""));

        // No activity is started: with the app on top, the tap changes tabs in place instead of
        // bringing MainActivity to the front.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(shown("mapfragment"));
        assertFalse(shown("cardviewpagerfragment"));
    }
}
