/*
 * Shows a non-cancelable warning whose custom view is a single checkbox. When OK is pressed, the
 * checkbox state decides whether the flag is written through PreferencesManager, and then the
 * activity finishes. The activity has no layout besides the dialog.
 */
package com.miverel.esafeme.loneworker.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;

import com.miverel.esafeme.loneworker.R;
import com.miverel.esafeme.loneworker.models.PreferencesManager;

/**
 * Tells that the accelerometer is off while the screen is off. "Do not display again" is stored so
 * that PtiController no longer starts this popup.
 */
public class PopupScreenOffDisabledActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Final so the anonymous OK listener can read its state when the button is pressed; it is
        // placed under the message as the dialog's view.
        final CheckBox doNotDisplayAgain = new CheckBox(this);
        doNotDisplayAgain.setText(R.string.do_not_display_again);

        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.screen_off_disabled)
                .setView(doNotDisplayAgain)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // An unchecked box writes nothing, so OK never clears a flag that was set
                        // earlier; only true is ever stored here.
                        if (doNotDisplayAgain.isChecked())
                            PreferencesManager.setDoNotDisplayPopupScreenOffDisabled(getApplicationContext(), true);
                        // Ends the activity after the preference is written, so the popup cannot
                        // reappear from this instance.
                        finish();
                    }
                })
                .show();
    }
}
