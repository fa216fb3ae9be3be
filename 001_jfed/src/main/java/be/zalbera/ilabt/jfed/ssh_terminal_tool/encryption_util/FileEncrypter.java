package be.zalbera.ilabt.jfed.ssh_terminal_tool.encryption_util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for encryption and decryption.
 * 
 * Uses AES and RSA: AES/GCM, with its IV stored next to the AES key inside the RSA encrypted part.
 * Data without that IV (written in the older AES/ECB form) is still decrypted.
 */
public class FileEncrypter {
   /** The Constant LOG. */
   private static final Logger LOG = LoggerFactory
      .getLogger(FileEncrypter.class);

   /** The aes keysize bit. */
   private static int AES_KEYSIZE_BIT = 128;

   /** The GCM IV size in bytes and the GCM tag size in bits. */
   private static final int GCM_IV_SIZE = 12, GCM_TAG_SIZE_BIT = 128;

   /**
    * Decrypt data using private key.
    * 
    * @param data
    *           the length of the encrypted key, the RSA encrypted AES key (and IV) and the AES encrypted data
    * @param privateKey
    *           the private key
    * @return the decrypted data, or null on failure
    */
   public static byte[] decryptData(byte[] data, PrivateKey privateKey) {
      try {

         // Layout is a 4-byte big-endian length N, then N bytes of RSA-encrypted key material,
         // then the AES ciphertext. With a 2048-bit RSA key N is 256, so 100 bytes of GCM data
         // give 4 + 256 + 116 = 376 bytes.
         ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN); // wrap
                                                                            // byte
                                                                            // array
         int keySize = bb.getInt();

         byte[] encryptedKey = new byte[keySize];
         // Whatever follows the length prefix and the key block is ciphertext. A keySize larger
         // than data.length - 4 makes this size negative and throws, which ends in the catch and a
         // null result.
         byte[] encryptedData = new byte[data.length - (keySize + 4)];

         assert(bb.remaining() == data.length - 4);
         bb.get(encryptedKey);
         assert(bb.remaining() == data.length - (keySize + 4));
         bb.get(encryptedData);

         // decrypt key
         Cipher pkCipher = Cipher.getInstance("RSA");
         pkCipher.init(Cipher.DECRYPT_MODE, privateKey);
         ByteArrayInputStream baisKey = new ByteArrayInputStream(encryptedKey);
         CipherInputStream keyIs = new CipherInputStream(baisKey, pkCipher);

         byte[] aesKey = new byte[AES_KEYSIZE_BIT / 8];
         // The first 16 bytes of the decrypted block (128 bits) are the AES key, and anything
         // after them is the IV.
         keyIs.read(aesKey);
         // An empty remainder means the older ECB form, which stored only the key. GCM data yields
         // the 12-byte IV here.
         byte[] iv = keyIs.readAllBytes();

         SecretKeySpec aeskeySpec = new SecretKeySpec(aesKey, "AES");

         // decrypt data
         ByteArrayInputStream bais = new ByteArrayInputStream(encryptedData);
         // The IV length alone selects the mode, so the key block order (key first, then IV) must
         // match encryptData.
         Cipher aesCipher = Cipher.getInstance(iv.length == 0 ? "AES" : "AES/GCM/NoPadding");
         aesCipher.init(Cipher.DECRYPT_MODE, aeskeySpec, iv.length == 0 ? null : new GCMParameterSpec(GCM_TAG_SIZE_BIT, iv));
         CipherInputStream is = new CipherInputStream(bais, aesCipher);

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int bytesRead;
         while ((bytesRead = is.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
         }

         return baos.toByteArray();

      } catch (Exception e) {
         LOG.error("Failed to decrypt data: " + e.getMessage(), e);
      }
      // Any failure, such as a bad length, a wrong private key or corrupt data, gives null rather
      // than an exception.
      return null;
   }

   /**
    * Encrypt data using public key.
    * 
    * @param data
    *           the data to encrypt
    * @param publicKey
    *           the public key
    * @return the length of the encrypted key, the RSA encrypted AES key and IV and the AES/GCM encrypted data, or null on failure
    */
   public static byte[] encryptData(byte[] data, PublicKey publicKey) {
      try {
         KeyGenerator kgen = KeyGenerator.getInstance("AES");
         // 128 bits gives a 16-byte key, the size decryptData reads back before the IV.
         kgen.init(AES_KEYSIZE_BIT);
         SecretKey key = kgen.generateKey();

         byte[] aesKey = key.getEncoded();
         assert(aesKey.length == AES_KEYSIZE_BIT / 8);

         SecretKeySpec aeskeySpec = new SecretKeySpec(aesKey, "AES");
         // A new random IV and a new key on every call, so no key/IV pair is ever reused under
         // GCM.
         byte[] iv = new byte[GCM_IV_SIZE];
         new SecureRandom().nextBytes(iv);

         // first encrypt the key (and IV) itself
         Cipher pkCipher = Cipher.getInstance("RSA");

         pkCipher.init(Cipher.ENCRYPT_MODE, publicKey);

         ByteArrayOutputStream keyBaos = new ByteArrayOutputStream();
         CipherOutputStream keyCipherOutputStream = new CipherOutputStream(
            keyBaos, pkCipher);

         // Key first, then IV. This is the order decryptData splits them in: 16 + 12 = 28 bytes
         // pass through RSA.
         keyCipherOutputStream.write(aesKey);
         keyCipherOutputStream.write(iv);
         // close() finishes the RSA operation. Before it, keyBaos holds nothing.
         keyCipherOutputStream.close();
         byte[] encryptedKeyBytes = keyBaos.toByteArray();

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         byte[] lenBytes = new byte[4];
         ByteBuffer bb = ByteBuffer.wrap(lenBytes).order(ByteOrder.BIG_ENDIAN); // wrap
                                                                                // byte
                                                                                // array
         bb.clear();
         // The length prefix must precede the key block, because decryptData reads it with
         // getInt() to find where the ciphertext starts.
         bb.putInt(encryptedKeyBytes.length);
         baos.write(lenBytes);
         baos.write(encryptedKeyBytes);

         Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");

         aesCipher.init(Cipher.ENCRYPT_MODE, aeskeySpec, new GCMParameterSpec(GCM_TAG_SIZE_BIT, iv));

         CipherOutputStream cipherOutputStream = new CipherOutputStream(baos,
            aesCipher);
         cipherOutputStream.write(data);
         // close() finishes GCM and appends the 16-byte tag. It also closes baos, whose bytes stay
         // readable.
         cipherOutputStream.close();

         baos.close();

         // Result size is 4 + encrypted key length + data.length + 16.
         return baos.toByteArray();
      } catch (Exception e) {
         LOG.error("Failed to encrypt data: " + e.getMessage(), e);

      }
      return null;
   }

}
