/*
 * Watches one smartband, selected by its Bluetooth address, for an SOS condition and for low
 * battery, and reports both through ISmartbandSosListener. start() registers a receiver for
 * broadcasts whose action names end in the device address, then binds BluetoothLEService. On
 * binding, the code connects to the band. When services are discovered, it enables event and
 * heart-rate notifications and writes the mode characteristic. Incoming heart-rate values drive a
 * hysteresis flag, so one sustained high reading gives a single alert. stop() reverses start(): it
 * closes the GATT connection, unbinds and unregisters, and a reconnect is tried on disconnect only
 * while running is true.
 */
package com.miverel.esafeme.loneworker.pti;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.miverel.esafeme.loneworker.ble.BluetoothLEService;

import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SmartbandSosDetector {
    private static final String TAG = SmartbandSosDetector.class.getSimpleName();

    /********************************************************************************************
     *** Constants
     ********************************************************************************************/
    private static final int HARDWARE_EVENT_CODE = 7;
    /**
     * An event notification whose first byte is HARDWARE_EVENT_CODE and whose second byte is this
     * value is reported as low battery; the receiver ignores all other event payloads.
     */
    private static final int LOW_BATTERY_VALUE = 2;

    /* UUIDs of the smartband characteristics */
    private static final UUID UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_MODE_CHARACTERISTIC = UUID.fromString("00000202-37cb-11e3-8682-0002a5d5c51b");
    private static final UUID UUID_EVENT_CHARACTERISTIC = UUID.fromString("00000205-37cb-11e3-8682-0002a5d5c51b");
    private static final byte[] MANUAL_HR = {0x03};

    /********************************************************************************************
     *** Interfaces
     ********************************************************************************************/
    public interface ISmartbandSosListener {
        public void onSmartbandSosConnected();
        public void onSmartbandSosDisconnected();
        public void onSmartbandSosDetected();
        public void onSmartbandSosLowBatteryDetected();
    }

    /********************************************************************************************
     *** Attributes
     ********************************************************************************************/
    private final Context context;
    private final ISmartbandSosListener listener;
    private final String deviceAddress;
    private final int threshold;

    /**
     * Set by start() and cleared by stop(). The disconnect handler reads it, so a disconnect that
     * comes after stop() does not report or reconnect.
     */
    private boolean running;
    /**
     * Hysteresis flag: true after an alert has fired and until the heart rate drops more than 20
     * below the threshold. It stops a long run of high readings from raising one alert per
     * notification.
     */
    private boolean stressInProgress;
    private BluetoothLEService mBluetoothLeService;
    /**
     * GATT handle returned by the service's connect(). It is passed back into every service call,
     * and it is replaced on each reconnect.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * The context argument is used instead of the Builder's own context field; both come from the
     * same value through build().
     */
    private SmartbandSosDetector(Context context, Builder builder) {
        this.context = context;
        this.listener = builder.listener;
        this.deviceAddress = builder.deviceAddress;
        this.threshold = builder.threshold;

        this.running = false;
   }

    public static class Builder {
        private final Context context;
        private final ISmartbandSosListener listener;
        private final String deviceAddress;
        private final int threshold;

        public Builder(Context context, ISmartbandSosListener listener, String deviceAddress, int threshold) {
            this.context = context;
            this.listener = listener;
            this.deviceAddress = deviceAddress;
            this.threshold = threshold;
        }

        public SmartbandSosDetector build() {
            return new SmartbandSosDetector(context, this);
        }
    }

    // Defines callbacks for service binding, passed to bindService() method
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder must be BluetoothLEService's LocalBinder. If initialize() fails, this is
            // only logged and connect() is still attempted.
            mBluetoothLeService = ((BluetoothLEService.LocalBinder)service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }

            mBluetoothGatt = mBluetoothLeService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared here; mBluetoothGatt keeps the last handle.
            mBluetoothLeService = null;
        }
    };

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read or notification operations.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action name has the device address appended, so several detectors can share the
            // service and each one only reacts to broadcasts for its own band.
            if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_CONNECTED"+deviceAddress).equals(action)) {
                listener.onSmartbandSosConnected();
            }
            else if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_DISCONNECTED"+deviceAddress).equals(action)) {
                if(running) {
                    listener.onSmartbandSosDisconnected();

                    // The old GATT is disconnected and closed before connect() returns a fresh
                    // handle, so the next discovery and notifications run on the new connection.
                    if (mBluetoothLeService != null) {
                        // Disconnect and reconnect automatically
                        mBluetoothLeService.disconnect(mBluetoothGatt);
                        mBluetoothLeService.close(mBluetoothGatt);
                        mBluetoothGatt = mBluetoothLeService.connect(deviceAddress);
                    }
                }
            }
            else if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_SERVICES_DISCOVERED"+deviceAddress).equals(action)) {
                // Enable the needed notifications and set the measurement mode
                Log.i(TAG, "Services are discovered");
                // Each of the three setup steps fetches the service list again. All three go to
                // the same mBluetoothGatt, in this order: events, heart rate, then mode.
                setNotificationOnEvent(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                setHeartRateMeasurementNotification(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                setContinuousMode(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
            }
            else if (("com.miverel.esafeme.loneworker.ble.ACTION_DATA_AVAILABLE"+deviceAddress).equals(action)) {
                final byte[] data = intent.getByteArrayExtra("com.miverel.esafeme.loneworker.ble.EXTRA_DATA");
                final String uuid = intent.getStringExtra("com.miverel.esafeme.loneworker.ble.EXTRA_UUID");

                // The UUID extra arrives as a string, so it is compared with the characteristic
                // UUID's toString() form.
                if (UUID_EVENT_CHARACTERISTIC.toString().equals(uuid)) {
                    if (data != null && data.length > 0) {
                        if ((data[0] == HARDWARE_EVENT_CODE) &&
                                (data.length > 1) && (data[1] == LOW_BATTERY_VALUE)) {
                            listener.onSmartbandSosLowBatteryDetected();
                        }
                    }
                }
                else if (UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC.toString().equals(uuid)) {
                    if (data == null || data.length < 2) {
                        return;
                    }
                    // Byte 1 is read as unsigned, so 0xB4 gives 180 and not -76. Byte 0 is not
                    // examined.
                    int heartRate = data[1] & 0xFF;
                    Log.i(TAG, "Heart rate = " + heartRate);
                    // Worked example with threshold 120: a reading of 125 alerts and sets the
                    // flag, 118 and another 130 stay silent, 99 (below 100) clears the flag, and
                    // the next reading above 120 alerts again. Readings from 100 to 120 leave the
                    // flag as it is.
                    if (heartRate < threshold - 20) {
                        stressInProgress = false;
                    }
                    if (heartRate > threshold) {
                        if (!stressInProgress) {
                            listener.onSmartbandSosDetected();
                        }
                        stressInProgress = true;
                    }
                }
            }
        }
    };

    /**
     * A second call while running does nothing. Resetting the flag means the first high reading
     * after a restart always alerts. The receiver is registered before binding so the broadcasts
     * caused by connect() are caught.
     */
    public void start() {
        if(running) {
            return;
        }

        running = true;
        stressInProgress = false;

        // Register broadcast receiver to receive notifications from the gatt server
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_CONNECTED" + deviceAddress);
        intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_DISCONNECTED" + deviceAddress);
        intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_SERVICES_DISCOVERED" + deviceAddress);
        intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_DATA_AVAILABLE" + deviceAddress);
        context.registerReceiver(mGattUpdateReceiver, intentFilter);

        // Bind to the service to establish connection to gatt server of the device
        Intent gattServiceIntent = new Intent(context, BluetoothLEService.class);
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        if(! running) {
            return;
        }

        // running is cleared before teardown, so a disconnect broadcast produced by the close
        // below does not trigger the reconnect branch.
        running = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect(mBluetoothGatt);
            mBluetoothLeService.close(mBluetoothGatt);
        }

        // Unbind the service
        context.unbindService(mServiceConnection);
        mBluetoothLeService = null;

        // Unregister broadcast receiver
        context.unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Scans every characteristic of every discovered service. A null list, for example before
     * discovery, does nothing.
     */
    private void setNotificationOnEvent(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                if (UUID_EVENT_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {
                    // If the characteristic is "Events", then enable notification
                    mBluetoothLeService.setCharacteristicNotification(mBluetoothGatt, gattCharacteristic, true);
                }
            }
        }
    }

    private void setHeartRateMeasurementNotification(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                if (UUID_HEART_RATE_MEASUREMENT_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {
                    // If the characteristic is "Heart Rate measurements", then enable notification
                    mBluetoothLeService.setCharacteristicNotification(mBluetoothGatt, gattCharacteristic, true);
                }
            }
        }
    }

    private void setContinuousMode(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                if (UUID_MODE_CHARACTERISTIC.equals(gattCharacteristic.getUuid())) {
                    // If the characteristic is "Measurement mode", then set to manual-heart-rate mode (mode 3)
                    mBluetoothLeService.writeCharacteristic(mBluetoothGatt, gattService.getCharacteristic(UUID_MODE_CHARACTERISTIC), MANUAL_HR);
                }
            }
        }
    }
}
