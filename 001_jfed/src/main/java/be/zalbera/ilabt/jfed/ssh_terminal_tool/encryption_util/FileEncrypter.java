package be.zalbera.ilabt.jfed.ssh_terminal_tool.encryption_util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for encryption and decryption.
 * 
 * Uses AES and RSA.
 */
public class FileEncrypter {
   /** The Constant LOG. */
   private static final Logger LOG = LoggerFactory
      .getLogger(FileEncrypter.class);

   /** The aes keysize bit. */
   private static int AES_KEYSIZE_BIT = 128;

   /**
    * Decrypt data using private key.
    * 
    * @param data
    *           the length of the encrypted key, the RSA encrypted AES key and the AES encrypted data
    * @param privateKey
    *           the private key
    * @return the decrypted data, or null on failure
    */
   public static byte[] decryptData(byte[] data, PrivateKey privateKey) {
      try {

         ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN); // wrap
                                                                            // byte
                                                                            // array
         int keySize = bb.getInt();

         byte[] encryptedKey = new byte[keySize];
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
         keyIs.read(aesKey);

         SecretKeySpec aeskeySpec = new SecretKeySpec(aesKey, "AES");

         // decrypt data
         ByteArrayInputStream bais = new ByteArrayInputStream(encryptedData);
         Cipher aesCipher = Cipher.getInstance("AES");
         aesCipher.init(Cipher.DECRYPT_MODE, aeskeySpec);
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
      return null;
   }

   /**
    * Encrypt data using public key.
    * 
    * @param data
    *           the data to encrypt
    * @param publicKey
    *           the public key
    * @return the length of the encrypted key, the RSA encrypted AES key and the AES encrypted data, or null on failure
    */
   public static byte[] encryptData(byte[] data, PublicKey publicKey) {
      try {
         KeyGenerator kgen = KeyGenerator.getInstance("AES");
         kgen.init(AES_KEYSIZE_BIT);
         SecretKey key = kgen.generateKey();

         byte[] aesKey = key.getEncoded();
         assert(aesKey.length == AES_KEYSIZE_BIT / 8);

         SecretKeySpec aeskeySpec = new SecretKeySpec(aesKey, "AES");

         // first encrypt the key itself
         Cipher pkCipher = Cipher.getInstance("RSA");

         pkCipher.init(Cipher.ENCRYPT_MODE, publicKey);

         ByteArrayOutputStream keyBaos = new ByteArrayOutputStream();
         CipherOutputStream keyCipherOutputStream = new CipherOutputStream(
            keyBaos, pkCipher);

         keyCipherOutputStream.write(aesKey);
         keyCipherOutputStream.close();
         byte[] encryptedKeyBytes = keyBaos.toByteArray();

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         byte[] lenBytes = new byte[4];
         ByteBuffer bb = ByteBuffer.wrap(lenBytes).order(ByteOrder.BIG_ENDIAN); // wrap
                                                                                // byte
                                                                                // array
         bb.clear();
         bb.putInt(encryptedKeyBytes.length);
         baos.write(lenBytes);
         baos.write(encryptedKeyBytes);

         Cipher aesCipher = Cipher.getInstance("AES");

         aesCipher.init(Cipher.ENCRYPT_MODE, aeskeySpec);

         CipherOutputStream cipherOutputStream = new CipherOutputStream(baos,
            aesCipher);
         cipherOutputStream.write(data);
         cipherOutputStream.close();

         baos.close();

         return baos.toByteArray();
      } catch (Exception e) {
         LOG.error("Failed to encrypt data: " + e.getMessage(), e);

      }
      return null;
   }

}
