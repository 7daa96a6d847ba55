/*
 * Schedules one broadcast alarm, or a chain of them, through AlarmManager and hands each delivery
 * to a callback by registering this object as the receiver for the alarm's action. start or
 * startRepeating store the action, delay and interval, then setNextAlarm clears any pending alarm
 * for that action, registers the receiver once and arms the system alarm. On delivery, onReceive
 * calls the callback and then either arms the next alarm or calls cancel, which unregisters the
 * receiver and clears the pending alarm. restart reuses the stored delay, so it does nothing until
 * a start call has set a non-empty action.
 */
package com.miverel.esafeme.loneworker.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class Alarm extends BroadcastReceiver
{
    /**
     * Called from onReceive on each delivery, before the alarm is re-armed or cancelled.
     */
    public interface AlarmReceiverCallback
    {
        void onAlarmReceived(Context context, Intent intent);
    }

    private final static String TAG = Alarm.class.getSimpleName();

    private AlarmReceiverCallback callback;
    private String action;
    private long triggerAtMillis;
    private long intervalMillis;
    private boolean repeating;
    /**
     * Guards registerReceiver and unregisterReceiver so neither runs twice in a row for this
     * instance.
     */
    private boolean isRegistered;

    public Alarm(AlarmReceiverCallback callback)
    {
        this.isRegistered = false;
        // An empty action means "not started": start, startRepeating and restart all return early
        // on it.
        this.action = "";
        this.repeating = false;
        this.callback = callback;
    }

    public void start(final Context context, long triggerAtMillis, final String action)
    {
        if (context == null) return;
        if (action.equals("")) return;

        Log.i(TAG, "Alarm with action=" + action + " is started");

        this.repeating = false;
        this.action = action;
        this.triggerAtMillis = triggerAtMillis;
        setNextAlarm(context, triggerAtMillis, action);
    }

    public void startRepeating(Context context, long triggerAtMillis, long intervalMillis, final String action)
    {
        if (context == null) return;
        if (action.equals("")) return;

        Log.i(TAG, "Repeating alarm with action=" + action + " is started");

        this.repeating = true;
        this.action = action;
        this.intervalMillis = intervalMillis;
        this.triggerAtMillis = triggerAtMillis;
        setNextAlarm(context, triggerAtMillis, action);
    }

    public void restart(Context context)
    {
        if (context == null) return;
        if (action.equals("")) return;

        if (!repeating)
        {
            Log.i(TAG, "Alarm with action=" + action + " is restarted");
        }
        else
        {
            Log.i(TAG, "Repeating alarm with action=" + action + " is restarted");
        }

        setNextAlarm(context, this.triggerAtMillis, action);
    }

    @SuppressLint("NewApi")
    private void setNextAlarm(Context context, long triggerAtMillis, String action)
    {
        // Request code 0, no flags and an Intent carrying only the action, so every re-arm and
        // cancel builds a matching PendingIntent and so replaces or removes the same system alarm.
        PendingIntent operation = PendingIntent.getBroadcast(  context,
                                                                0,
                                                                new Intent(action),
                                                                0);

        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Clearing first leaves at most one pending alarm for this action.
        alarmService.cancel(operation);

        // Init Alarm Receiver
        if (!isRegistered)
        {
            // The filter keeps the action given at first registration; while still registered, a
            // later call with another action does not add that action to the filter.
            context.registerReceiver(this,
                                     new IntentFilter(action));

            isRegistered = true;
        }

        // Set Alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // triggerAtMillis is a delay, not an absolute time: 60000 fires one minute after this
            // call. The same PendingIntent serves as the alarm clock's show intent.
            alarmService.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + triggerAtMillis, operation), operation);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // setExact and, on older releases, set both use RTC_WAKEUP, so the device wakes when
            // the delay elapses.
            alarmService.setExact(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + triggerAtMillis,
                    operation);
        }
        else
        {
            alarmService.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + triggerAtMillis,
                    operation);
        }
    }

    public void cancel(Context context)
    {
        // Logged before the null check, so it also appears when the call returns early.
        Log.i(TAG, "Alarm with action=" + action + " is canceled");

        if (context == null) return;

        if (isRegistered)
        {
            // Cancel Alarm Receiver
            context.unregisterReceiver(this);
            isRegistered = false;
        }

        PendingIntent operation = PendingIntent.getBroadcast(context,
                                                                0,
                                                                new Intent(action),
                                                                0);

        // Cancel Alarm
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmService.cancel(operation);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "Alarm with action=" + action + " is triggered");

        if (callback != null) callback.onAlarmReceived(context, intent);

        // With intervalMillis 300000 the next alarm fires five minutes after this delivery, not
        // after the original trigger; a one-shot alarm or an interval of zero or less ends the
        // chain through cancel, which also unregisters the receiver.
        if ((repeating) && (intervalMillis > 0))
        {
            // Relaunch Repeating Alarm
            setNextAlarm(context, intervalMillis, action);
        }
        else
        {
            // Cancel Alarm
            cancel(context);
        }
    }
}
