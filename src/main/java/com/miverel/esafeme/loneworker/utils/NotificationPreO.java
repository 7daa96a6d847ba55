/*
 * Builds and posts the same five status notifications as NotificationO for devices before Android
 * O, using the support library's NotificationCompat.Builder with no channel. Texts, icons, orange
 * accent, ongoing flag and ids match that class: 1 through startForeground for the running state,
 * then 2 alarm, 3 timer, 4 medallion and 6 smartband. A repeat call with the same id replaces the
 * shown notification instead of adding one. Each method builds and posts in one step, with no
 * shared helpers.
 */
package com.miverel.esafeme.loneworker.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import com.miverel.esafeme.loneworker.R;
import com.miverel.esafeme.loneworker.models.LoneWorkerParameters;

public class NotificationPreO
{
    public static void createNotificationRunning(final Service service, final String indoorOutdoorStatus)
    {
        // The single-argument Builder names no channel, which notifications need from Android O
        // on; this path is for older releases.
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(service);
        notificationCompatBuilder.setContentTitle(service.getResources().getString(R.string.app_name));
        // The status is concatenated straight after the enable text, so any separator has to be
        // part of the status string.
        notificationCompatBuilder.setContentText(LoneWorkerParameters.getInstance(service).getEnableText()
                                                    + indoorOutdoorStatus);

        notificationCompatBuilder.setSmallIcon(R.drawable.ic_status_on);
        // The ticker carries the enable text alone, without the status.
        notificationCompatBuilder.setTicker(LoneWorkerParameters.getInstance(service).getEnableText());
        notificationCompatBuilder.setColor(ContextCompat.getColor(service, R.color.colorOrange));
        notificationCompatBuilder.setOngoing(true);

        // The STOP action button is added only when enabled; request code 0 and no flags make each
        // rebuild reuse the matching PendingIntent.
        if (LoneWorkerParameters.getInstance(service).getButtonStopEnable())
        {
            Intent intent = new Intent("com.miverel.esafeme.loneworker.STOP");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, intent, 0);
            notificationCompatBuilder.addAction(android.R.drawable.ic_lock_power_off, service.getResources().getString(R.string.tap_to_stop), pendingIntent);
        }

        Notification notification = notificationCompatBuilder.build();

        // Shows the notification under id 1 and keeps the service in the foreground; calling again
        // updates the text in place.
        service.startForeground(1, notification);
    }

    public static void createNotificationAlarm(final Context context)
    {
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context);
        notificationCompatBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        notificationCompatBuilder.setContentText(context.getResources().getString(R.string.auto_answer_enable));

        notificationCompatBuilder.setSmallIcon(R.drawable.ic_status_alarm);
        notificationCompatBuilder.setColor(ContextCompat.getColor(context, R.color.colorOrange));
        notificationCompatBuilder.setOngoing(true);

        Notification notification = notificationCompatBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 2, so a repeat alarm notification replaces the previous one.
        notificationManager.notify(2, notification);
    }

    public static void createNotificationTimer(final Context context, final String safetyPositiveDuration)
    {
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context);
        notificationCompatBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        notificationCompatBuilder.setContentText(context.getResources().getString(R.string.safety_positive_enabled));

        notificationCompatBuilder.setSmallIcon(R.drawable.ic_status_timer);
        notificationCompatBuilder.setColor(ContextCompat.getColor(context, R.color.colorOrange));
        // With duration "15" the ticker ends in "15 minutes"; the word minutes is fixed English,
        // not a resource.
        notificationCompatBuilder.setTicker(context.getResources().getString(R.string.safety_positive_enabled)
                                            + " "
                                            + context.getResources().getString(R.string.of)
                                            + " "
                                            + safetyPositiveDuration
                                            + " minutes");
        notificationCompatBuilder.setOngoing(true);

        Notification notification = notificationCompatBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(3, notification);
    }

    public static void createNotificationMedallion(final Context context)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(context.getResources().getString(R.string.medallion_connected));

        builder.setSmallIcon(R.drawable.ic_status_medallion);
        builder.setColor(ContextCompat.getColor(context, R.color.colorOrange));
        builder.setOngoing(true);

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 4, distinct from the smartband's 6, so medallion and smartband notifications can show
        // at the same time.
        notificationManager.notify(4, notification);
    }

    public static void createNotificationSmartband(final Context context)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(context.getResources().getString(R.string.smartband_connected));

        builder.setSmallIcon(R.drawable.ic_status_smartband);
        builder.setColor(ContextCompat.getColor(context, R.color.colorOrange));
        builder.setOngoing(true);

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(6, notification);
    }
}
