/*
 * Robolectric tests of the prealarm overlay that comes before an alarm: it is skipped while
 * charging, cancelled by motion, a slide or a PIN code, raises the alarm when its countdown ends,
 * blinks the torch, and also runs from PrealarmActivity. Tests start protection through AppTest
 * helpers, trigger the overlay with an immobility alarm or a START_PREALARM broadcast, then act on
 * the overlay and check the messages in received, the notifications and the bound connections. key
 * and type find and press PIN pad buttons by their labels.
 */
package com.miverel.esafeme.loneworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.miverel.esafeme.loneworker.activities.PrealarmActivity;
import com.miverel.esafeme.loneworker.services.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrealarmTest extends AppTest {

    /**
     * Depth-first search of the view tree for the first Button whose text equals text; null when
     * no view matches. For example key(pad, "4") returns the button labelled 4.
     */
    private static Button key(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = key(((ViewGroup) view).getChildAt(i), text);
                if (button != null)
                    return button;
            }
        }
        return null;
    }

    private void type(String pin) {
        // The overlay is looked up again on each call, so a closed overlay is not reused.
        View pad = overlay().findViewById(R.id.blur_lock_view);
        // Digits are clicked in order, then the looper is idled once: "1243" presses 1, 2, 4, 3.
        for (char digit : pin.toCharArray())
            key(pad, String.valueOf(digit)).performClick();
        idle();
    }

    @Test
    public void immobilityPrealarmCancelledByMotion() throws Exception {
        settings("immobility/enable", "1");
        accelerometer();
        startProtection();

        // Not while charging
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        broadcast("com.miverel.esafeme.loneworker.ALARM_IMMOBILITY");
        // While charging the immobility alarm shows no prealarm.
        assertNull(overlay());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        broadcast("com.miverel.esafeme.loneworker.ALARM_IMMOBILITY");
        assertEquals(app.getString(R.string.immobility_detected), overlayTitle());

        // The worker moves: the prealarm ends with nothing more than its start acknowledgement.
        for (int i = 0; i < 100; i++)
            sample((i % 2 == 0) ? 15 : -15, 0, 9.81f, 1000 + 20L * i);
        idle();
        assertNull(overlay());
        // The list holds only "5:" and "14", so no further message was sent when motion ended the
        // prealarm.
        assertEquals(Arrays.asList("5:", "14"), received);
    }

    @Test
    public void motionBeforeMainServiceConnectsReleasesTheBinding() throws Exception {
        settings("immobility/enable", "1");
        accelerometer();
        startProtection();

        // PtiController's immobility prealarm; the worker moves before Prealarm's binding to
        // MainService has connected.
        app.sendBroadcast(new Intent("com.miverel.esafeme.loneworker.START_PREALARM").putExtra("type", 3).putExtra("timeout", 30));
        // The samples are queued on the main looper after the broadcast and run in the same idle()
        // below.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (int i = 0; i < 100; i++)
                sample((i % 2 == 0) ? 15 : -15, 0, 9.81f, 1000 + 20L * i);
        });
        idle();

        assertNull(overlay());
        // An empty list of bound connections shows the prealarm's MainService binding was
        // released.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void countdownEndRaisesTheAlarm() throws Exception {
        // Acknowledging by motion is off and the duration is 1, so only the countdown ends this
        // prealarm.
        settings("immobility/enable", "1", "immobility/prealarmAckByMove", "0", "prealarm/duration", "1");
        startProtection();

        broadcast("com.miverel.esafeme.loneworker.ALARM_IMMOBILITY");
        waitForOverlayGone();

        assertNull(overlay());
        // A third message, "15", follows the two at start, and notification 2 appears.
        assertEquals(Arrays.asList("5:", "14", "15"), received);
        assertNotNull(notification(2));
    }

    @Test
    public void pinCodeCancels() throws Exception {
        settings("immobility/enable", "1", "prealarm/pinCode", "1234");
        startProtection();
        broadcast("com.miverel.esafeme.loneworker.ALARM_IMMOBILITY");

        // After the slide the PIN pad shows and the title is hidden.
        slide();
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.blur_lock_view).getVisibility());
        assertEquals(View.GONE, overlay().findViewById(R.id.title).getVisibility());

        type("1243");
        // A wrong code shows the incorrect-code toast and leaves the overlay up.
        assertEquals(app.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        assertNotNull(overlay());

        type("1234");
        assertNull(overlay());
    }

    @Test
    public void flashBlinksTheTorch() throws Exception {
        // The flash feature plus camera "0" with FLASH_INFO_AVAILABLE is what lets the torch be
        // driven.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics);
        settings("immobility/enable", "1");
        startProtection();

        broadcast("com.miverel.esafeme.loneworker.ALARM_IMMOBILITY");
        boolean torchOn = false;
        // Polls in real time up to 40 × 50 ms = 2 s, stopping as soon as the torch reads on.
        for (int i = 0; i < 40 && !torchOn; i++) {
            Thread.sleep(50);
            torchOn = shadowOf(cameraManager).getTorchMode("0");
        }
        assertTrue(torchOn);

        slide();
        // After the slide, 1.2 s of real time must leave the torch off.
        Thread.sleep(1200);
        assertEquals(false, shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void prealarmActivityBeforeLollipop() throws Exception {
        settings();
        // Cancelled while no MainService runs: the binding (flags 0) does not connect.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MainService.class));
        Intent intent = new Intent(app, PrealarmActivity.class).putExtra("type", 4).putExtra("timeout", 30);
        // setup() shows the overlay at once; type 4 gives the end-of-timer title.
        PrealarmActivity activity = Robolectric.buildActivity(PrealarmActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.end_of_timer), overlayTitle());

        slide();
        assertNull(overlay());
        // The slide both removes the overlay and finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
