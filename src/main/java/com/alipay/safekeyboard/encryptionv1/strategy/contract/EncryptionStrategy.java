/*
 * Keyed block encryptor: call init with a public key before encryptBlock.
 */
package com.alipay.safekeyboard.encryptionv1.strategy.contract;

public interface EncryptionStrategy {

    void init(String pk);

    byte[] encryptBlock(byte[] data);
}
