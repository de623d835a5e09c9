/*
 * Decrypts a password-protected payload through AESSecurityShop, takes the text after its last "|"
 * as a millisecond timestamp, and returns the plaintext only when Utils.checkTime accepts that
 * timestamp. Both decryptAndCheck overloads chain getDecryptContent, getTimeStamp and checkTime in
 * that order, differing only in the allowed window: the default or one given in milliseconds.
 * Failures are reported as a null result rather than an exception.
 */
package Union;

import java.io.UnsupportedEncodingException;

/**
 * 解密、检查时间戳
 */
public class DecryptAndCheck{
    /**
     * Returns null when the Base64 step throws; exceptions from decrypt itself propagate to the
     * caller.
     */
    public static String getDecryptContent(String encryptContent,String password)throws Exception{
        byte[] encryptContentBytes;
        try {
            encryptContentBytes = AESSecurityShop.decryptBASE64(encryptContent);
            System.out.println(encryptContent);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        byte[] decryptContent = AESSecurityShop.decrypt(encryptContentBytes, password);
        return new String(decryptContent, "UTF-8");

    }

    public static String getTimeStamp(String decryptContentStr) throws Exception{
        //从解密后的字符串中提取老时间戳
        int index = decryptContentStr.lastIndexOf("|");
        // For "data|1700" this yields "1700"; with no "|" the index is -1, so the whole string is
        // returned and the later parse decides.
        String oldTimeStamp = decryptContentStr.substring(index + 1);
        return oldTimeStamp;
    }

    public static String decryptAndCheck(String encryptContent,String password){
        String decryptContent = "";
        String timeStamp = "";
        try {
            decryptContent =  getDecryptContent(encryptContent,password);
            // A null from getDecryptContent makes getTimeStamp throw, and the catch below turns
            // that into a null result.
            timeStamp= getTimeStamp(decryptContent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        //检查时间戳
        boolean timeFlag = Utils.checkTime(timeStamp);
        if (timeFlag) {
            // The returned plaintext still carries its "|timestamp" suffix.
            return decryptContent;
        } else {
            return null;
        }
    }

    public static String decryptAndCheck(String encryptContent,String password,long timeDiffer){
        String decryptContent = "";
        String timeStamp = "";
        try {
            decryptContent =  getDecryptContent(encryptContent,password);
            timeStamp= getTimeStamp(decryptContent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        //检查时间戳
        boolean timeFlag = Utils.checkTime(timeStamp,timeDiffer);
        if (timeFlag) {
            return decryptContent;
        } else {
            return null;
        }
    }
}
