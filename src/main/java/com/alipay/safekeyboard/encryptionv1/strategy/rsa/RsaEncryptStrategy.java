/*
 * Encrypts input one small block at a time with RSA under PKCS#1 padding and keeps every
 * ciphertext in a pending list. Each call returns the whole pending list so far, with up to three
 * decoy blocks inserted at random block boundaries and an encrypted current timestamp appended
 * last. The block size is learned from the first ciphertext and then used to reject results of
 * another length and to place the decoys. init resets the pending list but not the learned block
 * size.
 */
package com.alipay.safekeyboard.encryptionv1.strategy.rsa;

import com.alipay.safekeyboard.decryption.ByteCodec;
import com.alipay.safekeyboard.decryption.CryptoUtils;
import com.alipay.safekeyboard.encryptionv1.strategy.contract.EncryptionStrategy;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;

public final class RsaEncryptStrategy implements EncryptionStrategy {
    /**
     * RSA algorithm
     */
    private static final String ALGORITHM_RSA = "RSA";
    /**
     * RSA cipher
     */
    private static final String TRANSFORMATION_RSA = "RSA/ECB/PKCS1Padding";


    private RSAPublicKey publicKey = null;
    /**
     * rsa expected block size
     * */
    private int blockSize = 0;
    /**
     * pending bytes
     * */
    private List<Byte> pendingBytes = new ArrayList<>();

    /**
     * @param pk publicKey string
     */
    @Override
    public final void init(String pk) {
        try {
            // The key string is normalized by CryptoUtils, then decoded and parsed as an X.509
            // public key; on any failure the previous key stays and the pending bytes are not
            // cleared.
            pk = CryptoUtils.prepareRsaKey(pk);
            // init public key;
            final KeyFactory kf = KeyFactory.getInstance(ALGORITHM_RSA);
            final X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(ByteCodec.decode(
                    pk, 2));
            publicKey = (RSAPublicKey) kf.generatePublic(x509KeySpec);
            pendingBytes.clear();
        } catch (final Exception e) {
            System.err.println("[rsa encrypt]: init exception " + e);
        }
    }

    /**
     * @param data for encryption
     * @return encrypted data
     */
    @Override
    public final byte[] encryptBlock(byte[] data) {
        if (publicKey != null) {
            final byte[] result = encryptRsa(data);

            if ((result == null) || (result.length == 0)) {
                return null;
            }

            // Write bytes to output byte array
            for (final byte b : result) {
                pendingBytes.add(b);
            }

            // The first ciphertext fixes blockSize; from then on encryptRsa returns null for any
            // result of a different length.
            if (blockSize == 0) {
                blockSize = result.length;
            } else {
                if (result.length != blockSize) {
                    pendingBytes.clear();   // invalid rsa, discard and wait for next.
                }
            }

            // ready for add pad and time
            if (pendingBytes.size() >= blockSize) {
                final byte[] readyArray = new byte[pendingBytes.size()];
                for (int i = 0; i < pendingBytes.size(); i++) {
                    readyArray[i] = pendingBytes.get(i);
                }
                // Each of the three passes may add one decoy block, so out holds between n and n+3
                // blocks for n buffered blocks.
                final byte[] out = insertRandomPadding(insertRandomPadding(insertRandomPadding(readyArray)));
                if (out == null) {
                    return null;
                }
                // The timestamp is encrypted on its own and appended as the final block.
                final byte[] time = encryptRsa(CryptoUtils.longToBytes(System.currentTimeMillis()));

                byte[] bytes = new byte[out.length + time.length];
                System.arraycopy(out, 0, bytes, 0, out.length);
                System.arraycopy(time, 0, bytes, out.length, time.length);

                return bytes;
            }
        }
        return null;
    }

    private byte[] encryptRsa(byte[] data) {
        byte[] result = null;
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION_RSA);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            result = cipher.doFinal(data);
            if ((result == null) || ((blockSize != 0) && (result.length != blockSize))) {
                System.err.println("[rsa encrypt]: result in one illegal: "
                        + (result == null ? null : result.length));
                return null;
            }

        } catch (final Exception e) {
            System.err.println("[rsa encrypt]: encrypt exception" + e);
        }
        return result;
    }

    private byte[] insertRandomPadding(byte[] out) {
        final Random rnd = new SecureRandom();
        // [100~200], padding is inserted only above 150
        final int padPos = rnd.nextInt(101) + 100;
        if (padPos > 150) {
            byte[] pad = new byte[out.length + blockSize];

            int number = out.length / blockSize;
            // idx picks a block boundary from 0 to number-1; with 3 blocks and padPos 170, idx is
            // 170 % 3 = 2, so the decoy lands after the second block.
            int idx = padPos % number;
            final byte[] randomNum = new byte[]{(byte) padPos};
            final byte[] ciphertext = encryptRsa(randomNum);

            // Copies the blocks before idx, then the decoy, which encrypts padPos as one byte,
            // then the remaining blocks.
            System.arraycopy(out, 0, pad, 0, idx * blockSize);
            System.arraycopy(ciphertext, 0, pad, idx * blockSize, ciphertext.length);
            System.arraycopy(out, idx * blockSize, pad, idx * blockSize + ciphertext.length, out.length - idx * blockSize);

            return pad;
        }
        return out;

    }
}
