// Stand-in for the player SDK's HLS key helper: generateKey makes a random 128-bit key (hex);
// encryptKey RSA-encrypts it (hex) with this process's own key pair, standing in for the
// server's public key that the SDK carries.
package com.tencent.liteav.txcvodplayer.hlsencoder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.Cipher;

public class TXCHLSEncoder {
    private static final SecureRandom sRandom = new SecureRandom();
    private static KeyPair sKeyPair;

    public static String generateKey() {
        byte[] key = new byte[16];
        sRandom.nextBytes(key);
        return toHex(key);
    }

    public static synchronized String encryptKey(String key) {
        try {
            if (sKeyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                sKeyPair = generator.generateKeyPair();
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sKeyPair.getPublic());
            return toHex(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
