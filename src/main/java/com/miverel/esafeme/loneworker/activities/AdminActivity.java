/*
 * Admin settings screen that loads the stored lone-worker parameters into switches and text
 * fields, lets the user edit them, and offers to save them when Back is pressed. onCreate binds to
 * MainService and fills each widget from LoneWorkerParameters, except the lock switch, which comes
 * from PreferencesManager. Saving parses each numeric field and passes all values to the parameter
 * setters. It then stores the lock flag and writes the parameters. If the write reports success
 * and the service is connected, it sends MainService a message. The Messenger set by the
 * ServiceConnection is the only state shared between the binding callbacks and the save path, and
 * onDestroy releases the binding.
 */
package com.miverel.esafeme.loneworker.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.miverel.esafeme.loneworker.R;
import com.miverel.esafeme.loneworker.models.LoneWorkerParameters;
import com.miverel.esafeme.loneworker.models.PreferencesManager;
import com.miverel.esafeme.loneworker.services.MainService;

public class AdminActivity extends AppCompatActivity {

    private static final String TAG = "AdminActivity";

    /**
     * Each widget field is assigned once in onCreate and read back only in the Yes handler, so the
     * values are carried between the two by the views themselves rather than by separate copies.
     */
    private EditText inputAcceleroSampling;
    private Switch switchAcceleroLog;
    private Switch switchFallAlgoEnable;
    private Switch switchFallFreeEnable;
    private Switch switchFallTiltEnable;
    private Switch switchImmobilityEnable;
    private EditText inputImmobilityTimeout;
    private EditText inputImmobilityScale;
    private Switch switchImmobilityPrealarmAckByMove;
    private Switch switchImmobilityEnableWhenCharging;
    private Switch switchIndoorBeaconEnable;
    private EditText inputRssiThreshold;
    private EditText inputRssiAverage;
    private Switch switchIndoorOutdoorDetectionEnable;
    private Switch switchIndoorOutdoorDetectionBeaconRelated;
    private EditText inputSatNumber;
    private EditText inputSnr;
    private Switch switchMedallionSosEnable;
    private Switch switchMedallionSosConnectionLossSos;
    private EditText inputMedallionSosAttemptsConnectionBeforeSos;
    private Switch switchSmartbandSosEnable;
    private Switch switchSmartbandSosConnectionLossSos;
    private EditText inputSmartbandSosThreshold;
    private EditText inputSmartbandSosAttemptsConnectionBeforeSos;
    /**
     * Unlike every other widget here, this switch is loaded from and saved to PreferencesManager,
     * not LoneWorkerParameters, so a failed parameter write does not stop it from being stored.
     */
    private Switch switchLockConfig;
    private Switch switchAlarmEnable;
    private Switch switchAlarmSosWithoutLoudspeaker;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; the save path
     * checks it before sending, so it may stay null for the whole life of the screen.
     */
    private Messenger mainService = null;
    /**
     * True from a successful bindService until onDestroy unbinds, whether or not the service has
     * connected: a binding that never connected, or whose service died, is still registered.
     */
    private boolean isBound = false;

