/*
 * Raises an SOS when the screen is switched on or off a set number of times in quick succession.
 * start registers two broadcast receivers on the given context. One counts screen on and off
 * events; the other handles the two alarm actions that AlarmManager later delivers. Each counted
 * event either fires the listeners, once the count reaches the parameter counter, or re-arms an
 * alarm that clears the count after the parameter timeout. After firing, counting pauses until a
 * second alarm, set 2000 ms ahead, re-enables it; stop unregisters both receivers.
 */
package com.miverel.esafeme.loneworker.pti;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the detection of SOS using screen on/off events.
 */
public class ScreenSos {
	private static final String TAG = "ScreenSos";

	/**
	 * Define screen SOS detection parameters
	 */
	private ScreenSosParameters mParameters;

	/**
	 * Contexte.
	 */
	private Context mContext;

	/**
	 * Set by start and cleared by stop; start checks it so it never registers a second pair of
	 * receivers.
	 */
	private boolean mRunning = false;

	/**
	 * Non-null only between start and stop, so stop unregisters each receiver at most once;
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private ScreenOnOffReceiver screenOnOffReceiver;

	private AlarmReceiver alarmReceiver;

	/**
	 * Listeners
	 */
	private final List<IScreenSosListener> listeners = new ArrayList<IScreenSosListener>();

    /**
     * SOS events counter
     */
    private int cntScreenOnOff = 0;
    
    /**
     * While true, screen events are ignored and not counted. It is set after an SOS fires and
     * cleared by the disabled-timeout alarm or by start.
     */
    private boolean screensosIsDisabled = false;

    /**
	 * Accéder aux paramètres.
	 */
	public final ScreenSosParameters getParameters() {
		// Returns the live parameters object, not a copy, so setter calls on it are read by the
		// next screen event.
		synchronized(this) {
			return mParameters;
		}
	}
	
	
	/**
	 * Constructeur.
	 */
	public ScreenSos(Context context) {
    	// Starts with the parameter defaults, a counter of 4 and a timeout of 2000 ms; change them
    	// through getParameters.
    	mParameters = new ScreenSosParameters();
    	mContext = context;
	}
	
