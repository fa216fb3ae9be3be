package be.zalbera.ilabt.jfed.rspec.model;

/** An interface of a node. */
public interface RspecInterface {
    String getClientId();

    /** An address of an interface: {@code <ip address netmask type/>}. */
    class IpAddress {
        private final String address;
        private final String netmask;
        private final String type;

        public IpAddress(String address, String netmask, String type) {
            this.address = address;
            this.netmask = netmask;
            this.type = type;
        }

        public String getAddress() {
            return address;
        }

        public String getNetmask() {
            return netmask;
        }

        public String getType() {
            return type;
        }
    }
}
