package be.zalbera.ilabt.jfed.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** RSA keys and certificates in PEM and OpenSSH form. */
public class KeyUtil {
    private KeyUtil() { }

    private static byte[] pemBlock(String pem, String type) {
        Matcher m = Pattern.compile("-----BEGIN " + type + "-----([^-]*)-----END " + type + "-----").matcher(pem);
        return m.find() ? Base64.getMimeDecoder().decode(m.group(1)) : null;
    }

    /** The first certificate in the PEM text, or null if it holds none. */
    public static X509Certificate readPemCertificate(String pem) throws GeneralSecurityException {
        byte[] der = pemBlock(pem, "CERTIFICATE");
        if (der == null) {
            return null;
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * The RSA private key in the PEM text, PKCS#8 ("PRIVATE KEY") or password protected PKCS#8
     * ("ENCRYPTED PRIVATE KEY"); null if it holds none.
     */
    public static PrivateKey readPemPrivateKey(String pem, char[] password) throws GeneralSecurityException, IOException {
        byte[] der = pemBlock(pem, "PRIVATE KEY");
        if (der == null) {
            byte[] encrypted = pemBlock(pem, "ENCRYPTED PRIVATE KEY");
            if (encrypted == null) {
                return null;
            }
            if (password == null) {
                throw new GeneralSecurityException("The private key is protected by a password");
            }
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encrypted);
            String algorithm = info.getAlgParameters().toString();
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)), info.getAlgParameters());
            der = info.getKeySpec(cipher).getEncoded();
        }
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    public static PublicKey publicKeyOf(PrivateKey privateKey) throws GeneralSecurityException {
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) privateKey;
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    public static String privateKeyToAnyPem(PrivateKey privateKey) {
        return "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(privateKey.getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
    }

    /** The key as one line of an OpenSSH authorized_keys file: "ssh-rsa AAAA...". */
    public static String publicKeyToOpenSshAuthorizedKeysFormat(PublicKey publicKey) {
        RSAPublicKey key = (RSAPublicKey) publicKey;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (byte[] part : new byte[][] {"ssh-rsa".getBytes(), key.getPublicExponent().toByteArray(), key.getModulus().toByteArray()}) {
                out.writeInt(part.length);
                out.write(part);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "ssh-rsa " + Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
