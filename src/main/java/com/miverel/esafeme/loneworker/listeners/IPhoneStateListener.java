/*
 * Base telephony state listener that only stores the Context passed at construction and returns it
 * from getContext.
 */
package com.miverel.esafeme.loneworker.listeners;

import android.content.Context;
import android.telephony.PhoneStateListener;

public class IPhoneStateListener extends PhoneStateListener {

    private Context mContext;

    public IPhoneStateListener(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
