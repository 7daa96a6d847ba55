/*
 * Robolectric tests of phone-side behaviour once protection runs: detecting that notifications are
 * blocked, speaking and vibrating on data connection changes, the screen-off popup with its wake
 * lock and accelerometer restart alarm, and the activity that answers a call. Each test sets
 * settings and starts protection through the inherited AppTest helpers, then drives platform
 * events through Robolectric shadows (app ops, broadcasts, the telephony listener, text-to-speech,
 * dialogs). It then checks what those shadows recorded.
 */
package com.miverel.esafeme.loneworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.miverel.esafeme.loneworker.activities.AcceptCallActivity;
import com.miverel.esafeme.loneworker.activities.PopupScreenOffDisabledActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest extends AppTest {

    @Test
    public void notificationsBlocked() throws Exception {
        settings();
        startProtection();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The post-notification op is denied only for this app's own uid and package, after
        // protection has started, so the monitor alarm broadcast below is what finds it off.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_POST_NOTIFICATION, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);

        broadcast("com.miverel.esafemepro.ALARM_NOTIFICATIONS_MONITOR");

        boolean notifsOff = false;
        // Other broadcasts also sit in this list, so every intent is scanned and matches are ORed
        // rather than assuming a position.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            notifsOff |= "com.miverel.esafeme.loneworker.NOTIFS_OFF".equals(intent.getAction());
        assertTrue(notifsOff);
    }

    @Test
    public void dataNetworkMonitoring() throws Exception {
        settings("dataNetworkMonitoring/enable", "1");
        startProtection();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric's text-to-speech does not call onInit by itself; reporting SUCCESS lets the
        // app speak the phrases checked below.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The shadow returns the phone state listener the app registered when protection started,
        // so its callbacks can be called directly.
        PhoneStateListener listener = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener();

        // A loss then a return of the LTE data connection must give the two phrases in that order.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);

        assertEquals(Arrays.asList("Perte de connexion réseau", "réseau connecté"), shadowOf(tts).getSpokenTextList());
        // The shadow keeps the duration of the last vibration, here 1500 ms.
        assertEquals(1500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void screenOffWithTheAccelerometerOn() throws Exception {
        settings("accelero/screenOff", "0", "accelero/periodicRegister", "60000");
        startProtection();

        // The popup at start, until "do not display again"
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupScreenOffDisabledActivity.class.getName(), popup.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its dialog is already
        // shown when fetched next.
        PopupScreenOffDisabledActivity activity = Robolectric.buildActivity(PopupScreenOffDisabledActivity.class, popup).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.screen_off_disabled), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The checkbox is the first child of the AppCompat dialog's custom frame.
        CheckBox doNotDisplayAgain = (CheckBox) ((FrameLayout) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        doNotDisplayAgain.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's queued work run before finishing is checked.
        idle();
        assertTrue(activity.isFinishing());
        // After send(6) and a new start(client), no popup is started, so the checked box is kept
        // across protection starts.
        send(6);
        start(client);
        assertNull(shadowOf(app).getNextStartedActivity());

        broadcast(Intent.ACTION_SCREEN_OFF);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // WakeLock has no public getter for its flags, so the private mFlags field is read by
        // reflection to check it was made with ACQUIRE_CAUSES_WAKEUP | SCREEN_DIM_WAKE_LOCK.
        Field flags = PowerManager.WakeLock.class.getDeclaredField("mFlags");
        flags.setAccessible(true);
        assertEquals(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, flags.getInt(wakeLock));
        // The accelerometer's periodic restart
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        boolean restartScheduled = false;
        // Each scheduled alarm's PendingIntent is opened through its shadow to read the saved
        // action; any match is enough.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            restartScheduled |= "com.miverel.esafeme.loneworker.ALARM_RESTART_ACCELEROMETER".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(restartScheduled);
    }

    @Test
    public void acceptCallActivityPressesTheHeadsetHook() {
        // No settings or protection are needed: the activity alone sends the key events.
        AcceptCallActivity activity = Robolectric.buildActivity(AcceptCallActivity.class).setup().get();

        List<Integer> keyActions = new ArrayList<>();
        // Only media button broadcasts are kept; each must carry KEYCODE_HEADSETHOOK, and the list
        // must be exactly a press then a release, so two broadcasts in that order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, key.getKeyCode());
                keyActions.add(key.getAction());
            }
        }
        assertEquals(Arrays.asList(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), keyActions);
        assertTrue(activity.isFinishing());
    }
}
