package cfca.mobile.scap;

import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;
import cfca.mobile.constant.CFCAPublicConstant.SYMMETRIC_ALGORITHM;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the certificate authority's server, which can't be had here: it issues X.509 certificates for
 * PKCS#10 requests, signed SM3withSM2 by a key of its own.
 */
public final class CertificateAuthority {

    private static final X500Name NAME = name("CN=Stand-in CA,O=Test,C=CN");
    private static final KeyPair KEY;

    static {
        try {
            KEY = ShadowNativeCrypto.keyPair(CERT_TYPE.CERT_SM2.code());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private CertificateAuthority() {
    }

    /**
     * Issues a certificate for a request.
     *
     * @param p10      the Base64 PKCS#10 request
     * @param subject  the certificate's subject DN
     * @param keyUsage the KeyUsage bits, such as {@code KeyUsage.digitalSignature}
     * @return the Base64 DER certificate
     */
    public static String issue(String p10, String subject, int keyUsage) throws Exception {
        return Base64.toBase64String(certify(requestKey(p10), subject, keyUsage(keyUsage)).getEncoded());
    }

    /**
     * Issues a dual pair for a request: the signing certificate for the request's key, and a new encryption key
     * pair of the same type with its certificate.
     *
     * @param p10     the Base64 PKCS#10 request
     * @param subject the certificates' subject DN
     * @return the Base64 signing certificate, the Base64 encryption certificate and strPri: the Base64 CMS
     * EnvelopedData, for the signing certificate, of the encryption key's PKCS#8
     */
    public static String[] issueDual(String p10, String subject) throws Exception {
        SubjectPublicKeyInfo key = requestKey(p10);
        int certType = ShadowNativeCrypto.certType(key);
        KeyPair enc = ShadowNativeCrypto.keyPair(certType);
        X509CertificateHolder sign = certify(key, subject, keyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        X509CertificateHolder encCert = certify(SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()), subject,
                keyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement));
        SYMMETRIC_ALGORITHM cipher = certType == CERT_TYPE.CERT_SM2.code() ? SYMMETRIC_ALGORITHM.ALG_SM4
                : SYMMETRIC_ALGORITHM.ALG_DES3CBC;
        byte[] strPri = ShadowNativeCrypto.envelope(sign, cipher.code(), enc.getPrivate().getEncoded());
        return new String[]{Base64.toBase64String(sign.getEncoded()), Base64.toBase64String(encCert.getEncoded()),
                Base64.toBase64String(strPri)};
    }

    private static SubjectPublicKeyInfo requestKey(String p10) throws Exception {
        return new PKCS10CertificationRequest(Base64.decode(p10)).getSubjectPublicKeyInfo();
    }

    private static Extension keyUsage(int keyUsage) throws Exception {
        return new Extension(Extension.keyUsage, true, new KeyUsage(keyUsage).getEncoded());
    }

    /**
     * A DN read as X500Principal reads it.
     */
    static X500Name name(String dn) {
        return X500Name.getInstance(new X500Principal(dn).getEncoded());
    }

    static X509CertificateHolder certify(SubjectPublicKeyInfo key, String subject, Extension... extensions)
            throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(NAME, new BigInteger(64, new SecureRandom()),
                new Date(now - 3600_000L), new Date(now + 365 * 86400_000L),
                name(subject), key);
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(ShadowNativeCrypto.BC).build(KEY.getPrivate()));
    }
}
