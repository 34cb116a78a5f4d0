/*
 * Checks SCAP's signatures with BouncyCastle verifiers. signMessage is tested in bare PKCS#1 form
 * and in attached and detached PKCS#7 form. signHashData is tested on digests computed here. The
 * error cases are a wrong PIN, a format that needs the message itself, and a certificate issued
 * without signing usage. Each signature is checked against the public key of the certificate it
 * was made with.
 */
package cfca.mobile.scap;

import static cfca.mobile.constant.CFCAPublicConstant.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;
import cfca.mobile.constant.CFCAPublicConstant.HASH_TYPE;
import cfca.mobile.constant.CFCAPublicConstant.SIGN_FORMAT;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import java.security.MessageDigest;
import java.security.Signature;

public class SCAPSignTest extends ScapFixture {
    private static final byte[] MSG = "pay 100 to Alice".getBytes();

    @Test
    public void signMessageVerifiesInEachFormat() throws Exception {
        CFCACertificate rsa = enroll(CERT_TYPE.CERT_RSA1024, KeyUsage.digitalSignature);
        CFCACertificate sm2 = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        // SIGN_PKCS1 returns the bare signature value in Base64, so a JCA Signature can verify it
        // over MSG with the algorithm that matches the hash and key type.
        assertVerifies(rsa, "SHA256withRSA", scap.signMessage(PIN, MSG, HASH_TYPE.HASH_SHA256, SIGN_FORMAT.SIGN_PKCS1, rsa));
        assertVerifies(sm2, "SM3withSM2", scap.signMessage(PIN, MSG, HASH_TYPE.HASH_SM3, SIGN_FORMAT.SIGN_PKCS1, sm2));
        // SIGN_PKCS7_A embeds the message, so it is read back without content. SIGN_PKCS7_D is
        // detached and needs MSG passed in to verify.
        CMSSignedData attached = signedData(sm2, scap.signMessage(PIN, MSG, HASH_TYPE.HASH_SM3, SIGN_FORMAT.SIGN_PKCS7_A, sm2), null);
        assertArrayEquals(MSG, (byte[]) attached.getSignedContent().getContent());
        signedData(rsa, scap.signMessage(PIN, MSG, HASH_TYPE.HASH_SHA1, SIGN_FORMAT.SIGN_PKCS7_D, rsa), MSG);
    }

    @Test
    public void signHashDataVerifiesOverTheMessage() throws Exception {
        CFCACertificate rsa = enroll(CERT_TYPE.CERT_RSA1024, KeyUsage.digitalSignature);
        CFCACertificate sm2 = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(MSG);
        // For RSA the caller passes the SHA-256 digest of the message, yet the signature must
        // still verify over MSG itself.
        assertVerifies(rsa, "SHA256withRSA", scap.signHashData(PIN, sha256, HASH_TYPE.HASH_SHA256, SIGN_FORMAT.SIGN_PKCS1, rsa));
        signedData(rsa, scap.signHashData(PIN, sha256, HASH_TYPE.HASH_SHA256, SIGN_FORMAT.SIGN_PKCS7_D, rsa), MSG);

        // SM2 with SM3 signs e = SM3(Z || M), where Z hashes the ID, the curve and the public key.
        // The digest handed to signHashData must therefore already include Z.
        ECPublicKeyParameters key = (ECPublicKeyParameters) PublicKeyFactory.createKey(
                new X509CertificateHolder(sm2.getDercode()).getSubjectPublicKeyInfo());
        // An anonymous SM2Signer subclass reaches getZ. init(false, key) must come first, because
        // it sets the public key that Z covers.
        byte[] z = new SM2Signer() {
            byte[] z() {
                init(false, key);
                return getZ("1234567812345678".getBytes());
            }
        }.z();
        byte[] e = MessageDigest.getInstance("SM3", ShadowNativeCrypto.BC).digest(Arrays.concatenate(z, MSG));
        // Given e computed with Z, the result must verify as plain SM3withSM2 over the message.
        assertVerifies(sm2, "SM3withSM2", scap.signHashData(PIN, e, HASH_TYPE.HASH_SM3, SIGN_FORMAT.SIGN_PKCS1, sm2));
    }

    @Test
    public void signingErrorsCarryTheirCodes() throws Exception {
        CFCACertificate sign = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        assertCode(SCAP_PASSWORD_ERROR, () -> scap.signMessage("000000", MSG, HASH_TYPE.HASH_SM3, SIGN_FORMAT.SIGN_PKCS1, sign));
        // SIGN_PKCS7_A has to embed the message, which a digest alone cannot supply, so
        // signHashData refuses it.
        assertCode(SCAP_PARAMETER_ERROR, () -> scap.signHashData(PIN, new byte[32], HASH_TYPE.HASH_SM3, SIGN_FORMAT.SIGN_PKCS7_A, sign));
        CFCACertificate encrypt = enroll(CERT_TYPE.CERT_SM2, KeyUsage.keyEncipherment);
        // A certificate issued for keyEncipherment alone cannot sign, even with the right PIN.
        assertCode(SCAP_PARAMETER_ERROR, () -> scap.signMessage(PIN, MSG, HASH_TYPE.HASH_SM3, SIGN_FORMAT.SIGN_PKCS1, encrypt));
    }

    /**
     * Verifies a Base64 PKCS#1 signature over MSG with the certificate's public key through the BC
     * provider.
     */
    private static void assertVerifies(CFCACertificate cert, String algorithm, String signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm, ShadowNativeCrypto.BC);
        verifier.initVerify(certificate(cert).getPublicKey());
        verifier.update(MSG);
        assertTrue(verifier.verify(Base64.decode(signature)));
    }
}
