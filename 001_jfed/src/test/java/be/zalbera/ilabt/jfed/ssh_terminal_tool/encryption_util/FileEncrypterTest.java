package be.zalbera.ilabt.jfed.ssh_terminal_tool.encryption_util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FileEncrypterTest {
    @Test
    public void encryptsForThePublicKeyAndDecryptsWithThePrivateKeyOnly() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 'x');

        byte[] encrypted = FileEncrypter.encryptData(data, keyPair.getPublic());
        assertFalse(Arrays.equals(data, Arrays.copyOfRange(encrypted, encrypted.length - data.length, encrypted.length)));
        assertArrayEquals(data, FileEncrypter.decryptData(encrypted, keyPair.getPrivate()));
        assertNull(FileEncrypter.decryptData(encrypted, generator.generateKeyPair().getPrivate()));
    }

    @Test
    public void equalDataBlocksEncryptToDifferentBlocksAndAChangedByteIsRefused() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] data = new byte[1600];
        Arrays.fill(data, (byte) 'x');

        byte[] encrypted = FileEncrypter.encryptData(data, keyPair.getPublic());
        Set<String> blocks = new HashSet<>();
        for (int i = encrypted.length - data.length; i < encrypted.length; i += 16) {
            blocks.add(Arrays.toString(Arrays.copyOfRange(encrypted, i, i + 16)));
        }
        assertEquals(100, blocks.size());
        encrypted[encrypted.length - 100] ^= 1;
        assertNull(FileEncrypter.decryptData(encrypted, keyPair.getPrivate()));
    }
}
