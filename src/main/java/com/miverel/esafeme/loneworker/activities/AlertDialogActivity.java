/*
 * Shows a dialog built from the launching intent's extras. The activity has no layout of its own,
 * so the dialog is its only content and the activity lasts as long as the dialog does.
 */
package com.miverel.esafeme.loneworker.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the "title" and "message" extras in a dialog; OK closes it.
 */
public class AlertDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable, so back or an outside tap cannot close the dialog and leave an empty
        // activity open; OK is the only way out.
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("title"))
                .setMessage(getIntent().getStringExtra("message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button has already dismissed the dialog; finish then ends
                        // the activity behind it.
                        finish();
                    }
                })
                .show();
    }
}
