package be.zalbera.ilabt.jfed.rspec.model.controller;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The result of one run of an {@link ExperimentCommand} on a node.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ExperimentCommandOutput {
    private String tag;
    private String node;
    private String command;
    private long startTime;
    private int exitStatus = -1;
    private String output = "";

    public ExperimentCommandOutput() {}

    public ExperimentCommandOutput(String tag, String node, String command, long startTime) {
        this.tag = tag;
        this.node = node;
        this.command = command;
        this.startTime = startTime;
    }

    public String getTag() { return tag; }
    public String getNode() { return node; }
    public String getCommand() { return command; }
    public long getStartTime() { return startTime; }
    public int getExitStatus() { return exitStatus; }
    public void setExitStatus(int exitStatus) { this.exitStatus = exitStatus; }
    public String getOutput() { return output; }
    public void setOutput(String output) { this.output = output; }

    @Override
    public String toString() {
        return "[" + node + "] " + tag + ": " + command + " (exit " + exitStatus + ")\n" + output;
    }
}
