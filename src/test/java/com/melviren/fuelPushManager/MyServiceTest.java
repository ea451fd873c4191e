/*
 * Checks MyService through Robolectric with four helpers. start seeds the six preference keys in
 * GameExample.KEYS order and then creates and starts the service. tick advances the main looper by
 * one second. stored reads the keys back, and notifications wraps the notification manager in its
 * shadow. Every test calls start first, because the other helpers rely on the service and prefs it
 * assigns.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    /**
     * Both fields are null until start runs, and a second start call replaces them.
     */
    private MyService service;
    private SharedPreferences prefs;

    /**
     * Values fill keys by position; fewer than six leave the rest unset, more than six overrun
     * KEYS and throw.
     */
    private void start(int... timers) {
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
        service = controller.get();
        prefs = service.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < timers.length; i++) {
            editor.putInt(GameExample.KEYS[i], timers[i]);
        }
        editor.commit();
        // create must come before startCommand, matching the service lifecycle; 1 is the start id.
        controller.create().startCommand(0, 1);
    }

    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int[] stored() {
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) {
            // MIN_VALUE marks a missing key, so it cannot be confused with a timer counted down to
            // 0.
            values[i] = prefs.getInt(GameExample.KEYS[i], Integer.MIN_VALUE);
        }
        return values;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void countdownWritesEveryTimerBack() {
        start(10000, 50, 40, 30, 20, 10);
        tick();
        tick();
        tick();
        // After three ticks the first value has lost 1000 per tick (10000 to 7000), the others 1
        // per tick (50 to 47).
        assertArrayEquals(new int[] {7000, 47, 37, 27, 17, 7}, stored());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void eachPushIsPostedOnceOnTheTickItsWindowOpens() throws Exception {
        String[][] texts = {
            {"Energy is Full", "Your Energy is now Full!!\nCome back and take on the zombie threat."},
            {"Come Back!", "Come Back! Zombies are all over the city."},
            {"Your health is full", "Come Back! Zombies are taking over."},
            {"Daily competition has ended", "Click to Claim Your Reward."},
            {"Weekly competition has ended", "Click to Claim Your Rewards"},
            {"Monthly competition has ended", "Click to Claim Your Rewards"}};
        // Each fires on the tick it reaches 0; energy 3000 does on tick 3.
        int[] postedOnTick = {3, 2, 4, 1, 5, 6};
        start(3000, 2, 4, 1, 5, 6);
        // getApplicationInfo can throw NameNotFoundException, which is why the method declares
        // throws Exception.
        int icon = service.getPackageManager().getApplicationInfo(service.PackageName, 0).icon;
        // Sized 7 so ids 1 to 6 index it directly; slot 0 stays unused.
        Notification[] posted = new Notification[7];
        for (int tick = 1; tick <= 7; tick++) {
            tick();
            for (int id = 1; id <= 6; id++) {
                Notification push = notifications().getNotification(id);
                // Before its tick a push must be absent; after it the manager must still hold the
                // very object seen on its tick, showing it was not posted again.
                if (tick < postedOnTick[id - 1]) {
                    assertNull("push " + id + " on tick " + tick, push);
                } else if (tick > postedOnTick[id - 1]) {
                    assertSame("push " + id + " again on tick " + tick, posted[id], push);
                } else {
                    posted[id] = push;
                    assertEquals(texts[id - 1][0], push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
                    assertEquals(texts[id - 1][1], push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                    assertEquals(icon, push.icon);
                    assertTrue((push.flags & Notification.FLAG_AUTO_CANCEL) != 0);
                    assertTrue((push.defaults & Notification.DEFAULT_SOUND) != 0);
                    assertTrue((push.defaults & Notification.DEFAULT_VIBRATE) != 0);
                    assertEquals("android.app.Activity",
                            shadowOf(push.contentIntent).getSavedIntent().getComponent().getClassName());
                }
            }
        }
    }

    @Test
    public void stopsItselfOnceEveryTimerHasRunOut() {
        start(3000, 2, 4, 1, 5, 6);
        // The last push fires on tick 6; the service must still be running after tick 7 and stop
        // itself on tick 8.
        for (int tick = 1; tick <= 7; tick++) {
            tick();
        }
        assertFalse(shadowOf(service).isStoppedBySelf());
        tick();
        assertTrue(shadowOf(service).isStoppedBySelf());

        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // As a pause leaves them: zeroed timers post nothing.
        start(0, 0, 0, 0, 0, 0);
        tick();
        tick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, notifications().size());
    }

    @Test
    public void stopServiceZeroesTheTimersAndStops() {
        start(10000, 5, 5, 5, 5, 5);
        tick();
        // The flag is set between ticks; the next tick must leave every key at 0, stop the service
        // and post nothing.
        MyService.StopService = true;
        tick();
        assertArrayEquals(new int[6], stored());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, notifications().size());
    }
}
