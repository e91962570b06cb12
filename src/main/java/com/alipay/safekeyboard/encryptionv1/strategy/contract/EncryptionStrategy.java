package com.alipay.safekeyboard.encryptionv1.strategy.contract;

public interface EncryptionStrategy {

    void init2(String pk);

    byte[] encryptBlock(byte[] data);
}
