/*
 * Robolectric tests of the SOS triggers: a sequence of screen off and on events, a shake read from
 * the accelerometer and the SOS button, and the sound beacon started by that button. Most tests
 * start protection through AppTest helpers and check the messages in received, the notifications
 * or the overlay title. One drives ScreenSos and ButtonSos directly to check that starting or
 * stopping them twice is harmless.
 */
package com.miverel.esafeme.loneworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.miverel.esafeme.loneworker.pti.ButtonSos;
import com.miverel.esafeme.loneworker.pti.ScreenSos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SosTest extends AppTest {

    @Test
    public void screenOnOffSequence() throws Exception {
        // With a counter of 4, off, on and off add nothing to received; the fourth change (on)
        // adds "11" and notification 2.
        settings("sos/screen/counter", "4");
        startProtection();

        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_SCREEN_ON);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(Arrays.asList("5:"), received);

        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(Arrays.asList("5:", "11"), received);
        assertNotNull(notification(2));
    }

    /** A detector started twice listens once; stopped twice, it does not fail. */
    @Test
    public void sosDetectorsStartedOrStoppedTwice() {
        // A one-element array, so the lambda can count calls.
        int[] sos = {0};
        ScreenSos screenSos = new ScreenSos(app);
        // A counter of 2 means one off and one on trigger the listener; it fires once though
        // start() ran twice.
        screenSos.getParameters().setCounter(2);
        screenSos.addListener(() -> sos[0]++);
        screenSos.start();
        screenSos.start();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(0, sos[0]);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(1, sos[0]);
        // The second stop() of each detector must not throw.
        screenSos.stop();
        screenSos.stop();

        ButtonSos buttonSos = new ButtonSos(app);
        buttonSos.start();
        buttonSos.stop();
        buttonSos.stop();
    }

    @Test
    public void shakeStartsTheSosPrealarm() throws Exception {
        // The fall algorithm is off so only the shake detector reacts to these samples.
        settings("fall/algo/enable", "0");
        accelerometer();
        startProtection();

        // 87 samples 20 ms apart (timestamps 1000 to 2720): x is 20 at samples 60, 65, 70 and 75
        // (100 ms apart) and 0 elsewhere. The overlay must stay absent through sample 85 and
        // appear at 86, 220 ms after the last peak.
        for (int i = 0; i <= 86; i++) {
            boolean peak = (i == 60 || i == 65 || i == 70 || i == 75);
            sample(peak ? 20 : 0, 0, 0, 1000 + 20L * i);
            idle();
            if (i < 86)
                assertNull("sample " + i, overlay());
        }
        assertEquals(app.getString(R.string.sos_detected), overlayTitle());
        assertEquals(Arrays.asList("5:", "10"), received);
    }

    @Test
    public void soundBeaconOnSos() throws Exception {
        // Every media source reports a duration of 100 ms and no preparation delay, so the player
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the player the app creates, for the play checks below.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        settings("sos/button/enable", "1", "alarm/enable", "0", "soundBeacon/enable", "1", "soundBeacon/sound", "1");
        startProtection();

        broadcast("android.intent.action.SOS_BUTTON");
        assertNotNull(notification(5));
        ImageView badge = null;
        // The last ImageView among the window manager's views is taken as the badge; it must sit
        // at x 300, y 500.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (view instanceof ImageView)
                badge = (ImageView) view;
        WindowManager.LayoutParams position = (WindowManager.LayoutParams) badge.getLayoutParams();
        assertEquals(300, position.x);
        assertEquals(500, position.y);

        assertTrue(player[0].isPlaying());
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call pauses the beacon, and returning to idle plays it again.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertFalse(player[0].isPlaying());
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(player[0].isPlaying());

        // The notification's action (or a double tap on the badge)
        broadcast("com.miverel.esafeme.loneworker.STOP_SOUND_BEACON");
        assertNull(notification(5));
    }
}
