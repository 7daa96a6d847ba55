package com.miverel.esafeme.loneworker.models;

import android.content.Context;

import com.miverel.esafeme.loneworker.utils.JDOMParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom2.JDOMException;

/**
 * Holds the lone worker settings parsed from loneworker.xml in the app's private files directory,
 * as one shared instance. Getters read the in-memory XML tree. Setters only change that tree, so a
 * change survives a restart only after write(Context) succeeds.
 */
public class LoneWorkerParameters extends JDOMParser {

    /**
     * Name relative to the app's private files directory. read and write both use it, so changing
     * it means a file saved under the old name is no longer read back.
     */
    private static final String FILENAME = "loneworker.xml";

    /**
     * Shared instance, created lazily under the class lock in getInstance.
     */
    private static LoneWorkerParameters lwParameters = null;

    /**
     * Private so that getInstance stays the only way to obtain an instance.
     */
    private LoneWorkerParameters() {
    }

    /**
     * Synchronized so that two threads calling it first cannot each build and read a separate
     * instance. The file is read only on the first call. Later calls return the same object
     * without re-reading, so a newer file on disk is seen only after an explicit read(Context).
     */
    static public synchronized LoneWorkerParameters getInstance(Context context) {
        if (lwParameters == null) {
            // The field is assigned before read runs, but both happen under the lock. Other
            // callers of getInstance wait until reading has finished and never see a half-loaded
            // instance.
            lwParameters = new LoneWorkerParameters();
            // The result of read is ignored. When the file is missing or cannot be parsed, the
            // instance is still stored and returned, and later getInstance calls do not try to
            // read it again.
            lwParameters.read(context);
        }

        return lwParameters;
    }

