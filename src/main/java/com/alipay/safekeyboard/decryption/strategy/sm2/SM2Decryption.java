/*
 * Decrypts SM2 ciphertext with a raw private key: the key bytes become a scalar on the shared
 * domain parameters, an Sm2Engine is set to decrypt mode, and the whole input is decrypted in one
 * call.
 */
package com.alipay.safekeyboard.decryption.strategy.sm2;

import com.alipay.safekeyboard.decryption.CryptoUtils;
import com.alipay.safekeyboard.decryption.Sm2Engine;

import java.math.BigInteger;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

public class SM2Decryption {

    /**
     * SM2 decryption
     * */
    public byte[] sm2Decrypt(byte[] privatekey , byte[] encrypted) {
        byte[] result = null;

        if (privatekey == null || privatekey.length == 0) {
            return null;
        }

        if (encrypted == null || encrypted.length == 0) {
            return null;
        }

        Sm2Engine sm2Engine = new Sm2Engine();
        // Sign 1 reads the bytes as an unsigned big-endian number, so a high first byte does not
        // give a negative key.
        BigInteger bigInteger = new BigInteger(1, privatekey);
        ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(
                bigInteger, CryptoUtils.DOMAIN_PARAMS);
        sm2Engine.init(false, ecPrivateKeyParameters);

        try {
            result = sm2Engine.decrypt(encrypted, encrypted.length);
        } catch (InvalidCipherTextException e) {
            // A rejected ciphertext is only logged, so null comes back just as for empty input.
            e.printStackTrace();
        }
        return result;
    }
}
