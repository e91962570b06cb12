package com.alipay.safekeyboard.encryptionv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.safekeyboard.decryption.CryptoUtils;
import com.alipay.safekeyboard.decryption.strategy.sm2.SM2Decryption;
import com.alipay.safekeyboard.encryptionv1.strategy.StrategyType;
import com.alipay.safekeyboard.encryptionv1.strategy.sm2.Sm2Utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class EncryptionInstanceV1Test {

    private static final String TEXT = "1234";

    /**
     * Reads the decrypted blocks: the characters in order, at most three padding bytes above 150, the time last.
     */
    private static void assertBlocks(List<byte[]> plain) {
        final StringBuilder chars = new StringBuilder();
        int padding = 0;
        // Every block but the last must hold exactly one byte. The last holds the time and is read
        // separately.
        for (final byte[] block : plain.subList(0, plain.size() - 1)) {
            assertEquals(1, block.length);
            if ((block[0] & 0xFF) > 150) {
                padding++;
            } else {
                chars.append((char) block[0]);
            }
        }
        assertEquals(TEXT, chars.toString());
        assertTrue(padding <= 3);
        // ByteBuffer reads big-endian by default, matching an 8-byte millisecond timestamp.
        final long time = ByteBuffer.wrap(plain.get(plain.size() - 1)).getLong();
        // Allows up to 60 s between encryption and this check.
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
    }

    private static byte[] body(String output) {
        // The output is the two-character prefix "01" followed by the Base64 body.
        assertTrue(output.startsWith("01"));
        return Base64.getDecoder().decode(output.substring(2));
    }

    @Test
    public void rsaRoundTrip() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair pair = generator.generateKeyPair();
        // MIME encoding wraps the key in lines, so init must strip both the armour and the line
        // breaks.
        final String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";

        final EncryptionInstanceV1 instance = new EncryptionInstanceV1(StrategyType.RSA);
        instance.init(pem);
        instance.encryptInput(TEXT); // the next input's output holds only its own characters
        final byte[] body = body(instance.encryptInput(TEXT));

        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // A 2048-bit key gives 256-byte PKCS#1 blocks, so the body must be a whole number of them.
        assertEquals(0, body.length % 256);
        final List<byte[]> plain = new ArrayList<>();
        for (int i = 0; i < body.length; i += 256) {
            plain.add(cipher.doFinal(body, i, 256));
        }
        assertBlocks(plain);
    }

    @Test
    public void sm2RoundTrip() {
        final BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE,
                CryptoUtils.DOMAIN_PARAMS.getN().subtract(BigInteger.ONE), new SecureRandom());
        final ECPoint q = CryptoUtils.DOMAIN_PARAMS.getG().multiply(d).normalize();
        // Dropping the 04 prefix leaves 128 hex chars, which makes init add the prefix back.
        final String hex = Hex.toHexString(q.getEncoded(false)).substring(2);
        final byte[] privateKey = BigIntegers.asUnsignedByteArray(32, d);

        final EncryptionInstanceV1 instance = new EncryptionInstanceV1(StrategyType.SM2);
        instance.init(hex);
        final byte[] body = body(instance.encryptInput(TEXT));

        // Character and padding blocks are 98 bytes (97 + 1). The time block last is 105 bytes (97
        // + 8).
        final int timeAt = body.length - 105;
        assertEquals(0, timeAt % 98);
        final SM2Decryption decryption = new SM2Decryption();
        final List<byte[]> plain = new ArrayList<>();
        for (int i = 0; i < timeAt; i += 98) {
            plain.add(decryption.sm2Decrypt(privateKey, Arrays.copyOfRange(body, i, i + 98)));
        }
        // The time block runs from timeAt to the end of the body.
        plain.add(decryption.sm2Decrypt(privateKey, Arrays.copyOfRange(body, timeAt, body.length)));
        assertBlocks(plain);

        // C1 || C3 || C2: C3 is SM3(x2 || M || y2), with (x2, y2) = d * C1
        final ECPoint shared = CryptoUtils.CURVE.decodePoint(Arrays.copyOf(body, 65)).multiply(d).normalize();
        final SM3Digest sm3 = new SM3Digest();
        sm3.update(shared.getAffineXCoord().getEncoded(), 0, 32);
        // M is the one plain byte of block 0, whether it is a character or padding.
        sm3.update(plain.get(0), 0, 1);
        sm3.update(shared.getAffineYCoord().getEncoded(), 0, 32);
        final byte[] c3 = new byte[32];
        sm3.doFinal(c3, 0);
        // C3 sits right after the 65-byte C1, which confirms the C1 || C3 || C2 order.
        assertArrayEquals(c3, Arrays.copyOfRange(body, 65, 97));
    }

    @Test
    public void errorPaths() throws Exception {
        // With no init and empty input, encryptInput returns null.
        assertNull(new EncryptionInstanceV1(StrategyType.RSA).encryptInput(""));

        // A fixed scalar makes the key pair repeatable.
        final BigInteger d = BigInteger.valueOf(123456789L);
        final byte[] privateKey = BigIntegers.asUnsignedByteArray(32, d);
        final String hex = Hex.toHexString(CryptoUtils.DOMAIN_PARAMS.getG().multiply(d).normalize().getEncoded(false));
        final byte[] encrypted = Sm2Utils.encrypt(hex, new byte[]{'1'}, 1);
        final SM2Decryption decryption = new SM2Decryption();
        // An empty private key gives null, and so does an empty ciphertext.
        assertNull(decryption.sm2Decrypt(new byte[0], encrypted));
        assertNull(decryption.sm2Decrypt(privateKey, new byte[0]));
        // Flipping a bit in C2 changes the decrypted byte, so the C3 check fails and the result is
        // null.
        encrypted[encrypted.length - 1] ^= 1;
        assertNull(decryption.sm2Decrypt(privateKey, encrypted));
    }
}
