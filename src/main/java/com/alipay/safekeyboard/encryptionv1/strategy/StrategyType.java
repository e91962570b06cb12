/*
 * Integer codes that choose which encryption strategy gets built.
 */
package com.alipay.safekeyboard.encryptionv1.strategy;

public class StrategyType {
    /**
     * RSA
     * */
    public static final int RSA = 0;
    /**
     * SM2
     * */
    public static final int SM2 = 1;
}