    /**
     * Loads loneworker.xml into this instance. Returns false when the file cannot be opened or
     * cannot be parsed; openFileInput throws FileNotFoundException when the file does not exist.
     * The error is only printed, never rethrown.
     */
    public boolean read(Context context) {
        try (FileInputStream is = context.openFileInput(FILENAME)) {
            super.read(is);
            return true;
        } catch (IOException | JDOMException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the current tree over loneworker.xml. Returns false without touching the file when no
     * document is loaded. Also returns false when opening or writing fails.
     */
    public boolean write(Context context) {
        // This check keeps an instance with no document from opening the file. Opening in
        // MODE_PRIVATE would empty the file on disk.
        if (getRootElement() == null)
            return false;

        // MODE_PRIVATE replaces any existing content and keeps the file private to this app.
        try (FileOutputStream os = context.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            super.write(os);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    //<admin>0</admin>
    public boolean getAdmin() {
        // A missing document reads as false here instead of failing.
        if (getRootElement() == null)
            return false;

        // Booleans are stored as 1 or 0 in the XML, as in the sample above. false is the fallback
        // passed for this value.
        return (getValueBoolean(getRootElement().getChild("admin"), false));
    }

    //<enableText></enableText>
    public String getEnableText() {
        // Requires a loaded document, because getChild is called on the root directly. A null root
        // throws NullPointerException, and so do the other unguarded getters in this class.
        return (getValueString(getRootElement().getChild("enableText"), ""));
    }

    //<disableText></disableText>
    public String getDisableText() {
        return (getValueString(getRootElement().getChild("disableText"), ""));
    }

    // <buttonStopEnable>1</buttonStopEnable>
    public boolean getButtonStopEnable() {
        // The fallback here is true, unlike admin just above.
        return (getValueBoolean(getRootElement().getChild("buttonStopEnable"), true));
    }

    //<prealarm>
    //  <duration>30</duration>
    public int getPrealarmDuration() {
        // Timer for a Pre-Alarm unless cancelled.
        return (getValueInt(getRootElement().getChild("prealarm").getChild("duration"), 30));
    }

    // <sound>0</sound>
    // 0:standard sound
    // 1:Authorized sound
    public int getPrealarmSound() {
        // Requires the prealarm element. JDOM's getChild returns null for an absent element, so a
        // missing prealarm makes the chained call throw NullPointerException. The same
        // precondition holds for every unguarded getter below, each for its own section and
        // sub-section.
        return (getValueInt(getRootElement().getChild("prealarm").getChild("sound"), 0));
    }

    //  <vibrator>1</vibrator>
    public boolean getPrealarmVibrator() {
        // Enables the vibrator in case of pre-alarm.
        return (getValueBoolean(getRootElement().getChild("prealarm").getChild("vibrator"), true));
    }

    //  <flash>1</flash>
    public boolean getPrealarmFlash() {
        // Light the heated lamp during a pre-alarm.
        return (getValueBoolean(getRootElement().getChild("prealarm").getChild("flash"), true));
    }

    //  <volumeMax>1</volumeMax>
    public boolean getPrealarmVolumeMax() {
        // Put the loudspeaker volume to max during a pre-alarm.
        return (getValueBoolean(getRootElement().getChild("prealarm").getChild("volumeMax"), true));
    }

    //  <pinCode></pinCode>
    public String getPrealarmPinCode() {
        // Pin code to cancel the alarm (empty to disable the feature).
        return (getValueString(getRootElement().getChild("prealarm").getChild("pinCode"), ""));
    }

    //<sos>
    //  <alarmText>"Envoi de l'alarme S O S"</alarmText>
    public String getSosAlarmText() {
        // Message sent remotely during an S O S.
        return (getValueString(getRootElement().getChild("sos").getChild("alarmText"), "Envoi de l'alarme S O S"));
    }

    //  <button>
    //    <enable>0</enable>
    public boolean getButtonSosEnable() {
        // Enables the button S O S.
        return (getValueBoolean(getRootElement().getChild("sos").getChild("button").getChild("enable"), false));
    }

    //    <pressDuration>2</pressDuration>
    public int getButtonSosPressDuration() {
        // Number of seconds keeping the button down to send an S O S.
        return (getValueInt(getRootElement().getChild("sos").getChild("button").getChild("pressDuration"), 2));
    }

    //    <vibrator>1</vibrator>
    public boolean getButtonSosVibrator() {
        // Enables the vibrator when maintaining the button S O S.
        return (getValueBoolean(getRootElement().getChild("sos").getChild("button").getChild("vibrator"), true));
    }
    //  </button>

    //  <screen>
    //    <enable>1</enable>
    public boolean getScreenSosEnable() {
        // Enables the ON / OFF sequences of the screen to send an S O S.
        return (getValueBoolean(getRootElement().getChild("sos").getChild("screen").getChild("enable"), true));
    }

    //    <counter>4</counter>  
    public int getScreenSosCounter() {
        // Number of successive ON / OFF pairs of the screen (2 to 15).
        return (getValueInt(getRootElement().getChild("sos").getChild("screen").getChild("counter"), 4));
    }

    //    <timeout>2000</timeout>
    public int getScreenSosTimeout() {
        // Maximum duration in milliseconds to validate the sequence (ms). 
        return (getValueInt(getRootElement().getChild("sos").getChild("screen").getChild("timeout"), 2000));
    }

    //    <vibrator>1</vibrator>
    public boolean getScreenSosVibrator() {
        // Enables the vibrator during the sequence.
        return (getValueBoolean(getRootElement().getChild("sos").getChild("screen").getChild("vibrator"), true));
    }
    //  </screen>

    //  <shake>
    //    <enable>1</enable>
    public boolean getShakeSosEnable() {
        // Enables the Shake to Emergency function.
        return (getValueBoolean(getRootElement().getChild("sos").getChild("shake").getChild("enable"), true));
    }

    //    <threshold>15</threshold>
    public int getShakeSosThreshold() {
        // Minimum acceleration of smartphone for the shake to be detected (accelerometer units)
        return (getValueInt(getRootElement().getChild("sos").getChild("shake").getChild("threshold"), 15));
    }

    //    <timeout>1000</timeout>
    public int getShakeSosTimeout() {
        // Maximum duration in milliseconds between two successive shakes to validate the set (ms).
        return (getValueInt(getRootElement().getChild("sos").getChild("shake").getChild("timeout"), 1000));
    }

    //    <duration>500</duration>
    public int getShakeSosDuration() {
        // Maximum duration in milliseconds to register a single shake (ms).
        return (getValueInt(getRootElement().getChild("sos").getChild("shake").getChild("duration"), 500));
    }

    //    <counter>3</counter>
    public int getShakeSosCounter() {
        // Number of successive shakes (2 to 6).
        return (getValueInt(getRootElement().getChild("sos").getChild("shake").getChild("counter"), 3));
    }
    //  </shake>

    //  <medallion>
    //    <enable>0</enable>
    public boolean getMedallionSosEnable() {
        // Enables a S O S configuration controlled by BLE technology for smartphone.
        return (getValueBoolean(getRootElement().getChild("sos").getChild("medallion").getChild("enable"), false));
    }

    /**
     * Changes only the in-memory tree; call write(Context) to persist. Does nothing when the root,
     * sos or medallion element is missing, so this cannot add the setting to a file that lacks the
     * section.
     */
    public void setMedallionSosEnable(boolean enable) {
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("medallion") == null))
            return;

        setValueBoolean(getRootElement().getChild("sos").getChild("medallion").getChild("enable"), enable);
    }

    //    <connectionLossSos>1</connectionLossSos>
    public boolean getMedallionSosConnectionLossSos() {
        // Enables the B L E connection loss to create a S O S.
        return (getValueBoolean(getRootElement().getChild("sos").getChild("medallion").getChild("connectionLossSos"), true));
    }

    /**
     * Same silent no-op rule as setMedallionSosEnable when sos or medallion is absent.
     */
    public void setMedallionSosConnectionLoss(boolean enable) {
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("medallion") == null))
            return;

        setValueBoolean(getRootElement().getChild("sos").getChild("medallion").getChild("connectionLossSos"), enable);
    }

