package Union;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class ReadPfxByteTest {

    @Test
    public void readsCertificateAndKeyAndRefusesWrongPassword() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(JnkyServerTest.PFX), JnkyServerTest.PIN.toCharArray());
        Certificate cert = ks.getCertificate("merchant");
        byte[] pfx = Files.readAllBytes(Paths.get(JnkyServerTest.PFX));

        ReadPfxByte r = new ReadPfxByte();
        assertEquals(0, r.readPfx2Cert(pfx, JnkyServerTest.PIN));
        assertEquals(JnkyServer.getBASE64(cert.getEncoded()), r.Cert);
        assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), ((RSAPrivateKey) r.priRsaKey).getModulus());
        assertEquals(-5, new ReadPfxByte().readPfx2Cert(pfx, "wrong"));
    }
}
