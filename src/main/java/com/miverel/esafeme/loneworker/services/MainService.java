/*
 * Runs lone-worker protection for a bound client over Messenger IPC. IncomingHandler acts on
 * numbered messages: 4 records the client's reply Messenger and starts PtiController, later codes
 * start, stop or steer it, and prealarm outcomes are forwarded to the client, some after raising
 * an alarm. PtiController posts its own events to the relay, whose handler copies each one to the
 * client. The two receivers are registered in onCreate and removed in onDestroy.
 */
package com.miverel.esafeme.loneworker.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import com.miverel.esafeme.loneworker.R;
import com.miverel.esafeme.loneworker.managers.Prealarm;
import com.miverel.esafeme.loneworker.models.LoneWorkerParameters;
import com.miverel.esafeme.loneworker.pti.PtiController;

/**
 * Service bound by the client app. The client's start message (4) hands its Messenger; PtiController
 * reports each event to the relay, which passes it on to the latest client. Settings changes (3)
 * come from AdminActivity and prealarm results (10-15, 22, 23) from Prealarm.
 */
public class MainService extends Service {

    private static final String TAG = "MainService";

    /**
     * onBind returns this Messenger's binder, so every client message arrives on IncomingHandler,
     * on the thread that created the service.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Given only to PtiController, so its events reach whichever client is current without
     * PtiController knowing the client.
     */
    private final Messenger relay = new Messenger(new RelayHandler());
    private final Prealarm prealarm = new Prealarm(this);
    private final PrealarmReceiver prealarmReceiver = new PrealarmReceiver();
    private final StopReceiver stopReceiver = new StopReceiver();

    private PtiController ptiController;
    /**
     * Set from the replyTo of each start message; forwarded messages go to whichever client sent
     * the latest start.
     */
    private Messenger client;
    /**
     * True from a start message until an authorized stop; a settings change (3) restarts PTI only
     * while it is true.
     */
    private boolean protectionOn = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The prealarm overlay's views need the app's theme.
        setTheme(R.style.AppTheme);
        registerReceiver(prealarmReceiver, new IntentFilter("com.miverel.esafeme.loneworker.START_PREALARM"));
        registerReceiver(stopReceiver, new IntentFilter("com.miverel.esafeme.loneworker.STOP"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Stops detection before the receivers go, so nothing keeps running after the service is
        // destroyed.
        if (ptiController != null)
            ptiController.stop();
        unregisterReceiver(prealarmReceiver);
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    /**
     * stop is always called, but protectionOn is cleared only when the stop is authorized, so
     * after a refused stop a settings change still restarts protection.
     */
    private void stopProtection() {
        // During the safety timer PtiController refuses the stop with a toast.
        if (ptiController.isLoneWorkerStopAuthorized())
            protectionOn = false;
        ptiController.stop();
    }

    private void forward(int what) {
        forward(Message.obtain(null, what));
    }

    private void forward(Message message) {
        try {
            // A RemoteException, such as from a client process that has died, is only printed and
            // the message is lost.
            client.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "Message " + msg.what + " is received");

            if (msg.what == 4) {
                // A start from a different client replaces the earlier one; only the newest client
                // receives forwarded messages.
                client = msg.replyTo;
                // One controller for the life of the service; repeated starts reuse it.
                if (ptiController == null)
                    ptiController = new PtiController(MainService.this, relay);
                protectionOn = true;
                ptiController.start();
                return;
            }
            // Nothing runs before the client's start message.
            if (ptiController == null)
                return;

            switch (msg.what) {
                case 3:
                    if (protectionOn)
                        ptiController.start();
                    break;
                case 6:
                    stopProtection();
                    break;
                case 20:
                    ptiController.startTimer(msg.arg1);
                    break;
                case 21:
                    ptiController.stopTimer();
                    break;
                case 24:
                    // msg.obj must be a Bundle holding a "data" string; this is not checked.
                    ptiController.startPrealarm(((Bundle) msg.obj).getString("data"));
                    break;
                case 10:
                case 12:
                case 14:
                case 22:
                    // These outcomes go straight to the client with no action here.
                    forward(msg.what);
                    break;
                case 11:
                case 13:
                case 15:
                case 23:
                    // These outcomes first get local toast, speech or vibration feedback, then
                    // raise an alarm when alarms are enabled or an alarm number is set; 11 takes
                    // the SOS alarm and the rest take the ordinary one. Example: with the alarm
                    // disabled and the number "", no alarm is raised, but the client is still
                    // told.
                    ptiController.toastSpeechVibrate(msg.what);
                    if (LoneWorkerParameters.getInstance(MainService.this).getAlarmEnable() || !LoneWorkerParameters.getInstance(MainService.this).getAlarmPhoneNumber().equals("")) {
                        if (msg.what == 11)
                            ptiController.startModeAlarmSos();
                        else
                            ptiController.startModeAlarm();
                    }
                    forward(msg.what);
                    break;
            }
        }
    }

    private class RelayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A message that is being handled is still in use and cannot be sent again, so a copy
            // with the same what, args, obj and replyTo is sent instead.
            forward(Message.obtain(msg));
        }
    }

    // Broadcast receivers
    private class PrealarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Prealarm is requested");

            // A full-screen overlay, like FloatingBadge's window
            int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ERROR;
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, type,
                    LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
            // The broadcast's extras go to Prealarm unchanged as the prealarm Bundle.
            prealarm.start(intent.getExtras(), layoutParams);
        }
    }

    private class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Stop from the notification is requested");

            // Ignored until a client's start message has created the controller.
            if (ptiController != null)
                stopProtection();
        }
    }
}