    //    <attemptsConnectionBeforeSos>5</attemptsConnectionBeforeSos>
    public int getMedallionSosAttemptsConnectionBeforeSos() {
        // The early return uses the same 5 as the fallback below, so a missing section and a
        // missing value read alike. Change both together.
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("medallion") == null))
            return 5; // default value

        return (getValueInt(getRootElement().getChild("sos").getChild("medallion").getChild("attemptsConnectionBeforeSos"), 5));
    }

    /**
     * No range check; any integer is stored as given.
     */
    public void setMedallionSosAttemptsConnectionBeforeSos(int attemptsConnectionBeforeSos) {
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("medallion") == null))
            return;

        setValueInt(getRootElement().getChild("sos").getChild("medallion").getChild("attemptsConnectionBeforeSos"), attemptsConnectionBeforeSos);
    }

    //    <counter>3</counter>
    public int getMedallionSosCounter() {
        // Number of the same two commands after which the set is detected as an S O S command
        // sent by the medallion.
        return (getValueInt(getRootElement().getChild("sos").getChild("medallion").getChild("counter"), 3));
    }

    //    <remoteAckSos>1</remoteAckSos>
    public boolean getMedallionSosRemoteAckSos() {
        // Indicates whether the bit 3 of the parameter mErrorParamNFByte 4 of an Echo provoques
        // an S O S in case of lone worker command requires to the medallion (L W message type 3)
        // or uplink message (when the Emergency Lock is active).
        return (getValueBoolean(getRootElement().getChild("sos").getChild("medallion").getChild("remoteAckSos"), true));
    }
    //  </medallion>

    //  <smartband>
    //    <enable>0</enable>
    public boolean getSmartbandSosEnable() {
        // Enables a S O S configuration controlled by Smart Band.
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("smartband") == null))
            return false;

        // A file without a smartband section reads as disabled, through the guard above.
        return (getValueBoolean(getRootElement().getChild("sos").getChild("smartband").getChild("enable"), false));
    }

    public void setSmartbandSosEnable(boolean enable) {
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("smartband") == null))
            return;

        setValueBoolean(getRootElement().getChild("sos").getChild("smartband").getChild("enable"), enable);
    }

    //    <connectionLossSos>1</connectionLossSos>
    public boolean getSmartbandSosConnectionLoss() {
        // Creates an S O S with connection loss of Smart Band.
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("smartband") == null))
            return true;

        // The fallback is true, as in the early return above. A file without a smartband section
        // therefore still reports connection loss as enabled.
        return (getValueBoolean(getRootElement().getChild("sos").getChild("smartband").getChild("connectionLossSos"), true));
    }

    public void setSmartbandSosConnectionLoss(boolean enable) {
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("smartband") == null))
            return;

        setValueBoolean(getRootElement().getChild("sos").getChild("smartband").getChild("connectionLossSos"), enable);
    }

    //    <threshold>100</threshold>
    public int getSmartbandSosThreshold() {
        // The early return and the fallback both use 100. Keep them equal so that a missing
        // section and a missing value behave the same.
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("smartband") == null))
            return 100;

        return (getValueInt(getRootElement().getChild("sos").getChild("smartband").getChild("threshold"), 100));
    }

    /**
     * Silently ignored when the smartband section is absent. Otherwise only the in-memory tree
     * changes until write(Context).
     */
    public void setSmartbandSosThreshold(int threshold) {
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("smartband") == null))
            return;

        setValueInt(getRootElement().getChild("sos").getChild("smartband").getChild("threshold"), threshold);
    }

    //    <attemptsConnectionBeforeSos>5</attemptsConnectionBeforeSos>
    public int getSmartbandSosAttemptsConnectionBeforeSos() {
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("smartband") == null))
            return 5;

        return (getValueInt(getRootElement().getChild("sos").getChild("smartband").getChild("attemptsConnectionBeforeSos"), 5));
    }

    public void setSmartbandSosAttemptsConnectionBeforeSos(int attemptsConnectionBeforeSos) {
        if ((getRootElement() == null) || (getRootElement().getChild("sos") == null) || (getRootElement().getChild("sos").getChild("smartband") == null))
            return;

        setValueInt(getRootElement().getChild("sos").getChild("smartband").getChild("attemptsConnectionBeforeSos"), attemptsConnectionBeforeSos);
    }
    //  </smartband>
    //</sos>

    //<fall>
    //  <alarmText>"Envoi de l'alarme de chute"</alarmText>
    public String getFallAlarmText() {
        // Texte de l'alarme de chute.
        return (getValueString(getRootElement().getChild("fall").getChild("alarmText"), "Envoi de l'alarme de chute"));
    }

    //  <algo>
    //    <enable>1</enable>
    public boolean getAlgoFallEnable() {
        // Enables a fall detection using the proprietary algorithm.
        return (getValueBoolean(getRootElement().getChild("fall").getChild("algo").getChild("enable"), true));
    }

    /**
     * Unlike the guarded setters, this one requires the root, fall and algo elements to exist. If
     * one is missing it throws NullPointerException instead of doing nothing.
     */
    public void setAlgoFallEnable(boolean enable) {
        setValueBoolean(getRootElement().getChild("fall").getChild("algo").getChild("enable"), enable);
    }

    //    <scale>5</scale>
    public int getAlgoFallScale() {
        // Sensitivity of fall detection (medium recommended) : 0=very low to 9=very high
        return (getValueInt(getRootElement().getChild("fall").getChild("algo").getChild("scale"), 5));
    }
    //  </algo>

    //  <free>
    //    <enable>0</enable>
    public boolean getFreeFallEnable() {
        // The detection of a free fall is equivalent to a fall immobility, requires few resources in
        // terms of electrical consumption.
        return (getValueBoolean(getRootElement().getChild("fall").getChild("free").getChild("enable"), false));
    }

    /**
     * Same precondition as setAlgoFallEnable, with the free element under fall.
     */
    public void setFreeFallEnable(boolean enable) {
        setValueBoolean(getRootElement().getChild("fall").getChild("free").getChild("enable"), enable);
    }

    //    <energyThreshold>3</energyThreshold>
    public int getFreeFallEnergyThreshold() {
        // Energy threshold below which it detects a free fall (in units accelerometer to the power
        // of two).
        return (getValueInt(getRootElement().getChild("fall").getChild("free").getChild("energyThreshold"), 3));
    }

    //    <duration>250</duration>
    public int getFreeFallDuration() {
        // Minimum duration of a free fall to be reported in ms.
        return (getValueInt(getRootElement().getChild("fall").getChild("free").getChild("duration"), 250));
    }
    //  </free>

    //  <tilt>
    //    <enable>0</enable>
    public boolean getTiltFallEnable() {
        // The detection of a fall by tilt, can be useful with smoothing time of the angle of inclination
        // of the phone.
        return (getValueBoolean(getRootElement().getChild("fall").getChild("tilt").getChild("enable"), false));
    }

    /**
     * Same precondition as setAlgoFallEnable, with the tilt element under fall.
     */
    public void setTiltFallEnable(boolean enable) {
        setValueBoolean(getRootElement().getChild("fall").getChild("tilt").getChild("enable"), enable);
    }

    //    <threshold>45</threshold>
    public int getTiltFallThreshold() {
        // Angle of inclination in degrees of the smartphone from which it considers a fall for alert
        // your system.
        return (getValueInt(getRootElement().getChild("fall").getChild("tilt").getChild("threshold"), 45));
    }

    //    <duration>30</duration>
    public int getTiltFallDuration() {
        // Minimum duration the time tilt (duration> angle means a laying position) to consider a fall in s.
        return (getValueInt(getRootElement().getChild("fall").getChild("tilt").getChild("duration"), 30));
    }
    //  </tilt>
    //</fall>

    //<immobility>
    //  <enable>0</enable>
    public boolean getImmobilityEnable() {
        // A missing root or immobility section reads as disabled.
        if ((getRootElement() == null) || (getRootElement().getChild("immobility") == null))
            return false;

        return (getValueBoolean(getRootElement().getChild("immobility").getChild("enable"), false));
    }

    /**
     * Changes only the in-memory tree. Does nothing when the immobility section is absent.
     */
    public void setImmobilityEnable(boolean enable) {
        if ((getRootElement() == null) || (getRootElement().getChild("immobility") == null))
            return;

        setValueBoolean(getRootElement().getChild("immobility").getChild("enable"), enable);
    }

    //  <timeout>30</timeout>
    public int getImmobilityTimeout() {
        // Delay of immobility in minutes
        if ((getRootElement() == null) || (getRootElement().getChild("immobility") == null))
            return 30;

        // The unit is minutes per the note above, so the default 30 is half an hour, or 1800
        // seconds.
        return (getValueInt(getRootElement().getChild("immobility").getChild("timeout"), 30));
    }

    /**
     * The value is stored as given, in the same unit the getter reads, with no range check.
     */
    public void setImmobilityTimeout(int duration) {
        if ((getRootElement() == null) || (getRootElement().getChild("immobility") == null))
            return;

        setValueInt(getRootElement().getChild("immobility").getChild("timeout"), duration);
    }

    //  <prealarmAckByMove>1</prealarmAckByMove>
    public boolean getImmobilityPrealarmAckByMove() {
        // Allows that the movement of the user to cancel an pre-alarm. Note that this mechanism,
        // if enabled, supersede any "pin code"
        if ((getRootElement() == null) || (getRootElement().getChild("immobility") == null))
            return true;

        // A missing section reads as true, the same as the fallback. Acknowledgement by movement
        // therefore stays on unless the file sets it to 0.
        return (getValueBoolean(getRootElement().getChild("immobility").getChild("prealarmAckByMove"), true));
    }

    public void setImmobilityPrealarmAckByMove(boolean enable) {
        if ((getRootElement() == null) || (getRootElement().getChild("immobility") == null))
            return;

        setValueBoolean(getRootElement().getChild("immobility").getChild("prealarmAckByMove"), enable);
    }

    //  <enableWhenCharging>0</enableWhenCharging>
    public boolean getImmobilityEnableWhenCharging() {
        // Allows detection of the "immobility" when the external power is connected.
        if ((getRootElement() == null) || (getRootElement().getChild("immobility") == null))
            return false;

        return (getValueBoolean(getRootElement().getChild("immobility").getChild("enableWhenCharging"), false));
    }

    public void setImmobilityEnableWhenCharging(boolean enable) {
        if ((getRootElement() == null) || (getRootElement().getChild("immobility") == null))
            return;

        setValueBoolean(getRootElement().getChild("immobility").getChild("enableWhenCharging"), enable);
    }

    //  <alarmText>"Envoi de l'alarme d'immobilité"</alarmText>
    public String getImmobilityAlarmText() {
// Texte de l'alarme d'immobilité.
        return (getValueString(getRootElement().getChild("immobility").getChild("alarmText"), "Envoi de l'alarme d'immobilit\ufffd"));
    }

    //  <scale>2</scale>
    public int getImmobilityScale() {
        // Immobility sensibility. The value 2 is recommended.
        if ((getRootElement() == null) || (getRootElement().getChild("immobility") == null))
            return 2;

        // Returns the stored value unchanged. The recommended 2 is only the fallback; no range is
        // enforced here.
        return (getValueInt(getRootElement().getChild("immobility").getChild("scale"), 2));
    }

    /**
     * The parameter is named threshold but is written to the scale element.
     */
    public void setImmobilityScale(int scale) {
        if ((getRootElement() == null) || (getRootElement().getChild("immobility") == null))
            return;

        setValueInt(getRootElement().getChild("immobility").getChild("scale"), scale);
    }
    //</immobility>

    //<geofence>
    //  <enable>0</enable>
    public boolean getGeofenceEnable() {
        // Enables the geo-fencing.
        return (getValueBoolean(getRootElement().getChild("geofence").getChild("enable"), false));
    }

    //  <undefArea>10</undefArea>
    public int getGeofenceUndefArea() {
        // Indicates which area is held as undefined area (most often, this will correspond to
        // the one where the user performs its daily tasks).
        return (getValueInt(getRootElement().getChild("geofence").getChild("undefArea"), 10));
    }

    //  <area1>1,0,0,0</area1>
    public String getGeofenceArea1() {
        // Definition of the zone 1 (Definition of a zone: type (0 to 4), latitude, longitude, radius
        // in meters (0 for rectangular or polar type)
        return (getValueString(getRootElement().getChild("geofence").getChild("area1"), "1,0,0,0"));
    }

    //  <area2>1,0,0,0</area2>
    public String getGeofenceArea2() {
        // Definition of zone 2 : see zone 1.
        return (getValueString(getRootElement().getChild("geofence").getChild("area2"), "1,0,0,0"));
    }

    //  <area3>1,0,0,0</area3>
    public String getGeofenceArea3() {
        // Definition of zone 3 : see zone 1.
        return (getValueString(getRootElement().getChild("geofence").getChild("area3"), "1,0,0,0"));
    }

    //  <area4>1,0,0,0</area4>
    public String getGeofenceArea4() {
        // Definition of zone 4 : see zone 1.
        return (getValueString(getRootElement().getChild("geofence").getChild("area4"), "1,0,0,0"));
    }

    //  <area5>1,0,0,0</area5>
    public String getGeofenceArea5() {
        // Definition of zone 5 : see zone 1.
        return (getValueString(getRootElement().getChild("geofence").getChild("area5"), "1,0,0,0"));
    }

    //  <satelliteMin>0</satelliteMin>
    // Minimum number of satellites in view for the position to be considered valid.
    public int getGeofenceSatelliteMin() {
        // The fallback 0 sets no minimum, so any satellite count meets it.
        return (getValueInt(getRootElement().getChild("geofence").getChild("satelliteMin"), 0));
    }

    //  <alarmText>"Envoi de l'alarme d'entrée de zone"</alarmText>
    public String getGeofenceAlarmText() {
        // Message sent in case of input zone.
        return (getValueString(getRootElement().getChild("geofence").getChild("alarmText"), "Envoi de l'alarme d'entr\ufffde de zone"));
    }

    //  <alarmTextOut>"Envoi de l'alarme de sortie de zone"</alarmTextOut>
    public String getGeofenceAlarmTextOut() {
        // Message sent in case of output of zone. If this parameter is missing, it indicates that
        // the message is the same as the entry zone.
        return (getValueString(getRootElement().getChild("geofence").getChild("alarmTextOut"), "Envoi de l'alarme de sortie de zone"));
    }
    //</geofence>

    //<indoor>
    //  <scanInterval>0</scanInterval>
    public int getIndoorScanInterval() {
        // Interval in seconds between scans (only Android).
        if ((getRootElement() == null) || (getRootElement().getChild("indoor") == null))
            return 0;

        // 0 is returned both when the indoor section is missing and when the value is missing.
        return (getValueInt(getRootElement().getChild("indoor").getChild("scanInterval"), 0));
    }

    //  <filters></filters>
    public String getIndoorFilters() {
        // Dongle name to filter (only Android)
        if ((getRootElement() == null) || (getRootElement().getChild("indoor") == null))
            return "";

        return (getValueString(getRootElement().getChild("indoor").getChild("filters"), ""));
    }

    //  <beacon>
    //    <enable>0</enable>
    public boolean getIndoorBeaconEnable() {
        // Enables indoor tracking through the beacon.
        if ((getRootElement() == null) || (getRootElement().getChild("indoor") == null) || (getRootElement().getChild("indoor").getChild("beacon") == null))
            return false;

        // The beacon level is checked too. A file with indoor but no beacon reads as disabled
        // instead of throwing.
        return (getValueBoolean(getRootElement().getChild("indoor").getChild("beacon").getChild("enable"), false));
    }

    /**
     * No-op unless root, indoor and beacon all exist.
     */
    public void setIndoorBeaconEnable(boolean enable) {
        if ((getRootElement() == null) || (getRootElement().getChild("indoor") == null) || (getRootElement().getChild("indoor").getChild("beacon") == null))
            return;

        setValueBoolean(getRootElement().getChild("indoor").getChild("beacon").getChild("enable"), enable);
    }

    //    <rssiThreshold>0</rssiThreshold>
    public int getIndoorRssiThreshold() {
        // Threshold for the detection of a beacon (in dBm, ranged between 0 and -127, 0 = no beacon)
        if ((getRootElement() == null) || (getRootElement().getChild("indoor") == null) || (getRootElement().getChild("indoor").getChild("beacon") == null))
            return 0;

        // The range in the note is not enforced; any stored integer is returned. The 0 fallback
        // matches the note's meaning of no beacon.
        return (getValueInt(getRootElement().getChild("indoor").getChild("beacon").getChild("rssiThreshold"), 0));
    }

    public void setIndoorRssiThreshold(int threshold) {
        if ((getRootElement() == null) || (getRootElement().getChild("indoor") == null) || (getRootElement().getChild("indoor").getChild("beacon") == null))
            return;

        setValueInt(getRootElement().getChild("indoor").getChild("beacon").getChild("rssiThreshold"), threshold);
    }

    //    <rssiAverage>5</rssiAverage>
    public int getIndoorRssiAverage() {
        // Averaging coefficient for the rssiThreshold parameter (from 1 to 20).
        if ((getRootElement() == null) || (getRootElement().getChild("indoor") == null) || (getRootElement().getChild("indoor").getChild("beacon") == null))
            return 5;

        // The documented range of 1 to 20 is not checked here. Callers get whatever integer is
        // stored.
        return (getValueInt(getRootElement().getChild("indoor").getChild("beacon").getChild("rssiAverage"), 5));
    }

    /**
     * Stored as given. A value outside 1 to 20 is kept and read back unchanged.
     */
    public void setIndoorRssiAverage(int average) {
        if ((getRootElement() == null) || (getRootElement().getChild("indoor") == null) || (getRootElement().getChild("indoor").getChild("beacon") == null))
            return;

        setValueInt(getRootElement().getChild("indoor").getChild("beacon").getChild("rssiAverage"), average);
    }
    //  </beacon>
    //</indoor>

    //<location>
    //  <enable>0</enable>
    public boolean getLocationEnable() {
        // Enables the GPS Location
        return (getValueBoolean(getRootElement().getChild("location").getChild("enable"), false));
    }

    //  <timeInterval>600</timeInterval>
    public int getLocationTimeInterval() {
        // Time interval for regular sending of information on GPS position.
        return (getValueInt(getRootElement().getChild("location").getChild("timeInterval"), 600));
    }

    //  <distanceInterval>0</distanceInterval>
    public int getLocationDistanceInterval() {
        // Distance interval for regular sending of information on GPS position.
        return (getValueInt(getRootElement().getChild("location").getChild("distanceInterval"), 0));
    }

    //  <indoorOutdoorDetection>
    //    <enable>0</enable>
    public boolean getLocationIndoorOutdoorDetectionEnable() {
        // Every getter and setter in the indoorOutdoorDetection group checks each level. Any
        // missing level reads as the same default that the fallback uses.
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorDetection") == null))
            return false;

        return (getValueBoolean(getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("enable"), false));
    }

    public void setLocationIndoorOutdoorDetectionEnable(boolean enable) {
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorDetection") == null))
            return;

        setValueBoolean(getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("enable"), enable);
    }

    //    <beaconRelated>0</beaconRelated>
    public boolean getLocationIndoorOutdoorDetectionBeaconRelated() {
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorDetection") == null))
            return false;

        return (getValueBoolean(getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("beaconRelated"), false));
    }

    public void setLocationIndoorOutdoorDetectionBeaconRelated(boolean beaconRelated) {
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorDetection") == null))
            return;

        setValueBoolean(getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("beaconRelated"), beaconRelated);
    }

    //    <satNumber>4</satNumber>
    public int getLocationIndoorOutdoorDetectionSatNumber() {
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorDetection") == null))
            return 4;

        return (getValueInt(getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("satNumber"), 4));
    }

    public void setLocationIndoorOutdoorDetectionSatNumber(int satNumber) {
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorDetection") == null))
            return;

        setValueInt(getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("satNumber"), satNumber);
    }

    //    <snr>25</snr>
    public int getLocationIndoorOutdoorDetectionSnr() {
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorDetection") == null))
            return 25;

        // The early return and the fallback both use 25; change both together.
        return (getValueInt(getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("snr"), 25));
    }

    public void setLocationIndoorOutdoorDetectionSnr(int snr) {
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorDetection") == null))
            return;

        setValueInt(getRootElement().getChild("location").getChild("indoorOutdoorDetection").getChild("snr"), snr);
    }
    //  </indoorOutdoorDetection>

    //  <indoorOutdoorManual>
    //    <enable>0</enable>
    public boolean getLocationIndoorOutdoorManualEnable() {
        // Read only: indoorOutdoorManual and indoorOutdoorFeedback have no setters here.
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorManual") == null))
            return false;

        return (getValueBoolean(getRootElement().getChild("location").getChild("indoorOutdoorManual").getChild("enable"), false));
    }

    //    <beaconRelated>0</beaconRelated>
    public boolean getLocationIndoorOutdoorManualBeaconRelated() {
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorManual") == null))
            return false;

        return (getValueBoolean(getRootElement().getChild("location").getChild("indoorOutdoorManual").getChild("beaconRelated"), false));
    }
    //  </indoorOutdoorManual>

    //  <indoorOutdoorFeedback>
    //    <enable>0</enable>
    public boolean getLocationIndoorOutdoorFeedbackEnable() {
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorFeedback") == null))
            return false;

        return (getValueBoolean(getRootElement().getChild("location").getChild("indoorOutdoorFeedback").getChild("enable"), false));
    }

    //    <indoorText>"Je suis dedans"</indoorText>
    public String getLocationIndoorOutdoorFeedbackIndoorText() {
        // The same literal is used as early return and fallback, so a missing section and a
        // missing value give the same text.
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorFeedback") == null))
            return "Je suis dedans";

        return (getValueString(getRootElement().getChild("location").getChild("indoorOutdoorFeedback").getChild("indoorText"), "Je suis dedans"));
    }

    //    <outdoorText>"Je suis dehors"</outdoorText>
    public String getLocationIndoorOutdoorFeedbackOutdoorText() {
        if ((getRootElement() == null) || (getRootElement().getChild("location") == null) || (getRootElement().getChild("location").getChild("indoorOutdoorFeedback") == null))
            return "Je suis dehors";

        return (getValueString(getRootElement().getChild("location").getChild("indoorOutdoorFeedback").getChild("outdoorText"), "Je suis dehors"));
    }
    //  </indoorOutdoorFeedback>
    //</location>

    //<accelero>
    //  <powerOn>0</powerOn>
    public boolean getAcceleroPowerOn() {
        // Requires the accelero section. The sampling and log getters further down tolerate its
        // absence; the getters in this part do not.
        return (getValueBoolean(getRootElement().getChild("accelero").getChild("powerOn"), false));
    }

    //  <screenOff>1</screenOff>
    public boolean getAcceleroScreenOff() {
        return (getValueBoolean(getRootElement().getChild("accelero").getChild("screenOff"), true));
    }

    //  <register>0</register>
    public boolean getAcceleroRegister() {
        return (getValueBoolean(getRootElement().getChild("accelero").getChild("register"), false));
    }

    //  <periodicRegister>0</periodicRegister>
    public int getAcceleroPeriodicRegister() {
        return (getValueInt(getRootElement().getChild("accelero").getChild("periodicRegister"), 0));
    }

    //  <sampling>15</sampling>
    public int getAcceleroSampling() {
        // 15 is returned both for a missing section and for a missing value.
        if ((getRootElement() == null) || (getRootElement().getChild("accelero") == null))
            return 15;

        return (getValueInt(getRootElement().getChild("accelero").getChild("sampling"), 15));
    }

    /**
     * Changes only the in-memory tree. Silently ignored without an accelero section.
     */
    public void setAcceleroSampling(int delay) {
        if ((getRootElement() == null) || (getRootElement().getChild("accelero") == null))
            return;

        setValueInt(getRootElement().getChild("accelero").getChild("sampling"), delay);
    }

    //  <log>0</log>
    public boolean getAcceleroLog() {
        if ((getRootElement() == null) || (getRootElement().getChild("accelero") == null))
            return false;

        return (getValueBoolean(getRootElement().getChild("accelero").getChild("log"), false));
    }

    /**
     * Same no-op rule as setAcceleroSampling.
     */
    public void setAcceleroLog(boolean log) {
        if ((getRootElement() == null) || (getRootElement().getChild("accelero") == null))
            return;

        setValueBoolean(getRootElement().getChild("accelero").getChild("log"), log);
    }

    //  <filterStable>4</filterStable>
    public int getAcceleroFilterStable() {
        // Requires root and accelero, like the other unguarded getters of this section.
        return (getValueInt(getRootElement().getChild("accelero").getChild("filterStable"), 4));
    }

    //  <energyMinStable>7</energyMinStable>
    public int getAcceleroEnergyMinStable() {
        return (getValueInt(getRootElement().getChild("accelero").getChild("energyMinStable"), 7));
    }

    //  <energyMaxStable>13</energyMaxStable>
    public int getAcceleroEnergyMaxStable() {
        return (getValueInt(getRootElement().getChild("accelero").getChild("energyMaxStable"), 13));
    }
    //</accelero>

    //<alarm>
    //  <enable>1</enable>
    public boolean getAlarmEnable() {
        // Enables phone calls if necessary.
        return (getValueBoolean(getRootElement().getChild("alarm").getChild("enable"), true));
    }

    /**
     * This setter is guarded while getAlarmEnable above is not. Without an alarm section the
     * setter does nothing, but the getter throws NullPointerException.
     */
    public void setAlarmEnable(boolean enable) {
        if ((getRootElement() == null) || (getRootElement().getChild("alarm") == null))
            return;

        setValueBoolean(getRootElement().getChild("alarm").getChild("enable"), enable);
    }

    //  <phoneNumber></phoneNumber>
    public String getAlarmPhoneNumber() {
        // Telephone number for sending alerts by SMS and automatic calling in case of alert. WARNING:
        // this number must begin by « + » followed by « country code » and then the full number,
        // even if it's a smartphone that uses the network card. If this number is empty, no SMS and
        // no automatic calling will be performed. If it is more than one number, separate them
        // with « / ».
        return (getValueString(getRootElement().getChild("alarm").getChild("phoneNumber"), ""));
    }

    //  <timeout>0</timeout>
    public int getAlarmTimeout() {
        // Delay before the start of a call and the sending of a SMS in case of alert. Allows you
        // to cancel the pressing "Stop".
        return (getValueInt(getRootElement().getChild("alarm").getChild("timeout"), 0));
    }

    //  <loudspeaker>1</loudspeaker>
    public boolean getAlarmLoudspeaker() {
        // Enables the loudspeaker during a call (ONLY Android)
        return (getValueBoolean(getRootElement().getChild("alarm").getChild("loudspeaker"), true));
    }

    //  <sosWithoutLoudspeaker>0</sosWithoutLoudspeaker>
    public boolean getAlarmSosWithoutLoudspeaker() {
        // Dedicated parameter to the sounds that do not use the internal loudspeaker
        if ((getRootElement() == null) || (getRootElement().getChild("alarm") == null))
            return false;

        // A missing alarm section reads as false here, unlike the unguarded alarm getters.
        return (getValueBoolean(getRootElement().getChild("alarm").getChild("sosWithoutLoudspeaker"), false));
    }

    /**
     * Changes only the in-memory tree. Ignored when the alarm section is absent.
     */
    public void setAlarmSosWithoutLoudspeaker(boolean enable) {
        if ((getRootElement() == null) || (getRootElement().getChild("alarm") == null))
            return;

        setValueBoolean(getRootElement().getChild("alarm").getChild("sosWithoutLoudspeaker"), enable);
    }

    //  <ringerMode>2</ringerMode>
    public int getAlarmRingerMode() {
        // Stored as an integer, returned without a range check; the fallback is 2.
        return (getValueInt(getRootElement().getChild("alarm").getChild("ringerMode"), 2));
    }
    //</alarm>

    //<dataNetworkMonitoring>
    //  <enable>0</enable>
    public boolean getDataNetworkMonitoringEnable() {
        // Enables the loss of connection to the data network handling (4G/3G/2G)
        return (getValueBoolean(getRootElement().getChild("dataNetworkMonitoring").getChild("enable"), false));
    }

    //  <lostText>"Perte de connexion réseau"</lostText>
    public String getDataNetworkMonitoringLostText() {
        // Message sent remotely during a lost of connection message. An empty string means that the
        // dataNetworkMonitoring feature is disabled.
        return (getValueString(getRootElement().getChild("dataNetworkMonitoring").getChild("lostText"), "Perte de connexion r\ufffdseau"));
    }

    //  <connectText>"réseau connecté"</connectText>
    public String getDataNetworkMonitoringConnectText() {
        //Message sent remotely during when the connexion is recovered. An empty string means that
        // this message is disabled.
        return (getValueString(getRootElement().getChild("dataNetworkMonitoring").getChild("connectText"), "r\ufffdseau connect\ufffd"));
    }

    //  <vibrator>1</vibrator>
    public boolean getDataNetworkMonitoringVibrator() {
        // Requires root and dataNetworkMonitoring. The fallback is true, so the vibrator is on
        // unless the file sets it to 0.
        return (getValueBoolean(getRootElement().getChild("dataNetworkMonitoring").getChild("vibrator"), true));
    }
    //</dataNetworkMonitoring>

    //<soundBeacon>
    //  <enable>0</enable>
    public boolean getSoundBeaconEnable() {
        // Enables Sound Beacon
        return (getValueBoolean(getRootElement().getChild("soundBeacon").getChild("enable"), false));
    }

    //  <sound>0</sound>
    public int getSoundBeaconSound() {
        // 0:standard sound
        // 1:Authorized sound for Emergency Lock
        return (getValueInt(getRootElement().getChild("soundBeacon").getChild("sound"), 0));
    }
    //</soundBeacon>
}