	 /**
     * Ajouter un listener.
     */
    public final void addListener(IScreenSosListener listener) {
        // Uses the list's own lock, which the receiver also holds while notifying, so another
        // thread cannot change the list mid-notification.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Supprimer un listener.
     */
    public final void removeListener(IScreenSosListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    
    public boolean start() {
        Log.i(TAG, "Start SOS by screen ON/OFF");
        // Already running: new receivers would replace the registered ones, which could then
        // never be unregistered.
        if (mRunning) return true;
		// Initialize SOS by screen off detection
        screensosIsDisabled = false;
        // Both on and off are counted, so switching the screen off and back on counts as two
        // events.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        
        screenOnOffReceiver = new ScreenOnOffReceiver();
        // Registered at run time on the given context, so its onReceive runs on that context's
        // main thread.
        mContext.registerReceiver(screenOnOffReceiver, filter);

		// Enregistrer le broadcast de l'alarme
	    IntentFilter filter2 = new IntentFilter("com.miverel.esafemepro.ALARM_SCREENSOS_TIMEOUT");
	    // These are the actions the screen receiver schedules through AlarmManager. Without this
	    // receiver the count would never be cleared, and counting would stay disabled after an
	    // SOS.
	    filter2.addAction("com.miverel.esafemepro.ALARM_SCREENSOS_DISABLED_TIMEOUT");
	    alarmReceiver = new AlarmReceiver();
	    mContext.registerReceiver(alarmReceiver, filter2);

            mRunning = true;
	    return true;
    }
	
	public boolean stop() {
        Log.i(TAG, "Stop SOS by screen ON/OFF");
		// Deregister for screen off
		if (screenOnOffReceiver != null) {
			mContext.unregisterReceiver(screenOnOffReceiver);
			screenOnOffReceiver = null;
		}

		if (alarmReceiver != null) {
		    mContext.unregisterReceiver(alarmReceiver);
		    alarmReceiver = null;
		}

        mRunning = false;
        return true;
    }

    public boolean isRunning() {
        return mRunning;
    }
	
	private class AlarmReceiver extends BroadcastReceiver {
		@Override   
		public void onReceive(Context context, Intent intent) {
			// Reset alarm: it fires only if no further screen event re-armed it within the
			// timeout, so events spaced further apart than the timeout never add up to an SOS.
			if (intent.getAction().equals("com.miverel.esafemepro.ALARM_SCREENSOS_TIMEOUT")) {
				cntScreenOnOff = 0;
			}
            else if (intent.getAction().equals("com.miverel.esafemepro.ALARM_SCREENSOS_DISABLED_TIMEOUT")) {
                // Ends the pause that follows a detected SOS.
                screensosIsDisabled = false;
            }
		}
	}
	    
	/**
     * SOS detection by screen ON, SCREEN OFF.
     */
	private class ScreenOnOffReceiver extends BroadcastReceiver {
		/**
		 * Handles on and off with identical logic. Example with defaults (counter 4, timeout 2000
		 * ms): off, on, off, on, each within 2 s of the last, reach 4 on the fourth event and
		 * fire. A gap over 2 s lets the reset alarm zero the count first.
		 */
		public void onReceive(Context context, Intent intent) {
			// The screen was turned on.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Events during the pause after an SOS are dropped, not saved toward the next one.
                if (screensosIsDisabled == true) {
                    return;
                }

                cntScreenOnOff++;
				if (cntScreenOnOff >= getParameters().getCounter()) {
                    // Zeroed before notifying, so the next series starts from nothing.
                    cntScreenOnOff = 0;
                    synchronized (listeners) {
                        final Iterator<IScreenSosListener> it = listeners.iterator();
                        while (it.hasNext()) {
                            final IScreenSosListener listener = it.next();

                            // Runs on the receiver's thread while the list lock is held. A
                            // listener must not add or remove listeners from here, as that would
                            // change the list during iteration.
                            listener.onScreenSosDetected();
                        }
                    }
					// Pauses counting until the alarm set below fires 2000 ms later; events in
					// between are ignored.
					screensosIsDisabled = true;
					// Same action and request code as any earlier alarm of this kind, so the
					// PendingIntent matches a pending one, which cancel removes before the new
					// deadline is set.
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.miverel.esafemepro.ALARM_SCREENSOS_DISABLED_TIMEOUT"), 0);
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					am.cancel(pi);
					  
					// RTC_WAKEUP uses wall-clock time and wakes the device if it is asleep.
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pi);
				}
				else {				
					// set an alarm to reset "cntScreenOnOff" after the timeout
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.miverel.esafemepro.ALARM_SCREENSOS_TIMEOUT"), 0);
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					am.cancel(pi);

					// Each counted event pushes the reset deadline to now plus the timeout, so the
					// count is cleared only after a full quiet period.
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getParameters().getTimeout(), pi);
                }
			}

			// The screen was turned off.
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Same handling as the screen-on branch.
                if (screensosIsDisabled == true) {
                    return;
                }

                cntScreenOnOff++;
				if (cntScreenOnOff >= getParameters().getCounter()) {
                    cntScreenOnOff = 0;
                    synchronized (listeners) {
                        final Iterator<IScreenSosListener> it = listeners.iterator();
                        while (it.hasNext()) {
                            final IScreenSosListener listener = it.next();

                            listener.onScreenSosDetected();
                        }
                    }
					screensosIsDisabled = true;
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.miverel.esafemepro.ALARM_SCREENSOS_DISABLED_TIMEOUT"), 0);
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					am.cancel(pi);
					  
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pi);
				}
				else {				
					// set an alarm to reset "cntScreenOnOff" after the timeout
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.miverel.esafemepro.ALARM_SCREENSOS_TIMEOUT"), 0);
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					am.cancel(pi);
					  
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getParameters().getTimeout(), pi);
				}
			}
		}
	}

	public interface IScreenSosListener {
        /**
         * Le SOS a été détectée.
         */
        void onScreenSosDetected();
    }
}
