/*
 * Runs a once-per-second countdown on a Handler that keeps six timers in the "TimeToNotify"
 * preferences and posts a notification as each one reaches zero. onCreate schedules the first
 * tick. Each updateTime call loads the timers from preferences on its first run, decrements them,
 * writes them back and schedules itself again until every timer is past its firing point. The
 * static flags are shared state: StopService makes the next tick zero all stored timers and stop,
 * and isServiceActive records whether the in-memory counts have been loaded. showPush builds each
 * notification with a launch intent for the named package.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

    /**
     * When false, the next tick reloads every count from preferences instead of using the fields.
     */
    public static boolean isServiceActive = false;
    /**
     * Checked on each tick; when true, the tick clears all stored timers to 0 and stops the
     * service instead of counting.
     */
    public static boolean StopService = false;
    public final String PackageName = "com.gs.zombie.hellfire.shooter";
    public static String EnergyText, ReminderText;
    /**
     * Energy is held in milliseconds; the other five count down by one per one-second tick.
     */
    int energyPushTimeLeft, reminderTimeLeft, healthTimeLeft, dailyTimeLeft, weaklyTimeLeft, monthlyTimeLeft;
    private final Handler mHandler = new Handler();
    /**
     * Any exception from a tick stops the service, and no further tick is posted.
     */
    Runnable mUpdateTime = new Runnable() {
        public void run() {

            try {

                updateTime();

            } catch (Exception ex) {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Resetting the flags makes the first tick load fresh counts from preferences, since
        // static values can survive from an earlier instance in the same process.
        isServiceActive = false;
        StopService = false;
        // Clears any pending tick before posting one, so only one countdown chain runs on this
        // handler.
        stopTimer();
        Log.e("", " Service Start");
        mHandler.postDelayed(mUpdateTime, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; onCreate then
        // resumes from the counts last written to preferences.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void updateTime() {
        Log.e("", " timer started ");
        // Zeroing the stored timers means a later start loads zeros; traced through the checks
        // below, zeros fire nothing and the service stops on its second tick.
        if (StopService == true) {
            mHandler.removeCallbacks(mUpdateTime);
            Log.e("", " pause service called");
            SharedPreferences settings = getApplicationContext()
                    .getSharedPreferences("TimeToNotify", MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            //Save Time
            prefEditor.putInt("TimeInMilis", 0);
            prefEditor.commit();
            prefEditor.putInt("ReminderCallDuration", 0);
            prefEditor.commit();
            prefEditor.putInt("healthTimer", 0);
            prefEditor.commit();
            prefEditor.putInt("dailyLeaderBoardTimer", 0);
            prefEditor.commit();
            prefEditor.putInt("weaklyLeaderBoardTimer", 0);
            prefEditor.commit();
            prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
            prefEditor.commit();
            isServiceActive = false;
            stopSelf();
        } else {

            // Loads once per run; later ticks continue from the fields rather than rereading
            // preferences.
            if (isServiceActive == false) {
                isServiceActive = true;
                SharedPreferences settings = getSharedPreferences("TimeToNotify", MODE_PRIVATE);
                int energyPushTime = settings.getInt("TimeInMilis", 0);
                Log.e("", " energyPushTime = " + energyPushTime);
                int timeReminder = settings.getInt("ReminderCallDuration", 0);
                Log.e("", " timeReminder = " + timeReminder);
                energyPushTimeLeft = energyPushTime;
                reminderTimeLeft = timeReminder;
                healthTimeLeft = settings.getInt("healthTimer", 0);
                dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
                weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
                monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);
            }
            energyPushTimeLeft = energyPushTimeLeft - 1000;
            Log.e("", "" + energyPushTimeLeft);
            // Writing after every decrement keeps the stored counts current, so a recreated
            // service continues from this tick. Each commit writes the pending change
            // synchronously.
            SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            //Save Time
            prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
            prefEditor.commit();

            reminderTimeLeft--;
            Log.e("", "" + reminderTimeLeft);
            prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
            prefEditor.commit();

            healthTimeLeft--;
            Log.e("", "" + healthTimeLeft);
            prefEditor.putInt("healthTimer", healthTimeLeft);
            prefEditor.commit();

            dailyTimeLeft--;
            Log.e("", "" + dailyTimeLeft);
            prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
            prefEditor.commit();

            weaklyTimeLeft--;
            Log.e("", "" + weaklyTimeLeft);
            prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
            prefEditor.commit();

            monthlyTimeLeft--;
            Log.e("", "" + monthlyTimeLeft);
            prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
            prefEditor.commit();


            // Energy is counted in milliseconds and drops 1000 per tick, so this window holds
            // exactly one tick. For example, 3500 gives 2500, 1500, 500 and then -500, which fires
            // once; the next tick, -1500, is outside the window. A stored 0 gives -1000 and
            // never fires.
            if (energyPushTimeLeft <= 0 && energyPushTimeLeft > -1000) {
                showPush("Energy is Full", "Your Energy is now Full!!\nCome back and take on the zombie threat.", 1);
            }
            // The other timers drop 1 per tick, so each fires once, on the tick it reaches 0. A
            // stored 2 goes 1, 0 and fires on the second tick; a stored 0 never fires.
            if (reminderTimeLeft <= 0 && reminderTimeLeft > -1) {
                showPush("Come Back!", "Come Back! Zombies are all over the city.", 2);
            }
            if (healthTimeLeft <= 0 && healthTimeLeft > -1) {
                showPush("Your health is full", "Come Back! Zombies are taking over.", 3);
            }
            //send push for leaderBoard when competition ends
            if (dailyTimeLeft <= 0 && dailyTimeLeft > -1) {
                showPush("Daily competition has ended", "Click to Claim Your Reward.", 4);
            }
            if (weaklyTimeLeft <= 0 && weaklyTimeLeft > -1) {
                showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);
            }
            if (monthlyTimeLeft <= 0 && monthlyTimeLeft > -1) {
                showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
            }


            //if all has time less than zero than finish
            if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
                //stop and finish the service
                Log.e("", " Stopping Service ");
                stopSelf();
            } else {
                // Otherwise the next tick runs one second later, matching the 1000 milliseconds
                // taken from energy.
                mHandler.postDelayed(mUpdateTime, 1000);
            }

        }
    }

    //show push
    void showPush(CharSequence title, CharSequence disc, int id) {
        Log.e("showPush", title.toString());
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int icon;
        Resources res = getResources();
        try {
            // The icon comes from the installed package's application info. If that package is
            // absent, the code looks up a drawable named "app_icon" in this app's resources under
            // that package name.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(PackageName, 0);
            icon = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
            icon = res.getIdentifier("app_icon", "drawable", PackageName);
            e.printStackTrace();
        }
        Notification notification = new Notification(icon, title, System.currentTimeMillis());
        Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);
        // Using the notification id as the request code gives each notification kind its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // recoverBuilder carries over the icon and timestamp from the legacy Notification before
        // the title, text and intent are set.
        notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(title).setContentText(disc).setContentIntent(pendingIntent).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        if (mNotificationManager != null) {
            // Reusing the id replaces an earlier notification of the same kind instead of adding
            // another.
            mNotificationManager.notify(id, notification);
        }
    }

    /**
     * Removing a callback that is not queued does nothing, so this is fine to call before the
     * first post.
     */
    public void stopTimer() {
        try {
            mHandler.removeCallbacks(mUpdateTime);
        } catch (Exception e) {
        }
    }

}
