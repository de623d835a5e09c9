/*
 * Builds and opens a signed digital envelope: data is signed with the merchant RSA private key,
 * packed with that signature and the signer certificate, encrypted under a fresh two-key
 * triple-DES key, and the key plus its IV are then RSA-encrypted to the recipient certificate. The
 * constructors load the merchant PKCS#12 key store and the bank certificate into instance fields,
 * from a properties file, file paths or byte arrays. The envelope and decrypt methods read those
 * fields, so keys must be loaded before use. Decryption reverses the byte layout, checks that the
 * embedded certificate matches the loaded bank certificate and verifies the signature. String,
 * file and stream forms share one binary layout, carried as Base64.
 */
package Union;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 
 *签名封装类，提供数字信封的加密、解密和签名的方法
 */

public class JnkyServer { 
	
	/**
	 * Full transformation for the bulk cipher; CBC mode means an 8-byte IV has to travel with the
	 * key inside the RSA block.
	 */
	private static  String symmetryAlgorithms_all = "DESede/CBC/PKCS5Padding";
	private static  String symmetryAlgorithms = "DESede";
	/**
	 * A 112-bit triple-DES key uses two distinct 8-byte parts; the layout keeps only the first 16
	 * encoded bytes and rebuilds the third part from the first when decrypting.
	 */
	private static  int symmetryKeyLen = 112;
	private static  String RsaAlgorithms = "RSA/ECB/PKCS1Padding";
	private static  String signatureAlgorithms = "SHA1WithRSA";
	
	private static final String DEFAULT_CHARSET = "UTF-8"; //默认的字符串编码
	
	/**
	 * Filled only by readPfx2Cert; signing and RSApriDecrypto both depend on it.
	 */
	private PrivateKey PriRsaKey = null;
	/**
	 * Base64 DER of the merchant certificate, set by readPfx2Cert and embedded in each outgoing
	 * envelope.
	 */
	private String Cert = null;
	/**
	 * Base64 DER of the bank certificate; decryption compares the certificate embedded in a packet
	 * with this exact string.
	 */
	private String bankPemCert = null;
	
	public String urlProperties=null;  //  XX.Properties 配置文件的路径
	
	/**
	 * Static, so every instance shares it and the latest setProproty call replaces it.
	 */
	public static Properties ps=null;  //  XX.Properties 配置文件  
	
	public String merchantPemPfxPath=null;  //商户私钥路径 
	
	public String  merchantPemPfxPin=null;  //商户私钥密码 
	
	public String bankCertPath=null;   //  银联公钥路径
	
	/**
	 * An empty value selects the BouncyCastle PKCS12 key store and "sysDefault" selects the
	 * platform default; readPfx2Cert fails with -5 on any other value.
	 */
	private String pfxType = "";   //商户私钥类型  sysDefault为系统默认；默认为空,适合Bouncy处理方式
		
	public JnkyServer(String urlProperties ){   
		// The properties file must be read before setKey, because setKey uses the paths it
		// supplies.
		this.urlProperties=urlProperties;
		
		if (PriRsaKey == null || Cert == null || bankPemCert == null){
			
			setProproty();
			setKey();
		}
	}
	
	//构造函数
	public JnkyServer(String bankCertPath,String merchantPemPfxPath,String merchantPemPfxPin){
		this.bankCertPath=bankCertPath;
		this.merchantPemPfxPath=merchantPemPfxPath;
		this.merchantPemPfxPin=merchantPemPfxPin;
		
		if (PriRsaKey == null || Cert == null || bankPemCert == null){
			 
			setKey();
		}
	}
	
	//构造函数
	public JnkyServer(String bankCertPath,String merchantPemPfxPath,String merchantPemPfxPin,String pfxType){
		this.bankCertPath=bankCertPath;
		this.merchantPemPfxPath=merchantPemPfxPath;
		this.merchantPemPfxPin=merchantPemPfxPin;
		this.pfxType = pfxType;
		
		if (PriRsaKey == null || Cert == null || bankPemCert == null){
			 
			setKey();
		}
	} 
	
