package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info;

import java.security.PrivateKey;
import java.security.PublicKey;

/** An SSH key pair used to log in on a host. */
public interface SshKeyInfo {
    PrivateKey getPrivateKey();

    PublicKey getPublicKey();
}
