/*
 * Builds the tasks and task generators that take an experiment's slice through its life cycle:
 * registering it at the slice authority, restoring or reserving it, allocating and provisioning
 * slivers at each testbed the request names, testing SSH logins, and later changes such as
 * renewing, rebooting, editing keys or sharing. Each generator reads the experiment from its
 * ExperimentController, calls the slice authority through hlc.sa() and a per-testbed aggregate
 * manager wrapper from amFactory, updates the shared Slice, and usually ends by setting a
 * SliceState. fetchSlivers rebuilds the slice's sliver and testbed lists, and several steps then
 * read the manifest from the first testbed in that list, so it has to run before those reads.
 * setManifest hands the manifest to the JavaFX thread and blocks until it is stored.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.SshConnectionPool;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.SliceState;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.model.UserSpecHelper;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.rspec.model.RspecLoginService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the tasks of an experiment's life cycle. They talk to the user's slice authority and to
 * the aggregate managers of the testbeds the request RSpec names.
 */
@Singleton
public class ExperimentTasksFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentTasksFactory.class);
    /** How long provisioned slivers may take to become ready. */
    private static final long READY_TIMEOUT_MS = 60_000;

    /**
     * Collaborators injected once; apart from these the factory holds only static constants, so
     * the single instance serves every experiment.
     */
    private final GeniUserProvider geniUserProvider;
    private final EasyModel easyModel;
    private final HighLevelController hlc;
    private final AuthorityList authorityList;
    private final AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amFactory;

    @Inject
    public ExperimentTasksFactory(GeniUserProvider geniUserProvider, EasyModel easyModel, HighLevelController hlc, AuthorityList authorityList,
                                  AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory amFactory) {
        this.geniUserProvider = geniUserProvider;
        this.easyModel = easyModel;
        this.hlc = hlc;
        this.authorityList = authorityList;
        this.amFactory = amFactory;
    }

    /** Registers the experiment's new slice at the user's slice authority: CREATED. */
    public ExperimentTask createRegisterExperimentTask(Experiment experiment) {
        return new ExperimentTask(experiment) {
            @Override
            protected void execute() {
                GeniUser user = geniUserProvider.getLoggedInGeniUser();
                // The slice sits under the user's own top-level authority, with the sub-authority
                // appended when one is given: top-level "a" and sub-auth "p" give "a:p".
                String authority = user.getUserAuthority().getUrn().getEncodedTopLevelAuthority();
                if (experiment.getSubAuthName() != null) {
                    authority += ":" + experiment.getSubAuthName();
                }
                GeniUrn sliceUrn = GeniUrn.createGeniUrnFromEncodedParts(authority, "slice", experiment.getName());
                // The model stores the expiration returned by the slice authority, not the
                // requested end time.
                Instant expiration = hlc.sa().registerSlice(sliceUrn, user.getUserUrn(), experiment.getRequestedEndTime());
                // The slice is attached to the experiment before the state changes, so anything
                // reacting to CREATED already finds it.
                experiment.registerSlice(easyModel.getOrCreateSlice(sliceUrn, expiration));
                experiment.setSliceState(SliceState.CREATED);
            }
        };
    }

    /** Asks the authorities again for the slice's expiration, slivers and manifest. */
    public ExperimentTask createUpdateExperimentTask(Experiment experiment) {
        return new ExperimentTask(experiment) {
            @Override
            protected void execute() throws Exception {
                Slice slice = experiment.getSlice();
                // A null expiration means the slice authority no longer lists the slice; the old
                // date is then kept.
                Instant expiration = fetchSliceExpiration(slice);
                if (expiration != null) {
                    slice.setExpirationDate(expiration);
                }
                // Slivers are refreshed first because the manifest is read from the first testbed
                // that fetchSlivers leaves in slice.getAuthorities(); with no testbeds left, the
                // manifest is cleared to null.
                fetchSlivers(slice);
                setManifest(slice, slice.getAuthorities().isEmpty() ? null : amFactory.create(slice.getAuthorities().get(0)).describe(slice.getUrn()));
            }
        };
    }

    /**
     * Hands over this factory, whose package-private fetchSliceExpiration and fetchSlivers are
     * reachable from classes in the same package.
     */
    public CheckExpirationTaskGenerator createCheckExpirationTaskGenerator(ExperimentController experimentController) {
        return new CheckExpirationTaskGenerator(experimentController, this);
    }

    /**
     * Finds what the slice has at the testbeds. With a new request RSpec the old slivers are
     * deleted and the slice renewed to the requested end; then CREATED.
     */
    public ExperimentTaskGenerator createRestoreSliversTaskGenerator(ExperimentController experimentController) {
        return new ExperimentTaskGenerator(experimentController) {
            @Override
            protected void generate() throws Exception {
                Experiment experiment = experimentController.getExperiment();
                Slice slice = experiment.getSlice();
                // A slice the authority no longer lists, or one whose expiration has passed,
                // aborts generate before anything is deleted at a testbed.
                Instant expiration = fetchSliceExpiration(slice);
                if (expiration == null || expiration.isBefore(Instant.now())) {
                    throw new IllegalStateException("Slice " + slice.getUrnString() + " has expired");
                }
                slice.setExpirationDate(expiration);
                fetchSlivers(slice);
                // A new request RSpec reuses the slice for a fresh deployment, so every testbed
                // that still holds slivers drops them first.
                if (experiment.getNewRequestRspecSource() != null) {
                    for (SfaAuthority authority : slice.getAuthorities()) {
                        amFactory.create(authority).delete(slice.getUrn());
                    }
                    // Renews only to extend: with expiration 12:00 and requested end 18:00 the
                    // slice is renewed, but a requested end of 10:00 skips the call.
                    if (experiment.getRequestedEndTime() != null && experiment.getRequestedEndTime().isAfter(expiration)) {
                        hlc.sa().renewSlice(slice.getUrn(), experiment.getRequestedEndTime());
                        slice.setExpirationDate(experiment.getRequestedEndTime());
                    }
                    // A second fetch records the state after deletion in the model.
                    fetchSlivers(slice);
                } else {
                    // Without a new request the existing deployment is kept and only its manifest
                    // is reloaded, from the first testbed with slivers.
                    String manifest = slice.getAuthorities().isEmpty() ? null : amFactory.create(slice.getAuthorities().get(0)).describe(slice.getUrn());
                    setManifest(slice, manifest);
                }
                // Both branches end in CREATED.
                experiment.setSliceState(SliceState.CREATED);
            }
        };
    }

    /** Reserves the resources ahead of the requested start: CREATED with the reservation made. */
    public ExperimentTaskGenerator createReserveSliversTaskGenerator(ExperimentController experimentController) {
        return new ExperimentTaskGenerator(experimentController) {
            @Override
            protected void generate() {
                Experiment experiment = experimentController.getExperiment();
                // requestAuthorities throws before any allocate if a node's testbed is unknown.
                // Every testbed gets the complete request XML, with the end time chosen by
                // endTime.
                for (SfaAuthority authority : requestAuthorities(experiment.getNewRequestRspecSource())) {
                    amFactory.create(authority).allocate(experiment.getSlice().getUrn(), experiment.getNewRequestRspecSource().getStringRspec().getXmlString(), endTime(experiment));
                }
                experiment.setReservationMade(true);
                experiment.setSliceState(SliceState.CREATED);
            }
        };
    }

    public ExperimentTaskGenerator createInitializeSliversWithStitchTaskGenerator(ExperimentController experimentController) {
        // No separate stitching path: the same per-testbed allocate-and-provision generator is
        // returned.
        return createInitializeSliversWithoutStitchTaskGenerator(experimentController);
    }

    /**
     * Allocates and provisions the request at each testbed it names (with the slice members' keys
     * when the experiment includes them), waits until the slivers are ready and keeps the
     * manifest: TESTING.
     */
    public ExperimentTaskGenerator createInitializeSliversWithoutStitchTaskGenerator(ExperimentController experimentController) {
        return new ExperimentTaskGenerator(experimentController) {
            @Override
            protected void generate() throws Exception {
                Experiment experiment = experimentController.getExperiment();
                Slice slice = experiment.getSlice();
                RequestRspecSource request = experiment.getNewRequestRspecSource();
                GeniUser user = geniUserProvider.getLoggedInGeniUser();
                String manifest = null;
                // Testbeds are handled one after another, each waited on until ready before the
                // next starts. A failure at one throws out of generate and leaves the earlier
                // testbeds provisioned.
                for (SfaAuthority authority : requestAuthorities(request)) {
                    AutomaticAggregateManagerWrapper am = amFactory.create(authority);
                    am.allocate(slice.getUrn(), request.getStringRspec().getXmlString(), endTime(experiment));
                    // Provision creates a login named after the user's URN resource name, holding
                    // only the public key of the user's certificate; the connectivity test later
                    // looks for exactly this username.
                    am.provision(slice.getUrn(), user.getUserUrn().getEncodedResourceName(), Collections.singletonList(user.getCertificate().getPublicKey()));
                    if (experiment.isIncludeProjectMemberSshKeys()) {
                        // the slice's members stand for the project's: their keys go to the nodes too
                        am.updateUsers(slice.getUrn(), UserSpecHelper.mergeUserSpecs(am.getUsers(slice.getUrn()), hlc.sa().getSliceMemberKeys(slice.getUrn())));
                    }
                    // Each testbed gets its own 60 s from this point.
                    long deadline = System.currentTimeMillis() + READY_TIMEOUT_MS;
                    // Polls once a second until every sliver reports geni_ready. An empty status
                    // list counts as ready and ends the wait at once.
                    while (am.status(slice.getUrn()).stream().anyMatch(s -> !"geni_ready".equals(s.getStatus()))) {
                        if (System.currentTimeMillis() > deadline) {
                            throw new IllegalStateException("Slivers at " + authority.getName() + " did not become ready");
                        }
                        Thread.sleep(1000);
                    }
                    // Overwritten on each pass, so with several testbeds only the last one's
                    // manifest is kept. If the request names no testbed, it stays null and the
                    // stored manifest is cleared.
                    manifest = am.describe(slice.getUrn());
                }
                fetchSlivers(slice);
                setManifest(slice, manifest);
                experiment.setSliceState(SliceState.TESTING);
            }
        };
    }

    /** Logs in with SSH on the user's own login of every node of the manifest: READY when all answer. */
    public ExperimentTaskGenerator createTestConnectivityTaskGenerator(ExperimentController experimentController) {
        return new ExperimentTaskGenerator(experimentController) {
            @Override
            protected void generate() throws Exception {
                Experiment experiment = experimentController.getExperiment();
                // With no manifest, no login is tested and the state still becomes READY.
                ManifestRspecSource manifest = experiment.getSlice().getManifestRspec();
                if (manifest != null) {
                    GeniUser user = geniUserProvider.getLoggedInGeniUser();
                    // Assumes the manifest model is the JavaFX implementation; any other type
                    // throws ClassCastException here.
                    for (FXRspecNode node : ((FXModelRspec) manifest.getModelRspec()).getNodes()) {
                        for (RspecLoginService login : node.getLoginServices()) {
                            // Only the login for the user's own username, the one provision
                            // created, is tried. A node without such a login is not tested and
                            // does not hold back READY.
                            if (!login.getUsername().equals(user.getUserUrn().getEncodedResourceName())) {
                                continue;
                            }
                            // A failing login throws out of generate, so READY is reached only
                            // after every matching login answered.
                            testLogin(user, login);
                            LOG.info("SSH login on node {} ({}:{}) works", node.getClientId(), login.getHostname(), login.getPort());
                        }
                    }
                }
                experiment.setSliceState(SliceState.READY);
            }
        };
    }

    /** A change to a running experiment; a failure is shown, the experiment goes on. */
    private abstract static class ExperimentChangeTaskGenerator extends ExperimentTaskGenerator {
        /**
         * Used in the error dialog title, e.g. "Renewing the slice failed".
         */
        private final String what;

        ExperimentChangeTaskGenerator(ExperimentController experimentController, String what) {
            super(experimentController);
            this.what = what;
        }

        @Override
        protected void onFailure(Exception e) {
            // Platform.runLater queues the dialog on the JavaFX application thread. String.valueOf
            // turns a missing message into the text "null" instead of throwing.
            Platform.runLater(() -> JFDialogs.create().owner(getExperimentController().getParentWindow())
                    .title(what + " failed").masthead(what + " failed").message(String.valueOf(e.getMessage())).showError());
        }
    }

    /** Gives the nodes exactly these users and keys. */
    public ExperimentTaskGenerator createEditSshKeysTaskGenerator(ExperimentController experimentController, List<UserSpec> userSpecs) {
        return new ExperimentChangeTaskGenerator(experimentController, "Editing SSH keys") {
            @Override
            protected void generate() throws Exception {
                Slice slice = experimentController.getExperiment().getSlice();
                // Each testbed that currently holds slivers gets the complete list, which replaces
                // its users.
                for (SfaAuthority authority : slice.getAuthorities()) {
                    amFactory.create(authority).updateUsers(slice.getUrn(), userSpecs);
                }
                // The manifest is reloaded so it shows the new logins, again from the first
                // testbed only.
                setManifest(slice, slice.getAuthorities().isEmpty() ? null : amFactory.create(slice.getAuthorities().get(0)).describe(slice.getUrn()));
            }
        };
    }

    /** Fetches the members of the slice with their SSH keys. */
    public FetchSliceMemberSshKeysTask createFetchSliceMemberSshKeysTask(ExperimentController experimentController) {
        // A single task with its own finish callbacks rather than a generator.
        return new FetchSliceMemberSshKeysTask(experimentController.getExperiment(), hlc);
    }

    /** Extends the slice and its slivers until the given time, then tests the nodes again. */
    public ExperimentTaskGenerator createRenewSliceTaskGenerator(ExperimentController experimentController, Instant expiration) {
        return new ExperimentChangeTaskGenerator(experimentController, "Renewing the slice") {
            @Override
            protected void generate() {
                Slice slice = experimentController.getExperiment().getSlice();
                // Slice authority first, then each testbed. If a testbed refuses, the slice is
                // already extended but the model's date is not updated, because the exception
                // skips the lines below.
                hlc.sa().renewSlice(slice.getUrn(), expiration);
                for (SfaAuthority authority : slice.getAuthorities()) {
                    amFactory.create(authority).renew(slice.getUrn(), expiration);
                }
                slice.setExpirationDate(expiration);
                fetchSlivers(slice);
                // TESTING sends the experiment back through the connectivity test.
                experimentController.getExperiment().setSliceState(SliceState.TESTING);
            }
        };
    }

    /** Restarts the nodes, then tests them again. */
    public ExperimentTaskGenerator createRebootTaskGenerator(ExperimentController experimentController) {
        return new ExperimentChangeTaskGenerator(experimentController, "Rebooting") {
            @Override
            protected void generate() throws Exception {
                Slice slice = experimentController.getExperiment().getSlice();
                for (SfaAuthority authority : slice.getAuthorities()) {
                    // Every testbed with slivers restarts them; the first failure stops the loop.
                    amFactory.create(authority).restart(slice.getUrn());
                }
                experimentController.getExperiment().setSliceState(SliceState.TESTING);
            }
        };
    }

    /** Makes another user a member of the slice. */
    public ExperimentTaskGenerator createShareSliceTaskGenerator(ExperimentController experimentController, GeniUrn userUrn) {
        return new ExperimentChangeTaskGenerator(experimentController, "Sharing the slice") {
            @Override
            protected void generate() {
                // Changes only the membership at the slice authority; nothing is pushed to the
                // nodes here.
                hlc.sa().addSliceMember(experimentController.getExperiment().getSlice().getUrn(), userUrn);
            }
        };
    }

    /**
     * Proves a working SSH shell by running a command. Any failure to connect, open the channel or
     * exit with 0 is thrown to the caller.
     */
    private static void testLogin(GeniUser user, RspecLoginService login) throws Exception {
        Session session = SshConnectionPool.connect(user, login, 10_000);
        try {
            // "true" does nothing and exits with 0, so a nonzero status means the login itself
            // misbehaved.
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand("true");
            // JSch's channel connect timeout, in milliseconds.
            channel.connect(10_000);
            // JSch reports the exit status only after the channel closes (-1 before), so the loop
            // polls every 50 ms until then.
            while (!channel.isClosed()) {
                Thread.sleep(50);
            }
            if (channel.getExitStatus() != 0) {
                throw new IllegalStateException("Command on " + login.getHostname() + ":" + login.getPort() + " exited with " + channel.getExitStatus());
            }
        } finally {
            // The session is dropped even when the command fails, so each test leaves no
            // connection open.
            session.disconnect();
        }
    }

    /**
     * The requested end time, or the slice's current expiration when none was requested.
     */
    private Instant endTime(Experiment experiment) {
        return experiment.getRequestedEndTime() != null ? experiment.getRequestedEndTime() : experiment.getSlice().getExpirationDate();
    }

    /** The testbeds the request's nodes name. */
    private List<SfaAuthority> requestAuthorities(RequestRspecSource request) {
        // A LinkedHashSet keeps each testbed once, in the order of the first node naming it: nodes
        // at A, A, B give [A, B].
        Set<SfaAuthority> res = new LinkedHashSet<>();
        for (FXRspecNode node : ((FXModelRspec) request.getModelRspec()).getNodes()) {
            // A node without a component manager id skips the lookup and fails below, just like
            // one naming an unknown testbed.
            SfaAuthority authority = node.getComponentManagerId() == null ? null
                    : authorityList.finder().findByUrn(node.getComponentManagerId(), AuthorityFinder.Purpose.CREATE_SLIVER);
            if (authority == null) {
                throw new IllegalArgumentException("No known testbed for node " + node.getClientId() + " (" + node.getComponentManagerId() + ")");
            }
            res.add(authority);
        }
        return new ArrayList<>(res);
    }

    /** The slice's expiration at the slice authority, or null when it is not (or no longer) there. */
    Instant fetchSliceExpiration(Slice slice) {
        // Looks the slice up among all slices the user's URN has at the authority; absent means
        // null.
        return hlc.sa().getSlices(geniUserProvider.getLoggedInGeniUser().getUserUrn()).get(slice.getUrn());
    }

    /** Asks every known testbed (authority with an aggregate manager) for the slice's slivers. */
    void fetchSlivers(Slice slice) {
        List<Sliver> slivers = new ArrayList<>();
        List<SfaAuthority> authorities = new ArrayList<>();
        // Queries every known testbed, not only the slice's previous ones, so slivers anywhere are
        // found.
        for (SfaAuthority authority : authorityList.getAuthorityListModel().getAuthorities()) {
            // Authorities without an aggregate manager URL cannot hold slivers and are skipped.
            if (!authority.getUrls().containsKey(ServerType.AGGREGATE_MANAGER)) {
                continue;
            }
            List<Sliver> found = amFactory.create(authority).status(slice.getUrn());
            // Only testbeds that report slivers become the slice's authorities, in the order of
            // the authority list; this order decides which testbed the manifest reads use.
            if (!found.isEmpty()) {
                slivers.addAll(found);
                authorities.add(authority);
            }
        }
        // The lists are replaced only after every status call has succeeded, so a failing call
        // leaves the old slivers and testbeds in place.
        slice.getSlivers().clear();
        slice.getSlivers().addAll(slivers);
        slice.getAuthorities().clear();
        slice.getAuthorities().addAll(authorities);
    }

    /** Sets the manifest on the FX thread and waits until it is set. */
    private static void setManifest(Slice slice, String manifest) throws Exception {
        // A null manifest clears the slice's manifest property.
        ManifestRspecSource source = manifest == null ? null : new ManifestRspecSource(manifest);
        FutureTask<Void> set = new FutureTask<>(() -> slice.manifestRspecProperty().set(source), null);
        // On the FX thread the task runs directly, because runLater followed by get would block
        // the FX thread waiting on work only it can run.
        if (Platform.isFxApplicationThread()) {
            set.run();
        } else {
            Platform.runLater(set);
        }
        // Blocks until the property is set; an exception thrown while setting it comes back
        // wrapped in ExecutionException.
        set.get();
    }
}
