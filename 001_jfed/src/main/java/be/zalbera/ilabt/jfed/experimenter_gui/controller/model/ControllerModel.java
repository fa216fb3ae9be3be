/*
 * Runs an experiment's commands on a shared clock, grouped into barrier segments that run one
 * after another. Each segment's commands go to a CommandScheduler, kept in a map under the
 * segment's order number. A listener on the current segment's completed property stops that
 * segment's scheduler and starts the next one. The public time methods start, stop, rewind or move
 * the clock (startTime, elapsedTime, stopped), and each moves that listener along with the current
 * segment. Node information switches to the slice manifest once an experiment is attached; the
 * command model either stays fixed or follows it, depending on the constructor. Commands can also
 * run at once on their own threads, outside any scheduler.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.model;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.ControllerNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ExecuteOnNotNull;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.controller.CommandScheduler;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.util.ProxyPreferencesManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores tasks that have been scheduled
 */
public class ControllerModel {
    private final static Logger LOG = LoggerFactory.getLogger(ControllerModel.class);

    private final GeniUserProvider geniUserProvider;
    private final SshConnectionPool sshConnectionPool;
    /**
     * stopped starts true, so the clock is idle until startTime is called; both constructors bind
     * started to its negation.
     */
    private final BooleanProperty stopped = new SimpleBooleanProperty(true);
    private final BooleanProperty started = new SimpleBooleanProperty(false);
    private final Map<Integer, CommandScheduler> schedulers = new TreeMap<>(); //map barrierSegment.getOrderNumber() to a scheduler
    /**
     * Source of node details; replaced by the manifest's FX model rspec whenever the manifest
     * source changes, and set to null when the source goes away.
     */
    private final ObjectProperty<FXModelRspec> nodeInfoModelRspecProperty = new SimpleObjectProperty<>();
    /**
     * Model rspec whose nodes and barrier segments hold the commands; every scheduling method
     * except initExistingCommands dereferences it directly, so it must be non-null.
     */
    private final ObjectProperty<FXModelRspec> commandsModelRspecProperty = new SimpleObjectProperty<>();
    private final ReadOnlyBooleanWrapper sshConnectionInitStarted = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyObjectWrapper<CommandEditorMode> editorMode = new ReadOnlyObjectWrapper<>(CommandEditorMode.OFFLINE_EDITOR);
    /**
     * Threads of commands started through instantCommand, kept so that stopInstantCommand can
     * interrupt them.
     */
    private final Map<ExperimentCommand, Thread> instantCommands = new HashMap<>();
    private final ProxyPreferencesManager proxyPreferencesManager;
    private final ControllerNodeFactory controllerNodeFactory;

    public CommandEditorMode getEditorMode() {
        return editorMode.get();
    }

    private Experiment experiment = null;

    /**
     * Loaded and added commands draw their IDs from this one counter, so each gets a distinct ID.
     */
    private int currentCommandID = 0;

    public static enum CommandEditorMode {
        OFFLINE_EDITOR,
        ONLINE_EDITOR
    }

    /**
     * Commands stay in the given request rspec even after a manifest arrives, because only
     * nodeInfoModelRspecProperty follows the manifest listener below.
     */
    public ControllerModel(FXModelRspec requestModelRspec, CommandEditorMode editorMode, GeniUserProvider geniUserProvider, ProxyPreferencesManager proxyPreferencesManager, ControllerNodeFactory controllerNodeFactory) {
        started.bind(stopped.not());
        manifestRspecSourceProperty = new SimpleObjectProperty<>();
        manifestRspecSourceProperty.addListener(new ChangeListener<ManifestRspecSource>() {
                                                    @Override
                                                    public void changed(ObservableValue<? extends ManifestRspecSource> observableValue, ManifestRspecSource oldManifestRspecSource, ManifestRspecSource newManifestRspecSource) {
                                                        // A null source clears the node information;
                                                        // otherwise the manifest's FX model rspec replaces
                                                        // it.
                                                        if (newManifestRspecSource == null)
                                                            nodeInfoModelRspecProperty.setValue(null);
                                                        else
                                                            nodeInfoModelRspecProperty.setValue((FXModelRspec) newManifestRspecSource.getModelRspec(ModelRspecType.FX));
                                                    }
                                                }
        );

        this.geniUserProvider = geniUserProvider;
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.controllerNodeFactory = controllerNodeFactory;
        // Checked only when the JVM runs with assertions enabled.
        assert (requestModelRspec != null);
        commandsModelRspecProperty.setValue(requestModelRspec);
        nodeInfoModelRspecProperty.setValue(requestModelRspec);
        this.editorMode.set(editorMode);
        // The pool gets the node-info property itself rather than its current value, along with
        // the user logged in at construction time.
        sshConnectionPool = new SshConnectionPool(nodeInfoModelRspecProperty, geniUserProvider.getLoggedInGeniUser(), this.proxyPreferencesManager);

        //initialize the scheduler with the commands that already exist in the requestModelRspec.
        initExistingCommands();
    }

