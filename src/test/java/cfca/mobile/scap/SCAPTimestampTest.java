/*
 * Checks SCAP's RFC 3161 time-stamp support: the requests it builds, and placing a response's
 * token into a PKCS#7 signature. That signature is either one SCAP made or one it wraps around a
 * bare PKCS#1 value. Responses come from TimestampAuthority, asked to stamp the signature value.
 * The token must land in the signer's signatureTimeStampToken unsigned attribute, and the
 * signature must still verify.
 */
package cfca.mobile.scap;

import static cfca.mobile.constant.CFCAPublicConstant.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;
import cfca.mobile.constant.CFCAPublicConstant.HASH_TYPE;
import cfca.mobile.constant.CFCAPublicConstant.SIGN_FORMAT;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import java.security.MessageDigest;

public class SCAPTimestampTest extends ScapFixture {
    private static final byte[] DATA = "contract v2".getBytes();

    @Test
    public void generateTimestampReqImprintsTheHash() throws Exception {
        // The request imprints the SHA-256 digest of DATA, not DATA itself, and asks the authority
        // to include its certificate.
        TimeStampRequest req = new TimeStampRequest(Base64.decode(scap.generateTimestampReq(HASH_TYPE.HASH_SHA256, DATA)));
        assertEquals(NISTObjectIdentifiers.id_sha256, req.getMessageImprintAlgOID());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), req.getMessageImprintDigest());
        assertTrue(req.getCertReq());
    }

    @Test
    public void updateTimestampPutsTheTokenOnTheSigner() throws Exception {
        CFCACertificate cert = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        byte[] p7 = Base64.decode(scap.signMessage(PIN, DATA, HASH_TYPE.HASH_SM3, SIGN_FORMAT.SIGN_PKCS7_D, cert));
        // The token stamps the first signer's signature value, which is what a signature
        // time-stamp covers.
        byte[] signature = new CMSSignedData(p7).getSignerInfos().iterator().next().getSignature();
        byte[] resp = respond(signature);
        // The updated PKCS#7 is still detached, so DATA is given to verify it. The token inside it
        // is compared as ASN.1 with the one in resp.
        assertHoldsToken(resp, signedData(cert, scap.updateTimestampInPKCS7Signature(p7, resp), DATA));
    }

    @Test
    public void encodePKCS7SignatureWithTimestampWrapsAPkcs1Signature() throws Exception {
        CFCACertificate cert = enroll(CERT_TYPE.CERT_RSA1024, KeyUsage.digitalSignature);
        byte[] pkcs1 = Base64.decode(scap.signMessage(PIN, DATA, HASH_TYPE.HASH_SHA256, SIGN_FORMAT.SIGN_PKCS1, cert));
        byte[] resp = respond(pkcs1);
        // The call builds SignedData from the PKCS#1 value, the signer's DER certificate, the
        // response, the content and a flag. As the two reads show, true embeds DATA and false
        // leaves it detached.
        CMSSignedData attached = signedData(cert, scap.encodePKCS7SignatureWithTimestamp(pkcs1, cert.getDercode(), resp,
                DATA, true, HASH_TYPE.HASH_SHA256), null);
        assertArrayEquals(DATA, (byte[]) attached.getSignedContent().getContent());
        assertHoldsToken(resp, attached);
        assertHoldsToken(resp, signedData(cert, scap.encodePKCS7SignatureWithTimestamp(pkcs1, cert.getDercode(), resp,
                DATA, false, HASH_TYPE.HASH_SHA256), DATA));
    }

    @Test
    public void timestampErrorsCarryTheirCodes() throws Exception {
        // HASH_SM3 is refused for time-stamp requests, while HASH_SHA256 is accepted above.
        assertCode(SCAP_PARAMETER_ERROR, () -> scap.generateTimestampReq(HASH_TYPE.HASH_SM3, DATA));
        // One-byte arrays with null content must give a parameter error.
        assertCode(SCAP_PARAMETER_ERROR, () -> scap.encodePKCS7SignatureWithTimestamp(new byte[1], new byte[1],
                new byte[1], null, true, HASH_TYPE.HASH_SHA256));
        CFCACertificate cert = enroll(CERT_TYPE.CERT_SM2, KeyUsage.digitalSignature);
        byte[] p7 = Base64.decode(scap.signMessage(PIN, DATA, HASH_TYPE.HASH_SM3, SIGN_FORMAT.SIGN_PKCS7_D, cert));
        // DATA is not a time-stamp response, so the update must fail with SCAP_TIMESTAMP_ERROR.
        assertCode(SCAP_TIMESTAMP_ERROR, () -> scap.updateTimestampInPKCS7Signature(p7, DATA));
    }

    /**
     * The TSA stand-in's answer to the library's request over a signature value.
     */
    private byte[] respond(byte[] signature) throws Exception {
        // The request uses HASH_SHA256 over the signature bytes, so the token's imprint is the
        // digest of the signature value.
        return TimestampAuthority.respond(Base64.decode(scap.generateTimestampReq(HASH_TYPE.HASH_SHA256, signature)));
    }

    private static void assertHoldsToken(byte[] resp, CMSSignedData data) throws Exception {
        // Only the first signer is checked. The attribute's first value must equal the token's
        // ContentInfo from the response.
        SignerInformation signer = data.getSignerInfos().iterator().next();
        assertEquals(new TimeStampResponse(resp).getTimeStampToken().toCMSSignedData().toASN1Structure(),
                signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0));
    }
}
