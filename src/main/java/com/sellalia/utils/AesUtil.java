package com.sellalia.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.sellalia.common.app.QlMobileApp;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 with Base64 text. The default key protects the login details kept in
 * preferences (qqlogin_info, gplogin_info); encrypt() makes the token handed to the risk-test web
 * pages with the broker's key and offset from trade_server.ini ([login] 安信测试加密密钥 and
 * 安信测试加密偏移), or the default key where the broker names none.
 */
public class AesUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Must stay 16 UTF-8 bytes for AES; changing it leaves saved logins undecryptable, read as no
     * login.
     */
    private static final String DEFAULT_KEY = "QlMobileLocalKey";
    /**
     * CBC needs a 16-byte IV; changing it also leaves saved logins undecryptable.
     */
    private static final String DEFAULT_IV = "QlMobileLocalIv0";

    public static String encrypt(String plainText) throws Exception {
        // A broker key whose UTF-8 length is not 16, 24 or 32 bytes makes init throw to the
        // caller.
        String key = QlMobileApp.getInstance().mConfigInfo.getSecureTestKey();
        String offset = QlMobileApp.getInstance().mConfigInfo.getSecureTestOffset();
        // If either is missing both fall back, so a broker key is never paired with the default
        // IV.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(offset)) {
            key = DEFAULT_KEY;
            offset = DEFAULT_IV;
        }
        return encrypt(plainText, key, offset);
    }

    public static String encryptWithDefaultKey(String plainText) {
        try {
            return encrypt(plainText, DEFAULT_KEY, DEFAULT_IV);
        } catch (Exception e) {
            DebugLog.logError(e.toString());
            // "" on failure; storing it leaves no readable login behind.
            return "";
        }
    }

    /**
     * The plain text, or "" when the text is empty or was not made with the default key.
     */
    public static String decryptWithDefaultKey(String cipherText) {
        // Empty input is answered without a Base64 decode or a cipher.
        if (TextUtils.isEmpty(cipherText)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec(DEFAULT_KEY), ivSpec(DEFAULT_IV));
            // Text made with another key normally fails the padding check and ends in the catch.
            byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
            // UTF-8 both ways, matching encrypt.
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            DebugLog.logError(e.toString());
            return "";
        }
    }

    private static String encrypt(String plainText, String key, String offset) throws Exception {
        // A new Cipher on each call, as a Cipher object keeps state between calls.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), ivSpec(offset));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private static SecretKeySpec keySpec(String key) {
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    private static IvParameterSpec ivSpec(String offset) {
        return new IvParameterSpec(offset.getBytes(StandardCharsets.UTF_8));
    }
}
