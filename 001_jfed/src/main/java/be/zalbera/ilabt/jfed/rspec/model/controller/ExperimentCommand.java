package be.zalbera.ilabt.jfed.rspec.model.controller;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * A command that runs over SSH on one node, at a time relative to the start of its barrier segment.
 * A duration above 0 stops the command when it has run that long. Equality is identity.
 * State changes are made on the JavaFX thread.
 */
public class ExperimentCommand implements Runnable {
    private String tag;
    private String nodeUniqueID;
    private final int barrierSegmentOrderNumber;
    private String command;
    private final LongProperty startingTime = new SimpleLongProperty();
    private Timestamp duration;
    private int id;
    private final BooleanProperty started = new SimpleBooleanProperty(false);
    private final BooleanProperty finished = new SimpleBooleanProperty(false);
    private final BooleanProperty skipped = new SimpleBooleanProperty(false);
    private final List<ExperimentCommandOutput> outputs = Collections.synchronizedList(new ArrayList<>());
    private SshConnectionProvider sshConnectionProvider;

    public ExperimentCommand(String tag, String nodeUniqueID, int barrierSegmentOrderNumber, String command, Timestamp startingTime, Timestamp duration) {
        this.tag = tag;
        this.nodeUniqueID = nodeUniqueID;
        this.barrierSegmentOrderNumber = barrierSegmentOrderNumber;
        this.command = command;
        this.startingTime.set(startingTime.toMillis());
        this.duration = duration;
    }

    @Override
    public void run() {
        onFx(() -> started.set(true));
        ExperimentCommandOutput out = new ExperimentCommandOutput(tag, nodeUniqueID, command, System.currentTimeMillis());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ChannelExec channel = null;
        try {
            Session session = sshConnectionProvider.getSession(nodeUniqueID);
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            channel.setOutputStream(bytes);
            channel.setErrStream(bytes);
            channel.connect();
            long end = duration.toMillis() > 0 ? System.currentTimeMillis() + duration.toMillis() : Long.MAX_VALUE;
            while (!channel.isClosed() && System.currentTimeMillis() < end)
                Thread.sleep(20);
            out.setExitStatus(channel.getExitStatus());
            out.setOutput(bytes.toString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            out.setOutput(bytes.toString(StandardCharsets.UTF_8) + "[stopped]\n");
        } catch (Exception e) {
            out.setOutput("Error: " + e.getMessage() + "\n");
        } finally {
            if (channel != null) channel.disconnect();
        }
        outputs.add(out);
        onFx(() -> finished.set(true));
    }

    private static void onFx(Runnable r) {
        if (Platform.isFxApplicationThread()) r.run();
        else Platform.runLater(r);
    }

    public void setSshConnectionProvider(SshConnectionProvider sshConnectionProvider) { this.sshConnectionProvider = sshConnectionProvider; }
    public int getID() { return id; }
    public void setID(int id) { this.id = id; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }
    public String getNodeUniqueID() { return nodeUniqueID; }
    public void setNodeUniqueID(String nodeUniqueID) { this.nodeUniqueID = nodeUniqueID; }
    public int getBarrierSegmentOrderNumber() { return barrierSegmentOrderNumber; }
    public Timestamp getStartingTime() { return new Timestamp(startingTime.get()); }
    public void setStartingTime(Timestamp t) { startingTime.set(t.toMillis()); }
    public LongProperty getStartingTimeProperty() { return startingTime; }
    public Timestamp getDuration() { return duration; }
    public void setDuration(Timestamp duration) { this.duration = duration; }
    public boolean isStarted() { return started.get(); }
    public void setStarted(boolean b) { started.set(b); }
    public BooleanProperty startedProperty() { return started; }
    public boolean isFinished() { return finished.get(); }
    public void setFinished(boolean b) { finished.set(b); }
    public BooleanProperty finishedProperty() { return finished; }
    public boolean isSkipped() { return skipped.get(); }
    public void setSkipped(boolean b) { skipped.set(b); }
    public Collection<ExperimentCommandOutput> getOutputCollection() { return outputs; }
}
