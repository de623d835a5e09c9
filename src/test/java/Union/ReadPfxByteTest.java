/*
 * Checks ReadPfxByte.readPfx2Cert against a KeyStore load of the same PKCS12 file. Cert must equal
 * the Base64 of the certificate under alias "merchant", priRsaKey must belong to that certificate,
 * and a wrong password returns -5.
 */
package Union;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class ReadPfxByteTest {

    @Test
    public void readsCertificateAndKeyAndRefusesWrongPassword() throws Exception {
        byte[] pfx = JnkyServerTest.read(JnkyServerTest.PFX);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(pfx), JnkyServerTest.PIN.toCharArray());
        Certificate cert = ks.getCertificate("merchant");

        ReadPfxByte r = new ReadPfxByte();
        assertEquals(0, r.readPfx2Cert(pfx, JnkyServerTest.PIN));
        assertEquals(JnkyServer.getBASE64(cert.getEncoded()), r.Cert);
        // Equal RSA moduli show the private key pairs with the certificate's public key without
        // needing to sign anything.
        assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), ((RSAPrivateKey) r.priRsaKey).getModulus());
        assertEquals(-5, new ReadPfxByte().readPfx2Cert(pfx, "wrong"));
    }
}
