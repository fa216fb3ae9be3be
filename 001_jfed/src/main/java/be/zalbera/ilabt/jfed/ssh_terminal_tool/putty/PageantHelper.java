package be.zalbera.ilabt.jfed.ssh_terminal_tool.putty;

import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PageantHelper {
    private static final Logger LOG = LoggerFactory.getLogger(PageantHelper.class);

    private final JFedPreferences jFedPreferences;

    @Inject
    public PageantHelper(JFedPreferences jFedPreferences) {
        this.jFedPreferences = jFedPreferences;
    }

    /**
     * Holds keys for which a pageant run was attempted, matched by SshKeyInfo equality. Pageant
     * threads add to it, hence the synchronized set.
     */
    private Set<SshKeyInfo> keyHistory = Collections.synchronizedSet(new HashSet<>()); // the pageant threads add to it

    /**
     * Registers a key with Pageant.
     * The temporary key files are removed afterwards.
     * Will only register key that hasn't been registered before. (Note: does not check if the key is already registered, only if this code tried this before,
     *  and if it tried, at this time, did not get an error...)
     */
    public synchronized void registerKey(SshKeyInfo sshKeyInfo) {
        if (sshKeyInfo == null) {
            return;
        }

        // A mutable list is needed because registerKeys(List) removes already-tried keys from the
        // list it receives.
        List<SshKeyInfo> sshKeyInfos = new ArrayList<>();
        sshKeyInfos.add(sshKeyInfo);
        registerKeys(sshKeyInfos);
    }

    /**
     * Registers 1 or more keys with pageant
     * The temporary key files are removed afterwards.
     * Will only register key that hasn't been registered before. (Note: does not check if the key is already registered, only if this code tried this before,
     *  and if it tried, at this time, did not get an error...)
     */
    public synchronized void registerKeys(SshKeyInfo... keys) {
        // This is copied into an ArrayList for the same reason, since the list overload removes
        // entries from it.
        List<SshKeyInfo> sshKeyInfos = new ArrayList<>();
        for (SshKeyInfo key : keys) {
            sshKeyInfos.add(key);
        }
        registerKeys(sshKeyInfos);
    }

    /**
     * Registers 1 or more keys with pageant
     * The temporary key files are removed afterwards.
     * Will only register key that hasn't been registered before. (Note: does not check if the key is already registered, only if this code tried this before,
     *  and if it tried, at this time, did not get an error...)
     */
    public synchronized void registerKeys(List<SshKeyInfo> sshKeyInfos) {
        // Keys tried before are removed from the caller's list itself.
        if (sshKeyInfos == null || sshKeyInfos.isEmpty()) {
            return;
        }

        // to prevent registering keys that were already registered
        sshKeyInfos.stream()
                   .filter(sshKeyInfo -> keyHistory.contains(sshKeyInfo))
                   .collect(Collectors.toList())
                   .forEach(sshKeyInfo -> {
                       // already tried this key: it might have failed or been removed, but let's hope...
                       LOG.info("Key was already registered with pageant. Not trying again.");
                       sshKeyInfos.remove(sshKeyInfo);
                   });

        if (sshKeyInfos.isEmpty()) {
            // tried all the provided keys!
            return;
        }

        // Keys are handed to the single background thread. It is created on first use and again
        // after it has stopped and reset pageantThread to null.
        registerKeyQueue.addAll(sshKeyInfos);
         if (pageantThread == null) {
             // threads does not run -> start it!
             startPageantThread();
         }
    }

    private LinkedBlockingQueue<SshKeyInfo> registerKeyQueue = new LinkedBlockingQueue<>();
    private boolean startedPageantBackgroundProcess = false;
    private Thread pageantThread;
    /**
     * At most one pageant thread runs at a time. A second start throws.
     */
    private synchronized void startPageantThread() {
        if (pageantThread != null) {
            throw new RuntimeException("Pageant Thread has already started! Cannot run more than 1 instance...");
        }

        LOG.debug("Starting Pageant thread.");

        Runnable pageantRunnable = () -> {
            while (!Thread.interrupted()) {
                try {
                    List<SshKeyInfo> sshKeyInfos = new ArrayList<>();
                    // This blocks until at least one key is queued.
                    SshKeyInfo firstSshKeyInfo = registerKeyQueue.take();
                    sshKeyInfos.add(firstSshKeyInfo);

                    boolean othersAvailable = true;
                    while (othersAvailable) {
                        // Keys arriving within 100 ms of each other share one pageant.exe run. For
                        // example, three keys queued 50 ms apart become one command.
                        SshKeyInfo additionalSshKeyInfo = registerKeyQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (additionalSshKeyInfo != null) {
                            sshKeyInfos.add(additionalSshKeyInfo);
                        } else {
                            othersAvailable = false;
                        }
                    }

                    List<TmpFile> tmpFiles = new ArrayList<>();
                    if (!sshKeyInfos.isEmpty()) {
                        try {
                            LinkedList<String> command = new LinkedList<>();

                            // Keys without a PuTTY key file are skipped. Every file stored below
                            // is tracked so the finally block deletes it.
                            sshKeyInfos.stream()
                                       .filter(sshKeyInfo -> sshKeyInfo != null && sshKeyInfo.getPuttyKeyFile() != null)
                                       .forEach(sshKeyInfo -> {
                                           // Unlocked files are added at the front and locked
                                           // files at the end. Once pageant.exe is prepended the
                                           // command reads: executable, unlocked files, locked
                                           // files.
                                           TmpFile tmpUnlockedKeyFile = sshKeyInfo.getUnlockedPuttyKeyFile();
                                           if (tmpUnlockedKeyFile != null) {
                                               tmpFiles.add(tmpUnlockedKeyFile);
                                               tmpUnlockedKeyFile.store();
                                               command.addFirst(tmpUnlockedKeyFile.getFilename());
                                           } else {
                                               TmpFile tmpKeyFile = sshKeyInfo.getPuttyKeyFile();
                                               if (tmpKeyFile != null) {
                                                   tmpFiles.add(tmpKeyFile);
                                                   tmpKeyFile.store();
                                                   command.addLast(tmpKeyFile.getFilename());
                                               }
                                           }
                                       });
                            command.addFirst(jFedPreferences.getFile(GuiPreferenceKey.PREF_PUTTY_DIRECTORY).getPath() + File.separator + "pageant.exe");

                            // The first pageant.exe may keep running in the background,
                            // so it is handled in its own thread and not waited for.
                            if (!startedPageantBackgroundProcess) {
                                LOG.debug("Starting Pageant first time, so starting in background thread. Not waiting for it to stop, as it might never.");

                                Thread backgroundPageantThread = new Thread(() -> {
                                    Process p1;
                                    try {
                                        LOG.debug("Starting first pageant.exe in background thread");
                                        LOG.info("First pageant.exe command: " + command);
                                        p1 = Runtime.getRuntime()
                                                    .exec(command.toArray(new String[command.size()]));

                                        // close STDIN
                                        p1.getOutputStream()
                                          .close();

                                        // get STDOUT
                                        BufferedReader input1 = new BufferedReader(new InputStreamReader(p1.getInputStream()));
                                        String line1 = null;
                                        while ((line1 = input1.readLine()) != null) {
                                            LOG.debug("First pageant.exe output: " + line1);
                                        }
                                        input1.close();

                                        LOG.debug("First pageant.exe has no more output");

                                        try {
                                            p1.waitFor();
                                        } catch (InterruptedException e1) {
                                            // nothing to do....
                                        }

                                        LOG.debug("First pageant.exe returned");

                                        // This is reached only when the first pageant.exe exits,
                                        // so keys it loaded while staying resident are not
                                        // recorded.
                                        keyHistory.addAll(sshKeyInfos); // to know it may have succeeded
                                    } catch (IOException e1) {
                                        LOG.error("First pageant.exe threw IOException: " + e1.getMessage(), e1);
                                    }
                                });
                                backgroundPageantThread.setDaemon(true); // does not keep the JVM alive
                                backgroundPageantThread.start();

                                startedPageantBackgroundProcess = true;

                                // give first pageant execution chance to succeed.
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e2) {}
                            } else {
                                LOG.debug("Starting Pageant and waiting for it to stop");
                                LOG.info("Pageant command: " + command);
                                Process p = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
                                // Stdin is closed and stdout is read to the end before waitFor, so
                                // a full output pipe cannot stall the process.
                                p.getOutputStream().close();
                                BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

                                String line = null;
                                while ((line = input.readLine()) != null) {
                                    LOG.debug("pageant.exe output: " + line);
                                }
                                input.close();

                                LOG.debug("Pageant has no more output");

                                try {
                                    p.waitFor();
                                } catch (InterruptedException e) {
                                    // nothing to do
                                }

                                LOG.debug("Pageant returned");

                                // Keys are recorded whatever pageant's exit status, so later calls
                                // skip them.
                                keyHistory.addAll(sshKeyInfos); // to know it may have succeeded

                                // give pageant some time to add the new key(s) before removing the original key files
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e2) {}
                            }
                        } catch (IOException e) {
                            // On a launch failure the keys are not recorded, so a later call may
                            // queue them again.
                            LOG.error("IOException while trying to launch Pageant: " + e.getMessage(), e);
                        } finally {
                            // Temporary key files are deleted whether or not the launch succeeded.
                            LOG.debug("removing unencrypted Pageant key files");
                            for (TmpFile tmpFile : tmpFiles) {
                                tmpFile.delete();
                            }
                        }
                    }
                } catch (InterruptedException e1) {
                }
            }
            LOG.debug("Pageant thread was interrupted and returned.");
            // This lets registerKeys start a new thread later.
            pageantThread = null;
        };

        pageantThread = new Thread(pageantRunnable);
        pageantThread.setName("Pageant-Thread");
        pageantThread.setDaemon(true);
        pageantThread.start();

        LOG.debug("Started Pageant thread.");
    }
}
