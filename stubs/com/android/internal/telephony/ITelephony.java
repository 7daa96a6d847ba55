/*
 * Stand-in for the phone's hidden telephony interface, of which PtiController.rejectCall calls
 * endCall() through TelephonyManager.getITelephony() on phones up to Android 8. The SDK the app
 * compiles against no longer declares endCall(); only that member is given here.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
