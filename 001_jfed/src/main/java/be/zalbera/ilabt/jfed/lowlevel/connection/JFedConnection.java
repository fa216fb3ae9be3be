package be.zalbera.ilabt.jfed.lowlevel.connection;

/** Connection settings: the proxies through which a host is reached. */
public class JFedConnection {
    private JFedConnection() { }

    public static class ProxyInfo {
        private final String hostname;
        private final int port;

        public ProxyInfo(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
        }

        public String getHostname() {
            return hostname;
        }

        public int getPort() {
            return port;
        }
    }

    /** An SSH jump host, logged in on as username. */
    public static class SshProxyInfo extends ProxyInfo {
        private final String username;

        public SshProxyInfo(String hostname, int port, String username) {
            super(hostname, port);
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }
}
