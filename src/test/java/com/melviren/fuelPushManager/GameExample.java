/*
 * Runs MyService under Robolectric as a hand-driven demo rather than an assertion test: seeds the
 * preferences from -Dtimers, creates and starts the service, then advances simulated time one
 * second per loop pass. Each second it prints all six stored values and, for notification ids 1 to
 * 6, prints a push only the first time it appears. It stops after 600 seconds or once the service
 * has stopped itself, and it can raise the static StopService flag partway through.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The game's part of the start, and no more: it stores the six timers given in -Dtimers under
 * "TimeToNotify", starts MyService, and runs it one second at a time, printing the stored timers
 * and each push. With -DstopAfter=N it sets MyService.StopService after N seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Position in this array is the position in -Dtimers, and MyServiceTest reuses the same order
     * for its start and stored helpers.
     */
    static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
            "dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

    @Test
    public void run() {
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
        MyService service = controller.get();
        SharedPreferences prefs = service.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
        // With no property, splitting "" gives one blank entry, which the check below skips, so
        // nothing is stored; entries past the sixth are ignored and a non-integer entry throws
        // NumberFormatException.
        String[] timers = System.getProperty("timers", "").split(",");
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < KEYS.length && i < timers.length; i++) {
            if (!timers[i].trim().isEmpty()) {
                editor.putInt(KEYS[i], Integer.parseInt(timers[i].trim()));
            }
        }
        // commit writes synchronously, so the values are in place before the service is created
        // below.
        editor.commit();
        // The default of -1 can never equal second minus one, so the flag is never set; with
        // stopAfter=5 it is set just before the sixth second runs.
        int stopAfter = Integer.getInteger("stopAfter", -1);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        controller.create().startCommand(0, 1);
        Set<Integer> shown = new HashSet<>();
        // The self-stop check runs before each second, so the loop ends on the pass after the
        // service stops.
        for (int second = 1; second <= 600 && !shadowOf(service).isStoppedBySelf(); second++) {
            if (second == stopAfter + 1) {
                MyService.StopService = true;
                System.out.println("StopService set");
            }
            // Advances the paused main looper clock by one second, running whatever the service
            // scheduled within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StringBuilder line = new StringBuilder("second " + second + ":");
            for (String key : KEYS) {
                // getAll returns null for a key never stored, so such timers print as "null"
                // instead of a default.
                line.append(' ').append(key).append('=').append(prefs.getAll().get(key));
            }
            System.out.println(line);
            for (int id = 1; id <= 6; id++) {
                Notification push = shadowOf(manager).getNotification(id);
                // add returns false for an id already printed, so a push that stays in the manager
                // is reported once.
                if (push != null && shown.add(id)) {
                    System.out.println("  push " + id + ": \"" + push.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + "\" / \"" + push.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + "\" icon=" + push.icon
                            + " autoCancel=" + ((push.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                            + " sound=" + ((push.defaults & Notification.DEFAULT_SOUND) != 0)
                            + " vibrate=" + ((push.defaults & Notification.DEFAULT_VIBRATE) != 0)
                            + " opens " + shadowOf(push.contentIntent).getSavedIntent().getComponent());
                }
            }
        }
        System.out.println("service stopped itself: " + shadowOf(service).isStoppedBySelf());
    }
}
