/*
 * Checks MainService's location features: GPS tracking by distance, geofence entry and exit
 * alarms, Wi-Fi indoor detection and the indoor/outdoor menu. Locations come from locate(), which
 * first moves the main looper two minutes on and then simulates a GPS fix through the shadow
 * LocationManager; Wi-Fi results and menu presses arrive as broadcasts. Each test asserts the
 * messages the client received, and some also the toast, notifications or the running
 * notification's text. One test checks that a stop arriving before the start has run leaves no GPS
 * listener behind.
 */
package com.miverel.esafeme.loneworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTest {

    /** A GPS fix, at the 2-minute interval that LocationService asks for. */
    private void locate(double latitude, double longitude) {
        // Moving the looper first lets the request interval pass before each fix; the fix's wall
        // and elapsed times are both set to now, as a live fix has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private static ScanResult accessPoint(String ssid, String bssid, int level) {
        // Only SSID, BSSID and level are set; the Wi-Fi test filters on SSID and reports from the
        // BSSID.
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.BSSID = bssid;
        scan.level = level;
        return scan;
    }

    @Test
    public void tracking() throws Exception {
        // distanceInterval 100 m: 0.0001 degree of latitude is about 11 m and sends nothing, 0.01
        // degree is about 1.1 km and sends 16 again.
        settings("location/enable", "1", "location/distanceInterval", "100");
        startProtection();

        // The tracking alarm sends what 16 at once, before any fix.
        broadcast("com.miverel.esafeme.loneworker.ALARM_TRACKING");
        assertEquals(Arrays.asList("5:", "16"), received);

        locate(48.8566, 2.3522);
        locate(48.8567, 2.3522);
        assertEquals(Arrays.asList("5:", "16"), received);
        locate(48.8666, 2.3522);
        assertEquals(Arrays.asList("5:", "16", "16"), received);
    }

    @Test
    public void trackingGoesOnAfterTheAlarm() throws Exception {
        // alarm/timeout 1 ends the alarm mode after the SOS, so notification 2 is gone; the 1.1 km
        // move then still sends 16.
        settings("location/enable", "1", "location/distanceInterval", "100", "alarm/timeout", "1");
        startProtection();

        // The menu SOS raises the alarm mode; its timeout brings protection back.
        broadcast("com.miverel.esafeme.loneworker.SOS");
        broadcast("com.miverel.esafeme.loneworker.ALARM_MODE_ALARM");
        assertNull(notification(2));

        locate(48.8566, 2.3522);
        locate(48.8666, 2.3522);
        assertEquals(Arrays.asList("5:", "11", "16"), received);
    }

    @Test
    public void stopBeforeTheLocationClientConnectsLeavesNoGpsUpdates() throws Exception {
        settings();
        bindService();

        // The client's stop comes before the main looper has run the client's start through.
        Message start = Message.obtain(null, 4);
        start.replyTo = client;
        // Both messages are queued before idle(), so the stop is handled before the start's
        // location setup has run; no GPS listener may remain.
        service.send(start);
        service.send(Message.obtain(null, 6));
        idle();

        assertEquals(Arrays.asList("5:", "7:"), received);
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void geofenceOutAndIn() throws Exception {
        // Alarm when leaving the site (type 2), or when entering the depot (type 1)
        settings("geofence/enable", "1", "geofence/area1", "2,48.8566,2.3522,200", "geofence/area2", "1,48.9000,2.3522,200");
        startProtection();

        // At the site's centre nothing is sent; 48.8700 is about 1.5 km north, outside the 200 m
        // site, and sends 17 with the exit toast and notification 2.
        locate(48.8566, 2.3522);
        assertEquals(Arrays.asList("5:"), received);
        locate(48.8700, 2.3522);
        assertEquals(Arrays.asList("5:", "17"), received);
        assertEquals("Envoi de l'alarme de sortie de zone", ShadowToast.getTextOfLatestToast());
        assertNotNull(notification(2));
    }

    @Test
    public void geofenceInWithoutAlarmMode() throws Exception {
        // Alarm mode off; 48.9001 is about 11 m from the depot's centre, inside 200 m, so entering
        // sends 18 and the entry toast.
        settings("alarm/enable", "0", "geofence/enable", "1", "geofence/area1", "1,48.9000,2.3522,200");
        startProtection();

        locate(48.8566, 2.3522);
        locate(48.9001, 2.3522);
        assertEquals(Arrays.asList("5:", "18"), received);
        assertEquals("Envoi de l'alarme d'entrée de zone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void indoorWifi() throws Exception {
        // Only SSIDs matching a filter count: Atelier-2 does, Maison does not; the data of 19 is
        // the BSSID's last four bytes, 33445566, without colons.
        settings("indoor/scanInterval", "30", "indoor/filters", "Chantier,Atelier");
        startProtection();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        shadowOf(wifiManager).setScanResults(Arrays.asList(
                accessPoint("Maison", "aa:bb:cc:dd:ee:01", -30),
                accessPoint("Atelier-2", "11:22:33:44:55:66", -60)));
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        assertEquals(Arrays.asList("5:", "19:33445566"), received);

        // The same access point again is not reported again.
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The repeated scan finds the same access point, so the list does not grow.
        assertEquals(Arrays.asList("5:", "19:33445566"), received);
    }

    @Test
    public void indoorOutdoorMenu() throws Exception {
        // enableText PTI comes back as the start reply's data and as the first part of the running
        // notification's text.
        settings("location/indoorOutdoorManual/enable", "1", "location/indoorOutdoorFeedback/enable", "1", "enableText", "PTI");
        startProtection();

        // BP3 sends 27 and sets the notification to outdoors; BP1 sends 26 and sets it to indoors.
        broadcast("com.miverel.esafeme.menu.BP3");
        assertEquals(Arrays.asList("5:PTI", "27"), received);
        Notification running = shadowOf(serviceController.get()).getLastForegroundNotification();
        assertEquals("PTI/Je suis dehors", shadowOf(running).getContentText().toString());

        broadcast("com.miverel.esafeme.menu.BP1");
        assertEquals(Arrays.asList("5:PTI", "27", "26"), received);
        running = shadowOf(serviceController.get()).getLastForegroundNotification();
        assertEquals("PTI/Je suis dedans", shadowOf(running).getContentText().toString());
    }
}
