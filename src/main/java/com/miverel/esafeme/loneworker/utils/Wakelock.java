/*
 * Keeps at most one PowerManager wake lock: acquire releases any lock still held, creates a new
 * one with the given level and flags, and holds it without timeout until release, which does
 * nothing when none is held.
 */
package com.miverel.esafeme.loneworker.utils;

import android.content.Context;
import android.os.PowerManager;

public class Wakelock
{
    private Context context;
    private PowerManager.WakeLock wakeLock;

    public Wakelock(final Context context)
    {
        this.context = context;
    }


    public void acquire(int levelAndFlag)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if ((wakeLock != null) && (wakeLock.isHeld() == true))
        {
            wakeLock.release();
        }

        wakeLock = powerManager.newWakeLock(levelAndFlag, "My Tag");
        wakeLock.acquire();
    }

    public void release()
    {
        if ((wakeLock != null) && (wakeLock.isHeld() == true))
        {
            wakeLock.release();
        }
    }

}
