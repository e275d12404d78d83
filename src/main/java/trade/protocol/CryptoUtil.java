package trade.protocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Body cipher and trade key mixing, shared by the client and the stand-in servers.
 *
 * Cipher: AES-128/CBC/PKCS5Padding with the first 16 bytes of the key array. encrypt writes a
 * fresh random 16-byte IV and then the cipher text, so len plain bytes become
 * 16 + (len / 16 + 1) * 16 bytes; decrypt reverses it and returns the plain length.
 *
 * Key mixing: mixKey(data, len, key, keyLen) sets key[0..keyLen) to the first keyLen bytes of
 * SHA-256(key[0..keyLen) || data[0..len)), in place.
 *
 * Trade handshake on the option (qq) and stock (gp) channels: the client starts with
 * sessionKey, sends [146,0] {20 version, 21 1024 printable random bytes} encrypted with it, then
 * mixes the random bytes into its key; the server replies [146,0] encrypted with that key, with
 * a string in field 21, which both sides then mix in as well. The quote channels use key, and the
 * futures channel decrypts [144,20]/[144,21] replies with specialKey.
 */
public class CryptoUtil {

    /** The initial 16-byte trade key, before the handshake's mixing. */
    public static final byte[] sessionKey = "qltrade-hello-01".getBytes(StandardCharsets.US_ASCII);

    /** The fixed key of encrypted quote, news and certification replies. */
    public static final byte[] key = "qlquote-frame-01".getBytes(StandardCharsets.US_ASCII);

    /** The fixed key of the futures channel's [144,20] and [144,21] replies. */
    public static final byte[] specialKey = "qlfuture-key-144".getBytes(StandardCharsets.US_ASCII);

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns the encrypted length, or -1 when it exceeds maxLength or the cipher fails.
     */
    public static int encrypt(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset,
                              int maxLength, byte[] cryptKey) {
        try {
            // A fresh random IV on every call, so equal plain texts give different cipher texts.
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Only cryptKey[0..16) is used. A shorter array makes SecretKeySpec throw
            // IllegalArgumentException, which is not caught here.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cryptKey, 0, 16, "AES"), new IvParameterSpec(iv));
            byte[] out = cipher.doFinal(src, srcOffset, length);
            // Checked before anything is written, so dst is left untouched on -1. Example: 20
            // plain bytes pad to 32, and with the IV the result is 48.
            if (16 + out.length > maxLength) {
                return -1;
            }
            System.arraycopy(iv, 0, dst, dstOffset, 16);
            System.arraycopy(out, 0, dst, dstOffset + 16, out.length);
            return 16 + out.length;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }

    /**
     * Returns the plain length, -1 for a length that cannot be cipher text or a plain text over
     * maxLength, -2 when the key or data are wrong.
     */
    public static int decrypt(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset,
                              int maxLength, byte[] cryptKey) {
        // The minimum is 32 bytes: the IV plus one block, since PKCS5 padding always adds at least
        // one byte. Any shorter or unaligned length cannot come from encrypt.
        if (length < 32 || length % 16 != 0) {
            return -1;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cryptKey, 0, 16, "AES"),
                    new IvParameterSpec(src, srcOffset, 16));
            // A wrong key usually shows up as a padding error, which returns -2 below.
            byte[] out = cipher.doFinal(src, srcOffset + 16, length - 16);
            if (out.length > maxLength) {
                return -1;
            }
            System.arraycopy(out, 0, dst, dstOffset, out.length);
            return out.length;
        } catch (GeneralSecurityException e) {
            return -2;
        }
    }

    /**
     * Fills buf[0..length) with random printable ASCII, so the bytes hold no zero and can travel
     * as a text field.
     */
    public static void fillRandom(byte[] buf, int length) {
        for (int i = 0; i < length; i++) {
            // '!' to '~' covers 94 characters, 0x21 to 0x7E, so no space and no control byte.
            buf[i] = (byte) ('!' + RANDOM.nextInt('~' - '!' + 1));
        }
    }

    /**
     * keyLength must be at most 32, the SHA-256 size. The old key is hashed before it is
     * overwritten, so each mix depends on all earlier ones. Both sides must therefore mix the same
     * bytes in the same order to stay in step.
     */
    public static void mixKey(byte[] data, int length, byte[] cryptKey, int keyLength) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(cryptKey, 0, keyLength);
            digest.update(data, 0, length);
            System.arraycopy(digest.digest(), 0, cryptKey, 0, keyLength);
        } catch (GeneralSecurityException e) {
            // SHA-256 is required on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
