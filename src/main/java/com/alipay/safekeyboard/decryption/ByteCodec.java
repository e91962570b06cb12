package com.alipay.safekeyboard.decryption;

import java.util.Base64;

public final class ByteCodec {

    /**
     * @param data bytes to encode
     * @return Base64 of the bytes, on one line
     */
    public static byte[] encode(byte[] data) {
        // The basic encoder never inserts line breaks.
        return Base64.getEncoder().encode(data);
    }

    /**
     * @param str   Base64 string
     * @param flags android.util.Base64 flags, which change nothing when decoding
     * @return decoded bytes
     */
    public static byte[] decode(String str, int flags) {
        // The flags are ignored. The basic decoder throws IllegalArgumentException on line breaks
        // or other non-alphabet characters.
        return Base64.getDecoder().decode(str);
    }
}
