/*
 * Runs the protection session of a background Service through a small hierarchical state machine.
 * The states are Off, On (with PTI, split into Waiting and Timer) and Alarm (with
 * AdditionalAlarm); their entry and exit methods start and stop detectors, receivers, phone
 * listeners, notifications and alarms. Detector and receiver callbacks turn events into toasts,
 * speech, vibration, a prealarm, a switch into alarm mode and integer messages sent through the
 * constructor's Messenger. Callers must call start() first: in Off every state-machine request
 * except start is dropped. Settings are read from LoneWorkerParameters when each entry method
 * runs, so a start() while in Waiting or Timer rebuilds the PTI parts with current values.
 */
package com.miverel.esafeme.loneworker.pti;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.miverel.esafeme.loneworker.R;
import com.miverel.esafeme.loneworker.activities.AcceptCallActivity;
import com.miverel.esafeme.loneworker.activities.AlertDialogActivity;
import com.miverel.esafeme.loneworker.activities.PopupScreenOffDisabledActivity;
import com.miverel.esafeme.loneworker.activities.PrealarmActivity;
import com.miverel.esafeme.loneworker.listeners.IPhoneStateListener;
import com.miverel.esafeme.loneworker.managers.Prealarm;
import com.miverel.esafeme.loneworker.managers.NotificationsMonitor;
import com.miverel.esafeme.loneworker.models.Beacon;
import com.miverel.esafeme.loneworker.models.LoneWorkerParameters;
import com.miverel.esafeme.loneworker.models.PreferencesManager;
import com.miverel.esafeme.loneworker.models.ScalesParameters;
import com.miverel.esafeme.loneworker.utils.Alarm;
import com.miverel.esafeme.loneworker.utils.NotificationO;
import com.miverel.esafeme.loneworker.utils.NotificationPreO;
import com.miverel.esafeme.loneworker.utils.Speaker;
import com.miverel.esafeme.loneworker.utils.StringParser;
import com.miverel.esafeme.loneworker.utils.Wakelock;

import java.lang.reflect.Method;

/**
 * Detector, receiver and alarm fields stay null until an entry method builds them, and the exit
 * methods set them back to null after stopping them. entryPti tests that null to decide whether to
 * build a part again, so the null after each stop is what lets the next entry rebuild it with
 * current settings.
 */
public class PtiController {

    /**
     * Values held in indoorOutdoorStatus. Beacon identifiers go out with message 19 only while it
     * is STATUS_INDOOR, and MenuIndoorOutdoorReceiver switches it.
     */
    public static final int STATUS_INDOOR = 1;
    public static final int STATUS_OUTDOOR = 0;

    private static final String TAG = "PtiController";

    /**
     * The owning Service. It is the Context for every system service, toast, activity and receiver
     * here, and exitOn calls its stopForeground.
     */
    private Service context;
    /**
     * Destination of every integer message sent by the two sendMessage overloads. It is set by the
     * constructor and never replaced.
     */
    private Messenger messenger;

    /**
     * The only path by which the public start, stop, alarm, timer and prealarm requests change
     * what runs.
     */
    private StateMachine sm;

    private NotificationsMonitor notifsMonitor;

    /**
     * Shared source for the shake, algorithm fall, free fall, tilt fall and immobility detectors.
     * Each of them is built only when this is non-null, and exitPti stops it only after those
     * detectors are stopped.
     */
    private AccelerometerManager accelerometerManager;

    /**
     * Replaced on each entry to PTI and to Alarm. Tracking and Geofence are given whichever
     * instance existed when they were built.
     */
    private LocationService locationService;

    private ButtonSos buttonSos;
    private ShakeSosDetector shakeSosDetector;
    private ScreenSos screenSos;
    private AlgoFallDetector algoFallDetector;
    private FreeFallDetector freeFallDetector;
    private TiltFallDetector tiltFallDetector;
    private ImmobilityDetector immobilityDetector;
    private MedallionSosDetector medallionSosDetector;
    private SmartbandSosDetector smartbandSosDetector;
    private Tracking tracking;
    private Geofence geofence;
    private Indoor indoor;
    private BeaconDetector beaconDetector;
    /**
     * Last proximity beacon reported, kept as beacon.clone(). It decides whether a new proximity
     * event is a change, and the menu announces it again on a switch to indoor.
     */
    private Beacon maxBeacon;
    private Wakelock wakelock;
    /**
     * One-shot alarm that ends timer protection. It is set in entryTimer only for a positive
     * length and cancelled in exitTimer.
     */
    private Alarm alarmTimer;
    /**
     * One-shot alarm that ends alarm mode after the configured timeout. It is set in entryAlarm
     * and cancelled in exitAlarm.
     */
    private Alarm alarmModeAlarm;
    /**
     * Repeating alarm that restarts the accelerometer while the screen is off. It is cancelled on
     * screen on and in exitPti.
     */
    private Alarm alarmRestartAccelerometer;

    /**
     * Created in entryOn; every caller checks it for null before speaking.
     */
    private Speaker speaker;
    // The disconnection warning's tone: one generator, released when protection stops.
    private ToneGenerator toneGenerator;

    /**
     * Each receiver field is null while unregistered. The null checks keep a receiver from being
     * registered twice or unregistered when it never was.
     */
    private MenuSosReceiver menuSosReceiver = null;
    private MenuIndoorOutdoorReceiver menuIndoorOutdoorReceiver = null;
    private ScreenOnOffReceiver screenOnOffReceiver = null;

    /**
     * Custom prealarm title stored by startPrealarm(String). The PTI state reads it when it
     * handles StartPreAlarm.
     */
    private String title;
    /**
     * Timer length in minutes. startTimer writes it before sending the event, and entryTimer reads
     * it.
     */
    private int timer;
    /**
     * Set by startModeAlarmSos and cleared by startModeAlarm. When a call goes off hook, the
     * incoming-call listener reads it to choose between muting the call and using the loudspeaker.
     */
    private boolean alarmSos = false;
    /**
     * Call listener that pauses the sound beacon during a call. It is registered in entryOn and
     * unregistered in exitOn.
     */
    private IPhoneStateListener phoneListenerForSoundBeacon;

    /**
     * Starts indoor, which matches the indoor suffix entryOn puts in the running notification.
     */
    private int indoorOutdoorStatus = STATUS_INDOOR;
    /**
     * Consecutive disconnections counted toward the connection-loss SOS. Each counter is set back
     * to zero when its device connects.
     */
    private int nAttemptsToReconnectMedallionSos = 0;
    private int nAttemptsToReconnectSmartbandSos = 0;


    /**
     * Only stores its arguments and builds the state machine in Off. Nothing is registered or
     * started until start() is called.
     */
    public PtiController(Service context, Messenger messenger) {
        super();

        this.context = context;
        this.messenger = messenger;

        this.sm = new StateMachine(this);
    }

    //--------------------------------------------------------------------------
    // Public
    //--------------------------------------------------------------------------
    public boolean isLoneWorkerStopAuthorized() {

        // A missing state machine never blocks a stop.
        if (sm == null)
            return true;
        // Timer is the only state that refuses Stop (it shows a toast instead), so it is the only
        // state reported as not authorized. Waiting, Alarm and AdditionalAlarm all go to Off on
        // Stop.
        return (sm.getState() != StateMachine.State.Timer);
    }


    /**
     * Button SOS raises the alarm with no prealarm. It gives feedback for type 11, starts alarm
     * mode in its SOS form when an alarm is configured, and sends message 11 in every case.
     */
    private ButtonSos.IButtonSosListener buttonSosListener = new ButtonSos.IButtonSosListener() {
        @Override
        public void onButtonSosDetected() {
            Log.i(TAG, "Button SOS is detected");

            toastSpeechVibrate(11);

            // Alarm mode needs either the alarm switch or a non-empty alarm number. With neither,
            // only the feedback and the message happen.
            if (LoneWorkerParameters.getInstance(context).getAlarmEnable() || !LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().equals(""))
                startModeAlarmSos();

            sendMessage(11);
        }
    };

    /**
     * Unlike button SOS, shake SOS opens a prealarm of type SOS for the configured duration
     * instead of starting alarm mode directly.
     */
    private ShakeSosDetector.IShakeSosListener shakeSosListener = new ShakeSosDetector.IShakeSosListener() {
        @Override
        public void onShakeSosDetected() {
            Log.i(TAG, "Shake SOS is detected");

            startPrealarm(Prealarm.TYPE_SOS, LoneWorkerParameters.getInstance(context).getPrealarmDuration());
        }
    };

    /**
     * Same path as button SOS: type 11 feedback, SOS alarm mode when configured, then message 11.
     */
    private ScreenSos.IScreenSosListener screenSosListener = new ScreenSos.IScreenSosListener() {
        @Override
        public void onScreenSosDetected() {
            Log.i(TAG, "Screen SOS is detected");

            toastSpeechVibrate(11);

            if (LoneWorkerParameters.getInstance(context).getAlarmEnable() || !LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().equals(""))
                startModeAlarmSos();

            sendMessage(11);
        }
    };

    /**
     * All three fall detectors share this path: a prealarm of type FALL for the configured
     * prealarm duration, with no message sent from here.
     */
    private AlgoFallDetector.IAlgoFallListener algoFallListener = new AlgoFallDetector.IAlgoFallListener() {
        @Override
        public void onAlgoFallDetected() {
            Log.i(TAG, "Algorithm fall is detected");

            startPrealarm(Prealarm.TYPE_FALL, LoneWorkerParameters.getInstance(context).getPrealarmDuration());
        }
    };

