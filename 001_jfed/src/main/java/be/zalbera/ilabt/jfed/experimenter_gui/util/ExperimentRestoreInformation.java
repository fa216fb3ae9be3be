/*
 * Keeps a Properties file per slice under "experiments" in the user data directory. The
 * constructor loads any existing file, bindToExperiment saves at once and again on every slice
 * state change, and getExpirationTime reads back the stored expiration. The file is found from the
 * slice URN alone, so exists can check for it without creating an instance.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recovery file of an experiment's slice, in the user data directory: the slice URN, its
 * expiration, the last state and the request RSpec, written on each state change.
 */
public class ExperimentRestoreInformation {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentRestoreInformation.class);
    private final File file;
    private final Properties properties = new Properties();

    public ExperimentRestoreInformation(GeniUrn sliceUrn) {
        // A file that exists but cannot be read only logs a warning, leaving whatever was loaded
        // so far.
        file = fileOf(sliceUrn);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                LOG.warn("Cannot read recovery file " + file, e);
            }
        }
    }

    private static File fileOf(GeniUrn sliceUrn) {
        // URL-encoding the URN, with its colons, turns it into one valid file name, followed by
        // ".properties".
        return new File(new File(JFedUtils.getUserDataDirectory(), "experiments"), URLEncoder.encode(sliceUrn.getValue(), StandardCharsets.UTF_8) + ".properties");
    }

    public static boolean exists(GeniUrn sliceUrn) {
        return fileOf(sliceUrn).exists();
    }

    /** The slice expiration saved last, or null. */
    public Instant getExpirationTime() {
        String expiration = properties.getProperty("expiration");
        // Parses the ISO-8601 text that save writes with Instant.toString.
        return expiration == null ? null : Instant.parse(expiration);
    }

    /** Saves the experiment now and on each change of its state. */
    public void bindToExperiment(Experiment experiment) {
        // The listener is added before the first save, so no state change is missed.
        experiment.sliceStateProperty().addListener((observable, oldState, newState) -> save(experiment));
        save(experiment);
    }

    /**
     * Synchronized so concurrent saves do not interleave on the shared Properties or the file.
     * Keys are never removed, so a value that is now null keeps its last stored text.
     */
    private synchronized void save(Experiment experiment) {
        Slice slice = experiment.getSlice();
        properties.setProperty("slice_urn", slice.getUrnString());
        if (slice.getExpirationDate() != null) {
            properties.setProperty("expiration", slice.getExpirationDate().toString());
        }
        if (experiment.getSliceState() != null) {
            properties.setProperty("state", experiment.getSliceState().name());
        }
        if (experiment.getNewRequestRspecSource() != null) {
            properties.setProperty("request_rspec", experiment.getNewRequestRspecSource().getStringRspec().getXmlString());
        }
        // Creates the "experiments" directory on first save; if that fails, the stream below
        // throws and the failure is only logged.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "experiment recovery information");
        } catch (IOException e) {
            LOG.warn("Cannot write recovery file " + file, e);
        }
    }
}
