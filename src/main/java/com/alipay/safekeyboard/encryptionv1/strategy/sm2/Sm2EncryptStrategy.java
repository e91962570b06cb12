/*
 * Encrypts input one byte at a time with SM2 through Sm2Utils, buffering every ciphertext, and on
 * each call returns the whole buffer with up to three random decoy blocks inserted and an
 * SM2-encrypted current timestamp appended. Sm2Utils requires a ciphertext to be exactly 97 bytes
 * longer than its plaintext, so each one-byte block is 98 bytes, the fixed size used for decoy
 * placement. init normalizes the key and empties the buffer.
 */
package com.alipay.safekeyboard.encryptionv1.strategy.sm2;

import com.alipay.safekeyboard.decryption.CryptoUtils;
import com.alipay.safekeyboard.encryptionv1.strategy.contract.EncryptionStrategy;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bouncycastle.crypto.InvalidCipherTextException;

public final class Sm2EncryptStrategy implements EncryptionStrategy {

    private String publicKey;
    private Sm2Utils sm2Utils;

    /**
     * pending bytes
     * */
    private List<Byte> pendingBytes = new ArrayList<>();

    /**
     * @param pk publicKey
     */
    @Override
    public final void init(String pk) {
        this.publicKey = CryptoUtils.prepareSm2Key(pk);
        System.err.println("[sm2 encrypt] init");
        sm2Utils = new Sm2Utils();
        pendingBytes.clear();
    }

    /**
     * @param data 1-byte for encryption
     * @return encrypted bytes
     */
    @Override
    public final byte[] encryptBlock(byte[] data) {
        // A missing or empty normalized key makes the call return null before any encryption.
        if (publicKey == null || publicKey.length() == 0) {
            System.err.println("[sm2 encrypt]: publicKey null");
            return null;
        }

        try {
            // Throws unless the ciphertext is 98 bytes, so a failed byte is never buffered and the
            // call returns null.
            final byte[] result = Sm2Utils.encrypt(publicKey, data, 1);

            System.err.println("[sm2 encrypt]: result is null:"
                    + ((result == null) || (result.length == 0)));

            // Write bytes to output byte array
            bufferBytes(result);

            return buildOutput();
        } catch (InvalidCipherTextException e) {
            return null;
        }
    }

    private void bufferBytes(byte[] result) {
        for (byte b : result) {
            pendingBytes.add(b);
        }
    }

    private byte[] buildOutput() {
        final byte[] readyArray = new byte[pendingBytes.size()];

        for (int i = 0; i < pendingBytes.size(); i++) {
            readyArray[i] = pendingBytes.get(i);
        }

        final byte[] out = insertRandomPadding(insertRandomPadding(insertRandomPadding(readyArray)));
        final byte[] time = CryptoUtils.longToBytes(System.currentTimeMillis());
        try {
            // The timestamp ciphertext is the timestamp bytes' length plus 97; if it fails, null
            // is returned but the buffered bytes are kept.
            final byte[] enTime = Sm2Utils.encrypt(publicKey, time, 8);

            byte[] bytes = new byte[out.length + enTime.length];
            System.arraycopy(out, 0, bytes, 0, out.length);
            System.arraycopy(enTime, 0, bytes, out.length, enTime.length);

            return bytes;
        } catch (InvalidCipherTextException e) {
            e.printStackTrace();
        }


        return null;
    }

    private byte[] insertRandomPadding(byte[] out) {
        final Random rnd = new SecureRandom();
        int blockSize = 98;

        // Same odds as the RSA strategy: padPos is in 100..200 and a decoy is added only for
        // 151..200.
        final int padPos = rnd.nextInt(101) + 100;
        if (padPos > 150) {
            byte[] pad = new byte[out.length + blockSize];
            try {
                int number = out.length / blockSize;
                // With 2 buffered blocks (196 bytes) and padPos 187, number is 2 and idx is 1, so
                // the decoy goes after the first 98 bytes and pad has 294.
                int idx = padPos % number;
                final byte[] randomNum = new byte[]{(byte) padPos};
                final byte[] ciphertext = Sm2Utils.encrypt(publicKey, randomNum, 1);

                System.arraycopy(out, 0, pad, 0, idx * blockSize);
                System.arraycopy(ciphertext, 0, pad, idx * blockSize, ciphertext.length);
                System.arraycopy(out, idx * blockSize, pad, idx * blockSize + ciphertext.length, out.length - idx * blockSize);

                return pad;
            } catch (InvalidCipherTextException e) {
                e.printStackTrace();
            }
        }
        return out;
    }
}
