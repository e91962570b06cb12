package com.alipay.safekeyboard.decryption;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;

/**
 * SM2 public-key encryption, output C1 || C3 || C2 (GM/T 0003)
 */
public final class Sm2Engine extends SM2Engine {

    public Sm2Engine() {
        // Fixes the layout at C1 || C3 || C2 instead of the library default C1 || C2 || C3.
        // Readers take C3 from bytes 65 to 96.
        super(Mode.C1C3C2);
    }

    /**
     * @param in    plain bytes
     * @param inLen length for encryption
     * @return C1 || C3 || C2, inLen + 97 bytes
     * @throws InvalidCipherTextException if encryption fails
     */
    public byte[] encrypt(byte[] in, int inLen) throws InvalidCipherTextException {
        // Reads inLen bytes from offset 0. The output is 65 bytes of C1, 32 of C3, then inLen.
        return processBlock(in, 0, inLen);
    }

    /**
     * @param in    C1 || C3 || C2 ciphertext
     * @param inLen length of the ciphertext
     * @return plain bytes
     * @throws InvalidCipherTextException if the ciphertext is invalid
     */
    public byte[] decrypt(byte[] in, int inLen) throws InvalidCipherTextException {
        // This is the same call as encrypt. The direction comes from how init set up the engine,
        // not from the method name.
        return processBlock(in, 0, inLen);
    }
}
