/*
 * Polls on a repeating alarm whether the app may still post notifications, and tells a listener
 * when that permission is lost. start schedules the Alarm with a callback that calls
 * isNotificationEnabled. That method reads the hidden OP_POST_NOTIFICATION op through reflection
 * and passes it to AppOpsManager.checkOpNoThrow for this package and uid. The status field
 * remembers the previous result, so the listener fires only when a check goes from enabled to
 * disabled. start and stop are guarded by running, so a repeated call to either is ignored.
 */
package com.miverel.esafeme.loneworker.managers;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.miverel.esafeme.loneworker.utils.Alarm;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationsMonitor {
    private static final String TAG = NotificationsMonitor.class.getSimpleName();

    public interface INotificationsMonitorListener {
        void onNotificationsOffDetected(Context context);
    }

    private static final String ACTION_ALARM_NOTIFICATIONS_MONITOR = "com.miverel.esafemepro.ALARM_NOTIFICATIONS_MONITOR";
    /**
     * Repeat period handed to Alarm.startRepeating between two checks.
     */
    private static final int ALARM_TEMPO_CHECK_NOTIFICATIONS = 120000;
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    private Context context;
    private Alarm alarm;
    /**
     * Result of the previous check; it starts true, so a first check that finds notifications off
     * already reports it.
     */
    private boolean status;
    private boolean running;
    private INotificationsMonitorListener listener;

    public NotificationsMonitor(Context context, INotificationsMonitorListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        if (running) {
            return;
        }
        // Reset on every start, so a monitor restarted after stop reports notifications that are
        // still off.
        status = true;
        running = true;
        alarm = new Alarm(new Alarm.AlarmReceiverCallback() {
            @Override
            public void onAlarmReceived(Context context, Intent intent) {
                Log.i(TAG, "Alarm for checking if allowing of display of notifications is triggered");
                if (isNotificationEnabled()) {
                    status = true;
                } else {
                    // Edge-triggered: with checks on, off, off, on, off the listener fires twice,
                    // at the second and fifth checks.
                    if (status) {
                        if (listener != null) {
                            listener.onNotificationsOffDetected(context);
                        }
                    }
                    status = false;
                }
            }
        });
        alarm.startRepeating(context, 0, ALARM_TEMPO_CHECK_NOTIFICATIONS, ACTION_ALARM_NOTIFICATIONS_MONITOR);
    }

    public void stop() {
        if (!running) {
            return;
        }
        if (alarm != null) {
            alarm.cancel(context);
            alarm = null;
        }
        running = false;
    }

    private boolean isNotificationEnabled() {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getPackageName();
        int uid = appInfo.uid;
        Class<?> appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            // OP_POST_NOTIFICATION is static, so the argument to get is ignored and the constant
            // is read from the class.
            int value = (Integer) opPostNotificationValue.get(Integer.class);

            return ((Integer) checkOpNoThrowMethod.invoke(appOpsManager, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        }
        catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
            // Any reflective failure counts as notifications off, so it can also trigger the
            // listener after an enabled check.
            return false;
        }
    }
}
