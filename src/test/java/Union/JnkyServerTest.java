/*
 * Tests JnkyServer's signed and encrypted envelopes in both directions: merchant to bank and bank
 * to merchant. A second JnkyServer, `bank`, loads the bank's PFX and the merchant's certificate,
 * so the tests can open merchant envelopes and build bank replies. The first byte of a packet is a
 * tag: merchant envelopes carry 0x01, and the helpers rewrite it to 18 before the other side opens
 * them. Forged and self-signed replies check how the server refuses a packet: DecryptData throws
 * UnionException, and DecryptDataFile returns -6. The static block must finish before any test
 * runs.
 */
package Union;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JnkyServerTest {
    /**
     * These relative paths resolve against the working directory, so the tests must run from the
     * project root.
     */
    static final String DIR = "src/test/resources/";
    static final String PFX = DIR + "merchant.pfx", CER = DIR + "bank.cer", PIN = "111111";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(Paths.get(path));
    }

    // 持有银行私钥的一方，用来打开商户信封、制作银行回复
    static final JnkyServer bank;
    /**
     * Base64 DER of the two certificates; replies are built with them, and the test compares them
     * with what DecryptData reports.
     */
    static final String bankCert, merchantCert;
    static final JnkyServer merchant = new JnkyServer(CER, PFX, PIN);
    static {
        try {
            // certDispose parses the bank certificate, which is then re-encoded so that it
            // compares equal to the certificate carried in replies.
            bankCert = JnkyServer.getBASE64(JnkyServer.certDispose(read(CER)).getEncoded());
            ReadPfxByte r = new ReadPfxByte();
            r.readPfx2Cert(read(PFX), PIN);
            merchantCert = r.Cert;
            // The bank side gets the merchant certificate as its peer, plus its own PFX with its
            // own PIN.
            bank = new JnkyServer(Base64.getDecoder().decode(merchantCert), read(DIR + "bank.pfx"), "222222");
        } catch (Exception e) {
            // A failure while loading keys surfaces as an initializer error, so every test in the
            // class fails instead of running with null fields.
            throw new ExceptionInInitializerError(e);
        }
    }

    // 商户信封（标记0x01）改为银行可打开的标记18
    static String toBank(String packet) {
        byte[] b = Base64.getDecoder().decode(packet);
        // Asserting the merchant tag first means any change to EnvelopData's tag fails here, not
        // deep inside DecryptData.
        assertEquals(0x01, b[0]);
        b[0] = 18;
        return JnkyServer.getBASE64(b);
    }

    // 银行用自己的私钥签名，放入signCert证书，加密给商户
    static byte[] replyPacket(String signCert, byte[] text) throws Exception {
        // The bank key always signs, but signCert is the certificate placed in the packet. Passing
        // merchantCert gives a reply whose signature does not match its claimed signer.
        byte[] b = bank.EnvelopData(text, signCert, merchantCert);
        b[0] = 18;
        return b;
    }

    static String reply(String signCert, String text) throws Exception {
        return JnkyServer.getBASE64(replyPacket(signCert, text.getBytes("UTF-8")));
    }

    // 不是银行的私钥签名，并放入签名者自己的证书
    static byte[] selfSignedPacket(byte[] text) throws Exception {
        // The merchant key signs and its own certificate is included. The signature matches that
        // certificate, but the signer is not the bank.
        byte[] b = new JnkyServer(read(PFX), PIN).EnvelopData(text, merchantCert, merchantCert);
        b[0] = 18;
        return b;
    }

    @Test
    public void everyLoadFormSealsForTheBank() throws Exception {
        File props = tmp.newFile("union.properties");
        Files.write(props.toPath(), ("merchantPemPfxPath=" + new File(PFX).getAbsolutePath() + "\nmerchantPemPfxPin=" + PIN
                + "\nbankCertPath=" + new File(CER).getAbsolutePath() + "\n").getBytes("UTF-8"));
        // All four constructor forms are covered: properties file, paths, paths with a provider
        // name, and raw bytes.
        JnkyServer[] servers = {new JnkyServer(props.getPath()), merchant, new JnkyServer(CER, PFX, PIN, "sysDefault"),
                new JnkyServer(read(CER), read(PFX), PIN)};
        for (JnkyServer s : servers) {
            assertEquals("order 1001", bank.DecryptData(toBank(s.EnvelopData("order 1001")), "UTF-8"));
        }
        // A server built from the PFX alone can still open bank replies.
        assertArrayEquals("reply".getBytes(), new JnkyServer(read(PFX), PIN).DecryptData(reply(bankCert, "reply"), 0)[0]);
    }

    @Test
    public void badBankCertificateBytesThrow() {
        // Unparseable bank certificate bytes make the constructor throw, unlike certDispose, which
        // returns null.
        assertThrows(UnionException.class, () -> new JnkyServer(new byte[] {1, 2, 3}, read(PFX), PIN));
    }

    @Test
    public void sealWithCharsetKeepsChineseAndNoKeysGiveNull() throws Exception {
        assertEquals("订单 1001", bank.DecryptData(toBank(merchant.EnvelopData("订单 1001", "UTF-8")), "UTF-8"));
        // A missing properties file does not fail construction; sealing then returns null.
        assertNull(new JnkyServer(tmp.getRoot() + "/missing.properties").EnvelopData("x"));
    }

    @Test
    public void openBankReply() throws Exception {
        assertEquals("银行回复", merchant.DecryptData(reply(bankCert, "银行回复"), "UTF-8"));
        // With the int overload, [0] is the plain text, [1] the signature and [2] the signer
        // certificate DER.
        byte[][] data = merchant.DecryptData(reply(bankCert, "reply"), 0);
        assertArrayEquals("reply".getBytes(), data[0]);
        assertEquals(bankCert, JnkyServer.getBASE64(data[2]));
        Key pub = JnkyServer.certDispose(data[2]).getPublicKey();
        assertTrue(merchant.DataVerify(pub, "SHA1WithRSA", data[0], data[1]));
        // Changing one letter of the text makes the same signature fail.
        assertFalse(merchant.DataVerify(pub, "SHA1WithRSA", "replY".getBytes(), data[1]));
    }

    @Test
    public void badSignatureOrTagIsRefused() throws Exception {
        String forged = reply(merchantCert, "reply");
        assertThrows(UnionException.class, () -> merchant.DecryptData(forged));
        assertThrows(UnionException.class, () -> merchant.DecryptData(forged, "UTF-8"));
        String selfSigned = JnkyServer.getBASE64(selfSignedPacket("reply".getBytes()));
        assertThrows(UnionException.class, () -> merchant.DecryptData(selfSigned));
        assertThrows(UnionException.class, () -> merchant.DecryptData(selfSigned, "UTF-8"));
        String merchantPacket = merchant.EnvelopData("x");
        // A packet still carrying the merchant tag 0x01 is refused with this message.
        Exception e = assertThrows(Exception.class, () -> merchant.DecryptData(merchantPacket));
        assertEquals("数据包错", e.getMessage());
    }

    @Test
    public void sealFile() throws Exception {
        byte[] text = new byte[1000];
        // A fixed seed keeps the file content the same on every run.
        new Random(1).nextBytes(text);
        File in = tmp.newFile(), out = tmp.newFile();
        Files.write(in.toPath(), text);
        // 0 means success; the output file holds PEM-style text, which pemDEcode turns back into
        // the packet.
        assertEquals(0, merchant.EnvelopDataFile(in.getPath(), out.getPath()));
        byte[] packet = JnkyServer.pemDEcode(new ByteArrayInputStream(Files.readAllBytes(out.toPath())));
        assertEquals(0x01, packet[0]);
        packet[0] = 18;
        assertArrayEquals(text, bank.DecryptData(JnkyServer.getBASE64(packet), 0)[0]);
        // -1 is returned for an unreadable input file.
        assertEquals(-1, merchant.EnvelopDataFile(tmp.getRoot() + "/missing", out.getPath()));
    }

    @Test
    public void openBankReplyFile() throws Exception {
        byte[] text = "对账文件".getBytes("UTF-8");
        File in = tmp.newFile(), out = tmp.newFile();
        try (FileOutputStream o = new FileOutputStream(in)) {
            merchant.pemEncode_big(replyPacket(bankCert, text), o);
        }
        // These buffers receive the signer DN, the Base64 signer certificate and the Base64
        // signature.
        StringBuffer dn = new StringBuffer(), cert = new StringBuffer(), sign = new StringBuffer();
        assertEquals(0, merchant.DecryptDataFile(in.getPath(), out.getPath(), dn, cert, sign));
        assertArrayEquals(text, Files.readAllBytes(out.toPath()));
        assertTrue(dn.toString(), dn.toString().contains("CN=Test Bank"));
        assertEquals(bankCert, cert.toString());
        assertTrue(merchant.DataVerify(JnkyServer.certDispose(read(CER)).getPublicKey(), "SHA1WithRSA", text,
                Base64.getDecoder().decode(sign.toString())));

        try (FileOutputStream o = new FileOutputStream(in)) {
            merchant.pemEncode_big(replyPacket(merchantCert, text), o);
        }
        // A forged reply and a self-signed reply both give -6, and a missing input file gives -1.
        assertEquals(-6, merchant.DecryptDataFile(in.getPath(), out.getPath(), dn, cert, sign));
        try (FileOutputStream o = new FileOutputStream(in)) {
            merchant.pemEncode_big(selfSignedPacket(text), o);
        }
        assertEquals(-6, merchant.DecryptDataFile(in.getPath(), out.getPath(), dn, cert, sign));
        assertEquals(-1, merchant.DecryptDataFile(tmp.getRoot() + "/missing", out.getPath(), dn, cert, sign));
    }

    @Test
    public void cipherRoundTripInBlocks() throws Exception {
        Key key = KeyGenerator.getInstance("DESede").generateKey();
        // 43 bytes is five 8-byte blocks plus 3, so the round trip covers a padded partial last
        // block; the zero IV matches the DESede block size.
        byte[] iv = new byte[8], data = new byte[8 * 5 + 3];
        new Random(2).nextBytes(data);
        String alg = "DESede/CBC/PKCS5Padding";
        byte[] sealed = JnkyServer.CryptoDataUp(JnkyServer.GetCipher(key, Cipher.ENCRYPT_MODE, alg, iv), 8, data);
        assertArrayEquals(data, JnkyServer.CryptoDataUp(JnkyServer.GetCipher(key, Cipher.DECRYPT_MODE, alg, iv), 8, sealed));
    }

    @Test
    public void pemEncodeThenDecodeGivesBytesBack() {
        byte[] data = new byte[200];
        new Random(3).nextBytes(data);
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        assertEquals(0, JnkyServer.pemEncode(new ByteArrayInputStream(data), pem));
        assertArrayEquals(data, JnkyServer.pemDEcode(new ByteArrayInputStream(pem.toByteArray())));
    }

    @Test
    public void helpersRefuseBadInput() throws Exception {
        // A null key gives null rather than an exception.
        assertNull(JnkyServer.GetCipher(null, Cipher.ENCRYPT_MODE, "DESede/CBC/PKCS5Padding", null));
        assertNull(JnkyServer.certDispose(new byte[] {1, 2, 3}));
        // A wrong PFX password gives -5.
        assertEquals(-5, new JnkyServer(CER, PFX, PIN).readPfx2Cert(read(PFX), "wrong"));
    }

    @Test
    public void printByteArrayPrintsHex() {
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            JnkyServer.PrintByteArray("b", new byte[] {0x0a, (byte) 0xff});
        } finally {
            System.setOut(old);
        }
        // Each byte prints as lowercase hex without a leading zero, followed by a space, and the
        // label is not printed.
        assertEquals("a ff ", printed.toString());
    }
}
