/*
 * Runs one enrollment from start to finish under Robolectric and prints the result. SCAP makes a
 * key pair and a PKCS#10 request under the PIN. CertificateAuthority signs a certificate for that
 * request's key with signing and key-encipherment usage. Importing the certificate pairs it with
 * the stored key, and then the fields of every kept certificate are printed.
 */
package cfca.mobile.scap.example;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;
import cfca.mobile.scap.CFCACertificate;
import cfca.mobile.scap.CertificateAuthority;
import cfca.mobile.scap.SCAP;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library: requests a certificate, has it issued (by the CA stand-in here), imports
 * it and lists the certificates kept. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        System.out.println("SCAP " + SCAP.getVersion());
        Context context = RuntimeEnvironment.getApplication().getApplicationContext();
        SCAP scap = SCAP.getInstance(context);

        String request = scap.generateCertReq(CERT_TYPE.CERT_SM2, "123456");
        // The import must go to the same SCAP that made the request, because the certificate is
        // matched to the key that request left behind. Importing the same certificate a second
        // time fails once that key has been used.
        scap.importCertificate(CertificateAuthority.issue(request, CFCAPublicConstant.SUBJECT,
                KeyUsage.digitalSignature | KeyUsage.keyEncipherment));

        for (CFCACertificate cert : scap.getCertificates()) {
            System.out.println("serial:   " + cert.getSerialNumber());
            System.out.println("subject:  " + cert.getSubjectDN());
            System.out.println("issuer:   " + cert.getIssuerDN());
            System.out.println("type:     " + cert.getCertType() + ", usage: " + cert.getKeyUsage());
            System.out.println("validity: " + cert.getNotBefore() + " to " + cert.getNotAfter());
        }
    }
}
