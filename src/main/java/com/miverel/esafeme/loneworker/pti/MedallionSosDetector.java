/*
 * Drives one BLE panic button, picked by its device address, through a bound BluetoothLEService
 * and reports its events to an IMedallionSosListener. The Builder creates the detector. start
 * registers a broadcast receiver for actions that end with the address and binds the service,
 * whose connection callback opens the GATT link. After that, broadcasts steer the flow: service
 * discovery triggers four setup writes, data on the alert or detection characteristic leads to a
 * reply write or the SOS callback, and a disconnect while running tears the link down and
 * reconnects. stop undoes start and clears running first, so no reconnect follows.
 */
package com.miverel.esafeme.loneworker.pti;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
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

/**
 * This class is in charge of BLE communication with Medallion SOS button.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MedallionSosDetector 
{

	// constants
	private static final String 				TAG = MedallionSosDetector.class.getSimpleName();

	/**
	 * Payloads written to the button. The verification value goes to the app verification
	 * characteristic and the single byte after it to the detection mode characteristic. CANCEL_ACK
	 * is written to the alert config characteristic by clearFlashingLed, and RECEIVED_ACK by
	 * acknowledgePendingAlert.
	 */
	private static final byte[] 				NEW_APP_VERIFICATION_VALUE = new byte[] { (byte) 0x80, (byte) 0xBE, (byte) 0xF5, (byte) 0xAC, (byte) 0xFF };
	private static final byte[] 				ENABLE_ALERT_DETECTION_VALUE = new byte[] { (byte) 0x02 };
	private static final byte[] 				CANCEL_ACK = new byte[] { (byte) 0x00 };
	private static final byte[] 				RECEIVED_ACK = new byte[] { (byte) 0x01 };

	/**
	 * All four characteristics are looked up inside the one service with this UUID; the helper
	 * methods skip every other service in the discovered list.
	 */
	private static final UUID 					UUID_VSN_SIMPLE_SERVICE 	= UUID.fromString("fffffff0-00f7-4000-b000-000000000000");
	private static final UUID 					UUID_DETECTION_MODE_CONFIG_CHARACTERISTIC 	= UUID.fromString("fffffff2-00f7-4000-b000-000000000000");
	private static final UUID 					UUID_ALERT_CONFIG_CHARACTERISTIC 	= UUID.fromString("fffffff3-00f7-4000-b000-000000000000");
	private static final UUID 					UUID_APP_VERIFICATION_CHARACTERISTIC = UUID.fromString("fffffff5-00f7-4000-b000-000000000000");
	private static final UUID 					UUID_DETECTION_NOTIF_CHARACTERISTIC = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");

	public interface IMedallionSosListener 
	{
		void onMedallionSosDetected();
		void onMedallionSosConnected();
		void onMedallionSosDisconnected();
	}

	private final Context											context;
	private final String 											deviceAddress;
	private final IMedallionSosListener                              listener;
	/**
	 * True between start and stop. It gates the reconnect on disconnect and acknowledgeSos, and it
	 * turns repeated start or stop calls into no-ops.
	 */
	private boolean													running;

	/**
	 * Set when the bound service connects, and cleared on stop or when the service is lost.
	 */
	private BluetoothLEService mBluetoothLeService;
	/**
	 * The handle returned by connect; it is passed back to the service on every write, disconnect
	 * and close, and replaced on each reconnect.
	 */
	private BluetoothGatt mBluetoothGatt;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is cast to BluetoothLEService.LocalBinder, so this only works for the
			// local service bound in start.
			mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
			// Connects to the device once the service is bound.
			mBluetoothGatt = mBluetoothLeService.connect(deviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	//Receiver used to get BLE messages from BluetoothLeService
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			// Every action ends with the device address, matching the filter built in start, so
			// events for other addresses never match any branch.
			if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_CONNECTED"+deviceAddress).equals(action)) 
			{
				listener.onMedallionSosConnected();
			} 
			else if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_DISCONNECTED"+deviceAddress).equals(action)) 
			{
				// After stop, running is false and a disconnect is ignored, so the teardown in
				// stop does not open a new connection.
				if (running) {
					listener.onMedallionSosDisconnected();
					// Reconnect while detection is still running
					if (mBluetoothLeService != null)
					{
						// The old GATT handle is disconnected and closed before connect returns a
						// fresh one, which replaces it in mBluetoothGatt.
						mBluetoothLeService.disconnect(mBluetoothGatt);
						mBluetoothLeService.close(mBluetoothGatt);
						mBluetoothGatt = mBluetoothLeService.connect(deviceAddress);
					}
				}
			} 
			else if (("com.miverel.esafeme.loneworker.ble.ACTION_GATT_SERVICES_DISCOVERED"+deviceAddress).equals(action)) 
			{
				Log.i(TAG, "Services are discovered");
				// Setup runs in this order: verification, acknowledging any pending alert,
				// enabling detection mode, then enabling notifications on the detection
				// characteristic. Each call fetches the service list again.
				appVerification(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
				acknowledgePendingAlert(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
				enableButtonAlertDetection (mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
				enableNotification(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
			} 
			else if (("com.miverel.esafeme.loneworker.ble.ACTION_DATA_AVAILABLE"+deviceAddress).equals(action)) 
			{
				final byte[] data = intent.getByteArrayExtra("com.miverel.esafeme.loneworker.ble.EXTRA_DATA");
				final String uuid = intent.getStringExtra("com.miverel.esafeme.loneworker.ble.EXTRA_UUID");

				Log.i(TAG, "UUID = " + uuid);

				// Missing extras or an empty payload end handling here, which keeps the data[0]
				// reads below in bounds.
				if (uuid == null || data == null || data.length == 0)
				{
					return;
				}
				

				//Alert config acknowledged: clear the flashing LED
				if (uuid.equals(UUID_ALERT_CONFIG_CHARACTERISTIC.toString()))
				{
					// The UUID arrives as a string and is compared with UUID.toString, which is
					// lowercase. A first byte of 0x01 from the alert config characteristic is
					// answered with CANCEL_ACK through clearFlashingLed.
					if(data[0] == (byte) 0x01)
					{
						clearFlashingLed(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
					}
				}

				//Detection notification emitted by Medallion
				if (uuid.equals(UUID_DETECTION_NOTIF_CHARACTERISTIC.toString()))
				{
					// Only a first byte of 0x03 on the detection characteristic reaches the
					// listener; other values are logged by UUID only and dropped.
					if(data[0] == (byte) 0x03)
					{
						listener.onMedallionSosDetected();
					}
				}
			}
		}
	};

	public static class Builder 
	{
		private final Context 										context;
		private final String 										deviceAddress;
		private final IMedallionSosListener                         listener;

		/**
		 * Holds the three required values; build passes both the context and the builder to the
		 * private constructor.
		 */
		public Builder (final Context context, final IMedallionSosListener listener,
				final String deviceAddress) {
			this.context        		= context;
			this.listener           	= listener;
			this.deviceAddress      	= deviceAddress;
		}

		/**
		 * Creates a new {@link MedallionSosDetector} instance.
		 */
		public MedallionSosDetector build() {
			return new MedallionSosDetector(context, this);
		}
	}

	private MedallionSosDetector(final Context context, final Builder builder) {
		this.context    	= context;
		this.listener       = builder.listener;
		this.deviceAddress 	= builder.deviceAddress;
		this.running 		= false;
	}

	/**
	 * Start Medallion bluetooth detection.
	 */
	public void start() {
		// Repeated start calls return here, so the receiver is not registered twice and the
		// service is not bound twice.
		if (running) {
			return;
		}

		running			 	= true;

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_CONNECTED"+deviceAddress);
		intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_DISCONNECTED"+deviceAddress);
		intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_GATT_SERVICES_DISCOVERED"+deviceAddress);
		intentFilter.addAction("com.miverel.esafeme.loneworker.ble.ACTION_DATA_AVAILABLE"+deviceAddress);
		// From TIRAMISU on, the receiver is registered with RECEIVER_NOT_EXPORTED, so only
		// broadcasts from within the app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mGattUpdateReceiver, intentFilter);
		}

		final Intent gattServiceIntent = new Intent(this.context, BluetoothLEService.class);
		// BIND_AUTO_CREATE creates the service if needed. The GATT connection is opened later in
		// onServiceConnected, not here.
		this.context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Stop Medallion bluetooth detection.
	 */
	public void stop() {
		// Returning when not started means unbindService and unregisterReceiver only run after
		// start has bound and registered; both throw when nothing is bound or registered.
		if (!running) {
			return;
		}

		// Cleared before the disconnect, so the resulting disconnect broadcast skips the reconnect
		// path in the receiver.
		running = false;

		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect(mBluetoothGatt);
			mBluetoothLeService.close(mBluetoothGatt);
		}

		this.context.unbindService(mServiceConnection);
		// Cleared here because unbindService does not call onServiceDisconnected.
		mBluetoothLeService = null;

		this.context.unregisterReceiver(mGattUpdateReceiver);
	}

	/**
	 * Send Medallion acknowledge button press.
	 */
	public void acknowledgeSos() 
	{
		// Acts only while running and while the service is bound; it writes the same RECEIVED_ACK
		// that is sent after service discovery.
		if (!running) {
			return;
		}
		
		if (mBluetoothLeService != null) 
		{
			acknowledgePendingAlert(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
		}
	}
	
	/**
	 * Send Medallion notification that AppVerification is ok.
	 */
	private void appVerification(List<BluetoothGattService> gattServices) 
	{
		// Each helper below follows this pattern: a null list does nothing, and the write goes to
		// the characteristic in every service whose UUID matches the simple service.
		if (gattServices == null)
			return;

		for (BluetoothGattService gattService : gattServices) 
		{
			if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())) 
			{
				mBluetoothLeService.writeCharacteristic(mBluetoothGatt, gattService.getCharacteristic(UUID_APP_VERIFICATION_CHARACTERISTIC), NEW_APP_VERIFICATION_VALUE);
			}
		}

	}

	/**
	 * Send Medallion acknowledge button press.
	 */
	private void acknowledgePendingAlert(List<BluetoothGattService> gattServices) 
	{
		if (gattServices == null)
			return;

		for (BluetoothGattService gattService : gattServices) 
		{
			if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())) 
			{
				mBluetoothLeService.writeCharacteristic(mBluetoothGatt, gattService.getCharacteristic(UUID_ALERT_CONFIG_CHARACTERISTIC), RECEIVED_ACK);
			}
		}
	}
	
	/**
	 * Stop flashing Led on Medallion when medallion alert is sent.
	 */
	private void clearFlashingLed(List<BluetoothGattService> gattServices) 
	{
		if (gattServices == null)
			return;

		for (BluetoothGattService gattService : gattServices) 
		{
			if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())) 
			{
				mBluetoothLeService.writeCharacteristic(mBluetoothGatt, gattService.getCharacteristic(UUID_ALERT_CONFIG_CHARACTERISTIC), CANCEL_ACK);
			}
		}
	}

	/**
	 * Enable button alert detection on Medallion.
	 */
	private void enableButtonAlertDetection (List<BluetoothGattService> gattServices) 
	{
		if (gattServices == null)
			return;

		for (BluetoothGattService gattService : gattServices) 
		{
			if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())) 
			{
				mBluetoothLeService.writeCharacteristic(mBluetoothGatt, gattService.getCharacteristic(UUID_DETECTION_MODE_CONFIG_CHARACTERISTIC), ENABLE_ALERT_DETECTION_VALUE);
			}
		}
	}

	/**
	 * Enable Notification on incoming characteristic for Medallion.
	 */
	private void enableNotification(List<BluetoothGattService> gattServices) 
	{
		if (gattServices == null)
			return;

		for (BluetoothGattService gattService : gattServices) 
		{
			if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())) 
			{
				// Turns on notifications instead of writing a value; the receiver then expects
				// detection values as ACTION_DATA_AVAILABLE broadcasts for this characteristic.
				mBluetoothLeService.setCharacteristicNotification(mBluetoothGatt, gattService.getCharacteristic(UUID_DETECTION_NOTIF_CHARACTERISTIC), true);
			}
		}
	}
}
