package be.zalbera.ilabt.jfed.rspec.model;

/** A login service of a manifest node: {@code <login authentication hostname port username/>}. */
public class RspecLoginService {
    private final String authentication;
    private final String hostname;
    private final int port;
    private final String username;

    public RspecLoginService(String authentication, String hostname, int port, String username) {
        this.authentication = authentication;
        this.hostname = hostname;
        this.port = port;
        this.username = username;
    }

    public String getAuthentication() {
        return authentication;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    /** The command that logs in here: {@code ssh -p <port> <user>@<host>}. */
    public String getSshCommand() {
        return "ssh -p " + port + " " + username + "@" + hostname;
    }
}
