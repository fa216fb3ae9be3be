package be.zalbera.ilabt.jfed.ssh_terminal_tool.unix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs one ssh-agent for the application and adds keys to it with ssh-add. */
public class SshAgentHelper {
    private static final Logger LOG = LoggerFactory.getLogger(SshAgentHelper.class);

    private static String authSock;
    private static long agentPid;

    private SshAgentHelper() { }

    /** Starts the agent if it is not running, adds the key file to it and returns its SSH_AUTH_SOCK. */
    public static synchronized String addKey(File privateKeyFile) throws IOException, InterruptedException {
        if (authSock == null) {
            Process agent = new ProcessBuilder("ssh-agent", "-s").redirectErrorStream(true).start();
            String output = new String(agent.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            agent.waitFor();
            Matcher sock = Pattern.compile("SSH_AUTH_SOCK=([^;]+);").matcher(output);
            Matcher pid = Pattern.compile("SSH_AGENT_PID=(\\d+);").matcher(output);
            if (!sock.find() || !pid.find()) {
                throw new IOException("ssh-agent did not start: " + output);
            }
            authSock = sock.group(1);
            agentPid = Long.parseLong(pid.group(1));
            LOG.info("Started ssh-agent " + agentPid);
        }
        ProcessBuilder sshAdd = new ProcessBuilder("ssh-add", privateKeyFile.getPath()).redirectErrorStream(true);
        sshAdd.environment().put("SSH_AUTH_SOCK", authSock);
        Process process = sshAdd.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("ssh-add failed: " + output);
        }
        return authSock;
    }

    public static synchronized void stopSshAgent() {
        if (authSock != null) {
            ProcessHandle.of(agentPid).ifPresent(ProcessHandle::destroy);
            LOG.info("Stopped ssh-agent " + agentPid);
            authSock = null;
        }
    }
}