    private FreeFallDetector.IFreeFallListener freeFallListener = new FreeFallDetector.IFreeFallListener() {
        @Override
        public void onFreeFallDetected() {
            Log.i(TAG, "Free fall is detected");

            startPrealarm(Prealarm.TYPE_FALL, LoneWorkerParameters.getInstance(context).getPrealarmDuration());
        }
    };

    private TiltFallDetector.ITiltFallListener tiltFallListener = new TiltFallDetector.ITiltFallListener() {
        @Override
        public void onTiltFallDetected() {
            Log.i(TAG, "Tilt fall is detected");

            startPrealarm(Prealarm.TYPE_FALL, LoneWorkerParameters.getInstance(context).getPrealarmDuration());
        }
    };

    private ImmobilityDetector.IImmobilityListener immobilityListener = new ImmobilityDetector.IImmobilityListener() {
        @Override
        public void onImmobilityDetected() {
            Log.i(TAG, "Immobility is detected");

            // While the battery reports charging or full, a detected immobility is ignored unless
            // the setting that keeps it active while charging is on.
            if (!isPlugged() || LoneWorkerParameters.getInstance(context).getImmobilityEnableWhenCharging())
                startPrealarm(Prealarm.TYPE_IMMOBILITY, LoneWorkerParameters.getInstance(context).getPrealarmDuration());
        }
    };

    /**
     * Tracking events only forward message 16, with no alarm or local feedback.
     */
    private Tracking.ITrackingListener trackingListener = new Tracking.ITrackingListener() {
        @Override
        public void onTrackingDetected() {
            Log.i(TAG, "Tracking is detected");

            sendMessage(16);
        }
    };

    /**
     * Geofence exits and entries both show and speak a configured text and start alarm mode in its
     * non-SOS form. They differ only in the text and in the message: 17 for out, 18 for in.
     */
    private Geofence.IGeofenceListener geofenceListener = new Geofence.IGeofenceListener() {
        @Override
        public void onGeofenceOutDetected() {
            Log.i(TAG, "Geofence OUT is detected");

            // Only the toast is guarded by the empty check; the text is handed to the speaker even
            // when empty.
            if (!LoneWorkerParameters.getInstance(context).getGeofenceAlarmTextOut().isEmpty())
                Toast.makeText(context, LoneWorkerParameters.getInstance(context).getGeofenceAlarmTextOut(), Toast.LENGTH_SHORT).show();
            if (speaker != null)
                speaker.speak(LoneWorkerParameters.getInstance(context).getGeofenceAlarmTextOut());

            if (LoneWorkerParameters.getInstance(context).getAlarmEnable() || !LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().equals(""))
                startModeAlarm();

            sendMessage(17);
        }

        @Override
        public void onGeofenceInDetected() {
            Log.i(TAG, "Geofence IN is detected");

            if (!LoneWorkerParameters.getInstance(context).getGeofenceAlarmText().isEmpty())
                Toast.makeText(context, LoneWorkerParameters.getInstance(context).getGeofenceAlarmText(), Toast.LENGTH_SHORT).show();
            if (speaker != null)
                speaker.speak(LoneWorkerParameters.getInstance(context).getGeofenceAlarmText());

            if (LoneWorkerParameters.getInstance(context).getAlarmEnable() || !LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().equals(""))
                startModeAlarm();

            sendMessage(18);
        }
    };

    private Indoor.IIndoorListener indoorListener = new Indoor.IIndoorListener() {
        @Override
        public void onIndoorDetected(String mac) {
            Log.i(TAG, "Beacon WIFI is detected");

            // The colons are removed, and when exactly 12 characters remain the last 8 are sent
            // with message 19. For example, 00:11:22:33:44:55 becomes 001122334455 and sends
            // 22334455; any other length sends nothing.
            String macWithoutSeparator = mac.replaceAll(":", "");
            if (macWithoutSeparator.length() == 12)
                sendMessage(19, macWithoutSeparator.substring(4));
        }
    };

    /**
     * Only proximity changes and battery updates are acted on; plain detection and removal are
     * ignored.
     */
    private BeaconDetector.IBeaconListener beaconListener = new BeaconDetector.IBeaconListener() {
        @Override
        public void onBeaconDetected(Beacon beacon) {
        }

        @Override
        public void onBeaconRemoved(Beacon beacon) {
        }

        @Override
        public void onProximityBeaconDetected(Beacon beacon) {
            // Reports only a change of nearest beacon; the same address again sends nothing. The
            // new beacon is stored even while outdoor, so the menu can announce it later.
            if ((maxBeacon == null) || !maxBeacon.getAddress().equals(beacon.getAddress())) {
                maxBeacon = (Beacon) beacon.clone();
                if (indoorOutdoorStatus == STATUS_INDOOR) {
                    // The identifier is "B" plus the UUID from index 9 on. A battery value of -1
                    // leaves out the ":battery" suffix.
                    if (beacon.getBattery() == -1)
                        sendMessage(19, "B" + beacon.getUuid().substring(9));
                    else
                        sendMessage(19, "B" + beacon.getUuid().substring(9) + ":" + beacon.getBattery());
                }
            }
        }

        @Override
        public void onBatteryBeaconUpdated(Beacon beacon) {
            // Battery changes are reported only for the stored beacon and only when the value
            // differs. The stored beacon is updated first, and the message goes out only while
            // indoor.
            if ((maxBeacon != null) && maxBeacon.getAddress().equals(beacon.getAddress())) {
                if (beacon.getBattery() != maxBeacon.getBattery()) {
                    maxBeacon.setBattery(beacon.getBattery());
                    if (indoorOutdoorStatus == STATUS_INDOOR)
                        sendMessage(19, "B" + beacon.getUuid().substring(9) + ":" + beacon.getBattery());
                }
            }
        }
    };

