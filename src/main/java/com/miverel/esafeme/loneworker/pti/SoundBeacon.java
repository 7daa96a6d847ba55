/*
 * Process-wide sound alarm: start() sets the music stream to maximum volume, plays a resource on a
 * loop, posts an ongoing notification and shows a floating badge. The notification action and a
 * double tap on the badge both send MESSAGE_STOP_SOUND_BEACON. The inner receiver turns that
 * broadcast into stop(), which undoes each step. pause() and resume() only act on the player, and
 * only while running is true.
 */
package com.miverel.esafeme.loneworker.pti;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.miverel.esafeme.loneworker.R;
import com.miverel.esafeme.loneworker.models.FloatingBadge;

public class SoundBeacon {
    private static final String TAG = SoundBeacon.class.getSimpleName();

    private static final String MESSAGE_STOP_SOUND_BEACON = "com.miverel.esafeme.loneworker.STOP_SOUND_BEACON";

    /**
     * Single shared instance. The context from the first getInstance() call is kept, and contexts
     * passed to later calls are ignored.
     */
    private static SoundBeacon soundBeacon = null;

    private Context mContext;
    private SoundBeaconBroadcastReceiver mReceiver = null;
    private boolean running;

    private MediaPlayer mMediaPlayer = null;
    private FloatingBadge floatingBadge;

    private SoundBeacon(Context context) {
        this.mContext = context;
        this.running = false;
    }

    public static SoundBeacon getInstance(Context context) {
        if (soundBeacon == null) {
            soundBeacon = new SoundBeacon(context);
        }

        return soundBeacon;
    }

    public void start(int resourceId) {
        Log.i(TAG, "Start sound beacon");
        if(running) {
            return;
        }

        // A resourceId of 0 does nothing and leaves running false, so a later start() with a real
        // resource still proceeds.
        if (resourceId != 0) {
            // Set maximum volume in music stream
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    AudioManager.FLAG_PLAY_SOUND);

            // Play convenient sound
            mMediaPlayer = MediaPlayer.create(mContext, resourceId);
            // Looping keeps the sound playing until stop() or pause(); it never ends on its own.
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();

            // Ongoing notification with an action to stop the sound beacon
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setContentTitle(mContext.getResources().getString(R.string.app_name));
            builder.setContentText(mContext.getResources().getString(R.string.sound_beacon_enabled));
            builder.setSmallIcon(R.drawable.ic_status_sound);
            builder.setColor(ContextCompat.getColor(mContext, R.color.colorOrange));
            builder.setTicker(mContext.getResources().getString(R.string.sound_beacon_enabled));
            builder.setOngoing(true);
            // This broadcast has the action that the receiver registered below listens for, so
            // tapping the action ends the beacon.
            PendingIntent pendingIntentOk = PendingIntent.getBroadcast(mContext, 0, new Intent(MESSAGE_STOP_SOUND_BEACON), 0);
            builder.addAction(android.R.drawable.ic_lock_silent_mode,
                    mContext.getResources().getString(R.string.tap_to_stop),  pendingIntentOk);
            ((NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(5, builder.build());

            // Create floating badge, double tapping it stops the sound beacon
            Bitmap bm = ((BitmapDrawable)mContext.getResources().getDrawable(R.mipmap.ic_soundbeacon)).getBitmap();
            this.floatingBadge = new FloatingBadge.Builder(mContext, mContext.getResources().getString(R.string.sound_beacon_disabled), bm).x(300).y(500).height(120).width(120).build();
            floatingBadge.show();
            floatingBadge.setOnDoubleClickListener(MESSAGE_STOP_SOUND_BEACON);

            // Start receiver
            mReceiver = new SoundBeaconBroadcastReceiver();
            mContext.registerReceiver(mReceiver, new IntentFilter(MESSAGE_STOP_SOUND_BEACON));

            // running becomes true only after every part exists, so stop() has all of them to
            // release.
            running = true;
        }
    }

    /**
     * Each resource is checked for null before it is released, and a second call returns early
     * because running is already false.
     */
    public void stop() {
        Log.i(TAG, "Stop sound beacon");
        if(! running) {
            return;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Remove notification
        ((NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(5);

        // Remove floating badge
        if (floatingBadge != null) {
            floatingBadge.remove();
            floatingBadge = null;
        }

        //Stop receiver
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        running = false;
    }

    public void pause() {
        Log.i(TAG, "Pause sound beacon");
        if(! running) {
            return;
        }

        // The isPlaying() checks make pause and resume idempotent: calling either twice has the
        // same effect as calling it once.
        if((mMediaPlayer != null) && (mMediaPlayer.isPlaying())) {
            mMediaPlayer.pause();
        }
    }

    public void resume() {
        Log.i(TAG, "Resume sound beacon");
        if(! running) {
            return;
        }

        if((mMediaPlayer != null) && (! mMediaPlayer.isPlaying())) {
            mMediaPlayer.start();
        }
    }

    /**
     * Calling stop() from here also unregisters this receiver.
     */
    private class SoundBeaconBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MESSAGE_STOP_SOUND_BEACON)) {
                stop();
            }
        }
    }
}
