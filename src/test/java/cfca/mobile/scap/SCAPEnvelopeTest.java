/*
 * Checks SCAP's digital envelopes and SM2 key agreement against the keys stored at import. Each
 * envelope is encrypted to a certificate and must open again with the PIN. A dual-certificate
 * import must keep both certificates with split usages. sm2dh must derive the same key as a
 * BouncyCastle SM2KeyExchange acting as responder. Each misuse must fail with its SCAP_* code.
 * Every test starts from the fixture's new SCAP, so the store holds only what the test enrolls.
 */
package cfca.mobile.scap;

import static cfca.mobile.constant.CFCAPublicConstant.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cfca.mobile.constant.CFCAPublicConstant.CERT_SYS;
import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;
import cfca.mobile.constant.CFCAPublicConstant.KEY_USAGE;
import cfca.mobile.constant.CFCAPublicConstant.SYMMETRIC_ALGORITHM;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;

public class SCAPEnvelopeTest extends ScapFixture {
    /**
     * This plaintext is shared by every round trip. getBytes uses the platform charset, which does
     * not matter because only the bytes are compared.
     */
    private static final byte[] TEXT = "the account password".getBytes();

    @Test
    public void envelopeOpensWithTheStoredKey() throws Exception {
        CFCACertificate rsa = enroll(CERT_TYPE.CERT_RSA1024, KeyUsage.keyEncipherment);
        CFCACertificate sm2 = enroll(CERT_TYPE.CERT_SM2, KeyUsage.keyEncipherment);
        // RSA certificates take DES3CBC and RC4, while SM2 takes SM4. The error test shows that
        // crossing them gives SCAP_PARAMETER_ERROR.
        for (SYMMETRIC_ALGORITHM alg : new SYMMETRIC_ALGORITHM[]{SYMMETRIC_ALGORITHM.ALG_DES3CBC, SYMMETRIC_ALGORITHM.ALG_RC4}) {
            assertArrayEquals(TEXT, scap.envelopeDecryptMessage(PIN, scap.envelopeEncryptMessage(TEXT, rsa, alg), rsa));
        }
        assertArrayEquals(TEXT, scap.envelopeDecryptMessage(PIN,
                scap.envelopeEncryptMessage(TEXT, sm2, SYMMETRIC_ALGORITHM.ALG_SM4), sm2));
    }

    @Test
    public void importDoubleCertificateKeepsBothAndOpensEnvelopes() throws Exception {
        // issueDual returns three values: the signing certificate, the encryption certificate, and
        // the encryption private key enveloped to the signing certificate. The import unwraps that
        // envelope to keep the encryption key, and the envelope round trip at the end shows the
        // key was kept.
        String[] dual = CertificateAuthority.issueDual(scap.generateCertReq(CERT_TYPE.CERT_SM2, PIN, CERT_SYS.DUAL_CERT), SUBJECT);
        scap.importDoubleCertificate(dual[0], dual[1], dual[2]);
        List<CFCACertificate> certs = scap.getCertificates();
        assertEquals(2, certs.size());
        // Each certificate is looked up by the serial parsed from its own Base64 string, so the
        // test does not depend on list order.
        CFCACertificate sign = scap.getCertificateWithSn(scap.parseCertificateBase64(dual[0]).getSerialNumber());
        CFCACertificate enc = scap.getCertificateWithSn(scap.parseCertificateBase64(dual[1]).getSerialNumber());
        // issueDual gives the first certificate digitalSignature and nonRepudiation, and the
        // second keyEncipherment, dataEncipherment and keyAgreement. SCAP must report these as
        // USAGE_SIGN and USAGE_ENCRYPT.
        assertEquals(KEY_USAGE.USAGE_SIGN, sign.getKeyUsage());
        assertEquals(KEY_USAGE.USAGE_ENCRYPT, enc.getKeyUsage());
        assertArrayEquals(TEXT, scap.envelopeDecryptMessage(PIN,
                scap.envelopeEncryptMessage(TEXT, enc, SYMMETRIC_ALGORITHM.ALG_SM4), enc));
    }

