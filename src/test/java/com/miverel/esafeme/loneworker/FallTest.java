/*
 * Feeds accelerometer samples into the app's fall detection and checks that each detector raises
 * the fall prealarm overlay only once the whole pattern has been played. Most tests start
 * protection with shake SOS off and play phases of still, impact and lying samples through
 * samples(), whose shared clock moves both the sample timestamps and the main looper. One test
 * drives both algorithm classes directly over an AccelerometerManager, stopping and restarting
 * them, and another checks the accelerometer CSV log.
 */
package com.miverel.esafeme.loneworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.miverel.esafeme.loneworker.models.ScalesParameters;
import com.miverel.esafeme.loneworker.pti.AccelerometerManager;
import com.miverel.esafeme.loneworker.pti.AlgoFallDetector;
import com.miverel.esafeme.loneworker.pti.AlgoFallDetectorNew;
import com.miverel.esafeme.loneworker.pti.AlgoFallDetectorOld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FallTest extends AppTest {

    /**
     * Sample clock in ms, shared by every samples() call of a test, so consecutive phases continue
     * one timeline starting at 1000.
     */
    private long time = 1000;

    /** count samples, stepMs apart, each followed by the main looper's work. */
    private void samples(int count, float x, float y, float z, long stepMs) {
        for (int i = 0; i < count; i++) {
            time += stepMs;
            sample(x, y, z, time);
            // The looper moves by the same step, so delayed work in the detectors sees time pass
            // at the sample rate; 20 ms steps are 50 samples a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
        }
    }

    private void assertFallPrealarm() {
        assertEquals(app.getString(R.string.fall_detected), overlayTitle());
    }

    @Test
    public void oldAlgorithmWithoutScales() throws Exception {
        settings("sos/shake/enable", "0");
        accelerometer();
        startProtection();

        // 250 samples at 20 ms are 5 s still at 1 g on z with no prealarm; then 15 samples (0.3 s)
        // at 30 on z and 110 samples (2.2 s) with 1 g moved to x.
        samples(250, 0, 0, 9.81f, 20);
        assertNull(overlay());
        samples(15, 0, 0, 30, 20);
        samples(110, 9.81f, 0, 0, 20);
        assertFallPrealarm();
    }

    @Test
    public void newAlgorithmWithScales() throws Exception {
        // Written into the files directory before protection starts; it holds only a samplesBuffer
        // list of five values of 100.
        try (OutputStream os = app.openFileOutput("scales.xml", 0)) {
            os.write("<scales><samplesBuffer><s>100</s><s>100</s><s>100</s><s>100</s><s>100</s></samplesBuffer></scales>".getBytes("UTF-8"));
        }
        settings("sos/shake/enable", "0");
        accelerometer();
        startProtection();

        samples(200, 0, 0, 9.81f, 20);
        // 9 samples of zero (180 ms) alone raise nothing; 2 samples at 30 and 1 s with 1 g on x
        // then raise the prealarm.
        samples(9, 0, 0, 0, 20);
        assertNull(overlay());
        samples(2, 0, 0, 30, 20);
        samples(50, 9.81f, 0, 0, 20);
        assertFallPrealarm();
    }

    /** Stops the detector and starts it again, then runs the fall: the falls it reported. */
    private int fallsAfterARestart(AlgoFallDetector detector, Runnable fall) {
        // One-element array so the lambda can count; a listener added before the first start must
        // still be called after the stop and second start.
        int[] falls = {0};
        detector.addListener(() -> falls[0]++);
        detector.start();
        detector.stop();
        detector.start();
        fall.run();
        detector.stop();
        return falls[0];
    }

    /** Both fall algorithms, stopped and started again, still detect a fall. */
    @Test
    public void algorithmsDetectAgainAfterARestart() throws Exception {
        // The sample settings unchanged; the detectors here are built directly, not by
        // MainService.
        settings();
        accelerometer();
        AccelerometerManager accelerometerManager = new AccelerometerManager(app);
        accelerometerManager.startListen();

        AlgoFallDetector old = new AlgoFallDetectorOld(accelerometerManager);
        // Scale 4 is also the index the new algorithm's values are read at below.
        old.getParameters().setScale(4);
        assertTrue(fallsAfterARestart(old, () -> {
            samples(250, 0, 0, 9.81f, 20);
            samples(15, 0, 0, 30, 20);
            samples(110, 9.81f, 0, 0, 20);
        }) > 0);

        // The new algorithm, with the scale values PtiController gives it from scales.xml
        ScalesParameters scales = ScalesParameters.getInstance(app);
        // Every parameter is taken from ScalesParameters at index 4, so the new algorithm runs
        // with the same scale the old one got.
        AlgoFallDetector algoNew = new AlgoFallDetectorNew(accelerometerManager);
        algoNew.getParameters().setSamplesBuffer(scales.getSamplesBuffer(4));
        algoNew.getParameters().setEnergyThreshold(scales.getEnergyThreshold(4));
        algoNew.getParameters().setPscalarInterval(scales.getPscalarInterval(4));
        algoNew.getParameters().setPscalarThreshold(scales.getPscalarThreshold(4));
        algoNew.getParameters().setPscalarTimeout(scales.getPscalarTimeout(4));
        algoNew.getParameters().setFreeFallThreshold(scales.getFreeFallThreshold(4));
        algoNew.getParameters().setFreeFallTimeout(scales.getFreeFallTimeout(4));
        algoNew.getParameters().setFreeFallMinDuration(scales.getFreeFallMinDuration(4));
        algoNew.getParameters().setFallDetectionTimeout(scales.getFallDetectionTimeout(4));
        assertTrue(fallsAfterARestart(algoNew, () -> {
            samples(200, 0, 0, 9.81f, 20);
            samples(9, 0, 0, 0, 20);
            samples(2, 0, 0, 30, 20);
            samples(50, 9.81f, 0, 0, 20);
        }) > 0);
    }

    @Test
    public void freeFall() throws Exception {
        // Only free fall detection is on: the algorithm and shake SOS are off.
        settings("sos/shake/enable", "0", "fall/algo/enable", "0", "fall/free/enable", "1");
        accelerometer();
        startProtection();

        samples(10, 0, 0, 9.81f, 20);
        // Magnitude about 0.87 (the square root of 0.75), far under 1 g; 10 samples (200 ms) do
        // not raise the prealarm, 5 more (300 ms in all) do.
        samples(10, 0.5f, 0.5f, 0.5f, 20);
        assertNull(overlay());
        samples(5, 0.5f, 0.5f, 0.5f, 20);
        assertFallPrealarm();
    }

    @Test
    public void tiltFall() throws Exception {
        settings("sos/shake/enable", "0", "fall/algo/enable", "0", "fall/tilt/enable", "1");
        accelerometer();
        startProtection();

        // Upright, then lying flat and still for over 30 s
        samples(10, 0, 9.81f, 0, 1000);
        // Samples 1 s apart: 30 s flat on z after upright on y raises nothing yet, 3 more seconds
        // raise the prealarm.
        samples(30, 0, 0, 9.81f, 1000);
        assertNull(overlay());
        samples(3, 0, 0, 9.81f, 1000);
        assertFallPrealarm();
    }

    @Test
    public void accelerometerLog() throws Exception {
        // Logging on with sampling 15 ms: the sample 10 ms after the first is dropped and the one
        // 20 ms after is kept, as the expected lines show.
        settings("accelero/log", "1", "accelero/sampling", "15");
        accelerometer();
        startProtection();

        sample(1, 2, 3, 1000);
        sample(1.5f, 2, 3, 1010);
        sample(4, 5, 6, 1020);

        // One CSV under external storage named acc_ with date and time digits; each line is the
        // timestamp in ms and x, y, z separated by semicolons.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "MIVEREL/eSafeMe LONEWORKER").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("acc_\\d{8}_\\d{6}\\.csv"));
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertEquals(java.util.Arrays.asList("1000;1.0;2.0;3.0", "1020;4.0;5.0;6.0"), lines);
    }
}
