package be.zalbera.ilabt.jfed.lowlevel;

import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A logged in user: the certificate and private key from the user's own PEM file, the user URN
 * the certificate names, and the user's authority.
 */
public class GeniUser {
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final GeniUrn userUrn;
    private final SfaAuthority userAuthority;

    /**
     * All fields are final, so a new login needs a new GeniUser. The authority may be null, as
     * SSHTerminalUtil allows.
     */
    public GeniUser(X509Certificate certificate, PrivateKey privateKey, GeniUrn userUrn, SfaAuthority userAuthority) {
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.userUrn = userUrn;
        this.userAuthority = userAuthority;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public GeniUrn getUserUrn() {
        return userUrn;
    }

    public SfaAuthority getUserAuthority() {
        return userAuthority;
    }
}
