/*
 * Checks how SCAP keeps and describes certificates. Each request carries a new key of the asked
 * type. An import pairs the issued certificate with that key in a store on the files directory.
 * The store can then be searched, parsed, pruned, protected under a new PIN, and read again by
 * another NativeCrypto. Failures are checked by their SCAP_* codes through assertCode.
 */
package cfca.mobile.scap;

import static cfca.mobile.constant.CFCAPublicConstant.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import cfca.mobile.constant.CFCAPublicConstant.CERT_SYS;
import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;
import cfca.mobile.constant.CFCAPublicConstant.KEY_USAGE;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

public class SCAPStoreTest extends ScapFixture {

    @Test
    public void getVersion() {
        assertEquals("5.2.0.1", SCAP.getVersion());
    }

    @Test
    public void getInstanceOpensTheLogUnderTheFilesDirectory() {
        // The fixture's getInstance must leave cfcascap.log in the files directory. A later
        // getInstance returns the kept instance, even when given a null context.
        assertTrue(new File(context.getFilesDir(), "cfcascap.log").isFile());
        assertSame(scap, SCAP.getInstance(null));
    }

    @Test
    public void generateCertReqSignsWithANewKeyOfTheType() throws Exception {
        // Every CERT_TYPE is tried with every CERT_SYS, so a new enum value is covered without
        // changing the test.
        for (CERT_TYPE type : CERT_TYPE.values()) {
            for (CERT_SYS sys : CERT_SYS.values()) {
                PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(scap.generateCertReq(type, PIN, sys)));
                SubjectPublicKeyInfo key = req.getSubjectPublicKeyInfo();
                // The request must be signed by the key it carries, which shows that SCAP holds
                // the matching private key.
                assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(ShadowNativeCrypto.BC).build(key)));
                if (type == CERT_TYPE.CERT_SM2) {
                    assertEquals(GMObjectIdentifiers.sm2p256v1, key.getAlgorithm().getParameters());
                } else {
                    // Non-SM2 types are told apart by modulus size: CERT_RSA1024 must give 1024
                    // bits and every other RSA type 2048.
                    int bits = RSAPublicKey.getInstance(key.parsePublicKey()).getModulus().bitLength();
                    assertEquals(type == CERT_TYPE.CERT_RSA1024 ? 1024 : 2048, bits);
                }
            }
        }
    }

    @Test
    public void importCertificateListsItAndFindsItBySerial() throws Exception {
        String cert = CertificateAuthority.issue(scap.generateCertReq(CERT_TYPE.CERT_SM2, PIN), SUBJECT, KeyUsage.digitalSignature);
        scap.importCertificate(cert);
        List<CFCACertificate> certs = scap.getCertificates();
        assertEquals(1, certs.size());
        // getCertEncode must give back the same Base64 string that was imported.
        assertEquals(cert, certs.get(0).getCertEncode());
        // A leading 00 on the decimal serial still finds the certificate, so leading zeros are
        // ignored in the lookup.
        assertEquals(cert, scap.getCertificateWithSn("00" + certs.get(0).getSerialNumber()).getCertEncode());
    }

    @Test
    public void parseCertificateGivesEveryField() throws Exception {
        // nonRepudiation together with keyEncipherment must map to USAGE_SIGN_AND_ENCRYPT, as
        // checked below.
        String b64 = CertificateAuthority.issue(scap.generateCertReq(CERT_TYPE.CERT_RSA1024, PIN), SUBJECT,
                KeyUsage.nonRepudiation | KeyUsage.keyEncipherment);
        CFCACertificate cert = scap.parseCertificateBase64(b64);
        X509Certificate x509 = certificate(cert);
        // getSerialNumber is the decimal form of the serial, and getIssuerDN equals
        // X500Principal's string form.
        assertEquals(x509.getSerialNumber().toString(), cert.getSerialNumber());
        assertEquals(x509.getIssuerX500Principal().toString(), cert.getIssuerDN());
        // getSubjectDN has a fixed CN-first, comma-and-space form, while getSubjectDNForRA must
        // equal SUBJECT, the DN the certificate was issued with.
        assertEquals("CN=CFCA@Mobile@Android@1.0, OU=Customers, O=CFCA, C=CN", cert.getSubjectDN());
        assertEquals(SUBJECT, cert.getSubjectDNForRA());
        assertEquals("CFCA@Mobile@Android@1.0", cert.getSubjectCN());
        assertEquals(x509.getNotBefore(), cert.getNotBefore());
        assertEquals(x509.getNotAfter(), cert.getNotAfter());
        assertEquals(CERT_TYPE.CERT_RSA1024, cert.getCertType());
        assertEquals(KEY_USAGE.USAGE_SIGN_AND_ENCRYPT, cert.getKeyUsage());
        assertArrayEquals(Base64.decode(b64), cert.getDercode());
        // getPublicKey holds only the key bits inside SubjectPublicKeyInfo: the RSAPublicKey
        // structure for RSA, and the 65-byte uncompressed point for SM2.
        assertArrayEquals(SubjectPublicKeyInfo.getInstance(x509.getPublicKey().getEncoded()).getPublicKeyData().getBytes(),
                cert.getPublicKey());

        CFCACertificate sm2 = scap.parseCertificateDercode(enroll(CERT_TYPE.CERT_SM2, KeyUsage.keyAgreement).getDercode());
        assertEquals(CERT_TYPE.CERT_SM2, sm2.getCertType());
        // keyAgreement alone counts as USAGE_ENCRYPT.
        assertEquals(KEY_USAGE.USAGE_ENCRYPT, sm2.getKeyUsage());
        assertEquals(65, sm2.getPublicKey().length);
    }

    @Test
    public void deleteCertificateRemovesOnlyThatOne() throws Exception {
        CFCACertificate gone = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        CFCACertificate kept = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        // Both certificates have the same type and usage, so only the identity of the certificate
        // can decide which one is removed.
        scap.deleteCertificate(gone);
        List<CFCACertificate> certs = scap.getCertificates();
        assertEquals(1, certs.size());
        assertEquals(kept.getSerialNumber(), certs.get(0).getSerialNumber());
    }

    @Test
    public void deleteAllCertificateEmptiesTheStore() throws Exception {
        enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        enroll(CERT_TYPE.CERT_RSA1024, KeyUsage.digitalSignature);
        scap.deleteAllCertificate();
        assertTrue(scap.getCertificates().isEmpty());
    }

    @Test
    public void changePinRefusesTheOldPinAfterwards() throws Exception {
        CFCACertificate cert = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        scap.changePin(PIN, "654321", cert);
        // After the change the old PIN is refused. The call back to PIN then shows the new PIN is
        // accepted, and it leaves the key under PIN again.
        assertCode(SCAP_PASSWORD_ERROR, () -> scap.changePin(PIN, "111111", cert));
        scap.changePin("654321", PIN, cert);
    }

    @Test
    public void certificateSurvivesAParcel() throws Exception {
        CFCACertificate cert = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        Parcel parcel = Parcel.obtain();
        cert.writeToParcel(parcel, 0);
        // The position must return to 0 after writing, or createFromParcel would start reading at
        // the end of the data.
        parcel.setDataPosition(0);
        CFCACertificate copy = CFCACertificateImpl.CREATOR.createFromParcel(parcel);
        // Every getter must survive the round trip, and the byte arrays are compared by content.
        assertEquals(cert.getSerialNumber(), copy.getSerialNumber());
        assertEquals(cert.getIssuerDN(), copy.getIssuerDN());
        assertEquals(cert.getSubjectDN(), copy.getSubjectDN());
        assertEquals(cert.getSubjectCN(), copy.getSubjectCN());
        assertEquals(cert.getNotBefore(), copy.getNotBefore());
        assertEquals(cert.getNotAfter(), copy.getNotAfter());
        assertEquals(cert.getCertType(), copy.getCertType());
        assertEquals(cert.getKeyUsage(), copy.getKeyUsage());
        assertArrayEquals(cert.getDercode(), copy.getDercode());
        assertArrayEquals(cert.getPublicKey(), copy.getPublicKey());
    }

    @Test
    public void storeIsReadBackByANewNativeCrypto() throws Exception {
        CFCACertificate cert = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        // A separate NativeCrypto on the same context must list the certificate imported through
        // scap. getResult is read here without checking getErrorCode.
        List<CFCACertificate> certs = new NativeCrypto(context).getAllCert().getResult();
        assertEquals(1, certs.size());
        assertEquals(cert.getSerialNumber(), certs.get(0).getSerialNumber());
    }

    @Test
    public void errorsCarryTheirCodes() throws Exception {
        // Bad input is rejected by kind: an empty PIN is a parameter error, and text outside the
        // Base64 alphabet is a Base64 error.
        assertCode(SCAP_PARAMETER_ERROR, () -> scap.generateCertReq(CERT_TYPE.CERT_SM2, ""));
        assertCode(SCAP_BASE64_ERROR, () -> scap.importCertificate("not*base64"));
        CFCACertificate cert = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        // The request's key is used up by the first import.
        assertCode(SCAP_CERTIFICATE_NOT_MATCH_PKCS10_ERROR, () -> scap.importCertificate(cert.getCertEncode()));
        scap.deleteCertificate(cert);
        // Deleting a certificate that is already gone must fail with
        // SCAP_CERTIFICATE_NOT_FOUND_ERROR rather than do nothing.
        assertCode(SCAP_CERTIFICATE_NOT_FOUND_ERROR, () -> scap.deleteCertificate(cert));
    }
}