    //Définition du ServiceConnection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once the binder is available. Setting isBound here has no effect
        // when bindService has already returned true.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "MainService is connected");
            isBound = true;
            mainService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "MainService is disconnected");
            // Called when the service process goes away; clearing mainService makes the save path
            // skip the notification instead of sending to a dead binder. The binding stays
            // registered, so isBound stays true for onDestroy.
            mainService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        // Flag 0 leaves out BIND_AUTO_CREATE, so this binding does not start MainService. It
        // connects only while the service is running by other means. If bindService returns false,
        // isBound stays false and onDestroy skips unbindService.
        isBound = bindService(new Intent(this, MainService.class), serviceConnection, 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Param\u00e8tres");

        switchLockConfig = (Switch) findViewById(R.id.switch_lock_config);
        inputAcceleroSampling = (EditText) findViewById(R.id.input_accelero_sampling);
        switchAcceleroLog = (Switch) findViewById(R.id.switch_accelero_log);
        switchFallAlgoEnable = (Switch) findViewById(R.id.switch_fall_algo_enable);
        switchFallFreeEnable = (Switch) findViewById(R.id.switch_fall_free_enable);
        switchFallTiltEnable = (Switch) findViewById(R.id.switch_fall_tilt_enable);
        switchImmobilityEnable = (Switch) findViewById(R.id.switch_immobility_enable);
        inputImmobilityTimeout = (EditText) findViewById(R.id.input_immobility_timeout);
        inputImmobilityScale = (EditText) findViewById(R.id.input_immobility_scale);
        switchImmobilityPrealarmAckByMove = (Switch) findViewById(R.id.switch_immobility_prealarm_ack_by_move);
        switchImmobilityEnableWhenCharging = (Switch) findViewById(R.id.switch_immobility_enable_when_charging);
        switchIndoorBeaconEnable= (Switch) findViewById(R.id.switch_indoor_beacon_enable);
        inputRssiThreshold = (EditText) findViewById(R.id.input_rssi_threshold);
        inputRssiAverage = (EditText) findViewById(R.id.input_rssi_average);
        switchIndoorOutdoorDetectionEnable = (Switch) findViewById(R.id.switch_indoor_outdoor_detection_enable);
        switchIndoorOutdoorDetectionBeaconRelated = (Switch) findViewById(R.id.switch_indoor_outdoor_detection_beacon_related);
        inputSatNumber = (EditText) findViewById(R.id.input_sat_number);
        inputSnr = (EditText) findViewById(R.id.input_snr);
        switchMedallionSosEnable = (Switch) findViewById(R.id.switch_medallion_sos_enable);
        switchMedallionSosConnectionLossSos = (Switch) findViewById(R.id.switch_medallion_sos_connection_loss_sos);
        inputMedallionSosAttemptsConnectionBeforeSos = (EditText) findViewById(R.id.input_medallion_sos_attempts_connection_before_sos);
        switchSmartbandSosEnable = (Switch) findViewById(R.id.switch_smartband_sos_enable);
        switchSmartbandSosConnectionLossSos = (Switch) findViewById(R.id.switch_smartband_sos_connection_loss_sos);
        inputSmartbandSosThreshold = (EditText) findViewById(R.id.input_smartband_sos_threshold);
        inputSmartbandSosAttemptsConnectionBeforeSos = (EditText) findViewById(R.id.input_smartband_sos_attempts_connection_before_sos);
        switchAlarmEnable = (Switch) findViewById(R.id.switch_alarm_enable);
        switchAlarmSosWithoutLoudspeaker = (Switch) findViewById(R.id.switch_alarm_sos_without_loudspeaker);

        // Each widget is filled from the stored values, and numbers are shown with String.valueOf.
        // Because of this, an untouched field whose stored int is -70 shows "-70", which
        // Integer.valueOf parses back to -70 when Yes is pressed.
        switchLockConfig.setChecked(PreferencesManager.getLockConfig(this));
        inputAcceleroSampling.setText(String.valueOf(LoneWorkerParameters.getInstance(this).getAcceleroSampling()));
        switchAcceleroLog.setChecked(LoneWorkerParameters.getInstance(this).getAcceleroLog());
        switchFallAlgoEnable.setChecked(LoneWorkerParameters.getInstance(this).getAlgoFallEnable());
        switchFallFreeEnable.setChecked(LoneWorkerParameters.getInstance(this).getFreeFallEnable());
        switchFallTiltEnable.setChecked(LoneWorkerParameters.getInstance(this).getTiltFallEnable());
        switchImmobilityEnable.setChecked(LoneWorkerParameters.getInstance(this).getImmobilityEnable());
        inputImmobilityTimeout.setText(String.valueOf(LoneWorkerParameters.getInstance(this).getImmobilityTimeout()));
        inputImmobilityScale.setText(String.valueOf(LoneWorkerParameters.getInstance(this).getImmobilityScale()));
        switchImmobilityPrealarmAckByMove.setChecked(LoneWorkerParameters.getInstance(this).getImmobilityPrealarmAckByMove());
        switchImmobilityEnableWhenCharging.setChecked(LoneWorkerParameters.getInstance(this).getImmobilityEnableWhenCharging());
        switchIndoorBeaconEnable.setChecked(LoneWorkerParameters.getInstance(this).getIndoorBeaconEnable());
        inputRssiThreshold.setText(String.valueOf(LoneWorkerParameters.getInstance(this).getIndoorRssiThreshold()));
        inputRssiAverage.setText(String.valueOf(LoneWorkerParameters.getInstance(this).getIndoorRssiAverage()));
        switchIndoorOutdoorDetectionEnable.setChecked(LoneWorkerParameters.getInstance(this).getLocationIndoorOutdoorDetectionEnable());
        switchIndoorOutdoorDetectionBeaconRelated.setChecked(LoneWorkerParameters.getInstance(this).getLocationIndoorOutdoorDetectionBeaconRelated());
        inputSatNumber.setText(String.valueOf(LoneWorkerParameters.getInstance(this).getLocationIndoorOutdoorDetectionSatNumber()));
        inputSnr.setText(String.valueOf(LoneWorkerParameters.getInstance(this).getLocationIndoorOutdoorDetectionSnr()));
        switchMedallionSosEnable.setChecked(LoneWorkerParameters.getInstance(this).getMedallionSosEnable());
        switchMedallionSosConnectionLossSos.setChecked(LoneWorkerParameters.getInstance(this).getMedallionSosConnectionLossSos());
        inputMedallionSosAttemptsConnectionBeforeSos.setText(String.valueOf(LoneWorkerParameters.getInstance(this).getMedallionSosAttemptsConnectionBeforeSos()));
        switchSmartbandSosEnable.setChecked(LoneWorkerParameters.getInstance(this).getSmartbandSosEnable());
        switchSmartbandSosConnectionLossSos.setChecked(LoneWorkerParameters.getInstance(this).getSmartbandSosConnectionLoss());
        inputSmartbandSosThreshold.setText(String.valueOf(LoneWorkerParameters.getInstance(this).getSmartbandSosThreshold()));
        inputSmartbandSosAttemptsConnectionBeforeSos.setText(String.valueOf(LoneWorkerParameters.getInstance(this).getSmartbandSosAttemptsConnectionBeforeSos()));
        switchAlarmEnable.setChecked(LoneWorkerParameters.getInstance(this).getAlarmEnable());
        switchAlarmSosWithoutLoudspeaker.setChecked(LoneWorkerParameters.getInstance(this).getAlarmSosWithoutLoudspeaker());
    }

    @Override
    protected void onDestroy() {
        // Unbinding after super.onDestroy is still valid here, because the activity context stays
        // usable until this method returns.
        super.onDestroy();

        // Unbinding is tied to isBound, which bindService set, so a binding that never connected
        // is released too.
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Replaces the default Back behaviour entirely; super.onBackPressed is never called, so the
     * activity ends only through one of the dialog's finish calls.
     */
    @Override
    public void onBackPressed() {
        // Back does not leave the screen directly; both buttons call finish (Yes only once every
        // number is valid), and dismissing the dialog without choosing keeps the activity open
        // with the edits still on screen.
        new AlertDialog.Builder(this)
                .setMessage("Voulez-vous mettre à jour les paramètres ?")
                .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    // No setter and no store call runs on this path, so every edit is discarded,
                    // including a change to the lock switch.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Every numeric field must hold an int when Yes is pressed: Integer.valueOf
                        // throws NumberFormatException on empty or non-numeric text. The setters
                        // already called are then undone by reading the stored file again,
                        // nothing is saved and the screen stays open.
                        try {
                            // The setters run in screen order, so a bad field part-way down leaves
                            // the earlier ones already applied. For example, with "abc" in the
                            // immobility timeout, the five setters before it have already taken
                            // their new values when Integer.valueOf throws. Integer.valueOf also
                            // rejects " 5" with a space, "2.5" and "3000000000", which is beyond
                            // int range, so each of these ends in the catch.
                            LoneWorkerParameters.getInstance(getApplicationContext()).setAcceleroSampling(Integer.valueOf(inputAcceleroSampling.getText().toString()));
                            LoneWorkerParameters.getInstance(getApplicationContext()).setAcceleroLog(switchAcceleroLog.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setAlgoFallEnable(switchFallAlgoEnable.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setFreeFallEnable(switchFallFreeEnable.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setTiltFallEnable(switchFallTiltEnable.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setImmobilityEnable(switchImmobilityEnable.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setImmobilityTimeout(Integer.valueOf(inputImmobilityTimeout.getText().toString()));
                            LoneWorkerParameters.getInstance(getApplicationContext()).setImmobilityScale(Integer.valueOf(inputImmobilityScale.getText().toString()));
                            LoneWorkerParameters.getInstance(getApplicationContext()).setImmobilityPrealarmAckByMove(switchImmobilityPrealarmAckByMove.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setImmobilityEnableWhenCharging(switchImmobilityEnableWhenCharging.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setIndoorBeaconEnable(switchIndoorBeaconEnable.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setIndoorRssiThreshold(Integer.valueOf(inputRssiThreshold.getText().toString()));
                            LoneWorkerParameters.getInstance(getApplicationContext()).setIndoorRssiAverage(Integer.valueOf(inputRssiAverage.getText().toString()));
                            LoneWorkerParameters.getInstance(getApplicationContext()).setLocationIndoorOutdoorDetectionEnable(switchIndoorOutdoorDetectionEnable.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setLocationIndoorOutdoorDetectionBeaconRelated(switchIndoorOutdoorDetectionBeaconRelated.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setLocationIndoorOutdoorDetectionSatNumber(Integer.valueOf(inputSatNumber.getText().toString()));
                            LoneWorkerParameters.getInstance(getApplicationContext()).setLocationIndoorOutdoorDetectionSnr(Integer.valueOf(inputSnr.getText().toString()));
                            LoneWorkerParameters.getInstance(getApplicationContext()).setMedallionSosEnable(switchMedallionSosEnable.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setMedallionSosConnectionLoss(switchMedallionSosConnectionLossSos.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setMedallionSosAttemptsConnectionBeforeSos(Integer.valueOf(inputMedallionSosAttemptsConnectionBeforeSos.getText().toString()));
                            LoneWorkerParameters.getInstance(getApplicationContext()).setSmartbandSosEnable(switchSmartbandSosEnable.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setSmartbandSosConnectionLoss(switchSmartbandSosConnectionLossSos.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setSmartbandSosThreshold(Integer.valueOf(inputSmartbandSosThreshold.getText().toString()));
                            LoneWorkerParameters.getInstance(getApplicationContext()).setSmartbandSosAttemptsConnectionBeforeSos(Integer.valueOf(inputSmartbandSosAttemptsConnectionBeforeSos.getText().toString()));
                            LoneWorkerParameters.getInstance(getApplicationContext()).setAlarmEnable(switchAlarmEnable.isChecked());
                            LoneWorkerParameters.getInstance(getApplicationContext()).setAlarmSosWithoutLoudspeaker(switchAlarmSosWithoutLoudspeaker.isChecked());
                        } catch (NumberFormatException e) {
                            // Reloads the parameters from storage through the application context,
                            // so the state held in memory matches what is saved again before the
                            // user retries.
                            LoneWorkerParameters.getInstance(getApplicationContext()).read(getApplicationContext());
                            // An AlertDialog button click dismisses the dialog, so after this
                            // toast the user is back on the form with the same text and can press
                            // Back again to retry.
                            Toast.makeText(AdminActivity.this, "Valeur incorrecte", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Stored only after all numeric fields have parsed, and before the
                        // parameter write, so it is saved even when write returns false.
                        PreferencesManager.setLockConfig(getApplicationContext(), switchLockConfig.isChecked());

                        // The write result decides only whether the service is notified; finish
                        // below runs in both cases.
                        if(LoneWorkerParameters.getInstance(getApplicationContext()).write(getApplicationContext())) {
                            try {
                                // Notify MainService that the parameters were updated
                                Message msg = Message.obtain(null, 3);
                                // mainService is null when the service was not running at bind
                                // time or its process has since gone. In that case the save still
                                // completes, but no message is sent.
                                if (mainService != null) {
                                    mainService.send(msg);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reached after any successful parse, whether or not the write or the
                        // message succeeded, so the user is not told when the write fails.
                        finish();
                    }
                })
                .create()
                .show();
    }
}
