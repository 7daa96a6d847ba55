/*
 * Drives BluetoothLEService and MainService against a simulated BLE device: each test fills one
 * GATT service with characteristics, starts protection as the AppTest client, then plays
 * connection, notification or scan events through Robolectric shadows. Each test then checks the
 * values the app wrote and the messages the client received. The @Before step registers
 * BluetoothLEService's binder, so the app's bindService reaches a real instance in every test.
 * Characteristics must be added before connect(), because connect() hands the shared service to
 * the GATT for discovery. Advertising frames are built byte by byte for the scanner tests and the
 * BeaconPacket parsing test.
 */
package com.miverel.esafeme.loneworker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.miverel.esafeme.loneworker.activities.AlertDialogActivity;
import com.miverel.esafeme.loneworker.ble.BluetoothLEService;
import com.miverel.esafeme.loneworker.models.BeaconPacket;
import com.miverel.esafeme.loneworker.models.PreferencesManager;
import com.miverel.esafeme.loneworker.pti.BeaconDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleTest extends AppTest {

    /**
     * Address of the one remote device every test uses; connect() and the disconnection pass it to
     * the shadow GATT, and the medallion and smartband tests store it as the device to pair.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Standard client characteristic configuration descriptor; characteristic() gives each
     * characteristic one, so a test can read whether the app enabled its notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothDevice device;
    /**
     * One GATT service per test instance; characteristic() adds to it and connect() exposes it, so
     * discovery sees exactly what the test added before connecting.
     */
    private final BluetoothGattService service = new BluetoothGattService(UUID.fromString("fffffff0-00f7-4000-b000-000000000000"), BluetoothGattService.SERVICE_TYPE_PRIMARY);

    @Before
    public void bluetooth() {
        // The phone's part: bindService reaches BluetoothLEService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLEService.class), new ComponentName(app, BluetoothLEService.class),
                Robolectric.buildService(BluetoothLEService.class).create().get().onBind(new Intent()));
        // The shadow of this device records every GATT the app opens on it; gatt() reads that list
        // and the medallion test counts it.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /**
     * Writable, notifiable characteristic with a configuration descriptor, added to the shared
     * service; the app's writes land in its value and in its descriptor's value, which the tests
     * assert.
     */
    private BluetoothGattCharacteristic characteristic(String uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * The GATT opened most recently: after a disconnection the app opens another one, so the last
     * entry is the live reconnection attempt.
     */
    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The device connects and shows its service. */
    private BluetoothGatt connect() {
        BluetoothGatt gatt = gatt();
        // Discovery returns the shared service, so only characteristics added before this call are
        // seen by the app.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Runs the main looper so the app's reaction to the connection (toast, notification, setup
        // writes) is done before the caller asserts.
        idle();
        return gatt;
    }

    /** The device notifies a new value of the characteristic. */
    private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte... value) {
        // The value goes on the same characteristic object the app holds, then the callback is
        // called directly as the device would; idle() lets the app's posted work reach the client.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    @Test
    public void medallion() throws Exception {
        // Medallion SOS on with 2 connection attempts: the first loss only warns, and the failed
        // reconnection, the second attempt, sends the SOS.
        settings("sos/medallion/enable", "1", "sos/medallion/attemptsConnectionBeforeSos", "2");
        PreferencesManager.setMedallionSos(app, ADDRESS);
        BluetoothGattCharacteristic detectionMode = characteristic("fffffff2-00f7-4000-b000-000000000000");
        BluetoothGattCharacteristic alertConfig = characteristic("fffffff3-00f7-4000-b000-000000000000");
        BluetoothGattCharacteristic detection = characteristic("fffffff4-00f7-4000-b000-000000000000");
        BluetoothGattCharacteristic appVerification = characteristic("fffffff5-00f7-4000-b000-000000000000");
        // The four characteristics exist before protection starts, so connect() exposes all of
        // them to the app's discovery.
        startProtection();

        BluetoothGatt gatt = connect();
        // Connecting shows a toast and notification 4, which the disconnection later clears.
        assertEquals(app.getString(R.string.medallion_connected), ShadowToast.getTextOfLatestToast());
        assertNotNull(notification(4));
        // The setup writes
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xBE, (byte) 0xF5, (byte) 0xAC, (byte) 0xFF}, appVerification.getValue());
        assertArrayEquals(new byte[] {0x01}, alertConfig.getValue());
        assertArrayEquals(new byte[] {0x02}, detectionMode.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, detection.getDescriptor(CLIENT_CONFIG).getValue());

        // Detection value 0x01 sends the client nothing; 0x03 sends what 11 and shows notification
        // 2, the same message and notification the SOS button test expects.
        notify(gatt, detection, (byte) 0x01);
        assertEquals(Arrays.asList("5:"), received);
        notify(gatt, detection, (byte) 0x03);
        assertEquals(Arrays.asList("5:", "11"), received);
        assertNotNull(notification(2));

        // A lost connection: warning, reconnection; the second one raises the SOS.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        // The disconnection clears notification 4 and starts AlertDialogActivity instead of
        // messaging the client, as the unchanged list below shows.
        assertNull(notification(4));
        Intent warning = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), warning.getComponent().getClassName());
        // The started intent is run through a real activity so the dialog's title and message can
        // be read.
        Robolectric.buildActivity(AlertDialogActivity.class, warning).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.warning), ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.medallion_disconnected), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A second GATT on the device shows the app began reconnecting on its own.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertEquals(Arrays.asList("5:", "11"), received);

        // The reconnection fails, as a phone reports it when the medallion is out of reach.
        shadowOf(gatt()).getGattCallback().onConnectionStateChange(gatt(), 133, BluetoothProfile.STATE_DISCONNECTED);
        // Status 133 with STATE_DISCONNECTED on the newest GATT is the failed reconnection; it
        // sends 11 a second time.
        idle();
        assertEquals(Arrays.asList("5:", "11", "11"), received);
    }

    @Test
    public void smartband() throws Exception {
        // Alarm mode off; threshold 150 lies between the two heart rates sent below, 120 and 180.
        settings("alarm/enable", "0", "sos/smartband/enable", "1", "sos/smartband/threshold", "150");
        PreferencesManager.setSmartbandSos(app, ADDRESS);
        // Heart Rate Measurement, the standard Bluetooth characteristic: with a first (flags) byte
        // of 0 the second byte is the rate in beats per minute.
        BluetoothGattCharacteristic heartRate = characteristic("00002a37-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic mode = characteristic("00000202-37cb-11e3-8682-0002a5d5c51b");
        BluetoothGattCharacteristic event = characteristic("00000205-37cb-11e3-8682-0002a5d5c51b");
        startProtection();

        BluetoothGatt gatt = connect();
        assertNotNull(notification(6));
        // On connection the app writes 3 to the mode characteristic and enables notifications on
        // both heart rate and event.
        assertArrayEquals(new byte[] {0x03}, mode.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, heartRate.getDescriptor(CLIENT_CONFIG).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, event.getDescriptor(CLIENT_CONFIG).getValue());

        // 120 bpm is under the threshold and sends nothing; 180 is over it and sends 11.
        notify(gatt, heartRate, (byte) 0, (byte) 120);
        assertEquals(Arrays.asList("5:"), received);
        notify(gatt, heartRate, (byte) 0, (byte) 180);
        assertEquals(Arrays.asList("5:", "11"), received);

        // An event notification of 0x07 0x02 sends what 30 to the client.
        notify(gatt, event, (byte) 0x07, (byte) 0x02);
        assertEquals(Arrays.asList("5:", "11", "30"), received);
    }

    /** An advertising frame: the flags, then the structures given. */
    private static ScanResult frame(BluetoothDevice device, byte[]... structures) throws Exception {
        // Each structure is a length byte, then a type byte and data; the leading one is the flags
        // structure, and the trailing zero length ends the record.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {0x02, 0x01, 0x06});
        for (byte[] structure : structures)
            bytes.write(structure);
        bytes.write(0);
        // parseFromBytes splits the structures; -60 is the RSSI and 0 the timestamp given to the
        // ScanResult.
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes.toByteArray()), -60, 0);
    }

    /** iBeacon structure: Apple's header, UUID "NEOSAFE-00012345", major, minor, calibrated power. */
    private static byte[] iBeacon(int major, int minor) throws Exception {
        // 27 bytes: the length byte 0x1a (26, the bytes after it) and 5 more header bytes, the 16
        // UUID bytes at 6 to 21, major at 22 and 23, minor at 24 and 25, power at 26.
        byte[] iBeacon = new byte[27];
        System.arraycopy(new byte[] {0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15}, 0, iBeacon, 0, 6);
        System.arraycopy("NEOSAFE-00012345".getBytes("UTF-8"), 0, iBeacon, 6, 16);
        // Big-endian: major 0x8001 is written as 0x80 then 0x01.
        iBeacon[22] = (byte) (major >> 8);
        iBeacon[23] = (byte) major;
        iBeacon[24] = (byte) (minor >> 8);
        iBeacon[25] = (byte) minor;
        iBeacon[26] = (byte) -59;
        return iBeacon;
    }

    /**
     * Declares Bluetooth and Bluetooth LE as phone features; the beacon tests set them before
     * anything starts scanning.
     */
    private void bluetoothLe() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void beaconPacketMajorAndMinorAreUnsigned() throws Exception {
        // Major 0x8001 and minor 0xFFFE have their high bit set, so a signed 16-bit read would
        // give negative numbers; the packet must give 32769 and 65534.
        BeaconPacket packet = new BeaconPacket(frame(device, iBeacon(0x8001, 0xFFFE)).getScanRecord().getBytes());
        assertEquals(0x8001, packet.getMajor());
        assertEquals(0xFFFE, packet.getMinor());
    }

    @Test
    public void beaconDetectorStartedTwiceStopsItsScan() {
        bluetoothLe();
        BeaconDetector detector = new BeaconDetector.Builder(app, null, 0, 0, 5).build();
        // Two starts then one stop must leave no scan callback on the scanner, so the second start
        // may not leave the first scan running.
        detector.start();
        detector.start();
        detector.stop();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void beacons() throws Exception {
        bluetoothLe();
        settings("indoor/beacon/enable", "1");
        startProtection();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The callback appears without the main looper running, so the test waits in real time: at
        // most 50 polls 20 ms apart, 1 s in all.
        for (int i = 0; i < 50 && shadowOf(scanner).getScanCallbacks().isEmpty(); i++)
            Thread.sleep(20);
        ScanCallback scan = shadowOf(scanner).getScanCallbacks().iterator().next();

        // Results go straight into the app's own callback; an iBeacon with major 0 and minor 0
        // sends what 19 with B0012345 as data.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, frame(device, iBeacon(0, 0)));
        idle();
        assertEquals(Arrays.asList("5:", "19:B0012345"), received);

        // Its advertising frame: name, transmit power and battery level
        byte[] name = new byte[18];
        // Complete local name structure: length 17 (the type byte plus 16 name bytes), type 0x09.
        name[0] = 17;
        name[1] = 0x09;
        System.arraycopy("BlueUp-01-012345".getBytes("UTF-8"), 0, name, 2, 16);
        // Along with the name: a transmit power structure (type 0x0A, -59) and service data (type
        // 0x16) ending in 80, which the client receives after the same identifier.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, frame(device, name, new byte[] {0x02, 0x0A, (byte) -59}, new byte[] {0x04, 0x16, 0x0F, 0x18, 80}));
        idle();
        assertEquals(Arrays.asList("5:", "19:B0012345", "19:B0012345:80"), received);
        // Sends what 6, the stop message the other tests use, to end protection and the scan it
        // started.
        send(6);
    }
}
