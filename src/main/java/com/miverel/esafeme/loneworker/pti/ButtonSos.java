package com.miverel.esafeme.loneworker.pti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards the "android.intent.action.SOS_BUTTON" broadcast to registered listeners between
 * start() and stop().
 */
public class ButtonSos {

    private static final String TAG = ButtonSos.class.getSimpleName();

    private Context mContext;
    private boolean mRunning = false;
    private ButtonSosParameters mParameters = new ButtonSosParameters();

    private final List<IButtonSosListener> listeners = new ArrayList<IButtonSosListener>();
    private ButtonSosReceiver buttonSosReceiver;

    // Constructor with context
    public ButtonSos(Context context) {
        this.mContext = context;
    }

    // Parameters of the SOS button
    public final ButtonSosParameters getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    // Method used to add listeners in a thread-safe way
    public final void addListener(IButtonSosListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    // Method used to remove listeners in a thread-safe way
    public final void removeListener(IButtonSosListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    // Start listening to the SOS button
    public boolean start() {
        Log.i(TAG, "Start Button SOS");
        // Already listening: a second receiver would report each press twice.
        if (mRunning) return true;
        IntentFilter intentFilterBtnSOS = new IntentFilter("android.intent.action.SOS_BUTTON");
        buttonSosReceiver = new ButtonSosReceiver();
        mContext.registerReceiver(buttonSosReceiver, intentFilterBtnSOS);
        mRunning = true;

        return true;
    }

    // Stop listening to the SOS button
    public boolean stop() {
        Log.i(TAG, "Stop Button SOS");
        if (buttonSosReceiver != null) {
            mContext.unregisterReceiver(buttonSosReceiver);
            buttonSosReceiver = null;
        }
        mRunning = false;

        return true;
    }

    // Status of the service
    public boolean isRunning() {
        return mRunning;
    }

    // Interface used to inform system of SOS button events
    public interface IButtonSosListener {
        void onButtonSosDetected();
    }

    // Detector of the Button SOS
    private class ButtonSosReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("android.intent.action.SOS_BUTTON")) {
                // The button is pressed, call the listener
                synchronized (listeners) {
                    for(IButtonSosListener listener : listeners) {
                        listener.onButtonSosDetected();
                    }
                }
            }
        }
    }
}
