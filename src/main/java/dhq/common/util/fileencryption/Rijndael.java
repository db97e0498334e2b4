package dhq.common.util.fileencryption;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rijndael with 128-bit blocks (AES), one block at a time, as EncryManager's file format uses it.
 */
public class Rijndael {

    /**
     * A session key from the first keyLength bytes of key (zero-padded when key is shorter).
     * Only 16-byte blocks and 16, 24 or 32-byte keys are supported.
     */
    public Object makeKey(byte[] key, int keyLength, int blockSize) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("Empty key");
        if (blockSize != 16 || (keyLength != 16 && keyLength != 24 && keyLength != 32))
            throw new InvalidKeyException("Unsupported key or block size");
        byte[] k = new byte[keyLength];
        System.arraycopy(key, 0, k, 0, Math.min(key.length, keyLength));
        return new SecretKeySpec(k, "AES");
    }

    /** Encrypts the 16 bytes of in from offset with sessionKey. */
    public static byte[] blockEncrypt(byte[] in, int offset, Object sessionKey) {
        return crypt(Cipher.ENCRYPT_MODE, in, offset, sessionKey);
    }

    /** Decrypts the 16 bytes of in from offset with sessionKey. */
    public static byte[] blockDecrypt(byte[] in, int offset, Object sessionKey) {
        return crypt(Cipher.DECRYPT_MODE, in, offset, sessionKey);
    }

    private static byte[] crypt(int mode, byte[] in, int offset, Object sessionKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, (SecretKeySpec) sessionKey);
            return cipher.doFinal(in, offset, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
