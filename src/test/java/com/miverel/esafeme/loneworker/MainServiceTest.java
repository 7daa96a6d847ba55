/*
 * Exercises MainService through its client protocol: start (what 4) answered by 5 with enableText,
 * stop (what 6) answered by 7 with disableText, the SOS sources, the safety timer and prealarm
 * overlay, and the alarm mode's handling of incoming calls. Each test writes settings, binds and
 * starts as the AppTest client, then drives broadcasts, messages or the telephony shadow. It
 * checks received messages, notifications, toasts and the overlay.
 */
package com.miverel.esafeme.loneworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest extends AppTest {

    @Test
    public void protectionOnAndOff() throws Exception {
        // enableText and disableText come back as the data of 5 and of 7.
        settings("enableText", "Protection activée", "disableText", "Protection désactivée");
        startProtection();

        assertEquals(Arrays.asList("5:Protection activée"), received);
        Notification running = shadowOf(serviceController.get()).getLastForegroundNotification();
        assertNotNull(running);
        // The running notification's first action carries the STOP action, which the last step
        // broadcasts.
        assertEquals("com.miverel.esafeme.loneworker.STOP", shadowOf(running.actions[0].actionIntent).getSavedIntent().getAction());

        send(6);
        assertEquals(Arrays.asList("5:Protection activée", "7:Protection désactivée"), received);
        assertNull(notification(1));

        // A stop that comes again changes nothing; a start works again.
        send(6);
        // The second stop added nothing to the list, and a start after it answers 5 again.
        start(client);
        assertEquals(Arrays.asList("5:Protection activée", "7:Protection désactivée", "5:Protection activée"), received);

        // The running notification's STOP action
        broadcast("com.miverel.esafeme.loneworker.STOP");
        assertEquals("7:Protection désactivée", received.get(received.size() - 1));
    }

    @Test
    public void aClientThatStartsAgainGetsTheEvents() throws Exception {
        settings("alarm/enable", "0");
        startProtection();
        List<String> second = new ArrayList<>();

        // Another client (or the client restarted) binds and sends its start message.
        start(client(second));
        // Only the newest client gets the SOS's 11; the first still holds just its 5.
        broadcast("com.miverel.esafeme.loneworker.SOS");

        assertEquals(Arrays.asList("5:"), received);
        assertEquals(Arrays.asList("11"), second);
    }

    @Test
    public void sosButtonRaisesTheAlarm() throws Exception {
        settings("sos/button/enable", "1");
        startProtection();

        broadcast("android.intent.action.SOS_BUTTON");

        assertEquals(Arrays.asList("5:", "11"), received);
        // The SOS toast and alarm notification 2 show the alarm mode is on by default; with
        // alarm/enable 0, as in the next test, 11 is still sent but no notification 2.
        assertEquals("Envoi de l'alarme S O S", ShadowToast.getTextOfLatestToast());
        assertNotNull(notification(2));
    }

    @Test
    public void menuSosWithoutAlarmMode() throws Exception {
        settings("alarm/enable", "0");
        startProtection();

        broadcast("com.miverel.esafeme.loneworker.SOS");

        assertEquals(Arrays.asList("5:", "11"), received);
        assertNull(notification(2));
    }

    @Test
    public void safetyTimer() throws Exception {
        settings();
        startProtection();

        // What 20 with arg1 5 starts a timer and shows notification 3; a stop while it runs only
        // shows the toast and sends no 7.
        send(Message.obtain(null, 20, 5, 0));
        assertNotNull(notification(3));

        send(6);
        assertEquals(app.getString(R.string.stop_disable_timer_in_progress), ShadowToast.getTextOfLatestToast());

        // The timer's alarm goes off: prealarm, timer off
        broadcast("com.miverel.esafeme.loneworker.ALARM_TIMER");
        // The timer's alarm clears notification 3 and shows the end-of-timer prealarm overlay.
        assertNull(notification(3));
        assertEquals(app.getString(R.string.end_of_timer), overlayTitle());

        // Sliding acknowledges the prealarm: the overlay goes and 22 is sent.
        slide();
        assertNull(overlay());
        assertEquals(Arrays.asList("5:", "22"), received);

        // The next timer is switched off by the client.
        send(Message.obtain(null, 20, 5, 0));
        // What 21 switches the running timer off, so the next stop goes through and sends 7.
        send(21);
        assertNull(notification(3));
        send(6);
        assertEquals("7:", received.get(received.size() - 1));
    }

    @Test
    public void prealarmNotAcknowledgedRaisesTheAlarm() throws Exception {
        settings();
        startProtection();

        // What Prealarm sends when the countdown of a timer prealarm ends
        send(23);

        // The service echoes 23 to the client and shows notification 2.
        assertEquals(Arrays.asList("5:", "23"), received);
        assertNotNull(notification(2));
    }

    @Test
    public void customPrealarmStaysUntilCancelled() throws Exception {
        settings();
        startProtection();

        Bundle data = new Bundle();
        data.putString("data", "Point de contrôle");
        // What 24 with a Bundle shows an overlay titled with its data.
        send(Message.obtain(null, 24, data));
        assertEquals("Point de contrôle", overlayTitle());

        // 2.5 s of real time with the looper run: the overlay stays; sliding then closes it
        // without sending anything.
        Thread.sleep(2500);
        idle();
        assertNotNull(overlay());

        slide();
        assertNull(overlay());
        assertEquals(Arrays.asList("5:"), received);
    }

    @Test
    public void alarmModeAnswersTheAlarmNumber() throws Exception {
        // The number is set in international form; the incoming call below uses the national form
        // 0612345678 and still matches.
        settings("sos/button/enable", "1", "alarm/phoneNumber", "+33612345678");
        startProtection();
        broadcast("android.intent.action.SOS_BUTTON");
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // Another number is rejected (through TelecomManager, which the shadow does not record)
        // and leaves the alarm mode on.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, "0699999999");
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // After the other number's call, notification 2 is still shown, so the alarm mode is still
        // on.
        assertNotNull(notification(2));

        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, "0612345678");
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0612345678");
        // Answering the alarm number turns the speakerphone on.
        assertTrue(audioManager.isSpeakerphoneOn());

        // Alarm timeout 0: the end of the call ends the alarm mode.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // Ending the call ends the alarm mode without stopping protection: no 7 is sent.
        assertNull(notification(2));
        assertFalse(received.contains("7:"));
    }
}