    public ControllerModel(ModelRspecEditor modelRspecEditor, CommandEditorMode editorMode, GeniUserProvider geniUserProvider, ProxyPreferencesManager proxyPreferencesManager, ControllerNodeFactory controllerNodeFactory) {
        started.bind(stopped.not());
        manifestRspecSourceProperty = new SimpleObjectProperty<>();
        manifestRspecSourceProperty.addListener(new ChangeListener<ManifestRspecSource>() {
                                                    @Override
                                                    public void changed(ObservableValue<? extends ManifestRspecSource> observableValue, ManifestRspecSource oldManifestRspecSource, ManifestRspecSource newManifestRspecSource) {
                                                        if (newManifestRspecSource == null)
                                                            nodeInfoModelRspecProperty.setValue(null);
                                                        else
                                                            nodeInfoModelRspecProperty.setValue((FXModelRspec) newManifestRspecSource.getModelRspec(ModelRspecType.FX));
                                                    }
                                                }
        );

        this.geniUserProvider = geniUserProvider;
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.controllerNodeFactory = controllerNodeFactory;
        nodeInfoModelRspecProperty.setValue(modelRspecEditor.getModelRspec());
        // Unlike the other constructor, the command model is bound to the node info, so a manifest
        // arriving later replaces the command model too.
        commandsModelRspecProperty.bind(nodeInfoModelRspecProperty);
        this.editorMode.set(editorMode);
        sshConnectionPool = new SshConnectionPool(nodeInfoModelRspecProperty, geniUserProvider.getLoggedInGeniUser(), this.proxyPreferencesManager);

        //initialize the schedulers with the commands that already exist in the modelRspec.
        initExistingCommands();
    }

