package com.miverel.esafeme.loneworker.pti;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.miverel.esafeme.loneworker.R;
import com.miverel.esafeme.loneworker.models.Beacon;
import com.miverel.esafeme.loneworker.models.BeaconPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans BLE for iBeacon frames and keeps one entry per device address. It reports each sighting,
 * changes of the closest beacon, battery updates and beacons that stop being seen through the
 * listener.
 */
public class BeaconDetector {

    private final static String TAG = BeaconDetector.class.getSimpleName();

    private final Context context;                                                      // Context
    private final IBeaconListener listener;                                             // Reference on listener
    private final int scanPeriod;                                                       // Duration of each scan in ms
    private final int rssiThreshold;                                                    // Threshold of rssi
    private final int rssiAverage;                                                      // Number of samples to calculate an average
    private BluetoothAdapter bluetoothAdapter;                                          // Reference to the Bluetooth adapter
    private BluetoothLeScanner scanner;                                                 // Scanner (Lollipop and higher)
    private ScanSettings scanSettings;                                                  // Scan settings (Lollipop and higher)
    private ScanCallback scanCallback;                                                  // Scan callback (Lollipop and higher)
    private volatile boolean scanning;                                                  // Status of scanner
    private volatile Thread scanThread;                                                 // Thread of the current periodic scan
    private volatile Thread monitoringThread;                                           // Thread of the current monitoring
    private Beacon maxBeacon;                                                           // Reference on the closest Beacon
    private final List<Beacon> scannedBeacons;                                          // List of beacons detected after a scan, guarded by its own lock
    private List<Beacon> scannedBeaconsOld;                                             // List of beacons detected before previous scan