	//读取 XX.Properties 配置
	public void setProproty() {
		InputStream inStream = null;
		
		try {
			inStream = new FileInputStream(this.urlProperties);
			ps = new java.util.Properties();
			
			ps.load(inStream);
			
			this.merchantPemPfxPath=ps.getProperty("merchantPemPfxPath");
			this.merchantPemPfxPin=ps.getProperty("merchantPemPfxPin");
			this.bankCertPath=ps.getProperty("bankCertPath");
			 
		} catch (Exception e) {
			PriRsaKey = null;
			Cert = null;
			bankPemCert = null;
		}
		finally{
			try {
				if(inStream != null){
					inStream.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	
	// 初始化密钥等
	public void setKey(){
		// Any exception is swallowed, so an unreadable file leaves the key fields unset; this only
		// shows later, when EnvelopData returns null or RSApriDecrypto throws.
		try{	
		Security.addProvider(new BouncyCastleProvider());
		//加载商户私钥证书文件
		byte[] merchantPemPfx = readFile(merchantPemPfxPath).toByteArray();
		//读取私钥证书
		readPfx2Cert(merchantPemPfx,this.merchantPemPfxPin);
		//加载银联公钥证书
		byte[] bbankCert = readFile(bankCertPath).toByteArray();
		//取得银联公钥证书
		X509Certificate X509Cert = certDispose(bbankCert); 
		// Stored re-encoded from the parsed certificate, so a PEM or DER input file both become
		// the same Base64 DER string used for comparison.
		bankPemCert = getBASE64(X509Cert.getEncoded());  
		
		}catch (Exception e) {  //取银联公钥错误
		}

	}
	
	//构造函数-1
	public JnkyServer(byte[] bankPemCert,byte[] merchantPemPfx,String pfxPassword) throws UnionException,Exception{  
		//检查银联证书
		try {
			// certDispose returns null on bad input, and the resulting NullPointerException is
			// turned into UnionException here.
			X509Certificate X509Cert = certDispose(bankPemCert);  
			this.bankPemCert = getBASE64(X509Cert.getEncoded()); 
		} catch (Exception e) {     //取银联公钥错误
			throw new UnionException("取证书错");
		}
				
		//读取私钥证书
		readPfx2Cert(merchantPemPfx, pfxPassword); 		
	}

	// 构造函数-2
	public JnkyServer(byte[] merchantPemPfx,String pfxPassword) {

		// Only the merchant key is loaded, so bankPemCert stays null; the decrypt methods then
		// fail their certificate comparison and report a verification error.
		readPfx2Cert(merchantPemPfx, pfxPassword);
	}
	
	
	/**
	 * 签名信封
	 * 
	 * 参数：plainText -- 待加密字符串String
	 * 
	 * 返回值：加密后的字符串-String
	 * 错误时：null
	 */
	//如果待加密的字符串包含汉字，那么请使用另外一个重载的方法，传递一个字符集的参数
	public String EnvelopData(String plainText){
		byte[] cipherData = null;
		
		try {
			// getBytes() without a charset uses the platform default, so non-ASCII text can differ
			// between machines; the overload below takes an explicit charset.
			cipherData = EnvelopData(plainText.getBytes(), Cert,bankPemCert);
		} catch (Exception e) {
			cipherData = null;
		}
		
		if(cipherData == null) {
			return null;
		} else {
			return getBASE64(cipherData);
		}		
	}
	
	//签名信封，待加密的字符串使用指定的字符集转换为字节
	public String EnvelopData(String plainText,String charset){
		// A null or blank charset falls back to UTF-8.
		if (charset==null||"".equals(charset.trim())){
			charset=DEFAULT_CHARSET;
		}
		byte[] cipherData = null;
		
		try {
			cipherData = EnvelopData(plainText.getBytes(charset), Cert,bankPemCert);
		} catch (Exception e) {
			cipherData = null;
		}
		
		if(cipherData == null) {
			return null;
		} else {
			return getBASE64(cipherData);
		}		
	}
	
	/**
	 * 解密信封,解密出的结果统一封装为String类型
	 * 参数：CipherText -- 密文字符串
	 * 返回值：明文 String
	 */
	public String DecryptData(String CipherText) throws UnionException,Exception{
		
		// The flag argument only selects the Base64-string overload; its value is not read.
		byte[][] data = DecryptData(CipherText, 0);
		
		if (data == null){
			
			return null;
		}
			PublicKey PubRsaKey = certDispose(data[2]).getPublicKey();
		    
		    if ( PubRsaKey == null){
		    	 
		    	return null;
		    }
		    
		    // Both checks must pass: the packet certificate must equal the loaded bank certificate
		    // byte for byte after Base64, and the signature over the plaintext must verify with
		    // that certificate's key.
		    boolean verified = getBASE64(data[2]).equals(bankPemCert) && DataVerify(PubRsaKey,signatureAlgorithms, data[0], data[1]);
		    
		    if (!verified){ 
		    
		    	throw new UnionException("签名验证错");
		    }	 
		     
		// Decoded with the platform default charset.
		return new String(data[0]);		
	} 
	
	//解密信封,解密出的结果使用确定的字符集转换为String类型
	public String DecryptData(String CipherText,String charset) throws UnionException,Exception{
		
		byte[][] data = DecryptData(CipherText, 0);
		
		if (data == null){
			
			return null;
		}
			PublicKey PubRsaKey = certDispose(data[2]).getPublicKey();
		    
		    if ( PubRsaKey == null){
		    	 
		    	return null;
		    }
		    
		    boolean verified = getBASE64(data[2]).equals(bankPemCert) && DataVerify(PubRsaKey,signatureAlgorithms, data[0], data[1]);
		    
		    if (!verified){ 
		    
		    	throw new UnionException("签名验证错");
		    }	 
		    
		 // The charset is resolved only after verification, so a bad signature still throws before
		 // any decoding happens.
		 if (charset==null||"".equals(charset.trim())){
			 	charset=DEFAULT_CHARSET;
		 }
		     
		return new String(data[0],charset);		
	} 
	
	/**
	 * 生成包含BASE64编码的密文的文件
	 * 参数：InFileAddr -- 原文文件路径，OutFileAddr -- 密文文件路径
	 * 返回值：成功返回0 -- int
	 * 有误时返回负数
	 */
	public int EnvelopDataFile(String InFileAddr,String OutFileAddr){
		try {
			// Any unexpected exception becomes -70; the inner method already maps its own failures
			// to -1 through -4.
			return EnvelopDataFile(InFileAddr,OutFileAddr,Cert,bankPemCert);
		} catch (Exception e) {
			return -70;
		}
	}
	
	/**
	 * 生成包含BASE64编码的密文的文件
	 * 参数：InFileAddr -- 原文文件路径，OutFileAddr -- 密文文件路径
	 * 参数：signatureCert -- 签名证书的BASE64编码，reviceCert -- 加密证书的BASE64编码
	 * 返回值：成功返回0 -- int
	 * 有误时返回负数
	 */
	 
	public int EnvelopDataFile(String InFileAddr,String OutFileAddr,String signatureCert,String reviceCert){
		// Returns 0 on success, -1 if the input file is missing, -2 if the read reports end of
		// stream, and -3 on any other exception. Because a return inside finally replaces the
		// earlier result, a failed close gives -4.
		FileInputStream in = null;
		FileOutputStream out = null;
		File file = null;
	    try {
	    	file = new File(InFileAddr);
	    	if (file.exists()){		        				
	        	// The whole file is held in memory; the cast to int limits it to files under 2 GB.
	        	int fileLen = (int)file.length();	
	            in = new FileInputStream(file);// 打开文件
	            out = new FileOutputStream(OutFileAddr); 
	        	byte[] inbytes = new byte[fileLen];	        	
	    		int inLength = 0;
	    		inLength = in.read(inbytes);// 读流 	 
				if (inLength != -1) {			 	
					byte[] data = EnvelopData(inbytes,signatureCert,reviceCert); 
					pemEncode_big(data, out);		
					out.flush(); 		  				
      						
				} else {
					return -2;
				}						
	    	}else {
				return -1;
	    	}					
        } catch (Exception e) {	
        	return -3;
        }finally{
        	// The output file is opened before encryption, so it exists even when -3 is returned.
        	try{
        		if(in!=null)in.close();
    			if(out!=null)out.close();
        	}catch(IOException e){
        		return -4;
        	}
        }
        return 0; 
	} 
	
	//解密指定文件，并返回dn、cert和签名
	public int DecryptDataFile(String InFileAddr,String OutFileAddr,StringBuffer dn,StringBuffer cert,StringBuffer digiSign){
		
		// Returns 0 on success, -1 if the input is missing, -6 if verification fails, -3 on other
		// exceptions and -4 when closing fails. The output file is created before decrypting, so
		// it can be left empty on failure.
		FileInputStream in = null;
		FileOutputStream out = null;
		File file = null;
		
		try {
			file = new File(InFileAddr);
			if (file.exists()) {
				in = new FileInputStream(file);
				out  = new FileOutputStream(OutFileAddr);
				// Reads the whole stream as MIME Base64 and splits it into plaintext, signature
				// and certificate.
				byte[][] data = DecryptData(in);
				PublicKey PubRsaKey = certDispose(data[2]).getPublicKey();
				boolean verified = getBASE64(data[2]).equals(bankPemCert) && DataVerify(PubRsaKey, signatureAlgorithms, data[0], data[1]);					
				if (verified)
				{
					out.write(data[0]);	
					// Only the subject DN part of carrypubdn's result is used here; the three
					// buffers are appended to and never cleared.
					dn.append(new String(carrypubdn(data[2])[1]));
					cert.append(getBASE64(data[2]));
					digiSign.append(getBASE64(data[1]));
					
				}else{
					return -6;						
				}  
			}else {
				return -1;
			}					
		} catch (Exception e) {			 
			return -3;
		}finally{
			try{
				if(in!=null)in.close();
				if(out!=null)out.close();
			}catch(IOException e){
				return -4;
			}			
		}

        return 0; 	
	}
	
	/**
	 * 解密经BASE64编码的密文输入流
	 * 返回值 数组
	 * newdata[0]  明文数据 
	 * newdata[1]   签名
	 * newdata[2]   签名证书
	 * 用私钥解密异常 "RSA私钥解密错"
	 */
	public byte[][] DecryptData(InputStream envelopData) throws Exception { 
		
		// Outer packet layout: byte 0 is the tag, bytes 1..4 hold the symmetric ciphertext length,
		// bytes 5..6 hold the RSA block length (both little-endian), and then both blocks follow
		// from offset 7.
		if (envelopData == null){			
			
			throw new Exception("数据包空");
		}

		byte[] envelopDataByte = pemDEcode(envelopData); 
		
		// Only packets whose tag byte is 18 are accepted.
		if (envelopDataByte[0]!=18){	
			
			throw new Exception("数据包错");
		}
		
		// Example: a symmetric block of 1176 bytes is stored as 98 04 00 00, and byte2Int gives
		// 0x0498 = 1176.
		byte[] symmPackLenByte = new byte[4];
		copyarray(envelopDataByte,1,symmPackLenByte,0,4);
		int symmPackLen = byte2Int(symmPackLenByte);

		byte[] symmPack = new byte[symmPackLen];
		copyarray(envelopDataByte,7,symmPack,0,symmPackLen);

		// The RSA block starts right after the symmetric one, at 7 + symmPackLen.
		byte[] asymmPackLenByte = new byte[2];
		copyarray(envelopDataByte,5,asymmPackLenByte,0,2);		
		int asymmPackLen = byte2Int(asymmPackLenByte);

		byte[] asymmPack = new byte[asymmPackLen];
		copyarray(envelopDataByte,7+symmPackLen,asymmPack,0,asymmPackLen);
		//NOW have the symmPack and asymmPack.

		byte[] symmKey = RSApriDecrypto(asymmPack);

		 
   		// The decrypted RSA block is 24 bytes: key bytes 0..15 followed by the 8-byte IV. The IV
   		// is taken first, because the next line overwrites bytes 16..23.
   		IvParameterSpec IV = new IvParameterSpec(symmKey,16,8);
   		// Copies key part one over the IV bytes, so the 24-byte key becomes K1 K2 K1, the two-key
   		// triple-DES form.
   		copyarray(symmKey,0,symmKey,16,8);		
   		Key symmetryKey = new SecretKeySpec(symmKey,0,24,symmetryAlgorithms);
   		
   		byte[] plainPack = symmetryDecrypt(symmPack,symmetryKey,IV);
   		 
   		
   		// Inner layout: byte 0 is the tag 16, bytes 1..4 hold the plaintext length, 5..6 the
   		// signature length and 7..8 the certificate length, and the data begins at offset 9.
   		if (plainPack[0] != 16){
   			
			throw new Exception("明文数据包错");
   		}	

   		byte[][] newdata = new byte[3][];   		
   		
   		// Example: a 5-byte text, 256-byte signature and 900-byte certificate give offsets 9, 14
   		// and 270.
   		byte[] plainTextLenByte = new byte[4];
   		copyarray(plainPack,1,plainTextLenByte,0,4);   		   			
   		int plainTextLen = byte2Int(plainTextLenByte);
   		newdata[0] = new byte[plainTextLen];
   		copyarray(plainPack,9,newdata[0],0,plainTextLen); 
   		
   		byte[] signDataLenByte = new byte[2];
   		copyarray(plainPack,5,signDataLenByte,0,2);     						
   		int signDataLen = byte2Int(signDataLenByte);
   		newdata[1] = new byte[signDataLen];
   		copyarray(plainPack,9+plainTextLen,newdata[1],0,signDataLen); 
   		
   		byte[] certDataLenByte = new byte[2];
   		copyarray(plainPack,7,certDataLenByte,0,2);     						
   		int certDataLen = byte2Int(certDataLenByte);
   		newdata[2] = new byte[certDataLen];
   		copyarray(plainPack,9+plainTextLen+signDataLen,newdata[2],0,certDataLen);   
   					
   		return newdata;
	}
	
	/**
	 * 对称加密明文数据，采用私钥签名，公钥加密信封
	 * 参数：plainText,需要加密的字节数组
	 */	
	public byte[] EnvelopData(byte[] plainText,String signatureCert,String reviceCert) throws Exception {
		
		// The signature covers only the raw plaintext, not the length header, so the receiver
		// verifies it against the extracted text.
		byte[] signValue = signature(plainText);
	
		byte[] derCert = getFromBASE64(signatureCert);  		
		// Nine header bytes plus the three payloads; the signature and certificate lengths have to
		// fit in 2 bytes (at most 65535), because int2Byte drops higher bytes.
		byte[] plainPack = new byte[7+2+plainText.length+signValue.length+derCert.length];
		
		// Tag 0x10 (16) is what the decrypt methods check in the inner packet.
		plainPack[0] = 0x10;
		byte[] temp = int2Byte(plainText.length,4);
		copyarray(temp,0,plainPack,1,4);
		
		temp = int2Byte(signValue.length,2);
		copyarray(temp,0,plainPack,5,2);
		
		temp = int2Byte(derCert.length,2);
		copyarray(temp,0,plainPack,7,2);
		
		copyarray(plainText,0,plainPack,9,plainText.length);
		copyarray(signValue,0,plainPack,9+plainText.length,signValue.length);
		copyarray(derCert,0,plainPack,9+plainText.length+signValue.length,derCert.length);
		
		plainText = null;
		// A new key and IV are made for each envelope, so encrypting the same text twice gives
		// different output.
		Key symmetryKey = symmetryKeyGen();
				 
		SecureRandom random = new SecureRandom();								
		byte[] randomBytes = new byte[8];
		random.nextBytes(randomBytes);
				
		IvParameterSpec IV = new IvParameterSpec(randomBytes);					
		
		byte[] symmPack = symmetryEncrypt(plainPack,symmetryKey,IV); 
		plainPack = null;
		
		// Only the first 16 key bytes are sent; the receiver rebuilds the third 8-byte part from
		// the first. The IV fills bytes 16..23.
		byte[] symmetryKeyBytes = new byte[24];			 
		copyarray(symmetryKey.getEncoded(),0,symmetryKeyBytes,0,16); 
		copyarray(randomBytes,0,symmetryKeyBytes,16,8);	
		 
		// The recipient certificate is given as Base64 or PEM text and parsed here to get its RSA
		// public key.
		PublicKey PubRsaKey = certDispose(getFromBASE64(reviceCert)).getPublicKey();
				
		byte[] asymmPack = RSApubEncrypto(symmetryKeyBytes,PubRsaKey);
		
		byte[] envelopPack = new byte[7+symmPack.length+asymmPack.length];
		
		// This method writes tag 0x01 into the outer packet.
		envelopPack[0] = 0x01;
		
		temp = int2Byte(symmPack.length,4);
		copyarray(temp,0,envelopPack,1,4);
		
		temp = int2Byte(asymmPack.length,2);
		copyarray(temp,0,envelopPack,5,2);
		
		copyarray(symmPack,0,envelopPack,7,symmPack.length);
		copyarray(asymmPack,0,envelopPack,7+symmPack.length,asymmPack.length);
		
		symmPack = null;
		
		return envelopPack;

	}
	
	/**
	 * 解密用BASE64编码的字符串密文
	 * 返回值数组        [0] 明文数据,      [1]签名,       [2]签名证书      
	 */
	public byte[][] DecryptData(String envelopData,int flag) throws Exception { 
		// Same outer and inner layout as the stream overload, but the input is one Base64 string
		// decoded with the MIME decoder.
		if (envelopData == null){			
			
			throw new Exception("数据包空");
		}

		byte[] envelopDataByte = getFromBASE64(envelopData); 
		if (envelopDataByte[0]!=18){			
			
			throw new Exception("数据包错");
		}
		
		byte[] symmPackLenByte = new byte[4];
		copyarray(envelopDataByte,1,symmPackLenByte,0,4);
		int symmPackLen = byte2Int(symmPackLenByte);

		byte[] symmPack = new byte[symmPackLen];
		copyarray(envelopDataByte,7,symmPack,0,symmPackLen);

		byte[] asymmPackLenByte = new byte[2];
		copyarray(envelopDataByte,5,asymmPackLenByte,0,2);		
		int asymmPackLen = byte2Int(asymmPackLenByte);

		byte[] asymmPack = new byte[asymmPackLen];
		copyarray(envelopDataByte,7+symmPackLen,asymmPack,0,asymmPackLen);
		//NOW have the symmPack and asymmPack.

		byte[] symmKey = RSApriDecrypto(asymmPack);


   		// Same key rebuild as the stream overload: take the IV from bytes 16..23, then overwrite
   		// them with bytes 0..7.
   		IvParameterSpec IV = new IvParameterSpec(symmKey,16,8);
   		copyarray(symmKey,0,symmKey,16,8);			
   		Key symmetryKey = new SecretKeySpec(symmKey,0,24,symmetryAlgorithms);


   		byte[] plainPack = symmetryDecrypt(symmPack,symmetryKey,IV);


   		if (plainPack[0] != 16){
   			
			throw new Exception("明文数据包错");
   		}	

   		byte[][] newdata = new byte[3][];


   		byte[] plainTextLenByte = new byte[4];
   		copyarray(plainPack,1,plainTextLenByte,0,4);
   		int plainTextLen = byte2Int(plainTextLenByte);
   		newdata[0] = new byte[plainTextLen];
   		copyarray(plainPack,9,newdata[0],0,plainTextLen);


   		byte[] signDataLenByte = new byte[2];
   		copyarray(plainPack,5,signDataLenByte,0,2);
   		int signDataLen = byte2Int(signDataLenByte);
   		newdata[1] = new byte[signDataLen];
   		copyarray(plainPack,9+plainTextLen,newdata[1],0,signDataLen);


   		byte[] certDataLenByte = new byte[2];
   		copyarray(plainPack,7,certDataLenByte,0,2);
   		int certDataLen = byte2Int(certDataLenByte);
   		newdata[2] = new byte[certDataLen];
   		copyarray(plainPack,9+plainTextLen+signDataLen,newdata[2],0,certDataLen);  	 					
   		return newdata;
	}
	
	//RSA公钥加密
	private byte[] RSApubEncrypto(byte[] plaintext,PublicKey PubRsaKey) throws Exception {
			
		// A null key, for example from an unparseable certificate, throws here with no message.
		if (PubRsaKey == null) {
			
			throw new Exception();
		}else {			
			byte[] cipherText;
	        
	        try{
		        Cipher cipher = Cipher.getInstance(RsaAlgorithms);
		        cipher.init(Cipher.ENCRYPT_MODE,PubRsaKey);
		        cipherText = cipher.doFinal(plaintext);
	        } catch(Exception e) {	  
	        	throw new Exception("公钥加密错" + e.getMessage());
	        }						
		    return cipherText;
		}
	}
	
	//RSA私钥解密
	public byte[] RSApriDecrypto(byte[] cipherText) throws Exception{
		
		// Throws when no merchant key was loaded; any cipher failure is rethrown with its message
		// appended to the fixed text.
		if (PriRsaKey == null) {
			
		    throw new Exception("密钥未初始化");
		}else {						
		    byte[] plaintext = null;	        
	        try{
		        Cipher cipher = Cipher.getInstance(RsaAlgorithms);
		        cipher.init(Cipher.DECRYPT_MODE,PriRsaKey);
	        	plaintext = cipher.doFinal(cipherText);
	        } catch(Exception e){ 	         
	        	throw new Exception("RSA私钥解密错" + e.getMessage());
	        }				        
		    return plaintext;		   
		}
	}
	
	/**
	 * 生成对称密钥
	 */
	private Key symmetryKeyGen() throws Exception {

			KeyGenerator keyGen;
					
	        try{
		        // The key size comes from symmetryKeyLen (112), which gives a two-key triple-DES
		        // key.
		        keyGen = KeyGenerator.getInstance(symmetryAlgorithms);
		        keyGen.init(symmetryKeyLen); 
		        return keyGen.generateKey();		        
	        }catch (Exception e){	        	
	        	throw new Exception("对称密钥产生错" + e.getMessage());
	        } 
	}
	
	/**
	 * 明文数据签名
	 * 参数：plainText，明文数据，byte[]类型
	 *    
	 * 返回值：签名结果，byte[]类型
	 */
	private byte[] signature(byte[] plainText)  throws Exception{
		
		// Uses the merchant private key; a null key makes initSign throw, and the exception
		// propagates to the envelope caller.
		Signature sig = Signature.getInstance(signatureAlgorithms); 
		sig.initSign(PriRsaKey); 
		sig.update(plainText); 
		return sig.sign();		
	}
	
	/**
	 * 签名验证
	 * 参数： publicKey -- java.security.Key, strAlg -- 校验签名使用的算法, TextData -- 签名的原文, SignedData -- 签名值
	 * 返回值：验证结果 -- boolean
	 */
	public boolean DataVerify(Key publicKey, String strAlg, byte[] TextData, byte[] SignedData) {
		
		try {
			// Any failure, such as an unknown algorithm, a non-public key or a malformed
			// signature, returns false instead of throwing.
			Signature Vsig = Signature.getInstance(strAlg);
			Vsig.initVerify((PublicKey) publicKey);
			Vsig.update(TextData);
			return Vsig.verify(SignedData);
		} catch (Exception e) {			
			return false;
		}
	}
	
	/**
	 * 对称加密
	 * 返回值：密文数据，byte[]类型
	 */
	private byte[] symmetryEncrypt(byte[] plainText,Key symmetryKey,IvParameterSpec IV) throws Exception {
			
		// PKCS5 padding lengthens the output to the next multiple of 8 bytes; a 1170-byte packet
		// becomes 1176 bytes.
		Cipher cipher = Cipher.getInstance(symmetryAlgorithms_all); 
		cipher.init(Cipher.ENCRYPT_MODE,symmetryKey,IV);    
		return cipher.doFinal(plainText);  	
	}
	
	/**
	 * 对称解密
	 * 参数：cipherText，密文
	 * 返回：解密后的明文，byte[]类型
	 */
	private byte[] symmetryDecrypt(byte[] cipherText,Key symmetryKey,IvParameterSpec IV) throws Exception {
			
		Cipher cipher = Cipher.getInstance(symmetryAlgorithms_all);       
		cipher.init(Cipher.DECRYPT_MODE,symmetryKey,IV); 
		return cipher.doFinal(cipherText);      
	}	
	
	/**
	 * 设置Cipher并返回
	 * 
	 */
	public static Cipher GetCipher(Key key , int opMode , String strConversion , byte[] iv) {
		// Returns null if the key or transformation is null or if setup fails. A null iv
		// initialises the cipher without parameters; otherwise the bytes become an
		// IvParameterSpec.
		try{
			if (key == null || strConversion == null){
			 
				return null;
			}
			Cipher myCipher = Cipher.getInstance(strConversion);
			if (iv == null){				 
				myCipher.init(opMode,key);				
			}else {				
				AlgorithmParameterSpec params = new IvParameterSpec(iv);
				myCipher.init(opMode,key,params);						
			}
			return myCipher;
		}catch (Exception e){			
			return null;
		}
	}
	
	/**
	 * Cipher执行加密或解密运算，分段运算
	 * 
	 */
	public static byte[] CryptoDataUp(Cipher myCipher, int blockSize, byte[] byteSource)
	{

		byte[] data = null;	
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try{
			// One output buffer sized for a single block is reused for every update call.
			int outputSize = myCipher.getOutputSize(blockSize);
			byte[] outbytes = new byte[outputSize];
			int position = 0;
			int SourceLen = byteSource.length;
			int outLength = 0;
		
			boolean more = true;
			
			while (more) {
				// Full blocks go through update. Example: 10 bytes with blockSize 4 give updates
				// at 0 and 4, and the last 2 bytes go to doFinal below.
				if (position + blockSize <= SourceLen) {
					outLength = myCipher.update(byteSource, position, blockSize, outbytes);
					baos.write(outbytes, 0, outLength);
					position += blockSize;				
				} else {
					more = false;
				}
			}
			
			// When the input is an exact multiple of blockSize, doFinal runs with no input so that
			// buffered data and padding are flushed.
			if (position < SourceLen) {				
				byte[] dataEX = new byte[SourceLen - position];
				for (int i = 0; i < SourceLen - position; i++) {
					dataEX[i] = byteSource[i + position];
				}
				data = myCipher.doFinal(dataEX, 0, SourceLen - position);	
				baos.write(data);				
				
			} else {
				data = myCipher.doFinal();
				baos.write(data);				 								
			}						
			data = baos.toByteArray();

		} catch(Exception e) {			  		
			return null;	        
		}finally{
			try{
				baos.close();
			}catch(IOException e){  
				
			}			
		}
		return data;		
	}
	
	
	
	 /**
	  * 读取文件到ByteArrayOutputStream
	 */
	 private static ByteArrayOutputStream readFile(String filename) {
		 
		 try {
				// Reads one byte at a time; returns null on any error, and setKey's catch absorbs
				// the resulting NullPointerException.
				FileInputStream fileInStream = new FileInputStream(filename);
				ByteArrayOutputStream fileByteStream = new ByteArrayOutputStream();					
					
				int i = 0;
				while ((i = fileInStream.read()) != -1) {				 
					fileByteStream.write(i);
				}
				fileInStream.close();
				return fileByteStream;
			} catch (Exception e) {
				
				return null;
			} 
	}
	 
	 
	/**
	 * 读取私钥证书,初始化密钥
	 */
	public int readPfx2Cert(byte[] pfxFile,String pfxPassword){
		
		// Adding a provider that is already registered is ignored, so repeated calls do no harm.
		Security.addProvider(new BouncyCastleProvider());
		String alias="";
			
		try {
			 
			ByteArrayInputStream inStream = new ByteArrayInputStream(pfxFile);
			KeyStore RSAkeyStore = null;
			
			// pfxType selects the key store provider.
			if(pfxType.equals("")){
				
				RSAkeyStore = KeyStore.getInstance("PKCS12", "BC");
			}else if(pfxType.equals("sysDefault")){
				
				RSAkeyStore = KeyStore.getInstance("PKCS12");
			}		
		 
			RSAkeyStore.load(inStream, pfxPassword.toCharArray());	
		  
			// Iterates over all aliases and keeps only the last one, so a store with several
			// entries uses whichever alias the enumeration returns last.
			Enumeration aliases = RSAkeyStore.aliases();
			int certnum = 0;
			while( aliases.hasMoreElements() ){
				alias = aliases.nextElement().toString();
				certnum++;			
			}	  
						
			// The same password opens both the store and the private key entry.
			Certificate merchantCert = RSAkeyStore.getCertificate(alias); 

			Cert = getBASE64(merchantCert.getEncoded());
		      
			PriRsaKey=(PrivateKey) RSAkeyStore.getKey(alias,pfxPassword.toCharArray()); 
			
		}catch (Exception e) {
			e.printStackTrace();
			return -5;
		}
		return 0;
	}
	
	/**
	 * 解析证书数据
	 */
	public static X509Certificate certDispose(byte[] cert){
		
		// Accepts DER or PEM bytes, and returns null on any parse failure instead of throwing.
		try {
			InputStream inStream = new ByteArrayInputStream(cert); 
						
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			
			X509Certificate Cert509 = (X509Certificate)cf.generateCertificate(inStream);
						
			inStream.close();
			
			return Cert509;
		} catch (Exception e){	    
			
			return null;
		}	
	}
	/**
	 * 读证书的公钥和DN
	 */
	
	private byte[][] carrypubdn(byte[] cert){
		// Returns a two-element array: [0] is the encoded public key without its leading OIDLen
		// bytes, and [1] is the subject DN as default-charset bytes.
		Security.addProvider(new BouncyCastleProvider());
		byte[][] newdata = new byte[2][];
				
		try {
			InputStream inStream = new ByteArrayInputStream(cert); 
						
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			
			X509Certificate cert509 = (X509Certificate)cf.generateCertificate(inStream);
						
			inStream.close();
			
			PublicKey RSAPubKey  = cert509.getPublicKey();						
			int RSAPubKeyLen =cert509.getPublicKey().getEncoded().length;						
			// Strips 22 leading bytes when the encoded key is at least 159 bytes long, otherwise
			// 20.
			int OIDLen = 22;

			if (RSAPubKeyLen >= 159){
				OIDLen = 22;
			}else {				 
				OIDLen = 20;
			}
			
			newdata[0] = new byte[RSAPubKeyLen - OIDLen];
			
			copyarray(RSAPubKey.getEncoded(),OIDLen,newdata[0],0,RSAPubKeyLen - OIDLen);
				
			
		
			// Only [1] is read by DecryptDataFile, which appends it as the DN text.
			String dn = cert509.getSubjectDN().toString();
				
			newdata[1] = new byte[dn.getBytes().length];
							
			copyarray(dn.getBytes(),0,newdata[1],0,newdata[1].length);
					
			
				
			return newdata;
		} catch (CertificateException e) {
			
			return null;			 
		} catch (IOException e) {
			
			return null;
		}
	}
	
	
	/**
	 * 复制字节数组
	 * 
	 */
	private void copyarray(byte[] from, int n,
			byte[] to, int start, int len) {
		// Copies len bytes from from[n..] into to[start..]; overlapping ranges within one array
		// copy forward, byte by byte.
		for (int i = start,j = n; i < start + len; i++,j++){
			
			to[i] = from[j];
		}
	}
		
	//字节数组转换为经过BASE64编码的字符串,去掉了换行，返回一个字符串。
		
		public static String getBASE64(byte[] s) 
		{
			if (s == null) return null;
			// The basic encoder emits no line breaks, so the readLine loop returns the single
			// encoded line unchanged.
			String base64Str = Base64.getEncoder().encodeToString( s );
			BufferedReader readBase64 = new BufferedReader(new StringReader(base64Str));
			StringBuffer returndata = new StringBuffer();
			String temp;
			try{
				
				// With no line breaks present, this loop runs once.
				while ((temp = readBase64.readLine()) != null) 
				{			
					returndata.append( temp  );
				}
			
			}catch(Exception e){			 
				return null;	        	
			}finally{
				try{
					readBase64.close();
				}catch(IOException e){
					
				}			
			}
			return new String( returndata );
		}

	// 将字节数据分块BASE64编码后写入输出流，最后一块按整块长度编码
	public void pemEncode_big(byte[] bData,OutputStream out) throws IOException{
		    // Block sizes are multiples of 3, so each chunk encodes to Base64 without padding (300
		    // bytes give 400 characters, 1500 give 2000), and the concatenated chunks decode as
		    // one continuous stream.
		    long SourceLen = bData.length;
			int blockSize =300;
		    // Inputs under 354300 bytes use 300-byte chunks; larger ones use 1500-byte chunks.
		    if(SourceLen < 354300L){
		    	blockSize =300;
		    }else{
		    	blockSize =1500;
		    }
			byte[] bBlock = new byte[blockSize];
			int position = 0;
			boolean more = true;
			while (more) {
				if (position + blockSize <= SourceLen) {
					System.arraycopy(bData,position,bBlock,0,blockSize);
					out.write(getBASE64(bBlock).getBytes());
					
					position += blockSize;				
				} else {					
					more = false;
				}
			}
			
			// The tail is copied into the start of the reused block buffer, and the whole buffer
			// is encoded.
			if (position < SourceLen) {
				System.arraycopy(bData,position,bBlock,0,(int)(SourceLen - position));
				
				out.write(getBASE64(bBlock).getBytes());
				
			} 


	}
	
	/**
	 *  
	 *将输入流的数据BASE64编码后写入输出流
	 *
	 */    
	public static int pemEncode(InputStream inputData,OutputStream outData){	
		 
		try {
			// Reads the entire stream into memory and writes MIME Base64, which breaks lines every
			// 76 characters; the output stream is not closed.
			outData.write(Base64.getMimeEncoder().encode(inputData.readAllBytes()));			 
		} catch (IOException e) {			 
			return -1;
		}
		return 0;
 	}
		
		/**
		 * 把BASE64加密的字符串转换为字节数组。
		 */
		private byte[] getFromBASE64(String s)
		{
			// Accepts plain Base64 or PEM text; the MIME decoder skips line breaks in the body.
			if (s == null) return null;
			String certBeginString = "-----BEGIN CERTIFICATE-----";
			// Only the leading BEGIN marker is removed.
			if (s.startsWith(certBeginString)) {
				s = s.substring(certBeginString.length());
			}
			
			try {
			    
			    // Returns null on malformed input, so callers then fail with a
			    // NullPointerException.
			    return Base64.getMimeDecoder().decode(s);
			} catch (Exception e) {
			    return null;
			}
			
		}
		/**
		 *
		 *将经过BASE64加密的字节数组转换为二进制字节数组  byte[]
		 *
		 */    
		public static byte[] pemDEcode(InputStream envelopData){	
			
			try {
				// The MIME decoder accepts both the line-wrapped output of pemEncode and the
				// unbroken chunks from pemEncode_big.
				return Base64.getMimeDecoder().decode(envelopData.readAllBytes()); 
			} catch (IOException e) { 
				return null;
			} 
	 	}
	/*
	 * sub method: translain byte array from int of bufLength bytes, little-endian 
	 */ 
		 private byte[] int2Byte(int length,int bufLength){ 
		      
		   // 每个 byte 为一个 字节，8 bit 
		      byte[] buf = new byte[bufLength];    
		      
		      // Little-endian: writes the lowest byte first. For example, 300 with bufLength 2
		      // gives 2C 01. Bytes above bufLength are dropped, so 70000 stored in 2 bytes reads
		      // back as 4464.
		      for(int i = 0; i < bufLength; i++) { 
		        buf[i] = (byte)(length & 0xff);  
		        length >>= 8;  
		      } 
		      return buf; 
		 }
		 /* 
		  * sub method: translain byte array to int (little-endian) 
		  */ 
		 private int byte2Int(byte[] buf) { 
		      
		   if (buf == null) { 
		        throw new IllegalArgumentException( "byte array is null!"); 
		      } 
		      
		   // Arrays up to 8 bytes are accepted, but an int holds only 4, so longer inputs keep
		   // only their lowest 4 bytes.
		   if (buf.length > 8) { 
		    
				throw new IllegalArgumentException( "byte array size > 8 !"); 
		      } 
		      
		   int r = 0; 
		      // Builds the value from the last byte down. A 4-byte field whose top bit is set
		      // gives a negative int, and the array allocations in the decrypt methods then throw.
		      for (int i = buf.length - 1; i >= 0; i--) { 
		        r <<= 8; 
		        r |= (buf[i] & 0x00FF); 
		      } 
		      return r; 
		 } 
		/*
		 * sub method: print information of the byte array
		 * 
		 */
		public static void PrintByteArray(String strName, byte[] pByte)
		{
			// Prints each byte as unpadded lowercase hex followed by a space (0x0A prints "a "),
			// with no trailing newline.
			int lByteLen=pByte.length;
			for(int i=0;i<lByteLen;i++){
				System.out.print(Integer.toHexString(pByte[i] & 0xff) + ' ');
			}		 
		} 	
	 
}
