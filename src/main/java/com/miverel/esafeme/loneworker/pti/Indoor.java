/*
 * Tracks which Wi-Fi access point the device is nearest to. start() turns Wi-Fi on if needed,
 * registers a scan-results receiver and an alarm receiver, and starts a scan. Each batch of
 * results picks the strongest qualifying access point. Listeners are told whenever its BSSID
 * differs from the one last reported. After every batch, an AlarmManager broadcast is scheduled
 * scanInterval seconds ahead, and its receiver starts the next scan, which keeps the loop running.
 */
package com.miverel.esafeme.loneworker.pti;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Indoor {
    private static final String TAG = Indoor.class.getSimpleName();
    private Context mContext;
    private boolean mRunning = false;
    private IndoorParameters mParameters = new IndoorParameters();
    private final List<IIndoorListener> listeners = new ArrayList<IIndoorListener>();
    /**
     * The last BSSID reported to listeners. start() resets it to empty, so the first detection
     * after a start is always reported.
     */
    private String bssid = "";
    private AlarmReceiver alarmReceiver;
    private WifiReceiver wifiReceiver;

    public interface IIndoorListener {
        void onIndoorDetected(String bssid);
    }

    public Indoor(Context context) {
        mContext = context;
    }

    public final IndoorParameters getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    public final void addListener(IIndoorListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IIndoorListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public boolean start() {
        Log.i(TAG, "Start indoor location");
        bssid = "";

        // Check if WIFI is On
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true); // Wifi is switched on
        }

        // Listen for wifi scan timeout
        alarmReceiver = new AlarmReceiver();
        // The alarm receiver is registered before any alarm can be set. The first alarm is
        // scheduled only after the first scan results arrive.
        mContext.registerReceiver(alarmReceiver, new IntentFilter("com.miverel.esafemepro.ALARM_INDOOR"));

        // Start wifi scan
        wifiReceiver = new WifiReceiver();
        mContext.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();

        mRunning = true;
        return true;
    }

    public boolean stop() {
        Log.i(TAG, "Stop indoor location");
        // The receivers are unregistered only if start() created them. A pending indoor alarm is
        // not cancelled here.
        if (wifiReceiver != null)
            mContext.unregisterReceiver(wifiReceiver);
        if (alarmReceiver != null)
            mContext.unregisterReceiver(alarmReceiver);

        mRunning = false;
        return true;
    }

    public boolean isRunning() {
        return mRunning;
    }

    private class AlarmReceiver extends BroadcastReceiver {
        public AlarmReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each alarm broadcast triggers exactly one new scan. The scan's results then schedule
            // the next alarm.
            if (intent.getAction().equals("com.miverel.esafemepro.ALARM_INDOOR")) {
                // Start wifi scan
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiManager.startScan();
            }

        }
    }

    private class WifiReceiver extends BroadcastReceiver {
        public WifiReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanList = wifiManager.getScanResults();
            // If the results are null, no next alarm is scheduled, so periodic scanning stops
            // until start() runs again.
            if (scanList != null) {
                Log.i(TAG, "Wifi scan results :");
                String resultBSSID = "";
                // Starting far below any real signal level means the first result that passes the
                // filters becomes the best so far.
                int resultRSSI = -1000;
                for (ScanResult scan : scanList) {
                    Log.i(TAG, scan.SSID + " " + scan.BSSID + " " + scan.level);
                    // Results with that fixed BSSID or with a level of 0 are skipped. Among the
                    // rest, only a strictly stronger level can replace the current choice.
                    if (!scan.BSSID.equals("00:00:00:00:00:00") && (scan.level != 0) && (scan.level > resultRSSI)) {
                        String filters = getParameters().getFilters();
                        // An empty filter string accepts every access point.
                        if (filters.equals("")) {
                            resultBSSID = scan.BSSID;
                            resultRSSI = scan.level;

                        } else {
                            // With filters set, results with an empty SSID are never chosen.
                            if (!scan.SSID.equals("")) {
                                // Splits the filters on commas, one token at a time. For example,
                                // "office,lab" against SSID "lab-2" first tries "office" and then
                                // matches "lab". Clearing the tail after a match ends the loop.
                                while (!filters.isEmpty()) {
                                    String head;
                                    String tail;
                                    int pos = filters.indexOf(',');
                                    if (pos != -1) {
                                        head = filters.substring(0, pos);
                                        tail = filters.substring(pos + 1);

                                    } else {
                                        head = filters;
                                        tail = "";
                                    }
                                    if (scan.SSID.contains(head)) {
                                        resultBSSID = scan.BSSID;
                                        resultRSSI = scan.level;
                                        tail = "";
                                    }
                                    filters = tail;
                                }
                            }
                        }
                    }
                }

                // Check for changes
                if (!resultBSSID.equals(bssid) && !resultBSSID.equals("")) {
                    // An empty result, where nothing qualified, never notifies listeners and keeps
                    // the previous BSSID.
                    bssid = resultBSSID;
                    synchronized (listeners) {
                        for (IIndoorListener l : listeners)
                            l.onIndoorDetected(bssid);
                    }
                }

                // Restart wifi scan timeout
                startTimeout(getParameters().getScanInterval() * 1000);
            }
        }
    }

    /**
     * The caller passes the scan interval in milliseconds. With the default interval of 0, the
     * alarm is due immediately and scans run back to back. Cancelling first replaces any pending
     * alarm for the same action, so only one is outstanding.
     */
    private void startTimeout(int timeoutMillis) {
        Intent intent = new Intent("com.miverel.esafemepro.ALARM_INDOOR");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeoutMillis, alarmIntent);
    }
}
