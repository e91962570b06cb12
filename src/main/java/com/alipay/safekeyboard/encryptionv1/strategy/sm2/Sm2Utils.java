package com.alipay.safekeyboard.encryptionv1.strategy.sm2;

import com.alipay.safekeyboard.decryption.CryptoUtils;
import com.alipay.safekeyboard.decryption.Sm2Engine;

import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Each call uses a fresh SecureRandom, so the same plaintext gives different ciphertexts.
 */
public final class Sm2Utils {

    /**
     * @param pk          publicKey string
     * @param plainvalues plain text bytes
     * @param plainLength length for encryption
     * @return ciphertext bytes
     * @throws InvalidCipherTextException if the result is missing or has an unexpected length
     */
    public static byte[] encrypt(String pk, byte[] plainvalues, int plainLength)
            throws InvalidCipherTextException {
        // 处理公钥
        final ECPoint pubkey = CryptoUtils.CURVE.decodePoint(CryptoUtils.sm2KeyBytes(pk));
        final ECPublicKeyParameters ecPubKey = new ECPublicKeyParameters(pubkey, CryptoUtils.DOMAIN_PARAMS);

        // Randomness for SM2's per-message ephemeral key.
        final ParametersWithRandom parameters = new ParametersWithRandom(ecPubKey, new SecureRandom());

        final Sm2Engine sm2Engine = new Sm2Engine();
        // true selects encryption mode.
        sm2Engine.init(true, parameters);

        // 加密
        final byte[] result = sm2Engine.encrypt(plainvalues, plainLength);
        // The output must be exactly plainvalues.length + 97 bytes, e.g. 1 gives 98 and 8 gives
        // 105. Any other length throws.
        if ((result == null) || (result.length != plainvalues.length + 97)) {
            System.err.println("[sm2 encrypt]: result in one illegal: "
                    + (result == null ? null : result.length));
            throw new InvalidCipherTextException("sm2 encrypt error");
        }
        return result;
    }
}
