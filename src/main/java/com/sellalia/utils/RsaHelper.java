/*
 * Holds one process-wide RSA key pair. generateKeyPair creates a 1024-bit pair and stores both
 * halves in the shared instance, getPublicKey hands out the public half as Base64 text, and
 * decrypt turns Base64 ciphertext back into a string with a given private key. generateKeyPair
 * must run before getPublicKey. Calling it again replaces the pair, so text encrypted for an
 * earlier public key no longer decrypts with getPrivateKey.
 */
package com.sellalia.utils;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * RSA密钥生成与解密
 */
public class RsaHelper {

    private static final String TAG = "p0";

    private static RsaHelper instance;
    /**
     * Both keys stay null until generateKeyPair runs.
     */
    private RSAPrivateKey privateKey;
    private RSAPublicKey publicKey;

    private RsaHelper() {
    }

    /**
     * 单例模式
     *
     * @return
     */
    public static RsaHelper getInstance() {
        if (null == instance) {
            instance = new RsaHelper();
        }
        return instance;
    }

    /**
     *  秘钥生成
     * 实现RSA加密的前提是需要产生一对密钥，即公钥和私钥，公钥通常数据加密，而私钥用于解密
     */
    public void generateKeyPair(){
        KeyPairGenerator keyPairGen = null;
        try {
            keyPairGen = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        //初始化密钥长度为1024
        keyPairGen.initialize(1024);
        //生成密钥对
        KeyPair keyPair = keyPairGen.generateKeyPair();

        //设置密钥对的私钥
        privateKey = (RSAPrivateKey) keyPair.getPrivate();
        //设置密钥对的公钥
        publicKey = (RSAPublicKey) keyPair.getPublic();
    }

    /**
     * 得到系统生成的私钥。
     *
     * @return 组装好的私钥。
     */
    public RSAPrivateKey getPrivateKey(){
        return privateKey;
    }

    /**
     * 得到系统生成的公钥。
     *
     * @return 组装好的公钥。
     */
    public String getPublicKey(){
        // getEncoded gives the key's standard X.509 encoding; NO_WRAP keeps the Base64 text on one
        // line.
        String key = toBase64(publicKey.getEncoded());
        DebugLog.logInfo(TAG, "publickey--->" + key);
        return key;
    }

    /**
     * 解密函数
     * 由字节流--->字符串
     *
     * @param priKey      私钥
     * @param passwdBase64 要解密的Base64字符串
     * @return 解密后的字符串
     */
    public String decrypt(RSAPrivateKey priKey, String passwdBase64) {
        // A missing key yields an empty string, the same result as a failed decryption.
        if(priKey == null) {
            return "";
        }
        DebugLog.logInfo(TAG, "start decrypt");
        // The plaintext bytes become text through the platform default charset, which is UTF-8 on
        // Android.
        String passwdStr;
        try {
            // The padding must match the encrypting side. A 1024-bit key decrypts at most one
            // 128-byte block, so longer input fails and returns an empty string.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            //设置为解密模式
            cipher.init(Cipher.DECRYPT_MODE, priKey);
            // 得到解密后的字节
            byte[] finalbyte = cipher.doFinal(Base64.decode(passwdBase64.getBytes(), Base64.DEFAULT));
            // 由字节流--->字符串
            passwdStr = new String(finalbyte);
        } catch (Exception e) {
            DebugLog.logError(TAG, e.toString());
            passwdStr = "";
        }
        return passwdStr;
    }

    /**
     * 字节流--->base64
     *
     * @param b
     * @return 拼接好的字符串
     */
    private String toBase64(byte[] b){
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }
}
