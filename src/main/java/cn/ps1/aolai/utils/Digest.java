/*
 * Wraps hashing, random codes and the Chinese national ciphers on top of BouncyCastle. MD5 and
 * uuid8 produce one-off values, genSm2Pair and sm2Decrypt work on the sm2p256v1 curve, and
 * sm4Encrypt and sm4Decrypt share one private routine. Keys and ciphertexts travel as hex strings,
 * and the cipher helpers report failure as null rather than throwing. The random source and the
 * curve domain are static and shared by all calls.
 */
package cn.ps1.aolai.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * 摘要与国密算法：MD5、SM2(C1C3C2)、SM4(ECB/PKCS7)，密文均为十六进制
 */
public class Digest {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    /**
     * Domain parameters are built once from the named curve and reused by key generation and
     * decryption, so both always use the same curve.
     */
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());

    /**
     * MD5摘要(32位小写十六进制)
     */
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // UTF-8 is fixed so the digest does not depend on the platform charset; a null str
            // fails inside the try and surfaces as IllegalStateException.
            return Hex.toHexString(md.digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 8位随机字母数字
     */
    public static String uuid8() {
        StringBuilder sb = new StringBuilder();
        // Each of the 8 positions picks uniformly from the 62 letters and digits.
        for (int i = 0; i < 8; i++) sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }

    /**
     * 生成SM2密钥对：pubk/公钥(未压缩点)、prik/私钥
     */
    public static Map<String, String> genSm2Pair() {
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        AsymmetricCipherKeyPair pair = gen.generateKeyPair();
        Map<String, String> keys = new HashMap<>();
        // The uncompressed encoding is 0x04 followed by X and Y, 65 bytes or 130 hex characters,
        // which AccessTest decodes with decodePoint.
        keys.put(ConfUtil.PUB_KEY, Hex.toHexString(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false)));
        // Left-pads the scalar to 32 bytes, so the private key is always 64 hex characters even
        // when d has leading zero bytes.
        keys.put(ConfUtil.PRI_KEY, Hex.toHexString(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD())));
        return keys;
    }

    /**
     * SM2解密(失败返回null)
     */
    public static String sm2Decrypt(String cipher, String prik) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            // The hex private key is read as a positive BigInteger; non-hex text, a wrong key or a
            // truncated ciphertext all end in the catch and give null.
            engine.init(false, new ECPrivateKeyParameters(new BigInteger(prik, 16), DOMAIN));
            byte[] data = Hex.decode(cipher);
            return new String(engine.processBlock(data, 0, data.length), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SM4加密(失败返回null)
     */
    public static String sm4Encrypt(String str, String key) {
        // A null string passes null data to sm4, which fails inside its try and returns null.
        byte[] out = sm4(true, str == null ? null : str.getBytes(StandardCharsets.UTF_8), key);
        return out == null ? null : Hex.toHexString(out);
    }

    /**
     * SM4解密(失败返回null)
     */
    public static String sm4Decrypt(String cipher, String key) {
        try {
            // Hex.decode throws on non-hex input, which is caught here and turned into null.
            byte[] out = sm4(false, Hex.decode(cipher), key);
            return out == null ? null : new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] sm4(boolean encrypt, byte[] data, String key) {
        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
            // SM4 needs a 16-byte key, that is 32 hex characters; any other length makes init
            // throw, and the method returns null.
            cipher.init(encrypt, new KeyParameter(Hex.decode(key)));
            // getOutputSize is an upper bound: encrypting the 2 bytes of {} pads to one 16-byte
            // block, while decrypting that block yields only 2 bytes once the padding is removed.
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int len = cipher.processBytes(data, 0, data.length, out, 0);
            len += cipher.doFinal(out, len);
            byte[] res = new byte[len];
            // Copying exactly len bytes drops the unused tail of the buffer that decryption leaves
            // behind.
            System.arraycopy(out, 0, res, 0, len);
            return res;
        } catch (Exception e) {
            return null;
        }
    }
}
