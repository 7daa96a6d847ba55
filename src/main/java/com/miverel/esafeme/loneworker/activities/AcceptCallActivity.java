package com.miverel.esafeme.loneworker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Answers the ringing call on devices below API 26, where TelecomManager.acceptRingingCall does
 * not exist: a headset hook press and release is sent as media button broadcasts.
 */
public class AcceptCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendHeadsetHook(KeyEvent.ACTION_DOWN);
        sendHeadsetHook(KeyEvent.ACTION_UP);
        finish();
    }

    private void sendHeadsetHook(int action) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
        sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
    }
}
