package be.zalbera.ilabt.jfed.rspec.parser;

import javax.xml.namespace.QName;

/** Names of the RSpec extension elements and attributes this program reads and writes. */
public class RspecXmlConstants {
    public static final String NS_JFEDSSH = "http://jfed.zalbera.be/rspec/ext/jfed-ssh-keys/1";

    public static final QName Q_JFEDSSH_USER_LIST = new QName(NS_JFEDSSH, "user-list", "jfed-ssh-keys");
    public static final QName Q_JFEDSSH_USER_SSH_KEYS = new QName(NS_JFEDSSH, "user-ssh-keys", "jfed-ssh-keys");
    public static final QName Q_JFEDSSH_KEY = new QName(NS_JFEDSSH, "sshkey", "jfed-ssh-keys");
    /** The attribute of user-ssh-keys naming the user; it has no namespace. */
    public static final QName Q_JFEDSSH_USER = new QName("user");

    private RspecXmlConstants() { }
}
