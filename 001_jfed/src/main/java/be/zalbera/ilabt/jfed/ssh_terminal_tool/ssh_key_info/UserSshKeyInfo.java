package be.zalbera.ilabt.jfed.ssh_terminal_tool.ssh_key_info;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;

import java.security.PrivateKey;
import java.security.PublicKey;

/** The user's own key pair (that of the login certificate) used as SSH key. */
public class UserSshKeyInfo implements SshKeyInfo {
    private final GeniUser geniUser;

    public UserSshKeyInfo(GeniUser geniUser) {
        this.geniUser = geniUser;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return geniUser.getPrivateKey();
    }

    @Override
    public PublicKey getPublicKey() {
        return geniUser.getCertificate().getPublicKey();
    }
}
