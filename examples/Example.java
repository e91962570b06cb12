import com.alipay.safekeyboard.decryption.CryptoUtils;
import com.alipay.safekeyboard.decryption.strategy.sm2.SM2Decryption;
import com.alipay.safekeyboard.encryptionv1.EncryptionInstanceV1;
import com.alipay.safekeyboard.encryptionv1.strategy.StrategyType;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * Encrypts the text given on the command line with RSA and SM2, then reads the SM2 output back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        final String text = args.length > 0 ? args[0] : "1234";

        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final EncryptionInstanceV1 rsa = new EncryptionInstanceV1(StrategyType.RSA);
        rsa.init(Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        System.out.println("RSA: " + rsa.encryptInput(text));

        // The private scalar must lie in [1, n-1] for the curve order n.
        final BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE,
                CryptoUtils.DOMAIN_PARAMS.getN().subtract(BigInteger.ONE), new SecureRandom());
        final EncryptionInstanceV1 sm2 = new EncryptionInstanceV1(StrategyType.SM2);
        // The key is the uncompressed point d*G, 130 hex chars with the 04 prefix, passed
        // unchanged.
        sm2.init(Hex.toHexString(CryptoUtils.DOMAIN_PARAMS.getG().multiply(d).normalize().getEncoded(false)));
        final String output = sm2.encryptInput(text);
        System.out.println("SM2: " + output);

        // character and padding blocks are 98 bytes, the timestamp block last is 105
        final byte[] body = Base64.getDecoder().decode(output.substring(2));
        // The private key as exactly 32 unsigned big-endian bytes, left-padded with zeros when d
        // is shorter.
        final byte[] privateKey = BigIntegers.asUnsignedByteArray(32, d);
        final StringBuilder read = new StringBuilder();
        // Each character or padding block is 97 bytes of overhead (65 C1, 32 C3) plus one plain
        // byte. The last 105 bytes are 97 plus the 8-byte time, so the loop stops before them.
        for (int i = 0; i < body.length - 105; i += 98) {
            final byte b = new SM2Decryption().sm2Decrypt(privateKey, Arrays.copyOfRange(body, i, i + 98))[0];
            // Plain bytes above 150 are padding, not characters, so they are skipped.
            if ((b & 0xFF) <= 150) {
                read.append((char) b);
            }
        }
        System.out.println("read back: " + read);
    }
}
