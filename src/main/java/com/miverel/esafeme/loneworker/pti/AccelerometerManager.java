package com.miverel.esafeme.loneworker.pti;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.util.Log;

import com.miverel.esafeme.loneworker.models.LoneWorkerParameters;
import com.miverel.esafeme.loneworker.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers for the default accelerometer and keeps at most one event per sampling interval. It
 * can append each kept sample to a CSV file, then forwards it to listeners.
 */
public class AccelerometerManager implements SensorEventListener {

	private static final String TAG = AccelerometerManager.class.getSimpleName();

	private SensorManager mSensorManager;

	// Collecting
	private Context mContext;
	/**
	 * Sampling is compared against millisecond differences, so it is a minimum gap in ms.
	 */
	private AccelerometerParameters mParameters = new AccelerometerParameters();
	// Copy-on-write: a listener may remove one while they are called (motion ends the immobility
	// prealarm, which stops its motion detector).
	private final List<IAccelerometerListener> listeners = new CopyOnWriteArrayList<>();
	private long mLastTimestampSamplingMs = 0;
	/**
	 * Stays empty until a sensor is registered. It names the CSV file, so each start gets its own
	 * file, though two starts within the same second share one.
	 */
	private String mStartingDate = "";

	// Constructor
	public AccelerometerManager(Context context) {
		mContext = context;
	}

	// Accelerometer parameters
	public final AccelerometerParameters getParameters() {
		synchronized(this) {
			return (mParameters);
		}
	}

	// Add/remove listener
	public interface IAccelerometerListener {
		void onAccelerometerChanged(float pX, float pY, float pZ, long pTimestampMs);
	}
	public final void addListener(IAccelerometerListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
	public final void removeListener(IAccelerometerListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	// Start listening to accelerometer
	public void startListen() {
		Log.i(TAG, "Start listen to accelerometer");
		// If there is no accelerometer, nothing is registered and mStartingDate keeps its previous
		// value.
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		// sensor exist ?
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			// Start listen to accelerometer
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			// Get starting date
			mStartingDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		}
	}

	// Stop listening to accelerometer
	public void stopListen() {
		Log.i(TAG, "Stop listen to accelerometer");
		// Also covers stopListen before startListen, when mSensorManager is still null.
		try {
			mSensorManager.unregisterListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Called when sensor has changed event
	public void onSensorChanged(SensorEvent sensorEvent) {

		// Capture sensor type
		if  (sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}

		// Compute timestamp in ms
		long timestampMs = getTimestampInMs(sensorEvent.timestamp);

		// No need to read every sample
		if (timestampMs - mLastTimestampSamplingMs < mParameters.getSampling()) {
			return;
		}
		mLastTimestampSamplingMs = timestampMs;

		float x = sensorEvent.values[0];
		float y = sensorEvent.values[1];
		float z = sensorEvent.values[2];

		// Store acceleration in sdcard /MIVEREL/eSafeMe LONEWORKER
		if (LoneWorkerParameters.getInstance(mContext).getAcceleroLog()) {
			String path = Environment.getExternalStorageDirectory().getPath() +
					"/MIVEREL/eSafeMe LONEWORKER" +
					"/acc_" + mStartingDate + ".csv";
			// One line per kept sample, "timestamp;x;y;z" ending in CRLF. getBytes uses the
			// platform default charset.
			byte[] data = (Long.toString(timestampMs) + ";" +
					Float.toString(x) + ";" +
					Float.toString(y) + ";" +
					Float.toString(z) + "\r\n")
					.getBytes();
			FileUtils.write(path, new ByteArrayInputStream(data), true);
		}

		// Fire to listeners
		synchronized (listeners) {
			for (IAccelerometerListener listener : listeners) {
				listener.onAccelerometerChanged(x, y, z, timestampMs);
			}
		}

	}

	// Compute timestamp in ms (sensorEvent.timestamp)
	private long getTimestampInMs(long timestamp) {
		// Converts nanoseconds to ms and drops the fraction: 1,234,567,890 ns gives 1234.56789,
		// then 1234.
		double timestampMsd = timestamp / 1000000d;
		double timestampMsf = timestampMsd - (timestampMsd % 1);
		return (long) timestampMsf;
	}

	// Called when sensor's accuracy has changed
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
