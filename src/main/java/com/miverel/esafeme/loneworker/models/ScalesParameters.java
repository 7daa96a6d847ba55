/*
 * Supplies per-scale tuning values for fall detection, read from the app-private file scales.xml,
 * with built-in arrays as the fallback. getInstance creates one shared instance and parses the
 * file on its first call. Each getter then finds a named child of the root element and reads that
 * child's entry at position currentScale. If the root or the named child is absent, the getter
 * quietly falls back to its own ten-value default array. A missing or unparsable entry is logged
 * first and then falls back the same way, so currentScale is expected to be 0 to 9.
 */
package com.miverel.esafeme.loneworker.models;

import android.content.Context;

import com.miverel.esafeme.loneworker.utils.JDOMParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * The XML layout the getters expect is a root holding elements such as samplesBuffer or
 * energyThreshold, each with one child per scale in order. Only the position and text of those
 * inner children matter; their element names are never checked.
 */
public class ScalesParameters extends JDOMParser {

    /**
     * Shared instance, created lazily and assigned only inside the synchronized getInstance.
     */
    private static ScalesParameters scalesParameters = null;

    /**
     * Synchronized on the class, so two first callers cannot both create and parse. The boolean
     * from read is ignored and getInstance never retries the read, so refreshing the values needs
     * a direct call to read.
     */
    public static synchronized ScalesParameters getInstance (Context context) {
        if (scalesParameters == null) {
            scalesParameters = new ScalesParameters();
            // Read parameters from local file
            scalesParameters.read(context);
        }
        return (scalesParameters);
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private ScalesParameters() {
        super();
    }

    /**
     * Opens scales.xml from the app's private files directory and hands the stream to the
     * inherited parser; try-with-resources closes it on every path. Returns false on a missing
     * file, an I/O error or malformed XML, and true otherwise.
     */
    public boolean read(Context context) {
        try (FileInputStream fis = context.openFileInput("scales.xml")) {
            // Read root element
            super.read(fis);
        } catch (IOException | JDOMException e) {
            e.printStackTrace();
            return (false);
        }
        return (true);
    }

    /**
     * Example: with a samplesBuffer element holding entries 120 and 80, scale 1 gives 80. Scale 2
     * is past that list, so the IndexOutOfBoundsException is logged and the default 100 is
     * returned.
     */
    public int getSamplesBuffer(int currentScale) {
        // Defaults are rebuilt on each call. Indexing them with a currentScale outside 0 to 9
        // throws ArrayIndexOutOfBoundsException, which the try block does not cover.
        int[] DEFAULT_SAMPLES_BUFFER = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("samplesBuffer") != null)) {
            List<Element> children = getRootElement().getChild("samplesBuffer").getChildren();
            // Get samplesBuffer
            try {
                // getValue returns the untrimmed text, and parseInt rejects surrounding
                // whitespace, so an entry written as " 120 " falls back to the default.
                return (Integer.parseInt(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return (DEFAULT_SAMPLES_BUFFER[currentScale]);
    }

    public double getEnergyThreshold(int currentScale) {
        // These defaults rise with the scale, from 70 at scale 0 to 150 at scale 9, unlike the
        // flat samplesBuffer defaults.
        double[] DEFAULT_ENERGY_THRESHOLD = {70, 85, 100, 115, 120, 126, 132, 138, 144, 150};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("energyThreshold") != null)) {
            List<Element> children = getRootElement().getChild("energyThreshold").getChildren();
            // Get energyThreshold
            try {
                // parseDouble ignores leading and trailing whitespace, so here, unlike in the
                // integer getters, a padded entry still parses.
                return (Double.parseDouble(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return (DEFAULT_ENERGY_THRESHOLD[currentScale]);
    }

    public int getPscalarInterval(int currentScale) {
        int[] DEFAULT_PSCALAR_INTERVAL = {99, 99, 99, 99, 99, 99, 99, 99, 99, 99};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("pscalarInterval") != null)) {
            List<Element> children = getRootElement().getChild("pscalarInterval").getChildren();
            // Get pscalarInterval
            try {
                return (Integer.parseInt(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return(DEFAULT_PSCALAR_INTERVAL[currentScale]);
    }

    public double getPscalarThreshold(int currentScale) {
        // Defaults fall as the scale rises: 20 at scales 0-1, 15 at 2-5, 12 at 6-7 and 10 at 8-9.
        double[] DEFAULT_PSCALAR_THRESHOLD = {20, 20, 15, 15, 15, 15, 12, 12, 10, 10};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("pscalarThreshold") != null)) {
            List<Element> children = getRootElement().getChild("pscalarThreshold").getChildren();
            // Get pscalarThreshold
            try {
                return (Double.parseDouble(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return(DEFAULT_PSCALAR_THRESHOLD[currentScale]);
    }

    public int getPscalarTimeout(int currentScale) {
        int[] DEFAULT_PSCALAR_TIMEOUT = {980, 980, 980, 980, 980, 980, 980, 980, 980, 980};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("pscalarTimeout") != null)) {
            List<Element> children = getRootElement().getChild("pscalarTimeout").getChildren();
            // Get pscalarTimeout
            try {
                return (Integer.parseInt(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return(DEFAULT_PSCALAR_TIMEOUT[currentScale]);
    }

    public double getFreeFallThreshold(int currentScale) {
        double[] DEFAULT_FREE_FALL_THRESHOLD = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("freeFallThreshold") != null)) {
            List<Element> children = getRootElement().getChild("freeFallThreshold").getChildren();
            // Get freeFallThreshold
            try {
                return (Double.parseDouble(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return(DEFAULT_FREE_FALL_THRESHOLD[currentScale]);
    }

    public double getFreeFallTimeout(int currentScale) {
        // Parsed and returned as a double, whereas the pscalar timeout is an int.
        double[] DEFAULT_FREE_FALL_TIMEOUT = {800, 800, 800, 800, 800, 800, 800, 800, 800, 800};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("freeFallTimeout") != null)) {
            List<Element> children = getRootElement().getChild("freeFallTimeout").getChildren();
            // Get freeFallTimeout
            try {
                return (Double.parseDouble(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return(DEFAULT_FREE_FALL_TIMEOUT[currentScale]);
    }

    public long getFreeFallMinDuration(int currentScale) {
        // Defaults are 15 at scales 0-1, 30 at 2-5 and 45 at 6-9. parseLong, like parseInt,
        // rejects padded text.
        long[] DEFAULT_FREE_FALL_MIN_DURATION = {15, 15, 30, 30, 30, 30, 45, 45, 45, 45};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("freeFallMinDuration") != null)) {
            List<Element> children = getRootElement().getChild("freeFallMinDuration").getChildren();
            // Get freeFallMinDuration
            try {
                return (Long.parseLong(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return(DEFAULT_FREE_FALL_MIN_DURATION[currentScale]);
    }

    public int getMinDelayBeforeCheckRotation(int currentScale) {
        int[] DEFAULT_MIN_DELAY_BEFORE_CHECK_ROTATION = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("minDelayBeforeCheckRotation") != null)) {
            List<Element> children = getRootElement().getChild("minDelayBeforeCheckRotation").getChildren();
            // Get minDelayBeforeCheckRotation
            try {
                return (Integer.parseInt(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return(DEFAULT_MIN_DELAY_BEFORE_CHECK_ROTATION[currentScale]);
    }

    public int getFallDetectionTimeout(int currentScale) {
        // Only scales 8 and 9 default to 1500; the others default to 1000.
        int[] DEFAULT_FALL_DETECTION_TIMEOUT = {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1500, 1500};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("fallDetectionTimeout") != null)) {
            List<Element> children = getRootElement().getChild("fallDetectionTimeout").getChildren();
            // Get fallDetectionTimeout
            try {
                return (Integer.parseInt(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return(DEFAULT_FALL_DETECTION_TIMEOUT[currentScale]);
    }

    public double getImmobilityThreshold(int currentScale) {
        double[] DEFAULT_IMMOBILITY_THRESHOLD = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("immobilityThreshold") != null)) {
            List<Element> children = getRootElement().getChild("immobilityThreshold").getChildren();
            // Get immobilityThreshold
            try {
                return (Double.parseDouble(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return(DEFAULT_IMMOBILITY_THRESHOLD[currentScale]);
    }

    public long getImmobilityMinDuration(int currentScale) {
        // Defaults are 0 for scales 0-7 and 200 for scales 8-9.
        long DEFAULT_IMMOBILITY_MIN_DURATION[] = {0, 0, 0, 0, 0, 0, 0, 0, 200, 200};
        // Get parameters
        if ((getRootElement() != null) && (getRootElement().getChild("immobilityMinDuration") != null)) {
            List<Element> children = getRootElement().getChild("immobilityMinDuration").getChildren();
            // Get immobilityMinDuration
            try {
                return (Long.parseLong(children.get(currentScale).getValue()));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return(DEFAULT_IMMOBILITY_MIN_DURATION[currentScale]);
    }

}