    /**
     * Watches the experiment for deletion, and uses ExecuteOnNotNull on its slice property to bind
     * the manifest source to the slice's manifest. That manifest then feeds the node information
     * through the constructor's listener.
     */
    public void setExperiment(Experiment experiment) {
        this.experiment = experiment;

        experiment.deletingProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldBoolean, Boolean newBoolean) {
                if (newBoolean)
                    goOffline();
            }
        });

        new ExecuteOnNotNull<Slice>(experiment.sliceProperty()) {
            @Override
            public void run() {
                manifestRspecSourceProperty.bind(experiment.getSlice().manifestRspecProperty());
            }
        };
    }

    /**
     * Unbinding must come first, because a bound JavaFX property throws when set. Setting null
     * then clears the node information through the listener when a manifest was set; with the
     * second constructor it clears the command model as well.
     */
    private void goOffline() {
        this.experiment = null;
        manifestRspecSourceProperty.unbind();
        manifestRspecSourceProperty.setValue(null);
    }

    public SshConnectionPool getSshConnectionPool() {
        return sshConnectionPool;
    }

    public ObservableBooleanValue allConnectableProperty() {
        return sshConnectionPool.allConnectableProperty();
    }

    public ObservableBooleanValue allConnectedProperty() {
        return sshConnectionPool.allConnectedProperty();
    }

    public ObservableBooleanValue anyConnectableProperty() {
        return sshConnectionPool.anyConnectableProperty();
    }

    public ObservableBooleanValue anyConnectedProperty() {
        return sshConnectionPool.anyConnectedProperty();
    }

    /**
     * Advances the run when the current segment completes. With segments 0, 1 and 2: completion of
     * 0 stops scheduler 0, makes 1 current with the clock reset to zero, and starts scheduler 1
     * only if the run is not stopped. Completion of 2 finds no next segment and stops the clock.
     */
    private final ChangeListener<Boolean> barrierSegmentCompletedListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                //the current barrierSegment is completed, stop the scheduler of that barrier segment and start the next one
                currentBarrierSegment.completedProperty().removeListener(this);
                schedulers.get(currentBarrierSegment.getOrderNumber()).stopTime();
                ExperimentBarrierSegment nextBarrierSegment = getNextBarrierSegment();
                if (nextBarrierSegment == null) {
                    //if there is no next segment --> the experiment is finished
                    stopTime();
                } else {
                    elapsedTime.set(0); //reset the elapsedTime if we continue with the next segment
                    // startTime is reset to now so the clock counts from the new segment's start.
                    startTime = System.currentTimeMillis();
                    currentBarrierSegment = nextBarrierSegment;
                    currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
                    currentBarrierSegment.start(); //the barrier is started
                    if (!stopped.get()) schedulers.get(currentBarrierSegment.getOrderNumber()).startTime(); //if the experiment is currently running, also start the scheduler
                }
            }
        }
    };

    /**
     * Builds one scheduler per existing segment and assigns each node's commands to them. A
     * segment is created for any order number a command names that has none. nextBarrierID ends
     * one past the highest order number seen: with segments 0 and 3 it becomes 4.
     */
    private void initExistingCommands() {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        // Without a command model nothing is loaded and the schedulers stay empty.
        if (modelRspec == null)
            return;

        //Fill the schedulers map with the barrier segments of the modelRspec
        //and determine what the first barrierID will be for new barriers.
        for (ExperimentBarrierSegment b : modelRspec.getBarrierSegments()) {
            schedulers.put(b.getOrderNumber(), new CommandScheduler(b));
            if (b.getOrderNumber() >= nextBarrierID) {
                nextBarrierID = b.getOrderNumber() + 1;
            }
        }

        //Set the current barrier segment to the first one.
        if (!modelRspec.getBarrierSegments().isEmpty())
            currentBarrierSegment = modelRspec.getBarrierSegments().get(0);

        for (FXRspecNode n : modelRspec.getNodes()) {
            for (ExperimentCommand comm : n.getCommands()) {
                // IDs follow node order, then command order, starting at 0 for a new model.
                comm.setID(currentCommandID++);
                //put the command in the correct barrier segment
                int barrierNr = comm.getBarrierSegmentOrderNumber();
                CommandScheduler commandScheduler = schedulers.get(barrierNr);
                // A command may name a segment the model lacks. One is created, added to the model
                // and to the scheduler map, and made current if no segment was current yet.
                if (commandScheduler == null) {
                    LOG.warn("Did not find CommandScheduler with orderNr " + comm.getBarrierSegmentOrderNumber() + " will create one.");
                    ExperimentBarrierSegment barrierSegment = new ExperimentBarrierSegment("Barrier segment " + barrierNr, barrierNr);
                    assert barrierSegment.getOrderNumber() == barrierNr;
                    modelRspec.addBarrierSegment(barrierSegment);
                    if (barrierNr >= nextBarrierID) nextBarrierID = barrierNr + 1;
                    commandScheduler = new CommandScheduler(barrierSegment);
                    schedulers.put(barrierNr, commandScheduler);

                    if (currentBarrierSegment == null) {
                        currentBarrierSegment = barrierSegment;
                    }
                }

                commandScheduler.addCommand(comm);

                comm.setSshConnectionProvider(sshConnectionPool);

                // Counts loaded commands so that nextCommandNumber continues after them: with 4
                // loaded, its first call returns 5.
                commandCount++;
            }
        }
    }

    /**
     * Read from the node-info model, which may differ from the command model; returns an empty
     * list rather than null when there is no model.
     */
    public List<FXRspecNode> getNodes() {
        if (nodeInfoModelRspecProperty.get() == null)
            return Collections.emptyList();
        return nodeInfoModelRspecProperty.get().getNodes();
    }

    //the manifest of the experiment's slice; when set, it provides the node information
    private final ObjectProperty<ManifestRspecSource> manifestRspecSourceProperty;

    /**
     * Clock origin in epoch milliseconds, chosen so that now minus startTime equals the elapsed
     * time while running.
     */
    private long startTime = 0;
    /**
     * Stored elapsed milliseconds for the current segment. It changes only when getElapsedTime
     * runs while the clock is going, or when time is set, rewound or the segment advances.
     */
    private LongProperty elapsedTime = new SimpleLongProperty(0);
    /**
     * Segment whose scheduler runs; null when the model has no segments, or when deleting the
     * current segment left none after it.
     */
    private ExperimentBarrierSegment currentBarrierSegment;

    /**
     * Resumes from the stored elapsed time. With 5000 ms elapsed at a clock of 100000, startTime
     * becomes 95000, so getElapsedTime at 101000 gives 6000. After a finished run (the last
     * segment completed, or none is left) it rewinds first, so the run starts again from the first.
     */
    public void startTime() {
        // && binds tighter than ||, so this rewinds when there is no current segment, or when the
        // current one is done and is the last.
        if (currentBarrierSegment == null || currentBarrierSegment.isCompleted() && getNextBarrierSegment() == null) rewindTime();
        stopped.set(false);
        startTime = System.currentTimeMillis() - elapsedTime.get();
        if (currentBarrierSegment != null) { //null here: there is no barrier segment at all
            // setElapsedTime, or the listener while stopped, may have registered it already.
            currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
            currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
            // Both the segment and its scheduler are started; the lookup needs a scheduler under
            // the segment's order number.
            currentBarrierSegment.start();
            schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
        }
    }

    /**
     * Jumps to segment b at offset t milliseconds. After a rewind, every segment before b in list
     * order is skipped, so b must be in the command model's list for the walk to reach it. The run
     * resumes only if it was going before the call, since rewindTime leaves it stopped.
     */
    public void setElapsedTime(long t, ExperimentBarrierSegment b) {
        boolean restart = !stopped.get();
        rewindTime();
        while (currentBarrierSegment != b) {
            if (currentBarrierSegment != null) currentBarrierSegment.skip();
            currentBarrierSegment = getNextBarrierSegment();
        }
        elapsedTime.set(t);
        startTime = System.currentTimeMillis() - elapsedTime.get();
        // Registered even while stopped, so completion of b can still advance the current segment.
        currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
        currentBarrierSegment.start();
        schedulers.get(currentBarrierSegment.getOrderNumber()).setElapsedTime(t);
        if (restart) {
            stopped.set(false);
            schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
        }
    }

    /**
     * Elapsed time is kept, so startTime resumes from it.
     */
    public void stopTime() {
        // With no current segment there is no scheduler to stop; only the flag changes.
        if (currentBarrierSegment != null) {
            schedulers.get(currentBarrierSegment.getOrderNumber()).stopTime();
            currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
        }
        // From here on, getElapsedTime returns the frozen stored value.
        stopped.set(true);
    }

    /**
     * Returns every scheduler and segment to its start, zeroes the clock, leaves the run stopped
     * and makes the first segment in list order current. Needs a non-null command model.
     */
    public void rewindTime() {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();

        for (CommandScheduler scheduler : schedulers.values()) scheduler.rewind();
        for (ExperimentBarrierSegment b : modelRspec.getBarrierSegments()) b.rewind();
        startTime = 0;
        elapsedTime.set(0);
        stopped.set(true);
        // Detached so the old segment no longer advances the run.
        if (currentBarrierSegment != null)
            currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);

        if (modelRspec.getBarrierSegments().isEmpty())
            currentBarrierSegment = null;
        else
            currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
    }

    /**
     * While running, recomputes the value from the clock and stores it in the property, so between
     * the other updates, observers of elapsedTimeProperty see changes only when this is called.
     * Example: a startTime of 95000 and a clock of 101000 give 6000.
     */
    public long getElapsedTime() {
        if (!stopped.get()) elapsedTime.set(System.currentTimeMillis() - startTime);
        return elapsedTime.get();
    }

    /**
     * Returns the same property as stoppedProperty.
     */
    public BooleanProperty getStoppedProperty() {
        return stopped;
    }

    /**
     * Needs a scheduler for the command's order number. With no current barrier segment left, every
     * segment is past, so the command counts as completed.
     */
    public void addCommand(ExperimentCommand comm) {
        comm.setSshConnectionProvider(sshConnectionPool);
        comm.setID(currentCommandID++);
        schedulers.get(comm.getBarrierSegmentOrderNumber()).addCommand(comm);

        //add the commands to the node in the modelRspec
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        // The node is looked up on the command model, not the node-info model. A missing node is
        // only logged, and the command stays scheduled.
        FXRspecNode n = modelRspec.getNodeByUniqueId(comm.getNodeUniqueID());
        if (n != null) {
            n.getCommands().add(comm);
        } else {
            LOG.error("Failed to add command " + comm.getTag() + "to node " + comm.getNodeUniqueID() + ": node does not exist in modelRspec.");
        }
        //add command to barrier segment in modelRspec
        ExperimentBarrierSegment b = modelRspec.getBarrierSegmentById(comm.getBarrierSegmentOrderNumber());
        if (b != null) {
            // Order numbers, not list positions, decide what is past: with segment 2 current, a
            // command for segment 1 is marked skipped, started and finished at once.
            if (currentBarrierSegment == null || b.getOrderNumber() < currentBarrierSegment.getOrderNumber()) {
                //the equivalent previous barrier segment was already completed => indicate this command was already completed
                comm.setSkipped(true);
                comm.setStarted(true);
                comm.setFinished(true);
            }
            b.addCommand(comm);
        } else {
            LOG.error("Failed to add command " + comm.getTag() + "to barrier segment " + comm.getBarrierSegmentOrderNumber() + ": barrier segment does not exist in modelRspec.");
        }
    }

    /**
     * Order numbers come from nextBarrierID and only grow, so a deleted segment's number is not
     * reused. After segments 0 and 1, a new segment gets 2 and, if its tag is empty, the tag
     * "Barrier segment 2".
     */
    public void addBarrierSegment(ExperimentBarrierSegment b) {
        b.setOrderNumber(nextBarrierID++);
        if (b.getTag().equals(""))
            b.setTag("Barrier segment " + b.getOrderNumber());
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        modelRspec.addBarrierSegment(b);
        schedulers.put(b.getOrderNumber(), new CommandScheduler(b));
        // When no segment was current, the first segment in list order becomes current, and that
        // need not be b.
        if (currentBarrierSegment == null) currentBarrierSegment = modelRspec.getBarrierSegments().get(0);
    }

    /**
     * Deleting a segment that is not in the command model does nothing.
     */
    public void deleteBarrierSegment(ExperimentBarrierSegment b) {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if (modelRspec.getBarrierSegments().contains(b)) {
            // The successor must be found before removal, because getNextBarrierSegment locates
            // the current segment by its index in the list.
            if (currentBarrierSegment == b) {
                currentBarrierSegment.completedProperty().removeListener(barrierSegmentCompletedListener);
                currentBarrierSegment = getNextBarrierSegment();
                // While running, the run moves to the successor, or is flagged stopped when the
                // deleted segment was the last.
                if (!stopped.get()) {
                    if (currentBarrierSegment != null) {
                        currentBarrierSegment.completedProperty().addListener(barrierSegmentCompletedListener);
                        currentBarrierSegment.start();
                        schedulers.get(currentBarrierSegment.getOrderNumber()).startTime();
                    } else stopped.set(true);
                }
            }
            modelRspec.getBarrierSegments().remove(b);
            schedulers.get(b.getOrderNumber()).stopTime();
            schedulers.get(b.getOrderNumber()).unregister();
            schedulers.remove(b.getOrderNumber());
        }
    }

    /**
     * Follows list order in the command model. With no current segment it returns the first, as if
     * starting over, and a current segment not found in the list (index -1) also yields the first.
     * Example: three segments with the current one at index 2 give null.
     */
    public ExperimentBarrierSegment getNextBarrierSegment() {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if (currentBarrierSegment == null) {
            if (modelRspec.getBarrierSegments().isEmpty())
                return null;
            return modelRspec.getBarrierSegments().get(0);
        }
        int currentIndex = modelRspec.getBarrierSegments().lastIndexOf(currentBarrierSegment);
        if ((currentIndex + 1) < modelRspec.getBarrierSegments().size())
            return modelRspec.getBarrierSegments().get(currentIndex + 1);
        else
            return null;
    }

    /**
     * Mirrors getNextBarrierSegment. With no current segment, every segment counts as past, so the
     * last is returned; the first segment has no predecessor and gives null.
     */
    public ExperimentBarrierSegment getPreviousBarrierSegment() {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        if (currentBarrierSegment == null) {
            if (modelRspec.getBarrierSegments().isEmpty())
                return null;
            return modelRspec.getBarrierSegments().get(modelRspec.getBarrierSegments().size() - 1);
        }
        int currentIndex = modelRspec.getBarrierSegments().lastIndexOf(currentBarrierSegment);
        if ((currentIndex - 1) >= 0)
            return modelRspec.getBarrierSegments().get(currentIndex - 1);
        else
            return null;
    }

    /**
     * One past the highest order number known. Field initializers run before the constructor body,
     * so the values that initExistingCommands sets here are kept.
     */
    private int nextBarrierID = 0;

    //number keeping track of the scheduled commands
    private int commandCount = 0;

    /**
     * Kept apart from commandCount, so numbering instant commands does not advance
     * nextCommandNumber.
     */
    private int instantCommandCount = 0;

    /**
     * Pre-increment: returns the count after adding one, without assigning any command ID.
     */
    public int nextCommandNumber() {
        return ++commandCount;
    }

    /**
     * Runs the command at once on a new thread, bypassing the schedulers and the clock; the
     * command itself is the Runnable.
     */
    public void instantCommand(ExperimentCommand comm) {
        comm.setSshConnectionProvider(sshConnectionPool);
        Thread t = new Thread(comm);
        t.start();
        instantCommands.put(comm, t);
    }

    /**
     * Only interrupts the thread. The command must have been started through instantCommand, or
     * the lookup gives null.
     */
    public void stopInstantCommand(ExperimentCommand command) {
        instantCommands.get(command).interrupt();
    }

    public int nextInstantCommandNumber() {
        return ++instantCommandCount;
    }

    /**
     * Removes the command from its scheduler, its node and its segment; the node and the segment
     * must still exist in the command model.
     */
    public void deleteCommand(ExperimentCommand comm) {
        schedulers.get(comm.getBarrierSegmentOrderNumber()).deleteCommand(comm);

        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        modelRspec.getNodeByUniqueId(comm.getNodeUniqueID()).getCommands().remove(comm);
        modelRspec.getBarrierSegmentById(comm.getBarrierSegmentOrderNumber()).deleteCommand(comm);
    }

    /**
     * Moves a command whose starting time or node changed to its node's list and reschedules it.
     */
    public void updateCommand(ExperimentCommand comm, String oldNodeUniqueID) {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        FXRspecNode oldNode = modelRspec.getNodeByUniqueId(oldNodeUniqueID);
        FXRspecNode newNode = modelRspec.getNodeByUniqueId(comm.getNodeUniqueID());
        // Node lists change only when the node changed, and either lookup may be null for a node
        // missing from the model.
        if (oldNode != newNode) {
            if (oldNode != null) oldNode.getCommands().remove(comm);
            if (newNode != null) newNode.getCommands().add(comm);
        }
        // Deleting and adding the command again hands the changed command to its segment's
        // scheduler afresh.
        schedulers.get(comm.getBarrierSegmentOrderNumber()).deleteCommand(comm);
        schedulers.get(comm.getBarrierSegmentOrderNumber()).addCommand(comm);
    }

    /**
     * Linear search over the command model's nodes; returns null when no command has that ID.
     */
    public ExperimentCommand getCommand(int commandID) {
        FXModelRspec modelRspec = commandsModelRspecProperty.get();
        for (FXRspecNode node : modelRspec.getNodes())
            for (ExperimentCommand comm : node.getCommands())
                if (comm.getID() == commandID)
                    return comm;
        return null;
    }

    /**
     * Searches the node-info model through getNodes, unlike getCommand, which searches the command
     * model.
     */
    public FXRspecNode getRspecNode(String uniqueNodeID) {
        for (FXRspecNode n : getNodes()) {
            if (n.getUniqueId().equals(uniqueNodeID))
                return n;
        }
        return null;
    }


    /**
     * Typed as ObservableValue, so callers get no setter and can only watch the node information.
     */
    public ObservableValue<FXModelRspec> nodeInfoModelRspecProperty() {
        return nodeInfoModelRspecProperty;
    }

    public FXModelRspec getCommandModelRspec() {
        return commandsModelRspecProperty.get();
    }

    public ReadOnlyObjectProperty<CommandEditorMode> editorModeProperty() {
        return editorMode.getReadOnlyProperty();
    }

    /**
     * Unregisters every scheduler; the clock and any instant-command threads are left as they are.
     */
    public void unregister() {
        for (CommandScheduler cs : schedulers.values()) {
            cs.unregister();
        }
    }

    public BooleanProperty stoppedProperty() {
        return stopped;
    }

    public boolean isStopped() {
        return stopped.get();
    }

    public boolean isStarted() {
        return started.get();
    }

    /**
     * started is bound to the negation of stopped, so change stopped instead; a bound JavaFX
     * property throws when set.
     */
    public BooleanProperty startedProperty() {
        return started;
    }

    public LongProperty elapsedTimeProperty() {
        return elapsedTime;
    }

    public ControllerNodeFactory getControllerNodeFactory() {
        return controllerNodeFactory;
    }

    public Experiment getExperiment() {
        return experiment;
    }
}
