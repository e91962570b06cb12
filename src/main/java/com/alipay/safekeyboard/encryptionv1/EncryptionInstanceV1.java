package com.alipay.safekeyboard.encryptionv1;

import com.alipay.safekeyboard.decryption.ByteCodec;
import com.alipay.safekeyboard.encryptionv1.strategy.StrategyType;
import com.alipay.safekeyboard.encryptionv1.strategy.contract.EncryptionStrategy;
import com.alipay.safekeyboard.encryptionv1.strategy.rsa.RsaEncryptStrategy;
import com.alipay.safekeyboard.encryptionv1.strategy.sm2.Sm2EncryptStrategy;

import java.io.UnsupportedEncodingException;

/**
 * Produces "01" followed by the encoded ciphertext of a whole input string.
 */
public class EncryptionInstanceV1 {
    /**
     * KEY of first 2 chars of encrypted string
     */
    private static final String VERSION = "01";
    /**
     * instance of EncryptionStrategy
     * */
    private EncryptionStrategy strategy;
    /**
     * publicKey given to init, handed to the strategy again before each input to clear its pending bytes
     * */
    private String publicKey;


    /**
     * @param type of encryption.
     *             StrategyType.RSA or StrategyType.SM2
     */
    public EncryptionInstanceV1(int type) {
        // Any type other than RSA or SM2 falls back to RSA.
        switch (type) {
            case StrategyType.RSA:
                strategy = new RsaEncryptStrategy();
                break;
            case StrategyType.SM2:
                strategy = new Sm2EncryptStrategy();
                break;
            default:
                strategy = new RsaEncryptStrategy();
        }
    }

    /**
     * @param pk publicKey
     */
    public void init(String pk) {
        publicKey = pk;
        strategy.init(pk);
    }

    /**
     * @param input text to encrypt, one char at a time
     * @return encrypted string
     */
    public String encryptInput(String input) {
        if (input == null || input.length() <= 0) {
            return null;
        }

        byte[] encrypted = null;
        // Re-initialising clears the strategy's pending bytes, so the result covers only this
        // input and not earlier calls.
        strategy.init(publicKey);

        // Each call returns the whole buffer so far, so the last result holds every character.
        for (int i = 0; i < input.length(); i++) {
            // Only the low 8 bits of each char are encrypted.
            byte b = (byte) input.charAt(i);
            encrypted = strategy.encryptBlock(new byte[]{b});
        }

        try {
            return VERSION + new String(ByteCodec.encode(encrypted), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }


}
