/*
 * Decodes Base64 text and decrypts AES/ECB/PKCS5Padding bytes, using the UTF-8 bytes of a password
 * string directly as the key.
 */
package Union;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 商户消息的AES解密
 */
public class AESSecurityShop {

    //BASE64解码，可含换行
    public static byte[] decryptBASE64(String key) {
        // The MIME decoder skips line separators, so wrapped Base64 decodes the same as a single
        // line.
        return Base64.getMimeDecoder().decode(key);
    }

    /**
     * AES解密
     * @param content  待解密内容
     * @param password 密钥，UTF-8编码后须为16、24或32字节
     */
    public static byte[] decrypt(byte[] content, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes("UTF-8"), "AES"));
        return cipher.doFinal(content);
    }
}