    // Runnable for starting a periodic scan through a run loop (when scan period is greater than 0)
    private final Runnable runnableScan = new Runnable() {
        @Override
        public void run() {
            // Each pass is one scan window of scanPeriod ms. stop() only clears the flag in this
            // mode, so this loop stops its own last scan after the sleep and then exits. A thread
            // of an earlier start also exits once a new one has taken its place.
            while (scanning && Thread.currentThread() == scanThread) {
                // Start Scan
                Log.i(TAG, "Start scan");
                scanner.startScan(null, scanSettings, scanCallback);

                // Sleep
                try {
                    // An interrupt only shortens the window; the stop step below still runs.
                    Thread.sleep(scanPeriod);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Stop scan if the scanner is still available
                if (scanner != null) {
                    Log.i(TAG, "Stop scan");
                    try {
                        scanner.stopScan(scanCallback);
                    } catch (NullPointerException ex){
                        // Ignored
                    }
                }
            }
        }
    };

    // Runnable for validation of detected beacons
    private final Runnable runnableMonitoring = new Runnable() {
        @Override
        public void run() {
            // Every 1500 ms a beacon whose view count did not change since the previous pass
            // counts as lost. For example, 5 views in the snapshot and still 5 now means it is
            // removed, while 6 means it is kept. The scan callback runs on another thread, so each
            // pass holds the list's lock.
            while (scanning && Thread.currentThread() == monitoringThread) {
                // Debug
                Log.i(TAG, "Check beacons view map");

                // Sleep
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (scannedBeacons) {
                    // Look for beacons lost since previous scan
                    List<String> beaconsLost = new ArrayList<String>();
                    for (int i = 0; i < scannedBeacons.size(); i++) {
                        for (int j = 0; j < scannedBeaconsOld.size(); j++) {
                            // This relies on the snapshot entries, built with clone() at the end of
                            // each pass, not sharing their view counter with the live entries updated
                            // by incViews().
                            if (scannedBeacons.get(i).getAddress().equals(scannedBeaconsOld.get(j).getAddress()) && scannedBeacons.get(i).getViews() == scannedBeaconsOld.get(j).getViews()) {
                                beaconsLost.add(scannedBeacons.get(i).getAddress());
                                break;
                            }
                        }
                    }

                    // Remove beacons lost
                    for (int i = 0; i < beaconsLost.size(); i++) {
                        for (int j = 0; j < scannedBeacons.size(); j++) {
                            if (scannedBeacons.get(j).getAddress().equals(beaconsLost.get(i))) {
                                Log.i(TAG, "removing of beacon " + scannedBeacons.get(j).getAddress());
                                listener.onBeaconRemoved(scannedBeacons.get(j));
                                // Clearing maxBeacon makes the next iBeacon result report its closest
                                // beacon through onProximityBeaconDetected again.
                                if (maxBeacon != null && maxBeacon.getAddress().equals(scannedBeacons.get(j).getAddress()) ) maxBeacon = null;
                                scannedBeacons.remove(j);
                                break;
                            }
                        }
                    }

                    // Generate new backup list (scannedBeaconsOld) for the next loop
                    scannedBeaconsOld = new ArrayList<Beacon>();
                    for (int i = 0; i < scannedBeacons.size(); i++) {
                        Beacon beacon = (Beacon)scannedBeacons.get(i).clone();
                        scannedBeaconsOld.add(beacon);
                    }
                }
            }
        }
    };

    // BroadcastReceiver used to listen intents Bluetooth
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // While the detector is started, Bluetooth being switched off triggers an
                // immediate request to switch it back on.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    if (!bluetoothAdapter.isEnabled()) {
                        // Bluetooth has been turned off, enable it again
                        bluetoothAdapter.enable();
                    }
                }
            }
        }
    };

    // Constructor with parameters using Builder pattern
    private BeaconDetector(Context context, Builder builder) {
        this.context = context;
        this.listener = builder.listener;
        this.scanPeriod = builder.scanPeriod;
        this.rssiThreshold = builder.rssiThreshold;
        this.rssiAverage = builder.rssiAverage;
        this.scanning = false;
        this.scannedBeacons = new ArrayList<Beacon>();
        this.scannedBeaconsOld = new ArrayList<Beacon>();
    }

    // Method used to check the bluetooth
    private boolean initBLE() {
        // Check if system features for Bluetooth are available
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            Toast.makeText(context, context.getResources().getString(R.string.bluetooth_not_supported) + " !", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Check if system features for Bluetooth low energy are available
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, context.getResources().getString(R.string.bluetooth_low_energy_not_supported) + " !", Toast.LENGTH_SHORT).show();
        }
        else {
            // Get the default Bluetooth adapter
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(context, "Error getting bluetooth adapter !", Toast.LENGTH_SHORT).show();
            }
            else {
                // Enable the bluetooth adapter
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }

                // Create an instance of the scan settings (Lollipop and higher)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scanner = bluetoothAdapter.getBluetoothLeScanner();
                    // Low latency mode is used so a beacon is seen often enough to keep its view
                    // count rising between monitoring passes.
                    scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    setupScanCallbackV21();
                }
                else {
                    Log.e(TAG, "Android version not supported !");
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    // Method used to create an instance of the callback (Lollipop and higher)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupScanCallbackV21() {

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // iBeacon frames add or update beacons and re-elect the closest one. Advertising
                // frames only carry battery data for beacons already known.
                synchronized (scannedBeacons) {
                    BeaconPacket beaconPacket = new BeaconPacket(result.getScanRecord().getBytes());
                    if (beaconPacket.getiBeaconPacket()) {
                        Log.i(TAG, "iBeacon frame is received");
                        if (rssiThreshold != 0) {
                            // Example: rssi -70 with calibrated -59 gives -70 - (-59 + 46) = -57,
                            // which is kept with a threshold of -60. A threshold of 0 turns this
                            // filter off.
                            int level = result.getRssi() - (beaconPacket.getRssiCalibrated() + 46);         // Signal level relative to the calibrated rssi
                            if (level < rssiThreshold) return;                                              // No more process beacon due to distance
                        }

                        // Find the beacon in the list and update its context (or create it to put to the list)
                        Beacon beaconDetected = null;
                        Beacon beaconUpdated = null;
                        // Beacons are matched by device address. An update increments views, which is
                        // what keeps the beacon alive in the monitoring loop.
                        for (int i = 0; i < scannedBeacons.size(); i++) {
                            if (scannedBeacons.get(i).getAddress().equals(result.getDevice().getAddress())) {
                                // Existing beacon
                                beaconUpdated = scannedBeacons.get(i);
                                beaconUpdated.setRssi(result.getRssi());
                                beaconUpdated.setRssiCalibrated(beaconPacket.getRssiCalibrated());
                                beaconUpdated.incViews();
                                beaconDetected = beaconUpdated;
                                break;
                            }
                        }
                        if (beaconUpdated == null) {
                            // New beacon
                            beaconDetected = new Beacon(result.getDevice().getAddress(), beaconPacket.getUuid(), beaconPacket.getMajor(), rssiAverage);
                            beaconDetected.setRssi(result.getRssi());
                            beaconDetected.setRssiCalibrated(beaconPacket.getRssiCalibrated());
                            scannedBeacons.add(beaconDetected);
                        }

                        // Look for the closest beacon
                        Beacon closestBeacon = null;
                        // The first entry is elected by default. A later entry takes over only if its
                        // rssi and calibrated rssi are nonzero and its level is strictly higher, so
                        // ties keep the earlier entry. Exactly one entry ends up with elected set.
                        for (int i = 0; i < scannedBeacons.size(); i++) {
                            if (closestBeacon == null) {
                                closestBeacon = scannedBeacons.get(i);
                                closestBeacon.setElected(true);
                            }
                            else {
                                if (scannedBeacons.get(i).getRssi() != 0 && scannedBeacons.get(i).getRssiCalibrated() != 0 && scannedBeacons.get(i).getRssi() - (scannedBeacons.get(i).getRssiCalibrated() + 46) > closestBeacon.getRssi() - (closestBeacon.getRssiCalibrated() + 46)) {
                                    closestBeacon.setElected(false);
                                    closestBeacon = scannedBeacons.get(i);
                                    closestBeacon.setElected(true);
                                }
                                else {
                                    scannedBeacons.get(i).setElected(false);
                                }
                            }
                        }

                        // Send the beacon detected
                        if (beaconDetected != null ) {
                            // A sighting with rssi 0 is stored but not reported.
                            if (beaconDetected.getRssi() != 0) {
                                listener.onBeaconDetected(beaconDetected);
                            }
                        }

                        // Find out if there is a new beacon detected as the closest
                        if (closestBeacon != null) {
                            // A proximity event fires when there was no previous closest, when the
                            // previous closest has been removed from the list, or when the closest
                            // address changed. Only addresses are compared, so a stronger signal from
                            // the same beacon is not reported again.
                            if (maxBeacon != null && findBeaconInList(maxBeacon, scannedBeacons)) {
                                if (!maxBeacon.getAddress().equals(closestBeacon.getAddress())) {
                                    listener.onProximityBeaconDetected(closestBeacon);
                                }
                            }
                            else {
                                listener.onProximityBeaconDetected(closestBeacon);
                            }

                            maxBeacon = (Beacon)closestBeacon.clone();
                        }
                    }
                    else if (beaconPacket.getAdvPacket()) {
                        Log.i(TAG, "Advertising frame is received");
                        // Battery frames from addresses not yet seen as iBeacons are ignored.
                        for (int i = 0; i < scannedBeacons.size(); i++) {
                            if (scannedBeacons.get(i).getAddress().equals(result.getDevice().getAddress())) {
                                scannedBeacons.get(i).setBattery(beaconPacket.getBattery());
                                listener.onBatteryBeaconUpdated(scannedBeacons.get(i));
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult sr : results) {
                    Log.i(TAG, sr.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "Error Code: " + errorCode);
            }
        };
    }

    // Status of scanner
    public boolean isScanning() {
        return scanning;
    }

    // Start scanner
    public void start() {
        // Detector must not be working; checked first, so the running scan keeps its callback
        if (scanning) return;

        // BLE must be initialized
        if (!initBLE()) return;

        // Clear the lists
        synchronized (scannedBeacons) {
            scannedBeacons.clear();
            scannedBeaconsOld.clear();
            maxBeacon = null;
        }

        // Start scanner
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanning = true;
            // A positive scanPeriod runs repeated scan windows on a separate thread. Zero or a
            // negative value runs one continuous scan. The monitoring thread starts in both cases.
            if (scanPeriod > 0) {
                // We should create a thread for the infinite loop in use (runnable)
                scanThread = new Thread(runnableScan);
                scanThread.start();
            }
            else {
                scanner.startScan(null, scanSettings, scanCallback);
            }
            monitoringThread = new Thread(runnableMonitoring);
            monitoringThread.start();
        }
        else {
            Log.e(TAG, "Android version not supported !");
        }

        // Register a receiver to listen the bluetooth
        if (receiver != null) {
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(receiver, intentFilter);
        }
    }

    // Stop scanner
    public void stop() {
        // Only the continuous scan (scanPeriod 0 or less) is stopped here. Both worker threads exit
        // when they next read scanning as false.
        if (!scanning) return;

        if (scanPeriod <= 0) {
            scanner.stopScan(scanCallback);
        }

        this.scanning = false;

        // Remove receiver
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    // Method used to find out if a beacon matches to an existing beacon in the list
    private boolean findBeaconInList(Beacon beaconSearched, List<Beacon> beaconsList) {
        // Matches by address only; an empty list gives false.
        for (int i = 0; i < beaconsList.size(); i++) {
            if (beaconSearched.getAddress().equals(beaconsList.get(i).getAddress())) return true;
        }

        return false;
    }

    // Method used to display the list of beacons for debugging
    private void showListOfBeacons(String title, List<Beacon> beaconsList) {
        Log.i(TAG, title);
        for (int i = 0; i < beaconsList.size(); i++) {
            Log.i(TAG, "Beacon " + beaconsList.get(i).getAddress() + " views=" + beaconsList.get(i).getViews());
        }
    }

    // Interface used to inform system of events
    public interface IBeaconListener {
        void onBeaconDetected(Beacon beacon);
        void onProximityBeaconDetected(Beacon beacon);
        void onBatteryBeaconUpdated(Beacon beacon);
        void onBeaconRemoved(Beacon beacon);
    }

    // Builder used to construct parameters
    public static class Builder {
        private final Context context;
        private final IBeaconListener listener;
        private final int scanPeriod;
        private final int rssiThreshold;
        private final int rssiAverage;

        public Builder(Context context, IBeaconListener listener, int scanPeriod, int rssiThreshold, int rssiAverage) {
            this.context = context;
            this.listener = listener;
            this.scanPeriod = scanPeriod;
            this.rssiThreshold = rssiThreshold;
            this.rssiAverage = rssiAverage;
        }

        public BeaconDetector build() {
            return new BeaconDetector(context, this);
        }
    }
}
