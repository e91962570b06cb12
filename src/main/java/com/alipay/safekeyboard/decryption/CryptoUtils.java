package com.alipay.safekeyboard.decryption;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.util.Pack;
import org.bouncycastle.util.encoders.Hex;

public final class CryptoUtils {
    /**
     * SM2 domain parameters, curve sm2p256v1
     */
    public static final ECDomainParameters DOMAIN_PARAMS = new ECDomainParameters(
            GMNamedCurves.getByName("sm2p256v1"));
    /**
     * SM2 curve
     */
    public static final ECCurve CURVE = DOMAIN_PARAMS.getCurve();

    /**
     * @param pk X.509 RSA public key, Base64 bare or as PEM text
     * @return Base64 body of the key
     */
    public static String prepareRsaKey(String pk) {
        // Removes the PEM armour and every whitespace character, so MIME-wrapped lines join into
        // one Base64 string.
        return pk.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").replaceAll("\\s", "");
    }

    /**
     * @param pk SM2 public key, hex of the encoded point, with or without the 04 prefix
     * @return hex of the encoded point
     */
    public static String prepareSm2Key(String pk) {
        final String key = pk.replaceAll("\\s", "");
        // 128 hex chars is a bare X || Y of 64 bytes. Adding 04 makes the 65-byte uncompressed
        // encoding. Other lengths pass unchanged.
        return key.length() == 128 ? "04" + key : key;
    }

    /**
     * @param pk hex of the SM2 public key point
     * @return bytes of the point
     */
    public static byte[] sm2KeyBytes(String pk) {
        return Hex.decode(pk);
    }

    /**
     * @param value long value
     * @return 8 bytes, big-endian
     */
    public static byte[] longToBytes(long value) {
        // For example, 1 gives 00 00 00 00 00 00 00 01.
        return Pack.longToBigEndian(value);
    }
}
