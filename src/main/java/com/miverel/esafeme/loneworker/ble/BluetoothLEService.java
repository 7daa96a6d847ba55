/*
 * Wraps one BluetoothAdapter and any number of GATT connections. connect returns each
 * BluetoothGatt handle, and every later call takes that handle back. All connections share one
 * callback, which turns connection, discovery, read and notification events into broadcasts whose
 * action ends with the device address. Characteristic writes and notification descriptor writes
 * from every connection go through a single queue; each write starts only after the previous
 * write's callback calls nextOperation. initialize must succeed before connect returns anything.
 */
package com.miverel.esafeme.loneworker.ble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * BLE link shared by the medallion and smartband detectors, which bind it. Each GATT event is
 * broadcast under the action prefix followed by the device address, so that each detector hears
 * only its own device.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLEService extends Service {

    private static final String TAG = BluetoothLEService.class.getSimpleName();

    /**
     * Each action is only a prefix; the device address is appended when sending, so a receiver
     * registers for the prefix followed by its own address.
     */
    private static final String ACTION_GATT_CONNECTED = "com.miverel.esafeme.loneworker.ble.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.miverel.esafeme.loneworker.ble.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.miverel.esafeme.loneworker.ble.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.miverel.esafeme.loneworker.ble.ACTION_DATA_AVAILABLE";
    /**
     * EXTRA_DATA carries the characteristic's raw bytes and EXTRA_UUID its UUID as a string;
     * receivers must use these same literals because the constants are private.
     */
    private static final String EXTRA_DATA = "com.miverel.esafeme.loneworker.ble.EXTRA_DATA";
    private static final String EXTRA_UUID = "com.miverel.esafeme.loneworker.ble.EXTRA_UUID";

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902); writing it turns the
     * peer's notifications on or off.
     */
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Returned by onBind, so a client in the same process gets the service object itself and calls
     * its methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    /**
     * A GATT write that is started once the previous one is reported. False when it could not be
     * started, so that the next one goes.
     */
    private interface GattOperation {
        boolean run();
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Null until initialize finds an adapter; while it is null, connect returns null.
     */
    private BluetoothAdapter mBluetoothAdapter;

    // GATT takes one write at a time: the others wait here.
    private final Queue<GattOperation> pendingOperations = new LinkedList<>();
    /**
     * True while a started write has not yet been reported back; it is read and changed only under
     * the service's lock, like the queue.
     */
    private boolean operationInProgress = false;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to " + address);
                broadcastUpdate(ACTION_GATT_CONNECTED + address);
                // getServices stays empty until discovery finishes; a successful discovery is
                // announced as ACTION_GATT_SERVICES_DISCOVERED plus the address.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from " + address);
                // Uses the same lock as the synchronized enqueue and nextOperation. A lost link
                // never reports its pending write, so the flag has to be reset here or the queue
                // would stay blocked. Because there is only one queue, writes queued for other
                // devices are dropped as well.
                synchronized (BluetoothLEService.this) {
                    pendingOperations.clear();
                    operationInProgress = false;
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED + address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only success is broadcast; after a failed discovery, listeners hear nothing more
            // about services for this connection.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED + gatt.getDevice().getAddress());
            else
                Log.w(TAG, "Service discovery failed: " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped without any broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastData(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications take the same path as reads, so listeners cannot tell the two apart.
            broadcastData(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Called whatever the status, so a failed write still frees the queue for the next
            // one.
            nextOperation();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            nextOperation();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        // getSystemService can return null; the adapter field then keeps its previous value, which
        // is null on the first call.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null)
            mBluetoothAdapter = bluetoothManager.getAdapter();
        return (mBluetoothAdapter != null);
    }

    /**
     * Returns the new connection, or null without an adapter or an address. Its events come as
     * broadcasts.
     */
    public BluetoothGatt connect(String address) {
        if (mBluetoothAdapter == null || address == null)
            return null;

        Log.i(TAG, "Connect to " + address);
        // autoConnect is false, so this is a direct connection attempt. The caller owns the
        // returned handle and must later pass it to disconnect and close.
        return mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    /**
     * Only drops the link; onConnectionStateChange still reports the disconnection, which clears
     * the queue.
     */
    public void disconnect(BluetoothGatt gatt) {
        if (gatt != null)
            gatt.disconnect();
    }

    /**
     * Frees the handle; after close no further callbacks arrive for this connection.
     */
    public void close(BluetoothGatt gatt) {
        if (gatt != null)
            gatt.close();
    }

    /**
     * Empty until service discovery has finished for this connection.
     */
    public List<BluetoothGattService> getSupportedGattServices(BluetoothGatt gatt) {
        if (gatt == null)
            return null;
        return gatt.getServices();
    }

    public void writeCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (gatt == null || characteristic == null)
            return;

        enqueue(new GattOperation() {
            @Override
            public boolean run() {
                // The value is set when the operation runs, not when it is queued, so two queued
                // writes to the same characteristic object each send their own bytes.
                characteristic.setValue(value);
                // False means nothing was started and no callback will follow; nextOperation then
                // tries the next queued write.
                return gatt.writeCharacteristic(characteristic);
            }
        });
    }

    /**
     * Notifications arrive once the device is told so through the characteristic's client
     * configuration descriptor.
     */
    public void setCharacteristicNotification(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt == null || characteristic == null)
            return;

        // A local setting only: it routes incoming notifications to the callback but tells the
        // device nothing.
        gatt.setCharacteristicNotification(characteristic, enabled);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor only the local setting changes, and nothing is queued.
        if (descriptor != null) {
            final byte[] value = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            enqueue(new GattOperation() {
                @Override
                public boolean run() {
                    descriptor.setValue(value);
                    return gatt.writeDescriptor(descriptor);
                }
            });
        }
    }

    /**
     * Starts the write at once when nothing is in progress; otherwise it waits for the current
     * write's callback.
     */
    private synchronized void enqueue(GattOperation operation) {
        pendingOperations.add(operation);
        if (!operationInProgress)
            nextOperation();
    }

    /**
     * Clears the flag, then takes queued operations in order until one starts; any operation whose
     * run returns false is discarded. Example: with queue [A fails, B starts], B ends up in
     * progress and the queue is empty. With an empty queue the flag stays false, so the next
     * enqueue runs at once.
     */
    private synchronized void nextOperation() {
        operationInProgress = false;
        GattOperation operation;
        while ((operation = pendingOperations.poll()) != null) {
            operationInProgress = true;
            if (operation.run())
                return;
            operationInProgress = false;
        }
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // getValue is read on the callback thread as the event arrives, so the extra holds this
        // event's bytes.
        Intent intent = new Intent(ACTION_DATA_AVAILABLE + gatt.getDevice().getAddress());
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        sendBroadcast(intent);
    }
}