    @Test
    public void sm2dhAgreesWithTheResponder() throws Exception {
        CFCACertificate cert = enroll(CERT_TYPE.CERT_SM2, KeyUsage.keyAgreement);
        // The peer's keys and the expected key are built here from the sm2p256v1 domain, so the
        // expected result comes from code outside SCAP.
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve);
        BigInteger[] d = new BigInteger[3];
        for (int i = 0; i < d.length; i++) {
            // Each private scalar is drawn from 1 to n-1, which is the valid range for a key on
            // this curve.
            d[i] = BigIntegers.createRandomInRange(BigInteger.ONE, curve.getN().subtract(BigInteger.ONE), new SecureRandom());
        }
        // This side's ephemeral key, then the peer's static and ephemeral keys.
        BigInteger ra = d[0], db = d[1], rb = d[2];

        // sm2dh takes this side's ephemeral private key as 32 unsigned big-endian bytes. It also
        // takes the peer's static and ephemeral public points in uncompressed form (65 bytes, 04,
        // x, y), and 16 as the key length in bytes. The static key on this side is the one stored
        // for cert, opened with PIN.
        byte[] key = scap.sm2dh(cert, PIN, BigIntegers.asUnsignedByteArray(32, ra),
                curve.getG().multiply(db).getEncoded(false), curve.getG().multiply(rb).getEncoded(false), 16);

        byte[] id = "1234567812345678".getBytes();
        SM2KeyExchange responder = new SM2KeyExchange();
        // The responder holds db and rb with the initiator flag false, so SCAP must act as
        // initiator. Both sides pass the same ID bytes, which enter their Z values. A different ID
        // or role would give a different key.
        responder.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(false,
                new ECPrivateKeyParameters(db, domain), new ECPrivateKeyParameters(rb, domain)), id));
        // calculateKey takes the length in bits, so 128 matches the 16 bytes asked of sm2dh. The
        // initiator's static key is cert's public key, and its ephemeral key is ra times G.
        byte[] expected = responder.calculateKey(128, new ParametersWithID(new SM2KeyExchangePublicParameters(
                new ECPublicKeyParameters(curve.getCurve().decodePoint(cert.getPublicKey()), domain),
                new ECPublicKeyParameters(curve.getG().multiply(ra), domain)), id));
        assertArrayEquals(expected, key);
    }

    @Test
    public void envelopeAndAgreementErrorsCarryTheirCodes() throws Exception {
        CFCACertificate sm2 = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        CFCACertificate rsa = enroll(CERT_TYPE.CERT_RSA1024, KeyUsage.keyAgreement);
        // The algorithm must suit the key type, so DES3CBC on an SM2 certificate and SM4 on an RSA
        // certificate are both refused.
        assertCode(SCAP_PARAMETER_ERROR, () -> scap.envelopeEncryptMessage(TEXT, sm2, SYMMETRIC_ALGORITHM.ALG_DES3CBC));
        assertCode(SCAP_PARAMETER_ERROR, () -> scap.envelopeEncryptMessage(TEXT, rsa, SYMMETRIC_ALGORITHM.ALG_SM4));
        // Encryption to this signing-usage SM2 certificate succeeds, which leaves the wrong PIN as
        // the only cause of the decryption error.
        String envelope = scap.envelopeEncryptMessage(TEXT, sm2, SYMMETRIC_ALGORITHM.ALG_SM4);
        assertCode(SCAP_PASSWORD_ERROR, () -> scap.envelopeDecryptMessage("000000", envelope, sm2));
        byte[] point = sm2.getPublicKey();
        // sm2dh must be refused both on an SM2 certificate issued for digitalSignature and on an
        // RSA certificate, even one issued for keyAgreement.
        assertCode(SCAP_PARAMETER_ERROR, () -> scap.sm2dh(sm2, PIN, new byte[32], point, point, 16));
        assertCode(SCAP_PARAMETER_ERROR, () -> scap.sm2dh(rsa, PIN, new byte[32], point, point, 16));

        String[] dual = CertificateAuthority.issueDual(scap.generateCertReq(CERT_TYPE.CERT_SM2, PIN, CERT_SYS.DUAL_CERT), SUBJECT);
        // Only the third argument is bad here, so the format error is tied to the enveloped key
        // and not to the two certificates.
        assertCode(SCAP_DUAL_CERTIFICATE_FORMAT_ERROR, () -> scap.importDoubleCertificate(dual[0], dual[1], "bm90IGNtcw=="));
    }
}
