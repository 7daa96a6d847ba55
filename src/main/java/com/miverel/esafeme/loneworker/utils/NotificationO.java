/*
 * Builds and posts the app's status notifications on Android O and later, where each notification
 * must name a channel. Each public method first calls createChannel to register the one shared
 * channel, then a private builder sets the app name as title, an orange accent and the ongoing
 * flag. The result is posted under a fixed id: 1 through startForeground for the running state,
 * and 2, 3, 4 and 6 through NotificationManager for alarm, timer, medallion and smartband. Posting
 * again under the same id replaces the earlier notification rather than adding another.
 */
package com.miverel.esafeme.loneworker.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.miverel.esafeme.loneworker.R;
import com.miverel.esafeme.loneworker.models.LoneWorkerParameters;

/**
 * Notification.Builder(Context, String) and NotificationChannel exist only from API 26, so this
 * class is only for devices at that level or above.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationO
{
    /**
     * The same id in every process, so the channel is registered once and the settings the user
     * changed on it are kept.
     */
    private static final String CHANNEL_ID = "loneworker";

    /**
     * startForeground both shows the notification under id 1 and marks the service as foreground;
     * calling this again replaces the shown text, for instance after the indoor/outdoor status
     * changes.
     */
    public static void createNotificationRunning(final Service service, final String indoorOutdoorStatus)
    {
        String channelId = createChannel(service);

        Notification notification = buildNotificationRunning(service, channelId, indoorOutdoorStatus);

        service.startForeground(1, notification);
    }

    /**
     * Id 2: repeated calls update the same alarm notification instead of stacking new ones.
     */
    public static void createNotificationAlarm(final Context context)
    {
        String channelId = createChannel(context);

        Notification notification = buildNotificationAlarm(context, channelId);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(2, notification);
    }

    /**
     * The duration appears only in the ticker built below; the content text carries no duration.
     */
    public static void createNotificationTimer(final Context context, final String safetyPositiveDuration)
    {
        String channelId = createChannel(context);

        Notification notification = buildNotificationTimer(context, channelId, safetyPositiveDuration);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(3, notification);
    }

    public static void createNotificationMedallion(final Context context)
    {
        String channelId = createChannel(context);

        Notification notification = buildNotificationMedallion(context, channelId);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(4, notification);
    }

    public static void createNotificationSmartband(final Context context)
    {
        String channelId = createChannel(context);

        Notification notification = buildNotificationSmartband(context, channelId);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(6, notification);
    }

    private static Notification buildNotificationRunning(final Context context, String channelId, String indoorOutdoorStatus)
    {
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        // The indoor/outdoor status is appended directly after the enable text, with no separator.
        builder.setContentText(LoneWorkerParameters.getInstance(context).getEnableText()
                                + indoorOutdoorStatus);

        builder.setSmallIcon(R.drawable.ic_status_on);
        // The ticker shows only the enable text, without the indoor/outdoor status the content
        // text carries.
        builder.setTicker(LoneWorkerParameters.getInstance(context).getEnableText());
        builder.setColor(ContextCompat.getColor(context, R.color.colorOrange));
        builder.setOngoing(true);

        // The stop action is added only when the parameters enable it; tapping it sends a
        // broadcast with the STOP action string to whatever receiver listens for it.
        if (LoneWorkerParameters.getInstance(context).getButtonStopEnable())
        {
            Intent intentSTOP = new Intent("com.miverel.esafeme.loneworker.STOP");
            // Request code 0 and no flags, so each rebuild yields a PendingIntent matching the
            // previous one for the same action.
            PendingIntent stopActionPendingIntent = PendingIntent.getBroadcast(context, 0, intentSTOP, 0);
            builder.addAction(android.R.drawable.ic_lock_power_off, context.getResources().getString(R.string.tap_to_stop), stopActionPendingIntent);
        }

        return builder.build();
    }

    private static Notification buildNotificationAlarm(final Context context, String channelId)
    {
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(context.getResources().getString(R.string.auto_answer_enable));

        builder.setSmallIcon(R.drawable.ic_status_alarm);
        builder.setColor(ContextCompat.getColor(context, R.color.colorOrange));
        builder.setOngoing(true);

        return builder.build();
    }

    private static Notification buildNotificationTimer(final Context context, String channelId, String safetyPositiveDuration)
    {
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(context.getResources().getString(R.string.safety_positive_enabled));

        builder.setSmallIcon(R.drawable.ic_status_timer);
        builder.setColor(ContextCompat.getColor(context, R.color.colorOrange));
        // With duration "30" the ticker reads the enabled text, a space, the "of" text, a space,
        // then "30 minutes"; " minutes" is fixed English, not a resource.
        builder.setTicker(  context.getResources().getString(R.string.safety_positive_enabled)
                            + " "
                            + context.getResources().getString(R.string.of)
                            + " "
                            + safetyPositiveDuration
                            + " minutes");
        builder.setOngoing(true);

        return builder.build();
    }

    private static Notification buildNotificationMedallion(final Context context, String channelId)
    {
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(context.getResources().getString(R.string.medallion_connected));

        builder.setSmallIcon(R.drawable.ic_status_medallion);
        builder.setColor(ContextCompat.getColor(context, R.color.colorOrange));
        builder.setOngoing(true);

        return builder.build();
    }

    private static Notification buildNotificationSmartband(final Context context, String channelId)
    {
        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(context.getResources().getString(R.string.smartband_connected));

        builder.setSmallIcon(R.drawable.ic_status_smartband);
        builder.setColor(ContextCompat.getColor(context, R.color.colorOrange));
        builder.setOngoing(true);

        return builder.build();
    }

    @NonNull
    private static String createChannel(final Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = "Playback channel";
        // With IMPORTANCE_DEFAULT; registering an id that already exists does not reset the
        // importance or other settings the user changed, though the name shown in system settings
        // is updated.
        NotificationChannel notificationChannel = new NotificationChannel(  CHANNEL_ID,
                                                                            channelName,
                                                                            NotificationManager.IMPORTANCE_DEFAULT);

        notificationManager.createNotificationChannel(notificationChannel);

        // Returns the constant in every case, so all notifications from this class share one
        // channel.
        return CHANNEL_ID;
    }
}
