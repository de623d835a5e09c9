/*
 * Loads a PKCS#12 keystore from bytes through the BouncyCastle provider and keeps the certificate
 * of the last enumerated alias as one-line Base64 in Cert and its private key in priRsaKey.
 * readPfx2Cert returns 0 on success and -5 on any exception, so callers should check the code
 * before reading the fields. getBASE64 and getFromBASE64 convert between certificate bytes and
 * Base64 text.
 */
package Union;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 读取证书工具类
 */
public class ReadPfxByte {
    public  String Cert;//证书
    protected PrivateKey priRsaKey; //证书私钥

    public int  readPfx2Cert(byte[] pfxBytes, String password) {
        // Registration must precede getInstance with "BC"; repeated calls leave an already
        // registered provider unchanged.
        Security.addProvider(new BouncyCastleProvider());
        String alias = "";
        try {

            ByteArrayInputStream bIn = new ByteArrayInputStream(pfxBytes);//读取证书
            KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
            ks.load(bIn, password.toCharArray());

            Enumeration aliases = ks.aliases();
            int count = 0;

            // 遍历所有别名，保留最后一个
            while (aliases.hasMoreElements())
            {
                alias = aliases.nextElement().toString();
                count++;
            }
            // Any count other than one only prints a warning; with zero aliases alias stays "",
            // getCertificate yields null and getEncoded throws, giving -5.
            if (count != 1) {
                System.out.println("此文件中证书数不等于1");
            }

            //  获取证书
            Certificate cert = ks.getCertificate(alias);//获得证书
            Cert= getBASE64(cert.getEncoded());   // 转变成 X509 文本
            // The store password is also used to unlock the key entry.
            priRsaKey = (PrivateKey) ks.getKey(alias, password.toCharArray());

        } catch (Exception e) {
            return -5;
        }
        return 0;
    }
    //---------------------Base64-------------------------
    /** * Base64编码证书，去掉换行 */
    private String getBASE64(byte[] key) {
        if (key == null)
            return null;
        String base64Str=Base64.getEncoder().encodeToString(key);
        BufferedReader br = new BufferedReader( new StringReader(base64Str));
        StringBuffer buf = new StringBuffer();
        String line;
        try {
            // Appending line by line drops any line terminators from the encoded text.
            while ((line = br.readLine()) != null) {
                buf.append(line);
            }
        } catch (Exception e) {
            return null;
        }
        return new String(buf);
    }
    /**
     * Base64解码证书
     */
    private byte[] getFromBASE64(String key) {
        if (key == null)
            return null;
        String certBeginString = "-----BEGIN CERTIFICATE-----";

        // Only the BEGIN header is removed before decoding.
        if (key.startsWith(certBeginString)) {
            key = key.substring(certBeginString.length());

        }


        try {
            // The MIME decoder skips line separators and other characters outside the Base64
            // alphabet, so wrapped text decodes; malformed input gives null.
            return Base64.getMimeDecoder().decode(key);
        } catch (Exception e) {
            return null;
        }
    }
}
