package cfca.mobile.scap;

import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;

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
        SubjectPublicKeyInfo key = new PKCS10CertificationRequest(Base64.decode(p10)).getSubjectPublicKeyInfo();
        return Base64.toBase64String(certify(key, subject, new Extension(Extension.keyUsage, true,
                new KeyUsage(keyUsage).getEncoded())).getEncoded());
    }

    /**
     * A DN read as X500Principal reads it.
     */
    static X500Name name(String dn) {
        return X500Name.getInstance(new X500Principal(dn).getEncoded());
    }

    static X509CertificateHolder certify(SubjectPublicKeyInfo key, String subject, Extension extension)
            throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(NAME, new BigInteger(64, new SecureRandom()),
                new Date(now - 3600_000L), new Date(now + 365 * 86400_000L),
                name(subject), key);
        return builder.addExtension(extension)
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(ShadowNativeCrypto.BC).build(KEY.getPrivate()));
    }
}