    /**
     * Medallion SOS takes the same path as button SOS. Connect and disconnect also drive the
     * medallion notification and the reconnection counter.
     */
    private MedallionSosDetector.IMedallionSosListener medallionSosListener = new MedallionSosDetector.IMedallionSosListener() {
        @Override
        public void onMedallionSosDetected() {
            Log.i(TAG, "Medallion SOS is detected");

            toastSpeechVibrate(11);

            if (LoneWorkerParameters.getInstance(context).getAlarmEnable() || !LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().equals(""))
                startModeAlarmSos();

            sendMessage(11);
        }

        @Override
        public void onMedallionSosConnected() {
            Log.i(TAG, "Medallion is connected");

            // On connect: a toast, a medallion notification built for the running platform
            // version, and the disconnection count set back to zero.
            Toast.makeText(context, context.getResources().getString(R.string.medallion_connected), Toast.LENGTH_LONG).show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                NotificationO.createNotificationMedallion(context);
            else
                NotificationPreO.createNotificationMedallion(context);

            nAttemptsToReconnectMedallionSos = 0;
        }

        @Override
        public void onMedallionSosDisconnected() {
            Log.i(TAG, "Medallion is disconnected");

            // Each disconnection shows a warning dialog from the service. FLAG_ACTIVITY_NEW_TASK
            // is required when starting an activity from a non-activity context. It then plays the
            // disconnection tone and cancels notification 4.
            Intent dialogIntent = new Intent(context, AlertDialogActivity.class);
            Bundle bundleParameters = new Bundle();
            bundleParameters.putString("title", context.getResources().getString(R.string.warning));
            bundleParameters.putString("message", context.getResources().getString(R.string.medallion_disconnected));
            dialogIntent.putExtras(bundleParameters);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);

            startDisconnectionTone();

            NotificationManager notifManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
            notifManager.cancel(4);

            // The SOS fires only when the count equals the configured attempts exactly, so once
            // per run of disconnections. With 3, the third disconnection without a connect in
            // between raises it and the fourth does not. A setting of 0 or less never matches,
            // because the count is at least 1 here.
            if (LoneWorkerParameters.getInstance(context).getMedallionSosConnectionLossSos()) {
                nAttemptsToReconnectMedallionSos++;
                if (nAttemptsToReconnectMedallionSos == LoneWorkerParameters.getInstance(context).getMedallionSosAttemptsConnectionBeforeSos()) {
                    toastSpeechVibrate(11);

                    if (LoneWorkerParameters.getInstance(context).getAlarmEnable() || !LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().equals(""))
                        startModeAlarmSos();

                    sendMessage(11);
                }
            }
        }
    };

    /**
     * Smartband SOS takes the same path as button SOS, and the smartband's own detector threshold
     * is passed when it is built in entryOn.
     */
    private SmartbandSosDetector.ISmartbandSosListener smartbandSosListener = new SmartbandSosDetector.ISmartbandSosListener() {
        @Override
        public void onSmartbandSosDetected() {
            Log.i(TAG, "Smartband SOS is detected");

            toastSpeechVibrate(11);

            if (LoneWorkerParameters.getInstance(context).getAlarmEnable() || !LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().equals(""))
                startModeAlarmSos();

            sendMessage(11);
        }

        @Override
        public void onSmartbandSosConnected() {
            Log.i(TAG, "Smartband is connected");

            Toast.makeText(context, context.getResources().getString(R.string.smartband_connected), Toast.LENGTH_LONG).show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                NotificationO.createNotificationSmartband(context);
            else
                NotificationPreO.createNotificationSmartband(context);

            nAttemptsToReconnectSmartbandSos = 0;
        }

        @Override
        public void onSmartbandSosDisconnected() {
            Log.i(TAG, "Smartband is disconnected");

            Intent dialogIntent = new Intent(context, AlertDialogActivity.class);
            Bundle bundleParameters = new Bundle();
            bundleParameters.putString("title", context.getResources().getString(R.string.warning));
            bundleParameters.putString("message", context.getResources().getString(R.string.smartband_disconnected));
            dialogIntent.putExtras(bundleParameters);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);

            startDisconnectionTone();

            NotificationManager notifManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
            notifManager.cancel(6);

            // Same counting rule as the medallion, with its own counter and attempts setting; the
            // notification cancelled here is 6.
            if (LoneWorkerParameters.getInstance(context).getSmartbandSosConnectionLoss()) {
                nAttemptsToReconnectSmartbandSos++;
                if (nAttemptsToReconnectSmartbandSos == LoneWorkerParameters.getInstance(context).getSmartbandSosAttemptsConnectionBeforeSos()) {
                    toastSpeechVibrate(11);

                    if (LoneWorkerParameters.getInstance(context).getAlarmEnable() || !LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().equals(""))
                        startModeAlarmSos();

                    sendMessage(11);
                }
            }
        }

        // Low battery only forwards message 30.
        @Override
        public void onSmartbandSosLowBatteryDetected() {
            Log.i(TAG, "Smartband low battery is detected");

            sendMessage(30);
        }
    };

    //--------------------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------------------
    private void entryOn() {
        // Runs once per start from Off. It announces the enable text, puts up the running
        // notification, then builds the parts that live for the whole session, in PTI and in Alarm
        // alike: the speaker, the paired medallion and smartband, the sound-beacon call listener,
        // the notifications monitor and the indoor/outdoor menu receiver.
        sendMessage(5, LoneWorkerParameters.getInstance(context).getEnableText());

        String indoorOutdoorStatusStr = "";
        // With feedback on, the notification text gets "/" plus the indoor text, matching the
        // initial STATUS_INDOOR.
        if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackEnable())
            indoorOutdoorStatusStr = "/" + LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackIndoorText();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationO.createNotificationRunning(context, indoorOutdoorStatusStr);
        else
            NotificationPreO.createNotificationRunning(context, indoorOutdoorStatusStr);

        speaker = new Speaker(context);
        speaker.allow(true);

        // A wearable detector is built only when its feature is enabled and a stored device
        // identifier is non-empty.
        if (LoneWorkerParameters.getInstance(context).getMedallionSosEnable()) {
            if (!PreferencesManager.getMedallionSos(context).isEmpty()) {
                medallionSosDetector = new MedallionSosDetector.Builder(context, medallionSosListener, PreferencesManager.getMedallionSos(context)).build();
                nAttemptsToReconnectMedallionSos = 0;
                medallionSosDetector.start();
            }
        }

        if (LoneWorkerParameters.getInstance(context).getSmartbandSosEnable()) {
            if (!PreferencesManager.getSmartbandSos(context).isEmpty()) {
                smartbandSosDetector = new SmartbandSosDetector.Builder(context, smartbandSosListener, PreferencesManager.getSmartbandSos(context), LoneWorkerParameters.getInstance(context).getSmartbandSosThreshold()).build();
                smartbandSosDetector.start();
            }
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The sound beacon is paused when a call goes off hook and resumed only when idle follows
        // off hook. A ringing call that ends without being answered passes through the else branch
        // and leaves the beacon as it was.
        phoneListenerForSoundBeacon = new IPhoneStateListener(context) {
            private int callState = TelephonyManager.CALL_STATE_IDLE;

            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.i(TAG, "Call state idle is detected");

                        if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                            Log.i(TAG, "Call end is detected");

                            SoundBeacon.getInstance(PtiController.this.context).resume();
                            callState = TelephonyManager.CALL_STATE_IDLE;
                        } else
                            callState = TelephonyManager.CALL_STATE_IDLE;

                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.i(TAG, "Call state offhook is detected");

                        SoundBeacon.getInstance(PtiController.this.context).pause();
                        callState = TelephonyManager.CALL_STATE_OFFHOOK;

                        break;
                }
            }
        };
        tm.listen(phoneListenerForSoundBeacon, PhoneStateListener.LISTEN_CALL_STATE);

        // The notifications monitor exists only on KitKat and later. When notifications are found
        // switched off, it broadcasts the NOTIFS_OFF action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            notifsMonitor = new NotificationsMonitor(context, new NotificationsMonitor.INotificationsMonitorListener() {
                @Override
                public void onNotificationsOffDetected(Context context) {
                    context.sendBroadcast(new Intent("com.miverel.esafeme.loneworker.NOTIFS_OFF"));
                }
            });
            notifsMonitor.start();
        }

        // Registered in On rather than in PTI, so indoor/outdoor switching from the menu also
        // works in alarm mode.
        if (menuIndoorOutdoorReceiver == null) {
            menuIndoorOutdoorReceiver = new MenuIndoorOutdoorReceiver();
            IntentFilter menuIndoorOutdoorFilter = new IntentFilter("com.miverel.esafeme.menu.BP1");
            menuIndoorOutdoorFilter.addAction("com.miverel.esafeme.menu.BP3");
            context.registerReceiver(menuIndoorOutdoorReceiver, menuIndoorOutdoorFilter);
        }
    }

    /**
     * Runs last when leaving On, after exitPti or exitAlarm, and tears down only the session-wide
     * parts. Because exitPti leaves tracking running, this is where tracking stops on a full stop.
     */
    private void exitOn() {
        sendMessage(7, LoneWorkerParameters.getInstance(context).getDisableText());

        stopTracking();
        if (medallionSosDetector != null) {
            medallionSosDetector.stop();
            medallionSosDetector = null;
        }
        if (smartbandSosDetector != null) {
            smartbandSosDetector.stop();
            smartbandSosDetector = null;
        }

        // Cancels notifications 1, 4 and 6 before stopForeground(true), which also removes the
        // foreground notification.
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        notifManager.cancel(1);
        notifManager.cancel(4);
        notifManager.cancel(6);

        context.stopForeground(true);

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE on the same listener object unregisters it; the sound beacon is then stopped
        // outright.
        tm.listen(phoneListenerForSoundBeacon, PhoneStateListener.LISTEN_NONE);
        SoundBeacon.getInstance(context).stop();

        if (notifsMonitor != null) {
            notifsMonitor.stop();
            notifsMonitor = null;
        }

        if (menuIndoorOutdoorReceiver != null) {
            context.unregisterReceiver(menuIndoorOutdoorReceiver);
            menuIndoorOutdoorReceiver = null;
        }

        // The tone generator is released only here, so one instance serves every disconnection
        // during a session.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Builds monitoring for the PTI states. It runs on entry from Off, on every start() while in
     * PTI, and when alarm mode ends. Each time it builds a new location service, whose second
     * argument is 2 * 60 * 1000 = 120000.
     */
    private void entryPti() {
        locationService = new LocationService(context, 2 * 60 * 1000);
        locationService.startLocationUpdates();

        // A pending medallion SOS is acknowledged on every entry to PTI, including the return from
        // alarm mode.
        if (medallionSosDetector != null)
            medallionSosDetector.acknowledgeSos();

        // Shows the popup on each entry when the accelerometer is not allowed to run with the
        // screen off, unless the user chose not to see it again. CLEAR_TOP reuses an existing
        // instance in the task instead of stacking another.
        if (!LoneWorkerParameters.getInstance(context).getAcceleroScreenOff() && !PreferencesManager.getDoNotDisplayPopupScreenOffDisabled(context)) {
            Intent popupIntent = new Intent(context, PopupScreenOffDisabledActivity.class);
            popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(popupIntent);
        }

        // The accelerometer manager serves five features. It is built once, and the detectors
        // further down are built only if it exists.
        if (LoneWorkerParameters.getInstance(context).getShakeSosEnable() || LoneWorkerParameters.getInstance(context).getAlgoFallEnable() || LoneWorkerParameters.getInstance(context).getFreeFallEnable()
                || LoneWorkerParameters.getInstance(context).getTiltFallEnable() || LoneWorkerParameters.getInstance(context).getImmobilityEnable()) {
            if (accelerometerManager == null) {
                accelerometerManager = new AccelerometerManager(context);
                accelerometerManager.getParameters().setSampling(LoneWorkerParameters.getInstance(context).getAcceleroSampling());
                accelerometerManager.startListen();
            }
        }

        // Button SOS, screen SOS and Wi-Fi indoor are reused when present and reconfigured on
        // every entry. The accelerometer detectors are built only when their field is null.
        if (LoneWorkerParameters.getInstance(context).getButtonSosEnable()) {
            if (buttonSos == null) {
                buttonSos = new ButtonSos(context);
                buttonSos.addListener(buttonSosListener);
            }
            buttonSos.getParameters().setPressDuration(LoneWorkerParameters.getInstance(context).getButtonSosPressDuration());
            if (!buttonSos.isRunning())
                buttonSos.start();
        }

        // Peaks from 2 to 10 apart count. The threshold setting maps to a high level: below 15
        // gives 30.0, 15 to 20 gives 50.0, 21 to 25 gives 100.0, and above 25 sets none. For
        // example, a setting of 18 gives 50.0.
        if (LoneWorkerParameters.getInstance(context).getShakeSosEnable() && (shakeSosDetector == null)) {
            if (accelerometerManager != null) {
                shakeSosDetector = new ShakeSosDetector(accelerometerManager);
                shakeSosDetector.getParameters().setNbPeaks(LoneWorkerParameters.getInstance(context).getShakeSosCounter());
                shakeSosDetector.getParameters().setMinPeakDistance(2);
                shakeSosDetector.getParameters().setMaxPeakDistance(10);
                if (LoneWorkerParameters.getInstance(context).getShakeSosThreshold() < 15)
                    shakeSosDetector.getParameters().setHighLevel(30.0f);
                else if(LoneWorkerParameters.getInstance(context).getShakeSosThreshold() <= 20)
                    shakeSosDetector.getParameters().setHighLevel(50.0f);
                else if(LoneWorkerParameters.getInstance(context).getShakeSosThreshold() <= 25)
                    shakeSosDetector.getParameters().setHighLevel(100.0f);
                shakeSosDetector.addListener(shakeSosListener);
                shakeSosDetector.start();
            }
        }

        if (LoneWorkerParameters.getInstance(context).getScreenSosEnable()) {
            if (screenSos == null) {
                screenSos = new ScreenSos(context);
                screenSos.addListener(screenSosListener);
            }
            screenSos.getParameters().setCounter(LoneWorkerParameters.getInstance(context).getScreenSosCounter());
            screenSos.getParameters().setTimeout(LoneWorkerParameters.getInstance(context).getScreenSosTimeout());
            if (!screenSos.isRunning())
                screenSos.start();
        }

        if (LoneWorkerParameters.getInstance(context).getAlgoFallEnable() && (algoFallDetector == null)) {
            if (accelerometerManager != null) {
                // The stored scale is shifted to a zero-based index, so 3 becomes 2, while any
                // value below 1 becomes 4.
                int scaleAlgoFall = LoneWorkerParameters.getInstance(context).getAlgoFallScale();
                if (scaleAlgoFall < 1)
                    scaleAlgoFall = 4;
                else
                    scaleAlgoFall = scaleAlgoFall - 1;

                // When the scales document has a samplesBuffer element, AlgoFallDetectorNew is
                // configured from it at the shifted index. Otherwise AlgoFallDetectorOld receives
                // only that index as its scale.
                if ((ScalesParameters.getInstance(context).getRootElement() != null) && (ScalesParameters.getInstance(context).getRootElement().getChild("samplesBuffer") != null)) {
                    algoFallDetector = new AlgoFallDetectorNew(accelerometerManager);
                    algoFallDetector.getParameters().setSamplesBuffer(ScalesParameters.getInstance(context).getSamplesBuffer(scaleAlgoFall));
                    algoFallDetector.getParameters().setEnergyThreshold(ScalesParameters.getInstance(context).getEnergyThreshold(scaleAlgoFall));
                    algoFallDetector.getParameters().setPscalarInterval(ScalesParameters.getInstance(context).getPscalarInterval(scaleAlgoFall));
                    algoFallDetector.getParameters().setPscalarThreshold(ScalesParameters.getInstance(context).getPscalarThreshold(scaleAlgoFall));
                    algoFallDetector.getParameters().setPscalarTimeout(ScalesParameters.getInstance(context).getPscalarTimeout(scaleAlgoFall));
                    algoFallDetector.getParameters().setFreeFallThreshold(ScalesParameters.getInstance(context).getFreeFallThreshold(scaleAlgoFall));
                    algoFallDetector.getParameters().setFreeFallTimeout(ScalesParameters.getInstance(context).getFreeFallTimeout(scaleAlgoFall));
                    algoFallDetector.getParameters().setFreeFallMinDuration(ScalesParameters.getInstance(context).getFreeFallMinDuration(scaleAlgoFall));
                    algoFallDetector.getParameters().setMinDelayBeforeCheckRotation(ScalesParameters.getInstance(context).getMinDelayBeforeCheckRotation(scaleAlgoFall));
                    algoFallDetector.getParameters().setFallDetectionTimeout(ScalesParameters.getInstance(context).getFallDetectionTimeout(scaleAlgoFall));
                    algoFallDetector.getParameters().setImmobilityThreshold(ScalesParameters.getInstance(context).getImmobilityThreshold(scaleAlgoFall));
                    algoFallDetector.getParameters().setImmobilityMinDuration(ScalesParameters.getInstance(context).getImmobilityMinDuration(scaleAlgoFall));
                } else {
                    algoFallDetector = new AlgoFallDetectorOld(accelerometerManager);
                    algoFallDetector.getParameters().setScale(scaleAlgoFall);
                }

                if (algoFallDetector != null) {
                    algoFallDetector.addListener(algoFallListener);
                    algoFallDetector.start();
                }
            }
        }

        if (LoneWorkerParameters.getInstance(context).getFreeFallEnable() && (freeFallDetector == null)) {
            if (accelerometerManager != null) {
                freeFallDetector = new FreeFallDetector(accelerometerManager);
                freeFallDetector.getParameters().setFreefallEnergyThreshold(LoneWorkerParameters.getInstance(context).getFreeFallEnergyThreshold());
                freeFallDetector.getParameters().setFreefallDuration(LoneWorkerParameters.getInstance(context).getFreeFallDuration());
                freeFallDetector.addListener(freeFallListener);
                freeFallDetector.start();
            }
        }

        if (LoneWorkerParameters.getInstance(context).getTiltFallEnable() && (tiltFallDetector == null)) {
            if (accelerometerManager != null) {
                tiltFallDetector = new TiltFallDetector(accelerometerManager);
                tiltFallDetector.getParameters().setTiltThreshold(LoneWorkerParameters.getInstance(context).getTiltFallThreshold());
                tiltFallDetector.getParameters().setTiltDuration(LoneWorkerParameters.getInstance(context).getTiltFallDuration());
                tiltFallDetector.getParameters().setFilterStable(LoneWorkerParameters.getInstance(context).getAcceleroFilterStable());
                tiltFallDetector.getParameters().setEnergyMinStable(LoneWorkerParameters.getInstance(context).getAcceleroEnergyMinStable());
                tiltFallDetector.getParameters().setEnergyMaxStable(LoneWorkerParameters.getInstance(context).getAcceleroEnergyMaxStable());
                tiltFallDetector.addListener(tiltFallListener);
                tiltFallDetector.start();
            }
        }

        if (LoneWorkerParameters.getInstance(context).getImmobilityEnable() && (immobilityDetector == null)) {
            if (accelerometerManager != null) {
                immobilityDetector = new ImmobilityDetector(context, accelerometerManager);
                immobilityDetector.getParameters().setFilterStable(LoneWorkerParameters.getInstance(context).getAcceleroFilterStable());
                immobilityDetector.getParameters().setEnergyMinStable(LoneWorkerParameters.getInstance(context).getAcceleroEnergyMinStable());
                immobilityDetector.getParameters().setEnergyMaxStable(LoneWorkerParameters.getInstance(context).getAcceleroEnergyMaxStable());
                immobilityDetector.getParameters().setTimeout(LoneWorkerParameters.getInstance(context).getImmobilityTimeout());
                immobilityDetector.getParameters().setScale(LoneWorkerParameters.getInstance(context).getImmobilityScale());
                immobilityDetector.addListener(immobilityListener);
                immobilityDetector.start();
            }
        }

        // Tracking and geofence read from the location service built at the top of this method.
        if (LoneWorkerParameters.getInstance(context).getLocationEnable() && (tracking == null)) {
            if (locationService != null) {
                tracking = new Tracking(context, locationService);
                tracking.getParameters().setTimesInterval(LoneWorkerParameters.getInstance(context).getLocationTimeInterval());
                tracking.getParameters().setDistanceInterval(LoneWorkerParameters.getInstance(context).getLocationDistanceInterval());
                tracking.addListener(trackingListener);
                tracking.start();
            }
        }

        if (LoneWorkerParameters.getInstance(context).getGeofenceEnable() && (geofence == null)) {
            if (locationService != null) {
                geofence = new Geofence(locationService);
                geofence.getParameters().setUndefArea(LoneWorkerParameters.getInstance(context).getGeofenceUndefArea());

                // Each area setting must match one digit, two signed decimals and an unsigned
                // integer, comma separated. For example, "1,10.5,-3.25,150" yields Area(1, 10.5,
                // -3.25, 150) from the four captured groups.
                String[] strings = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea1());
                geofence.getParameters().setArea1(new Area(Integer.parseInt(strings[0]), Double.parseDouble(strings[1]), Double.parseDouble(strings[2]), Integer.parseInt(strings[3])));

                strings = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea2());
                geofence.getParameters().setArea2(new Area(Integer.parseInt(strings[0]), Double.parseDouble(strings[1]), Double.parseDouble(strings[2]), Integer.parseInt(strings[3])));

                strings = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea3());
                geofence.getParameters().setArea3(new Area(Integer.parseInt(strings[0]), Double.parseDouble(strings[1]), Double.parseDouble(strings[2]), Integer.parseInt(strings[3])));

                strings = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea4());
                geofence.getParameters().setArea4(new Area(Integer.parseInt(strings[0]), Double.parseDouble(strings[1]), Double.parseDouble(strings[2]), Integer.parseInt(strings[3])));

                strings = StringParser.parse("(\\d{1}),([-+]?[0-9]*\\.?[0-9]+),([-+]?[0-9]*\\.?[0-9]+),(\\d+)", LoneWorkerParameters.getInstance(context).getGeofenceArea5());
                geofence.getParameters().setArea5(new Area(Integer.parseInt(strings[0]), Double.parseDouble(strings[1]), Double.parseDouble(strings[2]), Integer.parseInt(strings[3])));

                geofence.addListener(geofenceListener);
                geofence.start();
            }
        }

        // A scan interval above zero both enables Wi-Fi indoor detection and sets its period.
        if (LoneWorkerParameters.getInstance(context).getIndoorScanInterval() > 0) {
            if (indoor == null) {
                indoor = new Indoor(context);
                indoor.addListener(indoorListener);
            }
            indoor.getParameters().setScanInterval(LoneWorkerParameters.getInstance(context).getIndoorScanInterval());
            indoor.getParameters().setFilters(LoneWorkerParameters.getInstance(context).getIndoorFilters());
            if (!indoor.isRunning())
                indoor.start();
        }

        if (LoneWorkerParameters.getInstance(context).getIndoorBeaconEnable()) {
            if (beaconDetector == null) {
                // Built with 500 and the RSSI threshold and averaging settings. The same detector
                // is then started on this entry.
                beaconDetector = new BeaconDetector.Builder(context, beaconListener, 500, LoneWorkerParameters.getInstance(context).getIndoorRssiThreshold(), LoneWorkerParameters.getInstance(context).getIndoorRssiAverage()).build();
            }
            beaconDetector.start();
        }

        // PARTIAL_WAKE_LOCK is the PowerManager level that keeps the CPU running with the screen
        // off. exitPti releases it.
        if (wakelock == null)
            wakelock = new Wakelock(context);
        wakelock.acquire(PowerManager.PARTIAL_WAKE_LOCK);

        if (menuSosReceiver == null) {
            menuSosReceiver = new MenuSosReceiver();
            context.registerReceiver(menuSosReceiver, new IntentFilter("com.miverel.esafeme.loneworker.SOS"));
        }

        // The screen receiver is registered only when an option it serves is on: the power-on
        // call, keeping the screen awake, re-registering, or periodic re-registering of the
        // accelerometer.
        if (LoneWorkerParameters.getInstance(context).getAcceleroPowerOn() || !LoneWorkerParameters.getInstance(context).getAcceleroScreenOff()
                || LoneWorkerParameters.getInstance(context).getAcceleroRegister() || LoneWorkerParameters.getInstance(context).getAcceleroPeriodicRegister() > 0) {
            if (screenOnOffReceiver == null) {
                screenOnOffReceiver = new ScreenOnOffReceiver();
                IntentFilter screenOnOffFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
                screenOnOffFilter.addAction("android.intent.action.SCREEN_ON");
                context.registerReceiver(screenOnOffReceiver, screenOnOffFilter);
            }
        }

        // Data connection monitoring uses the separate phoneStateListener. exitPti unregisters it
        // whether or not it was registered.
        if (LoneWorkerParameters.getInstance(context).getDataNetworkMonitoringEnable()) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }
    }

    /**
     * Stops the parts in this order: detectors, geofence, indoor parts, wake lock, then the
     * accelerometer manager they read from, then location updates and receivers. Tracking is not
     * stopped here; callers that need it stopped call stopTracking.
     */
    private void exitPti() {
        // Turn off all detectors
        if (buttonSos != null) {
            buttonSos.stop();
            buttonSos = null;
        }
        if (shakeSosDetector != null) {
            shakeSosDetector.stop();
            shakeSosDetector = null;
        }
        if (screenSos != null) {
            screenSos.stop();
            screenSos = null;
        }
        if (algoFallDetector != null) {
            algoFallDetector.stop();
            algoFallDetector = null;
        }
        if (freeFallDetector != null) {
            freeFallDetector.stop();
            freeFallDetector = null;
        }
        if (tiltFallDetector != null) {
            tiltFallDetector.stop();
            tiltFallDetector = null;
        }
        if (immobilityDetector != null) {
            immobilityDetector.stop();
            immobilityDetector = null;
        }
        if (geofence != null) {
            geofence.stop();
            geofence = null;
        }
        if (indoor != null) {
            indoor.stop();
            indoor = null;
        }
        if (beaconDetector != null) {
            beaconDetector.stop();
            beaconDetector = null;
        }

        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }

        if (accelerometerManager != null) {
            accelerometerManager.stopListen();
            accelerometerManager = null;
        }

        // locationService is always set at this point, because exitPti runs only while in PTI,
        // after entryPti.
        locationService.stopLocationUpdates();

        if (menuSosReceiver != null) {
            context.unregisterReceiver(menuSosReceiver);
            menuSosReceiver = null;
        }

        if (screenOnOffReceiver != null) {
            context.unregisterReceiver(screenOnOffReceiver);
            screenOnOffReceiver = null;
        }

        // The periodic restart alarm can still be running if PTI is left while the screen is off.
        if (alarmRestartAccelerometer != null) {
            alarmRestartAccelerometer.cancel(context);
            alarmRestartAccelerometer = null;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Called from exitOn, from PTI's Start handling before the rebuild, and from StopAlarm before
     * PTI is entered again. A new Tracking is therefore built on each new location service.
     */
    private void stopTracking() {
        if (tracking != null) {
            tracking.stop();
            tracking = null;
        }
    }

    /**
     * Puts up the timer notification and announces the length even when it is zero. Only a
     * positive length arms the alarm; with 0, the state stays Timer until StopTimer or an alarm.
     */
    private void entryTimer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationO.createNotificationTimer(context, String.valueOf(timer));
        else
            NotificationPreO.createNotificationTimer(context, String.valueOf(timer));

        if (speaker != null)
            speaker.speak(context.getResources().getString(R.string.safety_positive_enabled) + " " + context.getResources().getString(R.string.of) + " " + timer + " minutes");

        if (timer > 0) {
            Log.i(TAG, "Start Timer protection for " + timer + " minutes");
            alarmTimer = new Alarm(new Alarm.AlarmReceiverCallback() {
                @Override
                public void onAlarmReceived(Context context, Intent intent) {
                    Log.i(TAG, "Alarm for timer is triggered");
                    // When the alarm fires, a timer prealarm opens with timeout 3 * 60 = 180, and
                    // the machine goes from Timer back to Waiting.
                    startPrealarm(Prealarm.TYPE_TIMER, 3 * 60);
                    stopTimer();
                }
            });
            // Minutes become milliseconds in int arithmetic: 30 gives 1,800,000, and values above
            // 35791 would exceed Integer.MAX_VALUE.
            alarmTimer.start(context, timer * 60 * 1000, "com.miverel.esafeme.loneworker.ALARM_TIMER");
        }
    }

    /**
     * Runs when StopTimer returns to Waiting or when an alarm or Stop leaves Timer through
     * exitAll. A start() while in Timer rebuilds PTI without passing here, so the timer keeps
     * running.
     */
    private void exitTimer() {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        notifManager.cancel(3);

        if (speaker != null)
            speaker.speak(context.getResources().getString(R.string.safety_positive_disabled));

        if (alarmTimer != null) {
            alarmTimer.cancel(context);
            alarmTimer = null;
        }
    }

    /**
     * Entered from PTI on StartAlarm, and again on a repeated StartAlarm after exitAlarm. Each
     * entry therefore restarts the timeout from zero and replaces the location service.
     */
    private void entryAlarm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationO.createNotificationAlarm(context);
        else
            NotificationPreO.createNotificationAlarm(context);

        // With a timeout of 0 no end alarm is set. Alarm mode then ends when an answered call
        // finishes, or on stop.
        if (LoneWorkerParameters.getInstance(context).getAlarmTimeout() > 0) {
            alarmModeAlarm = new Alarm(new Alarm.AlarmReceiverCallback() {
                @Override
                public void onAlarmReceived(Context context, Intent intent) {
                    Log.i(TAG, "Alarm for mode alarm is triggered");

                    stopModeAlarm();
                }
            });
            alarmModeAlarm.start(context, LoneWorkerParameters.getInstance(context).getAlarmTimeout() * 60 * 1000, "com.miverel.esafeme.loneworker.ALARM_MODE_ALARM");
        }

        // The second argument is 0 here, against 120000 in entryPti. exitAlarm stops this instance
        // before PTI builds its own.
        locationService = new LocationService(context, 0);
        locationService.startLocationUpdates();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(incomingPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void exitAlarm() {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        notifManager.cancel(2);

        if (alarmModeAlarm != null) {
            alarmModeAlarm.cancel(context);
            alarmModeAlarm = null;
        }

        locationService.stopLocationUpdates();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(incomingPhoneListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Registered only between entryAlarm and exitAlarm, which includes AdditionalAlarm. It answers
     * calls from the alarm number, rejects other calls while in Alarm, sets up audio once a call
     * is live, and when the call ends either leaves alarm mode or moves to AdditionalAlarm.
     */
    private IPhoneStateListener incomingPhoneListener = new IPhoneStateListener(context) {
        // -1 means no ringer mode is saved. Otherwise it holds the mode in force before the
        // ringing call, and the idle branch restores it.
        private int ringerMode = -1;
        private int callState = TelephonyManager.CALL_STATE_IDLE;

        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(TAG, "Call state ringing is detected : " + incomingNumber);

                    callState = TelephonyManager.CALL_STATE_RINGING;
                    // The previous ringer mode is saved before the configured alarm ringer mode
                    // replaces it.
                    AudioManager am = (AudioManager) PtiController.this.context.getSystemService(Context.AUDIO_SERVICE);
                    ringerMode = am.getRingerMode();
                    am.setRingerMode(LoneWorkerParameters.getInstance(PtiController.this.context).getAlarmRingerMode());

                    // Only the last 9 characters of the caller number are compared, so differing
                    // prefixes still match: a 12-character number is compared from index 3, and
                    // shorter numbers are compared whole. The call is answered when no alarm
                    // number is set or when the alarm number contains that tail.
                    if (!incomingNumber.equals("")) {
                        int index = 0;
                        int size = incomingNumber.length();
                        if (size > 9)
                            index = size - 9;
                        if ((LoneWorkerParameters.getInstance(PtiController.this.context).getAlarmPhoneNumber().equals("")) || LoneWorkerParameters.getInstance(PtiController.this.context).getAlarmPhoneNumber().contains(incomingNumber.substring(index, size)))
                            unhookCall();
                        else {
                            // Non-matching calls are rejected only in Alarm itself. In
                            // AdditionalAlarm they are left to ring.
                            if (sm.getState() == StateMachine.State.Alarm)
                                rejectCall();
                        }
                    } else {
                        // A caller with no number is answered only when no alarm number is
                        // configured.
                        if (LoneWorkerParameters.getInstance(PtiController.this.context).getAlarmPhoneNumber().equals(""))
                            unhookCall();
                        else {
                            if (sm.getState() == StateMachine.State.Alarm)
                                rejectCall();
                        }
                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i(TAG, "Call state offhook is detected");

                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                    // Blocks this callback for one second before the audio setup below.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    AudioManager audioManager = (AudioManager) PtiController.this.context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    // With the loudspeaker option on, an SOS alarm can have the voice stream
                    // silenced instead of using the speakerphone: volume 0 from Android M, mute
                    // before it. With the option off, the phone only vibrates for 2000 ms.
                    if (LoneWorkerParameters.getInstance(PtiController.this.context).getAlarmLoudspeaker()) {
                        if (alarmSos && LoneWorkerParameters.getInstance(PtiController.this.context).getAlarmSosWithoutLoudspeaker()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
                            } else
                                audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
                        } else
                            audioManager.setSpeakerphoneOn(true);
                    } else
                        vibrate(2000);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "Call state idle is detected");

                    // A call end is recognised only when idle follows off hook. Idle after an
                    // unanswered or rejected call skips straight to the ringer restore.
                    if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Log.i(TAG, "Call end is detected");

                        // A headset-unplug broadcast with state 0, delivered only to registered
                        // receivers. It is the counterpart of the state 1 plug broadcast that
                        // unhookCall sends on the two listed models.
                        try {
                            Intent headphone = new Intent(Intent.ACTION_HEADSET_PLUG);
                            headphone.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                            headphone.putExtra("state", 0);
                            headphone.putExtra("name", "Headset");
                            PtiController.this.context.sendOrderedBroadcast(headphone, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A timeout of 0 leaves alarm mode at once. Otherwise the machine moves to
                        // AdditionalAlarm, and the mode alarm set in entryAlarm ends it later.
                        if (LoneWorkerParameters.getInstance(PtiController.this.context).getAlarmTimeout() == 0)
                            stopModeAlarm();
                        else
                            startAdditionalModeAlarm();
                    }

                    // The saved mode is restored on every idle and then cleared, so a later call
                    // starts from a fresh save.
                    if (ringerMode != -1) {
                        AudioManager audioService = (AudioManager) PtiController.this.context.getSystemService(Context.AUDIO_SERVICE);
                        audioService.setRingerMode(ringerMode);
                    }
                    ringerMode = -1;

                    callState = TelephonyManager.CALL_STATE_IDLE;
                    break;
            }
        }
    };

    /**
     * Registered in entryPti only when data monitoring is on. It speaks the configured connect or
     * lost text and vibrates for 1500 ms when that option is set; other data states are ignored.
     */
    private IPhoneStateListener phoneStateListener = new IPhoneStateListener(context) {
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {

            switch (state) {
                case TelephonyManager.DATA_CONNECTED:
                    Log.i(TAG, "Data network connected");
                    if (speaker != null)
                        speaker.speak(LoneWorkerParameters.getInstance(PtiController.this.context).getDataNetworkMonitoringConnectText());
                    if (LoneWorkerParameters.getInstance(PtiController.this.context).getDataNetworkMonitoringVibrator())
                        vibrate(1500);
                    break;
                case TelephonyManager.DATA_DISCONNECTED:
                    Log.i(TAG, "Data network disconnected");
                    if (speaker != null)
                        speaker.speak(LoneWorkerParameters.getInstance(PtiController.this.context).getDataNetworkMonitoringLostText());
                    if (LoneWorkerParameters.getInstance(PtiController.this.context).getDataNetworkMonitoringVibrator())
                        vibrate(1500);
                    break;
            }
            super.onDataConnectionStateChanged(state);
        }
    };

    /**
     * Immediate local feedback for an alarm type. Only 11, 13 and 15 do anything, and they select
     * the SOS, fall and immobility texts respectively.
     */
    public void toastSpeechVibrate(int type) {
        if ((type != 11) && (type != 13) && (type != 15))
            return;

        if (type == 11) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // For type 11, a call already off hook suppresses all feedback: no vibration, no sound
            // beacon, no toast or speech.
            if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                return;
            }
            if (LoneWorkerParameters.getInstance(context).getButtonSosVibrator())
                vibrate(1500);
        }

        // The sound setting is one-based, with 0 meaning none; for example, 1 selects
        // RAW_SOUND_FILES[0].
        if (LoneWorkerParameters.getInstance(context).getSoundBeaconEnable() && (LoneWorkerParameters.getInstance(context).getSoundBeaconSound() > 0))
            SoundBeacon.getInstance(context).start(RAW_SOUND_FILES[(LoneWorkerParameters.getInstance(context).getSoundBeaconSound() - 1)]);

        String notificationString = "";
        if (type == 11)
            notificationString = LoneWorkerParameters.getInstance(context).getSosAlarmText();
        else if (type == 13)
            notificationString = LoneWorkerParameters.getInstance(context).getFallAlarmText();
        else if (type == 15)
            notificationString = LoneWorkerParameters.getInstance(context).getImmobilityAlarmText();

        // An empty text gives neither toast nor speech, though vibration and the sound beacon
        // above still happen.
        if (!TextUtils.isEmpty(notificationString)) {
            Toast.makeText(context, notificationString, Toast.LENGTH_SHORT).show();
            if (speaker != null)
                speaker.speak(notificationString);
        }
    }

    private void toastStopIsForbidden() {
        Toast.makeText(context, context.getResources().getString(R.string.stop_disable_timer_in_progress), Toast.LENGTH_SHORT).show();
    }

    //--------------------------------------------------------------------------
    // StateMachine
    //--------------------------------------------------------------------------
    public void start() {
        // Each public request maps to one event. The current state handles it or passes it to its
        // parent, and it is dropped where no state handles it.
        sm.start();
    }

    public void stop() {
        sm.stop();
    }

    /**
     * alarmSos is written before the event, even when the current state drops it.
     */
    public void startModeAlarm() {
        alarmSos = false;
        sm.startAlarm();
    }

    public void startModeAlarmSos() {
        alarmSos = true;
        sm.startAlarm();
    }

    public void stopModeAlarm() {
        sm.stopAlarm();
    }

    public void startAdditionalModeAlarm() {
        sm.startAdditionalAlarm();
    }

    /**
     * timer is stored before the event. While in Timer the event is ignored, so the new value only
     * takes effect at the next entry to Timer.
     */
    public void startTimer(int minutes) {
        timer = minutes;
        sm.startTimer();
    }

    public void stopTimer() {
        sm.stopTimer();
    }

    /**
     * Only the PTI states act on this, opening a custom prealarm with this title and infinite
     * duration; Off and the alarm states drop it.
     */
    public void startPrealarm(String title) {
        this.title = title;
        sm.startPrealarm();
    }

    /**
     * States form a tree: Off alone, and On holding PTI (Waiting, Timer) and Alarm
     * (AdditionalAlarm). state holds the deepest current state. Entering runs entry for each level
     * given, outermost first; leaving runs exit from the deepest level up. Unhandled events go to
     * parent.process.
     */
    private static class StateMachine {

        enum Event {
            Start, Stop,
            StartAlarm, StopAlarm, StartAdditionalAlarm,
            StartTimer, StopTimer, StartPreAlarm
        }

        enum State {
            /**
             * Start enters On, PTI and Waiting in that order, so entryOn runs before entryPti;
             * every other event is dropped.
             */
            Off(null) {
                boolean process(StateMachine sm, Event event) {

                    switch (event) {
                        case Start:
                            sm.exit(this);
                            sm.enterState(On, PTI, Waiting);
                            return true;
                        case Stop:
                            return false;
                        default:
                            return false;
                    }
                }

                void entry(StateMachine stateMachine) {
                }

                void exit(StateMachine stateMachine) {
                }
            },
            On(null) {
                void entry(StateMachine stateMachine) {
                    stateMachine.context.entryOn();
                }

                void exit(StateMachine stateMachine) {
                    stateMachine.context.exitOn();
                }

                // On handles only Stop: it exits from the current state up to and including On,
                // then makes Off current. Any other event reaching On is dropped.
                boolean process(StateMachine sm, Event event) {

                    switch (event) {
                        case Stop:
                            sm.exitAll(sm.state, this);
                            sm.enterState(Off);
                            return true;
                        default:
                            return false;
                    }
                }
            },
            PTI(On) {
                void entry(StateMachine stateMachine) {
                    stateMachine.context.entryPti();
                }

                void exit(StateMachine stateMachine) {
                    stateMachine.context.exitPti();
                }

                boolean process(StateMachine sm, Event event) {

                    switch (event) {
                        // Start while in PTI rebuilds the PTI parts with current settings without
                        // leaving Waiting or Timer. Tracking is stopped first so that it is
                        // rebuilt on the new location service.
                        case Start:
                            sm.context.stopTracking();
                            sm.context.exitPti();
                            sm.context.entryPti();
                            return true;
                        case StartPreAlarm:
                            sm.context.startPrealarm(sm.context.title, Prealarm.DURATION_INFINITE);
                            return true;
                        // An alarm leaves Waiting or Timer and then PTI, but keeps On, so the
                        // session-wide parts stay running during alarm mode.
                        case StartAlarm:
                            sm.exitAll(sm.state, this);
                            sm.enterState(Alarm);
                            return true;
                        // Unhandled events go to On, and true is returned either way.
                        default:
                            parent.process(sm, event);
                            return true;
                    }
                }
            },
            Waiting(PTI) {
                boolean process(StateMachine sm, Event event) {

                    switch (event) {
                        // Only Waiting starts a timer. Waiting has no entry or exit work of its
                        // own.
                        case StartTimer:
                            sm.exit(this);
                            sm.enterState(Timer);
                            return true;
                        default:
                            parent.process(sm, event);
                            return true;
                    }
                }
            },
            Timer(PTI) {
                void entry(StateMachine stateMachine) {
                    stateMachine.context.entryTimer();
                }

                void exit(StateMachine stateMachine) {
                    stateMachine.context.exitTimer();
                }

                boolean process(StateMachine sm, Event event) {

                    switch (event) {
                        // Stop is refused while the timer runs, and StartTimer is ignored;
                        // StartAlarm and Start reach PTI through the default branch.
                        case Stop:
                            sm.context.toastStopIsForbidden();
                            return true;
                        case StartTimer:
                            return true;
                        case StopTimer:
                            sm.exit(this);
                            sm.enterState(Waiting);
                            return true;
                        default:
                            parent.process(sm, event);
                            return true;
                    }
                }
            },
            /**
             * Alarm sits directly under On, so the PTI detectors, wake lock and menu SOS receiver
             * are off during alarm mode.
             */
            Alarm(On) {
                void entry(StateMachine stateMachine) {
                    stateMachine.context.entryAlarm();
                }

                void exit(StateMachine stateMachine) {
                    stateMachine.context.exitAlarm();
                }

                boolean process(StateMachine sm, Event event) {

                    switch (event) {
                        // A second alarm restarts alarm mode, running exitAlarm and then
                        // entryAlarm, and drops back from AdditionalAlarm to Alarm.
                        case StartAlarm:
                            sm.exitAll(sm.state, this);
                            sm.enterState(Alarm);
                            return true;
                        // AdditionalAlarm is entered without leaving Alarm, so the mode alarm and
                        // the call listener keep running.
                        case StartAdditionalAlarm:
                            sm.enterState(AdditionalAlarm);
                            return true;
                        // Ending alarm mode, from Alarm or AdditionalAlarm, rebuilds PTI and lands
                        // in Waiting. A timer that ran before the alarm is not resumed.
                        case StopAlarm:
                            sm.exitAll(sm.state, this);
                            // Tracking follows the location service that PTI starts again.
                            sm.context.stopTracking();
                            sm.enterState(PTI, Waiting);
                            return true;
                        default:
                            parent.process(sm, event);
                            return true;
                    }
                }
            },
            /**
             * Adds no entry or exit work. Its only effect is that calls not from the alarm number
             * are no longer rejected.
             */
            AdditionalAlarm(Alarm) {
                boolean process(StateMachine sm, Event event) {

                    switch (event) {
                        default:
                            parent.process(sm, event);
                            return true;
                    }
                }
            };

            /**
             * Parent in the state tree; null for Off and On.
             */
            State parent;

            State(State parent) {
                this.parent = parent;
            }

            abstract boolean process(StateMachine sm, Event event);

            void entry(StateMachine stateMachine) {
            }

            void exit(StateMachine stateMachine) {
            }
        }

        private PtiController context;
        /**
         * Deepest current state; it starts as Off.
         */
        private State state;

        StateMachine(PtiController context) {
            this.context = context;
            this.state = State.Off;
        }

        /**
         * The boolean returned by process is not used by these event methods.
         */
        private void start() {
            state.process(this, Event.Start);
        }

        private void stop() {
            state.process(this, Event.Stop);
        }

        private void startAlarm() {
            state.process(this, Event.StartAlarm);
        }

        private void stopAlarm() {
            state.process(this, Event.StopAlarm);
        }

        private void startAdditionalAlarm() {
            state.process(this, Event.StartAdditionalAlarm);
        }

        private void startTimer() {
            state.process(this, Event.StartTimer);
        }

        private void stopTimer() {
            state.process(this, Event.StopTimer);
        }

        private void startPrealarm() {
            state.process(this, Event.StartPreAlarm);
        }

        State getState() {
            return state;
        }

        /**
         * Runs entry for each state in the order given and makes the last one current. For
         * example, (On, PTI, Waiting) runs entryOn, then entryPti, and nothing for Waiting.
         */
        private void enterState(State... newStates) {
            for (State newState : newStates) {
                Log.i(TAG, "entry state " + newState);
                newState.entry(this);
            }
            state = newStates[newStates.length - 1];
        }

        /**
         * Runs the exit work of one state only. state is not changed here, so callers follow with
         * enterState.
         */
        private void exit(State previousState) {
            Log.i(TAG, "exit state " + previousState);
            previousState.exit(this);
        }

        // Exits states from the given one up its parent chain, including the target
        private void exitAll(State from, State to) {
            // For example, from Timer to On it exits Timer, then PTI, then On, in that order.
            while (true) {
                exit(from);
                if (from == to)
                    break;
                from = from.parent;
            }
        }
    }

    //--------------------------------------------------------------------------
    // Messaging
    //--------------------------------------------------------------------------
    private void sendMessage(int message) {
        // Message.obtain with a null handler sets only what. A RemoteException is printed and the
        // message is dropped.
        try {
            messenger.send(Message.obtain(null, message));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void sendMessage(int message, String data) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            // The bundle travels as the message obj under key "data", with arg1 and arg2 zero.
            messenger.send(Message.obtain(null, message, 0, 0, bundle));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------
    // Private
    //--------------------------------------------------------------------------
    private void vibrate(long milliseconds)
    {
        // Does nothing when no vibrator service is returned. On Android O and later, a one-shot
        // effect at default amplitude is used.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(milliseconds);
        }
    }

    /**
     * Built lazily on the alarm stream at full volume and then reused; each call starts the tone
     * again.
     */
    private void startDisconnectionTone() {
        if (toneGenerator == null)
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE);
    }

    /**
     * Builds the prealarm request from settings, where the sound setting is one-based and 0 means
     * none. Before Lollipop it starts PrealarmActivity directly; from Lollipop on it sends the
     * START_PREALARM broadcast with the same extras.
     */
    private void startPrealarm(int type, int timeOut) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("timeout", timeOut);
        bundle.putString("button", context.getResources().getString(R.string.exit));
        bundle.putBoolean("volumemax", LoneWorkerParameters.getInstance(context).getPrealarmVolumeMax());
        if (LoneWorkerParameters.getInstance(context).getPrealarmSound() > 0)
            bundle.putInt("sound", RAW_SOUND_FILES[(LoneWorkerParameters.getInstance(context).getPrealarmSound() - 1)]);
        if (type == Prealarm.TYPE_IMMOBILITY)
            bundle.putBoolean("vibrator", false);                                   // no vibrator in case of immobility
        else
            bundle.putBoolean("vibrator", LoneWorkerParameters.getInstance(context).getPrealarmVibrator());
        bundle.putBoolean("flash", LoneWorkerParameters.getInstance(context).getPrealarmFlash());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent myIntent = new Intent(context, PrealarmActivity.class);
            myIntent.putExtras(bundle);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
        } else {
            Intent myIntent = new Intent("com.miverel.esafeme.loneworker.START_PREALARM");
            myIntent.putExtras(bundle);
            context.sendBroadcast(myIntent);
        }
    }

    /**
     * Same request for PTI's StartPreAlarm, with type CUSTOM and the given title. The vibrator
     * setting applies with no immobility exception.
     */
    private void startPrealarm(String title, int timeOut) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("type", Prealarm.TYPE_CUSTOM);
        bundle.putInt("timeout", timeOut);
        bundle.putString("button", context.getResources().getString(R.string.exit));
        bundle.putBoolean("volumemax", LoneWorkerParameters.getInstance(context).getPrealarmVolumeMax());
        if (LoneWorkerParameters.getInstance(context).getPrealarmSound() > 0)
            bundle.putInt("sound", RAW_SOUND_FILES[(LoneWorkerParameters.getInstance(context).getPrealarmSound() - 1)]);
        bundle.putBoolean("vibrator", LoneWorkerParameters.getInstance(context).getPrealarmVibrator());
        bundle.putBoolean("flash", LoneWorkerParameters.getInstance(context).getPrealarmFlash());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent myIntent = new Intent(context, PrealarmActivity.class);
            myIntent.putExtras(bundle);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
        } else {
            Intent myIntent = new Intent("com.miverel.esafeme.loneworker.START_PREALARM");
            myIntent.putExtras(bundle);
            context.sendBroadcast(myIntent);
        }
    }

    /**
     * Stops and restarts listening on the same manager. Outside PTI the manager is null and
     * nothing happens.
     */
    private void restartAcc() {
        if (accelerometerManager != null) {
            accelerometerManager.stopListen();
            accelerometerManager.startListen();
        }
    }

    private boolean isPlugged() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // registerReceiver with a null receiver only returns the last sticky battery broadcast,
        // without registering anything.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);
        int status = -1;
        if (batteryStatus != null)
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Charging or full counts as plugged; a missing broadcast gives -1 and false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private void unhookCall()
    {
        // On the two listed device models, the call is answered by sending a headset hook press
        // and release, a headset-plug broadcast with state 1, then the press and release again.
        // Each send is wrapped so that one failure does not stop the rest. Otherwise
        // TelecomManager answers from Android O, and AcceptCallActivity is started before it.
        if (Build.MODEL.equals("LG-P700") || Build.MODEL.equals("Titan-1")) {
            try {
                Intent headsetUpButton = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent upButton = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                headsetUpButton.putExtra(Intent.EXTRA_KEY_EVENT, upButton);
                context.sendOrderedBroadcast(headsetUpButton, "android.permission.CALL_PRIVILEGED");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Intent headsetDownButton = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent downButton = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                headsetDownButton.putExtra(Intent.EXTRA_KEY_EVENT, downButton);
                context.sendOrderedBroadcast(headsetDownButton, "android.permission.CALL_PRIVILEGED");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Intent headset = new Intent(Intent.ACTION_HEADSET_PLUG);
                headset.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                headset.putExtra("state", 1);
                headset.putExtra("name", "Headset");
                context.sendOrderedBroadcast(headset, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Intent headsetUpButton = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent upButton = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                headsetUpButton.putExtra(Intent.EXTRA_KEY_EVENT, upButton);
                context.sendOrderedBroadcast(headsetUpButton, "android.permission.CALL_PRIVILEGED");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Intent headsetDownButton = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent downButton = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                headsetDownButton.putExtra(Intent.EXTRA_KEY_EVENT, downButton);
                context.sendOrderedBroadcast(headsetDownButton, "android.permission.CALL_PRIVILEGED");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // Waits 100 ms on the calling thread before answering.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                // A missing telecom service raises NullPointerException in the call-state listener
                // that called this.
                if (telecomManager == null) {
                    throw new NullPointerException("tm == null");
                }
                telecomManager.acceptRingingCall();
            }
            else {
                // Start AcceptCallActivity to answer the call
                Intent myIntent = new Intent(context, AcceptCallActivity.class);
                // CLEAR_TASK with NEW_TASK starts the activity in a fresh task, and
                // EXCLUDE_FROM_RECENTS keeps it off the recents list.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(myIntent);

            }
        }
    }

    private void rejectCall() {
        // ITelephony.endCall() is gone from Android 9 on: its TelecomManager takes over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
            return;
        }
        // Below Android 9 the call ends through reflection: getITelephony is looked up on the
        // runtime class of the TelephonyManager, made accessible and invoked.
        TelephonyManager tm =  (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm);
            telephonyService.endCall();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Broadcast receiver
    private class MenuSosReceiver extends BroadcastReceiver {
        /**
         * Menu SOS takes the button SOS path. It is registered only while in PTI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.miverel.esafeme.loneworker.SOS")) {
                Log.i(TAG, "SOS from eSafeMe MENU is detected");

                toastSpeechVibrate(11);

                if (LoneWorkerParameters.getInstance(context).getAlarmEnable() || !LoneWorkerParameters.getInstance(context).getAlarmPhoneNumber().equals(""))
                    startModeAlarmSos();

                sendMessage(11);
            }
        }
    }

    private class MenuIndoorOutdoorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // BP1 sets indoor and BP3 sets outdoor, each only when detection or manual switching
            // is enabled. The notification suffix follows the feedback setting independently of
            // that.
            if (intent.getAction().equals("com.miverel.esafeme.menu.BP1")) {
                if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorDetectionEnable() || LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorManualEnable()) {
                    indoorOutdoorStatus = STATUS_INDOOR;
                    sendMessage(26);

                    // Switching back to indoor announces the last proximity beacon again, because
                    // beacon changes are not sent while outdoor.
                    if (LoneWorkerParameters.getInstance(context).getIndoorBeaconEnable() && (maxBeacon != null)) {
                        if (maxBeacon.getBattery() == -1)
                            sendMessage(19, "B" + maxBeacon.getUuid().substring(9));
                        else
                            sendMessage(19, "B" + maxBeacon.getUuid().substring(9) + ":" + maxBeacon.getBattery());
                    }
                }

                if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackEnable()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        NotificationO.createNotificationRunning(PtiController.this.context, "/" + LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackIndoorText());
                    else
                        NotificationPreO.createNotificationRunning(PtiController.this.context, "/" + LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackIndoorText());
                }
            } else if (intent.getAction().equals("com.miverel.esafeme.menu.BP3")) {
                if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorDetectionEnable() || LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorManualEnable()) {
                    indoorOutdoorStatus = STATUS_OUTDOOR;
                    sendMessage(27);
                }

                if (LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackEnable()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        NotificationO.createNotificationRunning(PtiController.this.context, "/" + LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackOutdoorText());
                    else
                        NotificationPreO.createNotificationRunning(PtiController.this.context, "/" + LoneWorkerParameters.getInstance(context).getLocationIndoorOutdoorFeedbackOutdoorText());
                }
            }
        }
    }

    private class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                Log.i(TAG, "Screen OFF is detected");

                // The native call is posted 20 ms later on the looper of the thread running
                // onReceive.
                if (LoneWorkerParameters.getInstance(context).getAcceleroPowerOn()) {
                    Runnable task = new Runnable() {
                        public void run() {
                            naPowerStateOn();
                        }
                    };
                    Handler handler = new Handler();
                    handler.postDelayed(task, 20);
                }

                // When the accelerometer should not run with the screen off, a new Wakelock is
                // acquired with ACQUIRE_CAUSES_WAKEUP and SCREEN_DIM_WAKE_LOCK. For a PowerManager
                // wake lock, these wake the screen dimmed.
                if (!LoneWorkerParameters.getInstance(context).getAcceleroScreenOff())
                    (new Wakelock(context)).acquire(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK);

                if (LoneWorkerParameters.getInstance(context).getAcceleroRegister())
                    restartAcc();

                // The periodic restart begins at once (first argument 0) and repeats at the
                // configured interval until the screen comes on or PTI is left.
                if (LoneWorkerParameters.getInstance(context).getAcceleroPeriodicRegister() > 0) {
                    alarmRestartAccelerometer = new Alarm(new Alarm.AlarmReceiverCallback() {
                        @Override
                        public void onAlarmReceived(Context context, Intent intent) {
                            Log.i(TAG, "Alarm for accelerometer periodic restart is triggered");

                            restartAcc();
                        }
                    });
                    alarmRestartAccelerometer.startRepeating(context, 0, LoneWorkerParameters.getInstance(context).getAcceleroPeriodicRegister(), "com.miverel.esafeme.loneworker.ALARM_RESTART_ACCELEROMETER");
                }
            } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                Log.i(TAG, "Screen ON is detected");

                // Screen on ends only the periodic restart; the other screen-off actions are not
                // reversed here.
                if (alarmRestartAccelerometer != null) {
                    alarmRestartAccelerometer.cancel(context);
                    alarmRestartAccelerometer = null;
                }
            }
        }
    }

    /**
     * Implemented in the powermanager library loaded below; only the screen-off handler calls it.
     */
    public native String naPowerStateOn();

    static {
        // Loaded when the class is initialised. If the library is missing, loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("powermanager");
    }

    /**
     * Nine sounds indexed by a one-based setting minus one, so settings 1 to 9 map to indexes 0 to
     * 8. The sound beacon and both prealarm builders use it.
     */
    private static final int RAW_SOUND_FILES[] = {
            R.raw.alarm,
            R.raw.alerte,
            R.raw.buzzer,
            R.raw.incendie,
            R.raw.klaxon,
            R.raw.sirene,
            R.raw.sncf,
            R.raw.ville,
            R.raw.voiture,
    };
}
