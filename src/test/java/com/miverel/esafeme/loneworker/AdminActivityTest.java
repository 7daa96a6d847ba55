/*
 * Robolectric tests of AdminActivity's save-on-back flow, using helpers inherited from AppTest.
 * Each test switches immobility detection on, presses back and answers the update dialog. It then
 * checks whether the activity finishes, whether files/loneworker.xml changed, and whether the
 * settings in use changed. Valid input must be saved and restart protection with the new settings;
 * an invalid number or a declined dialog must leave the stored file as it was.
 */
package com.miverel.esafeme.loneworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Switch;

import com.miverel.esafeme.loneworker.activities.AdminActivity;
import com.miverel.esafeme.loneworker.models.LoneWorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest extends AppTest {

    /**
     * Shared first step: switching immobility on gives the form an edit, back brings up the
     * prompt, and the message text is checked. The caller then presses one of the dialog's
     * buttons.
     */
    private AlertDialog backWithImmobilitySwitchedOn(ActivityController<AdminActivity> controller) {
        AdminActivity activity = controller.get();
        ((Switch) activity.findViewById(R.id.switch_immobility_enable)).setChecked(true);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Voulez-vous mettre à jour les paramètres ?",
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** files/loneworker.xml as it is stored. */
    private String storedSettings() throws Exception {
        // Read as raw UTF-8 text so tests can compare the exact file content before and after.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "loneworker.xml").toPath()), "UTF-8");
    }

    @Test
    public void savedSettingsRestartProtection() throws Exception {
        settings("accelero/sampling", "20");
        startProtection();
        ActivityController<AdminActivity> controller = Robolectric.buildActivity(AdminActivity.class).setup();
        idle();
        // The stored sampling value 20 must appear in the form, showing that the screen loaded the
        // file.
        assertEquals("20", ((EditText) controller.get().findViewById(R.id.input_accelero_sampling)).getText().toString());

        backWithImmobilitySwitchedOn(controller).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(controller.get().isFinishing());
        String saved = storedSettings();
        // Whitespace is stripped so the check holds whatever indentation the XML writer uses; the
        // file content is the failure message.
        assertTrue(saved, saved.replaceAll("\\s", "").contains("<immobility><enable>1</enable>"));
        // MainService got 3 and restarted PTI with immobility detection: its alarm prealarms.
        broadcast("com.miverel.esafeme.loneworker.ALARM_IMMOBILITY");
        assertEquals(app.getString(R.string.immobility_detected), overlayTitle());
    }

    @Test
    public void aFieldWithoutANumberStoresNothing() throws Exception {
        settings();
        String before = storedSettings();
        ActivityController<AdminActivity> controller = Robolectric.buildActivity(AdminActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.input_smartband_sos_threshold)).setText("");

        backWithImmobilitySwitchedOn(controller).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The screen stays open with the edits; neither the file nor the settings in use change.
        assertFalse(controller.get().isFinishing());
        assertEquals("Valeur incorrecte", ShadowToast.getTextOfLatestToast());
        assertEquals(before, storedSettings());
        // Immobility is still off in the live parameters, so the switch edit was applied nowhere.
        assertFalse(LoneWorkerParameters.getInstance(app).getImmobilityEnable());
    }

    @Test
    public void declinedSettingsAreNotStored() throws Exception {
        settings();
        String before = storedSettings();
        ActivityController<AdminActivity> controller = Robolectric.buildActivity(AdminActivity.class).setup();

        // The negative answer still closes the screen but must leave the file byte for byte as it
        // was.
        backWithImmobilitySwitchedOn(controller).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(controller.get().isFinishing());
        assertEquals(before, storedSettings());
    }
}
